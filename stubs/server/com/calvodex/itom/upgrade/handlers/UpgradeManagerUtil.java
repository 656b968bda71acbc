/*
 * Stand-in for the host server (OpManager), only so that HealthCheckService runs. It keeps the upgrade-manager details in
 * memory per (id, server mode), and the stored service pack's properties. The current server is
 * currentServerId in currentServerMode, and the active server is the one in activeServerMode; callers
 * may change them. What would reach other servers is only logged.
 */
package com.calvodex.itom.upgrade.handlers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManagerUtil {

    private static Logger logger = Logger.getLogger(UpgradeManagerUtil.class.getName());

    private static final UpgradeManagerUtil INSTANCE = new UpgradeManagerUtil();

    private final Properties storedPPMProps = new Properties();

    private final Map<String, Properties> umDetails = new HashMap<>();

    public long currentServerId = -1;

    public String currentServerMode = "primary";

    public String activeServerMode = "primary";

    public static UpgradeManagerUtil getInstance() {
        return INSTANCE;
    }

    public Properties getStoredPPMProps() {
        return storedPPMProps;
    }

    public void updateSHCAnalyzerName(String analyzerName) {
        storedPPMProps.setProperty("SHC_ANALYZER_NAME", analyzerName);
    }

    public synchronized void updateUMDetails(long id, String mode, int status, String progress, String remarks) {
        Properties details = umDetails.computeIfAbsent(id + ":" + mode, key -> new Properties());
        details.put("PROBEID", id);
        details.put("SERVERMODE", mode);
        details.put("STATUS", status);
        if (progress != null) {
            details.put("PROGRESS", progress);
        }
        if (remarks != null) {
            details.put("REMARKS", remarks);
        }
    }

    public synchronized Properties getUMDetailsForID(long id, String mode) {
        Properties details = new Properties();
        details.putAll(umDetails.getOrDefault(id + ":" + mode, new Properties()));
        return details;
    }

    public long getCurrentServerId() {
        return currentServerId;
    }

    public String getCurrentServerMode() {
        return currentServerMode;
    }

    public String getPeerServerMode() {
        return "primary".equals(currentServerMode) ? "secondary" : "primary";
    }

    public boolean isServerActive(String mode) {
        return activeServerMode.equals(mode);
    }

    public Properties getFosServerProperties(long id, String mode) {
        return getUMDetailsForID(id, mode);
    }

    public void updateStatus(String probeName, String mode, int status, String remarks) {
        logger.log(Level.INFO, "updateStatus :: probe [ {0} ] :: mode [ {1} ] :: status [ {2} ]", new Object[] {probeName, mode, status});
    }

    public void sendDataToActiveServer(String[] data) {
        logger.log(Level.INFO, "sendDataToActiveServer :: {0}", Arrays.toString(data));
    }

    public void sendHealthCheckFOSRequest(Properties properties) {
        logger.log(Level.INFO, "sendHealthCheckFOSRequest :: {0}", properties);
    }

    public void startHealthCheckInPeer() {
        logger.log(Level.INFO, "startHealthCheckInPeer :: the peer server is asked to start the health check");
    }
}
