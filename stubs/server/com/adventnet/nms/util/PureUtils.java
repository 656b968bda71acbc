/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: the server home is the server.home system property.
 */
package com.adventnet.nms.util;

public class PureUtils {

    public static String rootDir = System.getProperty("server.home");
}
