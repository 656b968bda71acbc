/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs. The server role comes from the system property
 * opmanager.server.role (central or probe; anything else is a standalone server). The database is an
 * in-memory H2 one holding the tables of conf/healthcheck_schema.sql.
 */
package com.adventnet.nms.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class NmsUtil {

    public static boolean isCentral = "central".equals(System.getProperty("opmanager.server.role"));

    public static boolean isProbe = "probe".equals(System.getProperty("opmanager.server.role"));

    public static final RelationalAPI relapi = new RelationalAPI();

    public static Properties loadInterfacesList() {
        Properties interfaces = new Properties();
        if (isCentral) {
            interfaces.setProperty("serverRole", "com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral");
        } else if (isProbe) {
            interfaces.setProperty("serverRole", "com.me.opmanager.extranet.remote.operations.probe.InitializeProbe");
        }
        return interfaces;
    }

    public static String getProbeKey() {
        return "1";
    }

    public static class RelationalAPI {

        private Connection connection = null;

        public synchronized Connection getConnection() throws SQLException {
            if (connection == null) {
                String schema = PureUtils.rootDir + File.separator + "conf" + File.separator + "healthcheck_schema.sql";
                connection = DriverManager.getConnection("jdbc:h2:mem:opmanager;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM '" + schema + "'");
            }
            return connection;
        }
    }
}
