/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: this server never runs a QPPM upgrade.
 */
package com.calvodex.itom.upgrade.handlers;

import java.util.Properties;

public class QPPMUpgradeUtil {

    private static final QPPMUpgradeUtil INSTANCE = new QPPMUpgradeUtil();

    public static QPPMUpgradeUtil getInstance() {
        return INSTANCE;
    }

    public boolean isQPPMUpgrade(Properties storedPPMProps) {
        return false;
    }
}
