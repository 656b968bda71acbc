/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs.
 */
package com.me.opmanager.extranet.remote.communication.fw;

public class DataObjectUtil {

    public static DataObject getDataObject(String serverMode) {
        return new DataObject();
    }
}
