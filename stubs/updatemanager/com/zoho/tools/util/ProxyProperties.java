/*
 * Stand-in for the product maker's network tool: the proxy to reach the vendor's site through.
 */
package com.zoho.tools.util;

public class ProxyProperties {

    final String host;
    final int port;

    ProxyProperties(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
