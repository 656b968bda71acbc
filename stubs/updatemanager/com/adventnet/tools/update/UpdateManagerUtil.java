/*
 * Stand-in for the product maker's update manager library (AdventNetUpdateManagerInstaller.jar):
 * reads or generates um_instance.config, prints progress lines and keeps the patch's parsed inf.xml.
 */
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.InstanceConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

public class UpdateManagerUtil {

    private static XmlData xmlData = null;

    public static InstanceConfig getInstanceConfig(String configPath) throws IOException {
        Properties config = new Properties();
        File configFile = new File(configPath);
        if (configFile.isFile()) {
            try (InputStream in = new FileInputStream(configFile)) {
                config.load(in);
            }
        } else {
            byte[] password = new byte[18];
            new SecureRandom().nextBytes(password);
            config.setProperty(InstanceConfig.KEYSTORE_PASSWORD, Base64.getUrlEncoder().encodeToString(password));
            configFile.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(configFile)) {
                config.store(out, "Update manager instance configuration");
            }
        }
        return new InstanceConfig(config.getProperty(InstanceConfig.KEYSTORE_PASSWORD));
    }

    public static void updateProgress(int percent, String onGoingProcess, String currentStatus) {
        ConsoleOut.println(String.format("[%3d%%] %s :: %s", percent, onGoingProcess, currentStatus));
    }

    public static void setXmlData(XmlData data) {
        xmlData = data;
    }
}
