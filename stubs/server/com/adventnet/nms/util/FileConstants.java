/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs.
 */
package com.adventnet.nms.util;

import java.io.File;

public class FileConstants {

    public static final String PATCH_DIR = PureUtils.rootDir + File.separator + "Patch" + File.separator;

    public static final String WIN_SYS_ROOT = System.getenv().getOrDefault("SystemRoot", "C:\\Windows") + "\\System32\\";
}
