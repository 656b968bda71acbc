/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: a notification to another server.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

public class DataObject {

    private int notificationType;
    private Properties userProperties;

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public void setUserProperties(Properties userProperties) {
        this.userProperties = userProperties;
    }

    @Override
    public String toString() {
        return "notification " + notificationType + " " + userProperties;
    }
}
