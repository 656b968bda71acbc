/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs.
 */
package com.calvodex.itom.upgrade.standalone;

import java.io.File;

public class UpgradeManagerConstants {

    public static final String UM_DIR = System.getProperty("server.home") + File.separator + "Patch" + File.separator + "UpgradeManager";
}
