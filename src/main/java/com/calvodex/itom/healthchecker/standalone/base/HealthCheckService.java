/*
 * Runs an upgrade-time server health check by launching an external checker script as a child
 * process, relaying its progress lines as status updates, and turning its serialized failure file
 * into a Base64 remarks string that is stored through UpgradeManagerUtil. A singleton holds the
 * shared executor, a lazily cached server role and analyzer name, and a per-locale cache of
 * resource bundles loaded from the analyzer's output folder. startHealthCheckService runs the
 * check on a two-thread scheduler alongside a timeout task. Every stop goes through
 * shutdownHealthCheckExecutor, which nulls the executor field that the monitoring loop polls to
 * decide it must quit. Other public methods read back stored status and failure details, translate
 * them for a locale, handle restart and retry requests for this server or a probe, and log skipped
 * probes.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;
import com.adventnet.nms.admin.BEFailOverManager;
import com.adventnet.nms.admin.ShutDownServer;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.itom.upgrade.handlers.QPPMUpgradeUtil;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.RegionalUpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;
import com.me.opmanager.extranet.remote.communication.fw.DataObject;
import com.me.opmanager.extranet.remote.communication.fw.DataObjectUtil;
import com.me.opmanager.extranet.remote.communication.fw.EEProxyServerUtil;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.OpmeeHandler;
import com.zoho.framework.utils.OSCheckUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Singleton reached only through getInstance; status codes, progress keys and remarks all flow
 * into UpgradeManagerUtil, either directly or, on a non-active server, by forwarding to the active
 * one.
 */
public class HealthCheckService {

    /**
     * volatile is required by the double-checked locking in getInstance, so that another thread
     * never sees a partly built instance.
     */
    private static volatile HealthCheckService healthCheckService;
    private static Logger logger = Logger.getLogger(HealthCheckService.class.getName());
    /**
     * Both are filled on first use and then reused; analyzerName is replaced at the start of every
     * startHealthCheck run.
     */
    private static String serverRole = null, analyzerName = null;
    /**
     * Non-null only while a check is scheduled or running; startHealthCheck's read loop treats a
     * null value as the order to stop.
     */
    private ScheduledExecutorService healthCheckServiceExecutor = null;
    /**
     * Maps a locale string to its loaded bundle; it is reset at the start of each run because the
     * bundle files live under that run's analyzer folder.
     */
    private static Map<String, ResourceBundle> resourceLocale = null;

    private HealthCheckService() {
    }

    /**
     * Lock-free fast path, then a second null check under the class lock, so only one instance and
     * one locale map are ever created.
     */
    public static HealthCheckService getInstance() {
        if (healthCheckService == null) {
            synchronized (HealthCheckService.class) {
                if (healthCheckService == null) {
                    healthCheckService = new HealthCheckService();
                    resourceLocale = new HashMap();
                }
            }
        }
        return healthCheckService;
    }

