/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: the central server this probe reports to.
 */
package com.me.opmanager.extranet.remote.communication.fw;

public class NOCServerCommAPI {

    private static final NOCServerCommAPI INSTANCE = new NOCServerCommAPI();

    public static NOCServerCommAPI getInstance() {
        return INSTANCE;
    }

    public String getNOCServerName() {
        return "localhost";
    }

    public String getNOCServerPort() {
        return "8443";
    }

    public String getNOCProtocol() {
        return "https";
    }

    public String getRegionID() {
        return "Probe1";
    }

    public String getAuthKey() {
        return "";
    }
}
