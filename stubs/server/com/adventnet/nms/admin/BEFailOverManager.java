/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: this server runs without failover (FOS).
 */
package com.adventnet.nms.admin;

public class BEFailOverManager {

    private static final BEFailOverManager INSTANCE = new BEFailOverManager();

    public static BEFailOverManager getInstance() {
        return INSTANCE;
    }

    public boolean isOpmFos() {
        return false;
    }
}
