/*
 * Stand-in for the product maker's network tool: plain HTTP(S) with short timeouts, through the
 * proxy that the standard https.proxyHost/https.proxyPort (or http.*) system properties name.
 */
package com.zoho.tools.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class NetworkUtil {

    public static ProxyProperties getProxy() {
        String host = System.getProperty("https.proxyHost", System.getProperty("http.proxyHost"));
        if (host == null || host.isEmpty()) {
            return null;
        }
        return new ProxyProperties(host, Integer.parseInt(System.getProperty("https.proxyPort", System.getProperty("http.proxyPort", "80"))));
    }

    public static boolean urlReachable(String url, ProxyProperties proxy) {
        HttpURLConnection connection = null;
        try {
            connection = getConnection(url, proxy);
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode() < 400;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static HttpURLConnection getConnection(String url, ProxyProperties proxy) throws IOException {
        Proxy connectionProxy = proxy == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, proxy.port));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(connectionProxy);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        return connection;
    }

    public static void downloadFile(String path, HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
