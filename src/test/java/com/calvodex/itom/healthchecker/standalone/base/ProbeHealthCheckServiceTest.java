/*
 * Runs the service as a probe whose analyzer folder holds the en_US resource bundle.
 * initializeRegionalProps must pass on the central server and proxy details only while this probe
 * is active. Progress lines stay untranslated on a probe, while checklist messages are still
 * translated from the bundle.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

/* The service's jobs on a probe server. */
public class ProbeHealthCheckServiceTest {

    private final HealthCheckService service = HealthCheckService.getInstance();

    @BeforeClass
    public static void setUpProbe() throws Exception {
        Path home = TestSupport.serverHome(false);
        System.setProperty("server.home", home.toString());
        // NmsUtil reads the role once when it loads, so it is set here before first use.
        System.setProperty("opmanager.server.role", "probe");
        // The analyzer name picks the folder whose html bundle the translations come from.
        UpgradeManagerUtil.getInstance().updateSHCAnalyzerName("probecheck");
        Path bundle = home.resolve("Patch/ServerHealthCheck/probecheck/html/UpdateManagerResources_en_US.properties");
        Files.createDirectories(bundle.getParent());
        Files.copy(TestSupport.REPO.resolve("stubs/samplepack/UpdateManagerResources_en_US.properties"), bundle);
        TestSupport.recordLog();
    }

    @Test
    public void activeProbeHandsTheCentralServerAndProxyDetailsOn() {
        UpgradeManagerUtil.getInstance().activeServerMode = "secondary";
        // With secondary active nothing is handed on; after switching back, setting
        // https.proxyHost makes the active probe report its proxy as enabled.
        service.initializeRegionalProps();
        assertFalse(TestSupport.logged("init ::"));

        UpgradeManagerUtil.getInstance().activeServerMode = "primary";
        System.setProperty("https.proxyHost", "localhost");
        service.initializeRegionalProps();
        assertTrue(TestSupport.logged("init ::", "centralHost=localhost", "centralPort=8443", "probeName=Probe1", "isProxyEnabled=true", "proxyHost=localhost"));
    }

    @Test
    public void progressIsLeftUntranslatedOnAProbe() {
        assertEquals("shc.check.diskspace::::100", service.getProcessedProgress("shc.check.diskspace::::100", "en_US"));
        assertEquals("Checking the free disk space", service.getI18NedCheckListMessage("shc.check.diskspace", "en_US"));
    }
}
