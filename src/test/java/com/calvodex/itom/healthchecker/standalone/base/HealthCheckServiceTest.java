/*
 * Runs the health check service in-process as a standalone server and follows the status the
 * upgrade manager keeps for server -1 in mode primary. The home's upgrade manager folder holds the
 * passing and failing sample packs. check() stores the pack name, starts the service and waits in
 * finalStatus() for the end status. Other tests cover startup, retry, restart, timeouts and status
 * routing with secondary as active mode, which resetServer() undoes after each test.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;
import com.calvodex.itom.upgrade.standalone.UpgradeManagerConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/* The service's jobs on a standalone server, the current server being -1 in the active mode primary. */
public class HealthCheckServiceTest {

    /**
     * The failure messages checked below begin with this path.
     */
    private static Path home;
    private static final UpgradeManagerUtil UM = UpgradeManagerUtil.getInstance();
    private final HealthCheckService service = HealthCheckService.getInstance();

    @BeforeClass
    public static void setUpServer() throws Exception {
        Path pass = TestSupport.samplePack("pass", "1");
        Path failing = TestSupport.samplePack("failing", "999999999");
        home = TestSupport.serverHome(true);
        // PureUtils reads server.home once when it loads, so this must come before the service or
        // NmsUtil is first used.
        System.setProperty("server.home", home.toString());
        Files.createDirectories(Paths.get(UpgradeManagerConstants.UM_DIR));
        // Both packs sit in UM_DIR under the fixed names the tests pass as the pack name.
        Files.copy(pass, Paths.get(UpgradeManagerConstants.UM_DIR, "pass.ppm"));
        Files.copy(failing, Paths.get(UpgradeManagerConstants.UM_DIR, "failing.ppm"));
        TestSupport.recordLog();
    }

    @After
    public void resetServer() {
        // Tests switch activeServerMode to secondary to route work to the peer; restoring both
        // modes keeps later tests on the local path.
        UM.currentServerMode = "primary";
        UM.activeServerMode = "primary";
    }

    /**
     * Gives -1 when nothing is stored for that id and mode, so a missing row fails assertions
     * instead of throwing.
     */
    private static int status(long id, String mode) {
        Properties details = UM.getUMDetailsForID(id, mode);
        return details.containsKey("STATUS") ? (int) details.get("STATUS") : -1;
    }

    private int check(String ppmName) throws Exception {
        UM.getStoredPPMProps().setProperty("PPM_NAME", ppmName);
        service.startHealthCheckService(ppmName);
        return finalStatus();
    }

