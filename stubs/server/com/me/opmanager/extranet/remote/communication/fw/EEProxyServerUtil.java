/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs: the proxy is the one that the standard
 * https.proxyHost and https.proxyPort system properties name.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

public class EEProxyServerUtil {

    private static final EEProxyServerUtil INSTANCE = new EEProxyServerUtil();

    public static EEProxyServerUtil getInstance() {
        return INSTANCE;
    }

    public boolean isProxyEnabled() {
        return System.getProperty("https.proxyHost") != null;
    }

    public static Properties getProxyProps() {
        Properties proxyProps = new Properties();
        proxyProps.setProperty("proxyHost", System.getProperty("https.proxyHost"));
        proxyProps.setProperty("proxyPort", System.getProperty("https.proxyPort", "443"));
        return proxyProps;
    }
}
