/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs.
 */
package com.zoho.framework.utils;

import java.util.Locale;

public class OSCheckUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).contains("windows");
    }
}