    private static int finalStatus() throws Exception {
        // Waits while the status stays 2000, the running value, for up to 600 polls of 100 ms, one
        // minute in all.
        for (int i = 0; i < 600 && status(-1, "primary") == 2000; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(1000); // a failed run passes 750 on its way to 700 or 800
        return status(-1, "primary");
    }

    @Test
    public void passingPackEndsAt3050AfterItsProgress() throws Exception {
        assertEquals(3050, check("pass.ppm"));
        // The pre-check's console progress reaches the log together with the status, and
        // getProcessedProgress turns key::::percent into the translated text followed by the
        // percent.
        assertTrue(TestSupport.logged("status [ 2,000 ] progressMessage [ shc.check.diskspace::::100 ]"));
        assertEquals("Checking the free disk space 100%", service.getProcessedProgress("shc.check.diskspace::::100", "en_US"));
        assertEquals("Checking the free disk space", service.getI18NedCheckListMessage("shc.check.diskspace", "en_US"));
    }

    @Test
    public void failingPackEndsAt700WithItsTranslatedFailures() throws Exception {
        assertEquals(700, check("failing.ppm"));
        List<Properties> failures = service.getSHCFailureDetails(-1, "primary", "en_US");
        assertEquals("SHC_DISK_SPACE", failures.get(0).getProperty("ErrorCode"));
        // In en_US the bundle's text is used with the pre-check's stored params filled in; fr_FR
        // has no translation, so the pre-check's own ErrorMessage comes back.
        assertTrue(failures.get(0).getProperty("ErrorMessage").startsWith("Not enough free disk space under " + home));
        assertTrue(failures.get(0).getProperty("Solution").startsWith("Make more disk space free"));
        List<Properties> untranslated = service.getSHCFailureDetails(-1, "primary", "fr_FR");
        assertTrue(untranslated.get(0).getProperty("ErrorMessage").startsWith("Free space under " + home));
    }

    @Test
    public void failingPackWithRestartFileEndsAt800() throws Exception {
        UM.getStoredPPMProps().setProperty("PPM_NAME", "failing.ppm");
        String previousAnalyzer = UM.getStoredPPMProps().getProperty("SHC_ANALYZER_NAME", "");
        // The check runs on its own thread; a change of SHC_ANALYZER_NAME shows this run has
        // picked its folder. Dropping the restart file there while the check runs makes the failed
        // run end at 800 instead of 700.
        new Thread(() -> service.startHealthCheckService("failing.ppm")).start();
        while (UM.getStoredPPMProps().getProperty("SHC_ANALYZER_NAME", "").equals(previousAnalyzer)) {
            Thread.sleep(50);
        }
        Path analyzerDir = home.resolve("Patch/ServerHealthCheck/" + UM.getStoredPPMProps().getProperty("SHC_ANALYZER_NAME"));
        Files.createDirectories(analyzerDir);
        Files.createFile(analyzerDir.resolve(HealthCheckConstants.SHC_RESTART_FILE_NAME));
        assertEquals(800, finalStatus());
    }

    @Test
    public void runThatFailsWithoutFailureFileEndsAt750() throws Exception {
        // No pack of this name is in UM_DIR, so the run fails without a failure file and ends at
        // 750.
        assertEquals(750, check("missing.ppm"));
    }

    @Test
    public void timeoutStopsTheCheckAt750() throws Exception {
        service.startHealthCheckService("pass.ppm");
        // Shutting the executor down while the pass pack runs stops the check, and after five
        // seconds the status is 750.
        service.shutdownHealthCheckExecutor(true);
        Thread.sleep(5000);
        assertEquals(750, status(-1, "primary"));
    }

    @Test
    public void startupStartsTheCheckOnlyForAStoredPackAndARestartStatus() throws Exception {
        // Startup starts a check only for a stored pack that exists with status 2400. missing.ppm
        // leaves 2400, and pass.ppm starts the check (2000). Once that check has ended at 3050, a
        // further startup leaves the status alone.
        UM.updateUMDetails(-1, "primary", 2400, "", "");
        UM.getStoredPPMProps().setProperty("PPM_NAME", "missing.ppm");
        service.doHealthCheckTaskOnStartup();
        assertEquals(2400, status(-1, "primary"));
        UM.getStoredPPMProps().setProperty("PPM_NAME", "pass.ppm");
        service.doHealthCheckTaskOnStartup();
        assertEquals(2000, status(-1, "primary"));
        assertEquals(3050, finalStatus());
        service.doHealthCheckTaskOnStartup();
        assertEquals(3050, status(-1, "primary"));
    }

    @Test
    public void retryStartsHereAsksThePeerOrNotifiesTheProbe() throws Exception {
        UM.getStoredPPMProps().setProperty("PPM_NAME", "pass.ppm");
        // Three retry routes. With this server active, the check reruns here. With secondary
        // active, the request goes to the peer and the local status stays 3050. For probe 7, its
        // status becomes 2000 and Probe7 is sent 572.
        UM.updateUMDetails(-1, "primary", 700, "", "");
        assertTrue(service.retryHealthCheck(-1, "primary"));
        assertEquals(2000, status(-1, "primary"));
        assertEquals(3050, finalStatus());

        UM.activeServerMode = "secondary";
        assertTrue(service.retryHealthCheck(-1, "primary"));
        assertTrue(TestSupport.logged("startHealthCheckInPeer"));
        assertEquals(3050, status(-1, "primary"));

        assertTrue(service.retryHealthCheck(7, "primary"));
        assertEquals(2000, status(7, "primary"));
        assertTrue(TestSupport.logged("sendDataToPeer", "Probe7", "572"));
    }

    @Test
    public void restartOfThisServerRestartsItOrAsksTheFailoverPeer() throws Exception {
        // For server -1 the status becomes 2400 and the local restart is called; with secondary
        // active the request goes out as a failover request with subTaskCode 200.
        service.restartService(-1, "primary");
        assertEquals(2400, status(-1, "primary"));
        assertTrue(TestSupport.logged("the server restart has been requested"));
        UM.activeServerMode = "secondary";
        service.restartService(-1, "primary");
        assertTrue(TestSupport.logged("sendHealthCheckFOSRequest", "subTaskCode=200"));
    }

    @Test
    public void passedChecksOlderThanTheTimeoutBecome750() throws Exception {
        UM.getStoredPPMProps().setProperty("PPM_NAME", "pass.ppm");
        // Id 11 passed three days ago and id 12 just now. Only the older one is past the timeout
        // and becomes 750, and isTimeoutUpdated returns true.
        UM.updateUMDetails(11, "primary", 3050, "", String.valueOf(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000));
        UM.updateUMDetails(12, "primary", 3050, "", String.valueOf(System.currentTimeMillis()));
        assertTrue(service.isTimeoutUpdated(Arrays.asList(UM.getUMDetailsForID(11, "primary"), UM.getUMDetailsForID(12, "primary"))));
        assertEquals(750, status(11, "primary"));
        assertEquals(3050, status(12, "primary"));
    }

    @Test
    public void statusIsStoredHereOnlyWhenThisServerIsActive() throws Exception {
        // With this server active the status is stored here. With secondary active, updateStatus
        // sends it to the active server and leaves the local 2400. updatePeerStatus stores the
        // peer's status under the peer's own mode.
        service.updateStatus(2400, "p1", "");
        assertEquals(2400, status(-1, "primary"));
        UM.activeServerMode = "secondary";
        service.updateStatus(700, "p2", "");
        assertEquals(2400, status(-1, "primary"));
        assertTrue(TestSupport.logged("sendDataToActiveServer", "healthStatusCode=700"));
        service.updatePeerStatus("secondary", "700", "p3", "");
        assertEquals(700, status(-1, "secondary"));
    }

    @Test
    public void auditLogIsLeftAloneOffCentral() throws Exception {
        // On a standalone server the probe-skip audit neither writes a row nor logs its success.
        service.updateProbeSkipInAuditLog(Arrays.asList("Probe1"));
        try (ResultSet rs = NmsUtil.relapi.getConnection().createStatement().executeQuery("select count(*) from SHCAuditLog")) {
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
        assertFalse(TestSupport.logged("Upgrade skip details has been stored successfully"));
    }
}
