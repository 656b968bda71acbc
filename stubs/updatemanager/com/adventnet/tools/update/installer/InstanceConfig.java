/*
 * Stand-in for the product maker's update manager library: the content of um_instance.config.
 */
package com.adventnet.tools.update.installer;

public class InstanceConfig {

    public static final String KEYSTORE_PASSWORD = "keystore.password";

    private final String keyStorePassword;

    public InstanceConfig(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
