/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: logs the restart it is asked for.
 */
package com.adventnet.nms.admin;

import java.util.logging.Logger;

public class ShutDownServer {

    private static Logger logger = Logger.getLogger(ShutDownServer.class.getName());

    public static void restartService() {
        logger.info("ShutDownServer.restartService() :: the server restart has been requested");
    }
}