    /**
     * Caches the serverRole property from the interfaces list; a missing property caches "", while
     * an exception leaves the field null so the next call tries again.
     */
    private String getServerRole() {
        if (serverRole == null) {
            try {
                serverRole = NmsUtil.loadInterfacesList().getProperty("serverRole", "");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "HealthCheckService.getServerRole() :: Exception occurred while getting the server role ", e);
            }
        }
        logger.log(Level.INFO, "HealthCheckService.getServerRole() :: serverRole [ {0} ]", serverRole);
        return serverRole;
    }

    /**
     * Expires stale health-check results. This happens only when a PPM name is stored, its file
     * exists under UM_DIR and the upgrade is not a QPPM upgrade. Each entry with STATUS 3050 whose
     * REMARKS timestamp falls before the cutoff is moved to status 750 with empty remarks. Returns
     * true if at least one entry was updated.
     */
    public boolean isTimeoutUpdated(List<Properties> propertiesList) {
        boolean isTimeOutUpdated = false;
        Properties storedPPMProps = UpgradeManagerUtil.getInstance().getStoredPPMProps();
        String ppmName = storedPPMProps.getProperty("PPM_NAME", "");
        if (!ppmName.isEmpty() && new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmName).exists() && !QPPMUpgradeUtil.getInstance().isQPPMUpgrade(storedPPMProps)) {
            // The cutoff is now minus N days in milliseconds, with N defaulting to 2, so
            // 172,800,000 ms. The long cast before multiplying keeps larger N from overflowing
            // int: 25 days is 2,160,000,000, above Integer.MAX_VALUE of 2,147,483,647.
            long twoDaysAgo = System.currentTimeMillis() - ((long) Integer.parseInt(System.getProperty("default.health.check.time.out", "2")) * 24 * 60 * 60 * 1000);
            logger.log(Level.INFO, "HealthCheckService.isTimeoutUpdated() :: properties [ {0} ] :: twoDaysAgo [ {1} ]", new Object[]{propertiesList, twoDaysAgo});
            if (propertiesList != null) {
                for (Properties properties : propertiesList) {
                    // Each entry has its own try, so one entry with an unparseable field (a null
                    // REMARKS becomes "null" and fails Long.parseLong) is logged and the rest are
                    // still checked.
                    try {
                        logger.log(Level.INFO, "HealthCheckService.isTimeoutUpdated() :: properties to be validated :: [ {0} ]", properties);
                        if (getInt(properties.get("STATUS")) == 3050) {
                            // REMARKS is read as epoch milliseconds; true means the value is
                            // earlier than the cutoff, not a duration.
                            boolean isLessThanTwoDays = getLong(properties.get("REMARKS")) < twoDaysAgo;
                            logger.log(Level.INFO, "HealthCheckService.isTimeoutUpdated() :: isLessThanTwoDays [ {0} ]", isLessThanTwoDays);
                            if (isLessThanTwoDays) {
                                UpgradeManagerUtil.getInstance().updateUMDetails(getLong(properties.get("PROBEID")), getString(properties.get("SERVERMODE")), 750, "", "");
                                isTimeOutUpdated = true;
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "HealthCheckService.isTimeoutUpdated() :: Exception occurred while processing the timeout verification request ", e);
                    }
                }
            }
        } else {
            logger.log(Level.SEVERE, "HealthCheckService.isTimeoutUpdated() :: Either the stored properties or ppm file is not present [ {0} ]", storedPPMProps);
        }
        return isTimeOutUpdated;
    }

    /**
     * Every restart first records status 2400 with the restarting message. If contextID is this
     * server, it restarts this service when active, or otherwise passes a request with subTaskCode
     * 200 to sendHealthCheckFOSRequest. On a central server it tells the probe to restart through
     * notification 573 and starts a watcher. Any other case only logs. Exceptions are logged and
     * never rethrown.
     */
    public void restartService(long contextID, String serverMode) {
        logger.log(Level.INFO, "HealthCheckService.restartService() :: contextID [ {0} ] :: serverMode [ {1} ]", new Object[]{contextID, serverMode});
        try {
            UpgradeManagerUtil.getInstance().updateUMDetails(contextID, serverMode, 2400, "webclient.upgrade.manager.health.check.restarting", "");
            if (contextID == UpgradeManagerUtil.getInstance().getCurrentServerId()) {
                Thread.sleep(2000);
                if (UpgradeManagerUtil.getInstance().isServerActive(serverMode)) {
                    ShutDownServer.restartService();
                } else {
                    Properties properties = new Properties();
                    properties.setProperty("subTaskCode", String.valueOf(200));
                    UpgradeManagerUtil.getInstance().sendHealthCheckFOSRequest(properties);
                }
            } else if (isCentral()) {
                // A null or empty probe name means nothing is sent and no watcher thread starts,
                // although the stored status is already 2400.
                String probeName = OpmeeHandler.getInstance().getProbeName(String.valueOf(contextID));
                if (probeName != null && !probeName.isEmpty()) {
                    UpgradeManagerUtil.getInstance().updateStatus(probeName, serverMode, 2400, "");
                    DataObject dataObject = DataObjectUtil.getDataObject(serverMode);
                    dataObject.setNotificationType(573);
                    Properties prop = new Properties();
                    prop.put("operation", "add");
                    dataObject.setUserProperties(prop);
                    SPPNOCHandler.getInstance().getSession(probeName).sendDataToPeer(dataObject, 573, true);
                    // The watcher runs on a separate plain thread, so restartService returns right
                    // after sending and the caller is not held for the watch period.
                    Runnable r = () -> {
                        checkForRestartInterrupt(contextID, serverMode, 2400);
                    };
                    Thread restartInterruptThread = new Thread(r);
                    restartInterruptThread.start();
                    logger.log(Level.INFO, "HealthCheckService.restartService() :: The service restart request has been sent to [ {0} ] probe server", probeName);
                }
            } else {
                logger.log(Level.SEVERE, "HealthCheckService.restartService() :: The specified contextID is not matching with product type");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "HealthCheckService.restartService() :: Exception occurred while processing the restart request", e);
        }
    }

    /**
     * Watches a probe after a restart request. It polls the stored status up to N times (default
     * 60) with 10-second pauses, about 600 seconds in all. Any change from prevStatus ends the
     * watch with no update. If the status never changes, it is set to 850 with the probedown
     * message. A missing STATUS yields -1, which counts as a change. The cast expects STATUS
     * stored as an Integer object.
     */
    private void checkForRestartInterrupt(long id, String serverMode, int prevStatus) {
        logger.log(Level.INFO, "HealthCheckService.checkForRestartInterrupt() :: Going to check for health check restart interrupt for probe [ {0} ] :: serverMode [ {1} ] :: prevStatus [ {2} ] :: isCentral [ {3} ]", new Object[]{id, serverMode, prevStatus, isCentral()});
        // The limit is read from the system property on every iteration, so a change to it takes
        // effect on the next poll.
        for (int count = 0; count < Integer.parseInt(System.getProperty("upgrade.health.check.restart.interrupt.timeout", "60")); count++) {
            int currStatus = -1;
            Properties probeInfo = UpgradeManagerUtil.getInstance().getUMDetailsForID(id, serverMode);
            if (probeInfo != null && probeInfo.containsKey("STATUS")) {
                currStatus = (int) probeInfo.get("STATUS");
            }
            logger.log(Level.INFO, "HealthCheckService.checkForRestartInterrupt() :: currStatus [ {0} ]", currStatus);
            if (prevStatus != currStatus) {
                logger.log(Level.INFO, " HealthCheckService.checkForRestartInterrupt() :: Current status and previous status are not matched.");
                return;
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                logger.log(Level.SEVERE, "HealthCheckService.checkForRestartInterrupt() :: Exception occurred while sleeping for restart interrupt verification", e);
            }
        }
        UpgradeManagerUtil.getInstance().updateUMDetails(id, serverMode, 850, "webclient.upgrade.manager.probedown", "");
    }

    /**
     * Loads PATCH_DIR/ServerHealthCheck/<analyzer>/html/UpdateManagerResources_<locale>.properties
     * once per locale and caches it. On a missing file or a read error nothing is cached and null
     * is returned, so the next call retries. getReplacedString checks for null; the other callers
     * catch the resulting exception and fall back to the untranslated text.
     */
    private ResourceBundle getResourceBundle(String locale) {
        try {
            if (!resourceLocale.containsKey(locale)) {
                File resourceFile = new File(FileConstants.PATCH_DIR + "ServerHealthCheck" + File.separator + getAnalyzerName() + File.separator + "html" + File.separator + "UpdateManagerResources_" + locale + ".properties");
                try (InputStream inputStream = new FileInputStream(resourceFile.getAbsolutePath());) {
                    resourceLocale.put(locale, new PropertyResourceBundle(inputStream));
                }
            }
        } catch (FileNotFoundException e) {
            logger.log(Level.SEVERE, "The resource bundle file is not found :: [ {0} ]", e.getMessage());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while loading the resource bundle ", e);
        }
        return resourceLocale.get(locale);
    }

    /**
     * Falls back to the SHC_ANALYZER_NAME stored with the PPM properties (empty if absent) when no
     * run has set the field in this process.
     */
    private String getAnalyzerName() {
        if (analyzerName == null) {
            analyzerName = UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("SHC_ANALYZER_NAME", "");
        }
        return analyzerName;
    }

    /**
     * Builds a new list from the stored failure entries. Each entry keeps its ErrorCode and gets a
     * translated message and solution only when both translate; otherwise the entry's own
     * ErrorMessage and Solution are copied. Properties rejects null values, so an entry lacking
     * ErrorCode, or lacking the fallback fields, throws and is left out. Null or empty input gives
     * an empty list.
     */
    private List<Properties> getI18NForSHCFailures(List<Properties> healthCheckFailureProp, String userLocale) {
        List<Properties> I18NSHCPropertiesList = new ArrayList();
        logger.log(Level.INFO, "Going to perform I18N for SHC failures [ {0} ] userLocale [ {1} ]", new Object[]{healthCheckFailureProp, userLocale});
        if (healthCheckFailureProp != null && !healthCheckFailureProp.isEmpty()) {
            for (Properties prop : healthCheckFailureProp) {
                try {
                    Properties properties = new Properties();
                    properties.setProperty("ErrorCode", (String) prop.get("ErrorCode"));
                    String errorMessage = getReplacedString(userLocale, (String) prop.get("DefaultHealthCheckErrorMessage"), (Object[]) prop.get("HealthCheckErrorMessageParams"));
                    String solution = getReplacedString(userLocale, (String) prop.get("DefaultHealthCheckErrorSolution"), (Object[]) prop.get("HealthcareErrorSolutionParams"));
                    // Both texts must translate; if only one does, the pair falls back together,
                    // so message and solution never mix languages.
                    if (errorMessage != null && solution != null) {
                        properties.setProperty("ErrorMessage", errorMessage);
                        properties.setProperty("Solution", solution);
                    } else {
                        properties.setProperty("ErrorMessage", (String) prop.get("ErrorMessage"));
                        properties.setProperty("Solution", (String) prop.get("Solution"));
                    }
                    I18NSHCPropertiesList.add(properties);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occurred while formatting the I18N", e);
                }
            }
        }
        logger.log(Level.INFO, "The SHC failure properties after I18N [ {0} ]", I18NSHCPropertiesList);
        return I18NSHCPropertiesList;
    }

    /**
     * Returns a translated, filled-in text or null. Single quotes are doubled so MessageFormat
     * keeps apostrophes: "Can't reach {0}" with ["host1"] becomes "Can''t reach {0}" and then
     * "Can't reach host1". Null comes back when there is no bundle, the key is missing
     * (MissingResourceException is caught), the result is empty, or a {n} survives; with one
     * argument, a "{1}" stays literal and the result is rejected.
     */
    private String getReplacedString(String userLocale, String message, Object... placeHolders) {
        ResourceBundle currentResourceBundle = getResourceBundle(userLocale);
        logger.log(Level.INFO, "The current resource bundle is :: [ {0} ] :: message [ {1} ] :: placeHolders [ {2} ]", new Object[]{currentResourceBundle, message, Arrays.toString(placeHolders)});
        if (currentResourceBundle != null) {
            try {
                String I18NMessage = currentResourceBundle.getString(message).replaceAll("'", "''");
                logger.log(Level.INFO, "Going to replace the place holder for message :: [ {0} ]", I18NMessage);
                // The Object[] cast at the call sites passes the stored array itself as the
                // varargs, so a missing params entry arrives here as null and is replaced by an
                // empty array.
                I18NMessage = MessageFormat.format(I18NMessage, placeHolders == null ? new Object[0] : placeHolders);
                logger.log(Level.INFO, "Message after replacing the place holder is :: [ {0} ]", I18NMessage);
                if (I18NMessage == null || I18NMessage.isEmpty() || Pattern.compile("\\{\\d+\\}").matcher(I18NMessage).find()) {
                    return null;
                }
                return I18NMessage;
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while formatting the I18N message", e);
            }
        }
        return null;
    }

    /**
     * Reads the REMARKS stored for the context and reverses the '.'-for-'+' swap made in
     * startHealthCheck. It then Base64-decodes the text, deserializes a Properties object, and
     * translates its healthCheckFailureList. Empty remarks give an empty list. Any failure,
     * including missing UM details, is logged and returns whatever list was built so far, normally
     * empty.
     */
    public List<Properties> getSHCFailureDetails(long contextID, String serverMode, String userLocale) {
        logger.log(Level.INFO, "Going to get health check failure details for contextID [ {0} ] :: serverMode [ {1} ]", new Object[]{contextID, serverMode});
        List<Properties> failureList = new ArrayList();
        try {
            String failureData = (String) UpgradeManagerUtil.getInstance().getUMDetailsForID(contextID, serverMode).get("REMARKS");
            if (!failureData.isEmpty()) {
                // Standard Base64 output never contains '.', so turning every '.' back into '+'
                // exactly restores the encoded text.
                failureData = failureData.replaceAll("\\.", "+");
                byte[] data = Base64.getDecoder().decode(failureData);
                try (ITOMObjectInputStream ois = new ITOMObjectInputStream(new ByteArrayInputStream(data))) {
                    ois.setClassName(Properties.class.getName());
                    failureList = (List<Properties>) ((Properties) ois.readObject()).get("healthCheckFailureList");
                }
                failureList = getI18NForSHCFailures(failureList, userLocale);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while storing the peer server health check failure details", e);
        }
        logger.log(Level.INFO, "Health check failure list [ {0} ]", failureList);
        return failureList;
    }

    /**
     * Returns the highest SHCID in SHCDETAILS. An empty table yields SQL NULL, which getLong reads
     * as 0, and any error also gives 0.
     */
    private long getMaxSHCID() {
        long maxSHCID = 0;
        try {
            String query = "select max(SHCID) as maxshcid from SHCDETAILS;";
            logger.log(Level.INFO, "UpgradeManagerUtil.getMaxSHCID() :: Going to execute query [ {0} ]", query);
            try (PreparedStatement ps = NmsUtil.relapi.getConnection().prepareStatement(query)) {
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        maxSHCID = rs.getLong("maxshcid");
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "UpgradeManagerUtil.getMaxSHCID() :: Exception ", ex);
        }
        logger.log(Level.INFO, "UpgradeManagerUtil.getMaxSHCID() :: maxSHCID [ {0} ]", maxSHCID);
        return maxSHCID;
    }

    /**
     * This method will store the upgrade skip probe details in the SHCAuditLog DB table.
     * This method will be called on central server.
     */
    public void updateProbeSkipInAuditLog(List<String> probeNamesToBeSkipped) {
        // The list must be non-null because isEmpty is called outside the try; an empty list
        // writes nothing. The gate uses the NmsUtil.isCentral flag, while the logged value comes
        // from the role string. The row is tied to the latest SHCID from getMaxSHCID with LOGTYPE
        // 2, and its message lists the names in List.toString form, e.g. "[p1, p2]".
        logger.log(Level.INFO, "Going to update upgrade skip probes in shc audit log [ {0} ] probeNamesToBeSkipped [ {1} ]", new Object[]{isCentral(), probeNamesToBeSkipped});
        if (NmsUtil.isCentral && !probeNamesToBeSkipped.isEmpty()) {
            try {
                com.adventnet.persistence.DataObject dataObject = DataAccess.constructDataObject();
                Row row = new Row("SHCAuditLog");
                row.set("SHCID", getMaxSHCID());
                row.set("LOGTYPE", 2);
                row.set("LOGTIME", new Timestamp(System.currentTimeMillis()));
                row.set("LOGMESSAGE", "Upgrade skip has been configured for probes: " + probeNamesToBeSkipped.toString());
                dataObject.addRow(row);
                if (!dataObject.isEmpty()) {
                    DataAccess.add(dataObject);
                }
                logger.log(Level.INFO, "Upgrade skip details has been stored successfully");
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while storing skip upgrade list ", e);
            }
        }
    }

    /**
     * Steps run in order: set up regional properties (probes only), stop any earlier executor,
     * report 2000 "about to start", and wait 4 seconds. A QPPM upgrade then skips the check by
     * reporting 3050. Otherwise a new two-thread scheduler starts the check at once and schedules
     * a timeout task.
     */
    public void startHealthCheckService(String ppmName) {
        initializeRegionalProps();
        // With no earlier executor, the call hits a null field; the resulting exception is caught
        // and logged inside shutdownHealthCheckExecutor, and the field stays null.
        shutdownHealthCheckExecutor(false);
        updateStatus(2000, "webclient.upgrade.manager.health.check.about.to.start", "");
        try {
            // An earlier run's read loop checks the executor field only between 3-second sleeps.
            // Waiting 4 seconds lets it see null and stop before a new executor is assigned;
            // otherwise it would see the new non-null executor and keep going.
            Thread.sleep(4000);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while sleeping to terminate previous health check executor", e);
        }
        if (QPPMUpgradeUtil.getInstance().isQPPMUpgrade(UpgradeManagerUtil.getInstance().getStoredPPMProps())) {
            updateStatus(3050, "", "");
            return;
        }
        // Two threads let the timeout task fire while startHealthCheck is still occupying the
        // other thread.
        healthCheckServiceExecutor = Executors.newScheduledThreadPool(2);
        Runnable startHealthCheck = () -> {
            startHealthCheck(ppmName);
        };
        Runnable shutdownHealthCheckExecutor = () -> {
            shutdownHealthCheckExecutor(true);
        };
        healthCheckServiceExecutor.execute(startHealthCheck);
        // The timeout first fires after N minutes (default 30). It reports 750 and calls
        // shutdownNow, which interrupts the check thread and cancels this periodic task, so the
        // 10-minute repeat does not normally run again. A normal finish also cancels it through
        // startHealthCheck's finally block.
        healthCheckServiceExecutor.scheduleAtFixedRate(shutdownHealthCheckExecutor, Integer.parseInt(System.getProperty("health.check.service.timeout", "30")), 10, TimeUnit.MINUTES);
    }

    /**
     * Runs the checker script and blocks until it ends. It reports progress lines as status 2000,
     * then sets the final status from the exit code and the failure and restart marker files. An
     * interrupt or timeout leaves the status alone, so the status already written by the timeout
     * (750) stays.
     */
    private void startHealthCheck(String ppmName) {
        Process process = null;
        BufferedReader reader = null;
        List<String> commandList;
        String serverHealthCheckScriptPath = null;
        int exitCode = -1;
        boolean isInterrupted = false;
        try {
            commandList = new ArrayList<>();
            // The new analyzer name (month abbreviation, day, then HHmmss) is stored and passed to
            // the script; it also names the folder that the failure file and bundles are read
            // from, so the bundle cache is cleared with it.
            analyzerName = "serverhealth_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("MMMd_HHmmss"));
            resourceLocale = new HashMap<>();
            UpgradeManagerUtil.getInstance().updateSHCAnalyzerName(analyzerName);
            boolean isWindows = OSCheckUtil.isWindows();
            boolean isServerActive = UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode());
            // The old-FOS-secondary flag is true when FOS is enabled and this server is not
            // active. The primary-FOS flag is true when peer FOS properties exist and this server
            // is active.
            boolean isOldFosSecondary = (BEFailOverManager.getInstance().isOpmFos() && !isServerActive);
            boolean isPrimaryFosServer = (!UpgradeManagerUtil.getInstance().getFosServerProperties(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getPeerServerMode()).isEmpty() && isServerActive);
            serverHealthCheckScriptPath = HealthCheckConstants.SERVER_HOME + File.separator + "bin" + File.separator + "serverhealthchecker" + (isWindows ? ".bat" : ".sh");
            // On Windows the command goes through cmd.exe /c. The first path token starts with two
            // quotes and the -p token ends with two, so cmd sees the script path and PPM path each
            // quoted inside one outer pair of quotes. Elsewhere quote stays empty and sh runs the
            // script.
            String quote = "";
            if (!isWindows) {
                commandList.add("sh");
            } else {
                commandList.add(FileConstants.WIN_SYS_ROOT + "cmd.exe");
                commandList.add("/c");
                quote = "\"";
            }
            commandList.add(quote + quote + new File(serverHealthCheckScriptPath).getAbsolutePath() + quote);
            commandList.add("-p");
            commandList.add(quote + new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmName).getAbsolutePath() + quote + quote);
            //Start of system properties
            commandList.add("-D");
            commandList.add("is.upgrade.health.check=true");
            commandList.add("-D");
            commandList.add("server.health.check.analyzer.name=" + analyzerName);
            commandList.add("-D");
            commandList.add("skip.dba.for.primary.fos.server=" + String.valueOf(isPrimaryFosServer));
            commandList.add("-D");
            commandList.add("is.old.fos.secondary.health.check=" + String.valueOf(isOldFosSecondary));
            //End of system properties
            logger.log(Level.INFO, "Command to be executed to start health check is [ {0} ]", commandList);
            ProcessBuilder processBuilder = new ProcessBuilder(commandList);
            // Merging stderr into stdout lets the single reader drain both, so the child cannot
            // stall on an unread error pipe.
            processBuilder.redirectErrorStream(true);
            process = processBuilder.start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Every pass first checks the stop signal. A null executor throws
            // InterruptedException, which is handled like a thread interrupt, so no final status
            // is written.
            while (true) {
                if (healthCheckServiceExecutor == null) {
                    throw new InterruptedException("The health check has been interrupted");
                }
                // ready() keeps readLine from blocking, so the loop returns to the stop check and
                // liveness test at least every 3 seconds even when the script is silent.
                while ((reader.ready() && (line = reader.readLine()) != null)) {
                    logger.log(Level.INFO, "Server health check current status is [ {0} ]", line);
                    if (line.trim().startsWith(HealthCheckConstants.DEFAULT_STATUS_UPDATE_MSG)) {
                        // Only the trimmed text after the prefix is stored; getProcessedProgress
                        // can later turn text of the form "key::::40" into translated text
                        // followed by "40%".
                        String progressMessage = line.trim().substring(HealthCheckConstants.DEFAULT_STATUS_UPDATE_MSG.length()).trim();
                        updateStatus(2000, progressMessage, "");
                    }
                }
                if (!process.isAlive()) {
                    logger.log(Level.INFO, "Health check process is not alive. Hence quiting.");
                    break;
                }
                logger.log(Level.INFO, "Sleeping for 3 seconds, before checking the health check status");
                Thread.sleep(3000);
            }
            // A non-zero exit goes to the generic catch, which reports 750. The finally block
            // still reads the failure file, so a present file replaces 750 with 800 or 700. Exit 0
            // with no failure file gives 3050.
            exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new RuntimeException("Health check execution has been failed");
            }
            logger.log(Level.INFO, "Server health check exit code obtained is [ {0} ]", exitCode);
        } catch (InterruptedException ie) {
            logger.log(Level.SEVERE, "The health check thread has been interrupted ", ie);
            isInterrupted = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while executing the server health check ", e);
            updateStatus(750, "", "");
        } finally {
            try {
                File shcFailureFile = new File(HealthCheckConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "ServerHealthCheck" + File.separator + analyzerName + File.separator + HealthCheckConstants.SHC_FAILURE_FILE_NAME);
                logger.log(Level.INFO, "The server health check failure file [ {0} ] :: isFileExists [ {1} ] :: isInterrupted [ {2} ]", new Object[]{shcFailureFile.getAbsolutePath(), shcFailureFile.exists(), isInterrupted});
                if (!isInterrupted) {
                    if (shcFailureFile.exists() && shcFailureFile.isFile()) {
                        List<Properties> healthCheckFailureList = new ArrayList();
                        // If the file cannot be read, the list stays empty and is still reported
                        // as a failure with an encoded empty list.
                        try (ITOMObjectInputStream inputStream = new ITOMObjectInputStream(new FileInputStream(shcFailureFile.getAbsolutePath()));) {
                            inputStream.setClassName(List.class.getName());
                            healthCheckFailureList = (List<Properties>) inputStream.readObject();
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception occurred while getting the shc failure list", e);
                        }
                        logger.log(Level.INFO, "The server health check failure list [ {0} ]", healthCheckFailureList);
                        String healthCheckFailureString = "";
                        Properties properties = new Properties();
                        properties.put("healthCheckFailureList", healthCheckFailureList);
                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                ObjectOutputStream stringOutputStream = new ObjectOutputStream(baos)) {
                            stringOutputStream.writeObject(properties);
                            healthCheckFailureString = Base64.getEncoder().encodeToString(baos.toByteArray());
                            // The '+' characters become '.' here, and getSHCFailureDetails
                            // reverses this before decoding.
                            healthCheckFailureString = healthCheckFailureString.replaceAll("\\+", ".");
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Exception occurred while sending the status update request to active server ", e);
                        }
                        // A restart marker file in the same analyzer folder selects 800 (restart
                        // required) over 700 (failed).
                        if (new File(HealthCheckConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "ServerHealthCheck" + File.separator + analyzerName + File.separator + HealthCheckConstants.SHC_RESTART_FILE_NAME).exists()) {
                            updateStatus(800, "webclient.upgrade.manager.health.check.restart.required", healthCheckFailureString);
                        } else {
                            updateStatus(700, "webclient.upgrade.manager.health.check.failed", healthCheckFailureString);
                        }
                    } else if (exitCode == 0) {
                        updateStatus(3050, "", "");
                    }
                } else {
                    logger.log(Level.SEVERE, "The health check thread has been interrupted. Hence not going to update the status");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while updating the final server health check status ", e);
            } finally {
                // The process is always destroyed and the reader closed, even after a normal exit.
                // The closing executor shutdown also cancels the timeout task; after a timeout the
                // field is already null and that call only logs the caught exception.
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while destroying the health check process ", e);
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occurred while closing health check reader ", e);
                    }
                }
                shutdownHealthCheckExecutor(false);
            }
        }
    }

    /**
     * Probe servers return the text unchanged. Elsewhere, text that splits on "::::" into exactly
     * two parts becomes bundle text, a space, the second part and "%": "scan::::40" with
     * scan=Scanning gives "Scanning 40%". Any other shape, or a missing bundle or key, returns the
     * input.
     */
    public String getProcessedProgress(String progress, String locale) {
        logger.log(Level.INFO, "The progress to be processed [ {0} ] locale [ {1} ]", new Object[]{progress, locale});
        String currentProgress = progress;
        if (!isProbe()) {
            try {
                String[] parts = progress.split("::::");
                if (parts.length == 2) {
                    String message = parts[0];
                    currentProgress = getResourceBundle(locale).getString(message) + " " + parts[1] + "%";
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while getting the processed progress ", e);
            }
        }
        logger.log(Level.INFO, "Current health check Progress :: [ {0} ]", currentProgress);
        return currentProgress;
    }

    /**
     * A missing bundle or key is caught and the key itself is returned, so callers always get
     * displayable text.
     */
    public String getI18NedCheckListMessage(String message, String locale) {
        String updatedMessage = message;
        try {
            updatedMessage = getResourceBundle(locale).getString(message);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while getting the processed message ", e);
        }
        return updatedMessage;

    }

    /**
     * The status arrives as text and is parsed; a non-numeric value throws NumberFormatException
     * to the caller. Regional properties are set up first if not yet initialized. The row is
     * written under this server's id with the given role used as the server mode.
     */
    public void updatePeerStatus(String serverRole, String status, String progress, String remarks) {
        logger.log(Level.INFO, "Going to update the peer health check status serverRole [ {0} ] status [ {1} ] progress [ {2} ] remarks [ {3} ]", new Object[]{serverRole, status, progress, remarks});
        if (!RegionalUpgradeManagerUtil.getInstance().isInitialized) {
            initializeRegionalProps();
        }
        UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), serverRole, Integer.parseInt(status), progress, remarks);
    }

    /**
     * Null progress and remarks become "". A non-active server forwards the values to the active
     * server as key=value strings, e.g. status 700 becomes "healthStatusCode=700". The active
     * server writes them directly under its own id and mode.
     */
    public void updateStatus(int status, String progressMessage, String remarks) {
        logger.log(Level.INFO, "Going to update the health check status status [ {0} ] progressMessage [ {1} ] remarks [ {2} ]", new Object[]{status, progressMessage, remarks});
        progressMessage = progressMessage == null ? "" : progressMessage;
        remarks = remarks == null ? "" : remarks;
        if (!UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode())) {
            UpgradeManagerUtil.getInstance().sendDataToActiveServer(new String[]{"operation=updateHealthCheckProgress", "progress=" + progressMessage, "healthCheckFailure=" + remarks, "serverMode=" + UpgradeManagerUtil.getInstance().getCurrentServerMode(), "healthStatusCode=" + String.valueOf(status)});
        } else {
            UpgradeManagerUtil.getInstance().updateUMDetails(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode(), status, progressMessage, remarks);
        }
    }

    /**
     * A timeout stop first reports 750. shutdownNow returns tasks that were queued but not
     * started, and the first call drains that queue, so the loop normally ends after a second call
     * returns an empty list. The finally block nulls the field in all cases, including a
     * null-executor exception; that null is the stop signal the read loop watches.
     */
    public void shutdownHealthCheckExecutor(boolean isHealthCheckTimeout) {
        List<Runnable> pendingThreads = null;
        try {
            if (isHealthCheckTimeout) {
                updateStatus(750, "", "");
            }
            logger.log(Level.INFO, "Stopping the health check executor [ {0} ]", isHealthCheckTimeout);
            pendingThreads = healthCheckServiceExecutor.shutdownNow();
            while (!pendingThreads.isEmpty()) {
                logger.log(Level.INFO, "Waiting to shutdown the thread [ {0} ]", pendingThreads.size());
                pendingThreads = healthCheckServiceExecutor.shutdownNow();
            }
            logger.log(Level.INFO, "Shutdown operations has been completed");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while stopping the health check executor ", e);
        } finally {
            healthCheckServiceExecutor = null;
        }
    }

    /**
     * Runs only on a probe, and only while it is active. It collects the central host, port and
     * protocol, the probe name (region ID), probe key, auth key, root dir, logger name, and proxy
     * settings when a proxy is enabled, then passes them to RegionalUpgradeManagerUtil.init.
     * Properties rejects null values, so any missing value throws; the exception is logged and
     * init is skipped.
     */
    public void initializeRegionalProps() {
        try {
            if (!NmsUtil.isProbe) {
                logger.log(Level.WARNING, "Not going to initialize the regional server details as either the current server is not probe");
                return;
            }
            if (UpgradeManagerUtil.getInstance().isServerActive(UpgradeManagerUtil.getInstance().getCurrentServerMode())) {
                Properties initProps = new Properties();
                initProps.put("centralHost", NOCServerCommAPI.getInstance().getNOCServerName());
                initProps.put("centralPort", NOCServerCommAPI.getInstance().getNOCServerPort());
                initProps.put("centralProtocol", NOCServerCommAPI.getInstance().getNOCProtocol());
                initProps.put("probeName", NOCServerCommAPI.getInstance().getRegionID());
                initProps.put("probeID", NmsUtil.getProbeKey());
                initProps.put("authKey", NOCServerCommAPI.getInstance().getAuthKey());
                initProps.put("rootDir", PureUtils.rootDir);
                initProps.put("loggerName", "itom.upgrade.manager");
                if (EEProxyServerUtil.getInstance().isProxyEnabled()) {
                    Properties proxyProps = EEProxyServerUtil.getProxyProps();
                    initProps.put("isProxyEnabled", "true");
                    initProps.putAll(proxyProps);
                }
                RegionalUpgradeManagerUtil.getInstance().init(initProps);
                logger.log(Level.INFO, "Regional sum util is initialized with required properties.");
            } else {
                logger.log(Level.WARNING, "The probe service is not active. Hence skipping the initialization.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while initializing the regional properties", e);
        }
    }

    /**
     * Validate the health check status and start health check service accordingly.
     * The health check service is started if the status is 2400 or 800,
     * or if the status is 2000 and the current server id is -1.
     */
    public void doHealthCheckTaskOnStartup() {
        // A missing PPM name or file returns early. Missing UM details or a missing STATUS cause
        // an exception that is caught, so no check starts.
        try {
            String ppmName = UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("PPM_NAME", "");
            if (ppmName == null || ppmName.isEmpty() || !new File(UpgradeManagerConstants.UM_DIR + File.separator + ppmName).exists()) {
                logger.log(Level.WARNING, "The service pack does not exists in the supplied path [ {0} ]", ppmName);
                return;
            }
            Properties properties = UpgradeManagerUtil.getInstance().getUMDetailsForID(UpgradeManagerUtil.getInstance().getCurrentServerId(), UpgradeManagerUtil.getInstance().getCurrentServerMode());
            int status = getInt(properties.get("STATUS"));
            logger.log(Level.INFO, "Going to perform health check action for service startup :: properties [ {0} ]", properties);
            // && binds tighter than ||, so this reads 2400 or 800 or (2000 and server id -1).
            if (status == 2400 || status == 800 || status == 2000 && UpgradeManagerUtil.getInstance().getCurrentServerId() == -1) {
                getInstance().startHealthCheckService(ppmName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while performing health check action on service startup", e);
        }
    }

    /**
     * Returns true once the request is dispatched and false on an empty PPM name or any exception.
     * Unlike the startup path, the PPM file's existence is not checked. contextID -1 targets this
     * server: it runs locally when active, otherwise through startHealthCheckInPeer. Any other id
     * resets that probe to 2000 with null remarks and sends notification 572 to its session.
     */
    public boolean retryHealthCheck(long contextID, String serverMode) {
        try {
            String ppmName = UpgradeManagerUtil.getInstance().getStoredPPMProps().getProperty("PPM_NAME", "");
            if (ppmName == null || ppmName.isEmpty()) {
                logger.log(Level.SEVERE, "The service pack properties are empty");
                return false;
            }
            if (contextID == -1) {
                if (UpgradeManagerUtil.getInstance().isServerActive(serverMode)) {
                    getInstance().startHealthCheckService(ppmName);
                } else {
                    UpgradeManagerUtil.getInstance().startHealthCheckInPeer();
                }
            } else {
                UpgradeManagerUtil.getInstance().updateUMDetails(contextID, serverMode, 2000, "", null);
                DataObject dataObject = DataObjectUtil.getDataObject(serverMode);
                dataObject.setNotificationType(572);
                Properties prop = new Properties();
                prop.put("operation", "add");
                dataObject.setUserProperties(prop);
                SPPNOCHandler.getInstance().getSession(OpmeeHandler.getInstance().getProbeName(String.valueOf(contextID))).sendDataToPeer(dataObject, 572, true);
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while performing retry health check", e);
        }
        return false;
    }

    /**
     * Compares the cached role with a fixed class name; a null role gives false.
     */
    private boolean isCentral() {
        return "com.me.opmanager.extranet.remote.operations.server.noc.InitializeCentral".equals(getServerRole());
    }

    private boolean isProbe() {
        return "com.me.opmanager.extranet.remote.operations.probe.InitializeProbe".equals(getServerRole());
    }

    /**
     * String.valueOf turns null into "null", so a missing value throws NumberFormatException,
     * which the callers' per-entry or outer catches absorb.
     */
    private long getLong(Object o) throws Exception {
        return Long.parseLong(String.valueOf(o));
    }

    private int getInt(Object o) throws Exception {
        return Integer.parseInt(String.valueOf(o));
    }

    /**
     * Never returns null: a null value becomes the text "null".
     */
    private String getString(Object o) throws Exception {
        return String.valueOf(o);
    }
}
