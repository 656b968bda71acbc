/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: logs the central server's details it is given.
 */
package com.calvodex.itom.upgrade.standalone;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegionalUpgradeManagerUtil {

    private static Logger logger = Logger.getLogger(RegionalUpgradeManagerUtil.class.getName());

    private static final RegionalUpgradeManagerUtil INSTANCE = new RegionalUpgradeManagerUtil();

    public boolean isInitialized = false;

    public static RegionalUpgradeManagerUtil getInstance() {
        return INSTANCE;
    }

    public void init(Properties initProps) {
        logger.log(Level.INFO, "init :: {0}", initProps);
        isInitialized = true;
    }
}
