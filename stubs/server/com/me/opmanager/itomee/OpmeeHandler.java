/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: probe number N is named ProbeN.
 */
package com.me.opmanager.itomee;

public class OpmeeHandler {

    private static final OpmeeHandler INSTANCE = new OpmeeHandler();

    public static OpmeeHandler getInstance() {
        return INSTANCE;
    }

    public String getProbeName(String id) {
        return "Probe" + id;
    }
}
