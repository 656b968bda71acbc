/*
 * Runs HealthCheckService as a central server and checks two of its jobs for probes. A restart
 * request for probe 5 is stored as status 2400 and sent to Probe5 with 573. It then moves to 850
 * when nothing more arrives. Probe skips are written to SHCAuditLog under SHCID 9, the later of
 * the two SHCDETAILS rows the test inserts.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.upgrade.handlers.UpgradeManagerUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

/* The service's jobs on the central server, for its probes. */
public class CentralHealthCheckServiceTest {

    private final HealthCheckService service = HealthCheckService.getInstance();

    @BeforeClass
    public static void setUpCentral() {
        // NmsUtil reads the role into static fields when its class loads, so the role has to be
        // set here, before the service or NmsUtil is first touched; the short timeout lets 850
        // arrive within the poll below.
        System.setProperty("opmanager.server.role", "central");
        System.setProperty("upgrade.health.check.restart.interrupt.timeout", "1");
        TestSupport.recordLog();
    }

    @Test
    public void probeRestartIsRequestedThenMarkedDownWhenNothingChanges() throws Exception {
        service.restartService(5, "primary");
        assertEquals(2400, UpgradeManagerUtil.getInstance().getUMDetailsForID(5, "primary").get("STATUS"));
        assertTrue(TestSupport.logged("sendDataToPeer", "Probe5", "573"));
        // Polls up to 150 times at 100 ms, about 15 seconds, until probe 5 shows 850. Calling
        // equals on Integer.valueOf(850) copes with a missing STATUS, where unboxing it would
        // throw.
        for (int i = 0; i < 150 && !Integer.valueOf(850).equals(UpgradeManagerUtil.getInstance().getUMDetailsForID(5, "primary").get("STATUS")); i++) {
            Thread.sleep(100);
        }
        assertEquals(850, UpgradeManagerUtil.getInstance().getUMDetailsForID(5, "primary").get("STATUS"));
    }

    @Test
    public void skippedProbesAreAuditedUnderTheLatestHealthCheck() throws Exception {
        Connection connection = NmsUtil.relapi.getConnection();
        connection.createStatement().executeUpdate("insert into SHCDETAILS (SHCID) values (3), (9)");
        // The empty list comes first and the query below expects exactly one row, so an empty list
        // must write nothing.
        service.updateProbeSkipInAuditLog(Collections.emptyList());
        service.updateProbeSkipInAuditLog(Arrays.asList("Probe5", "Probe6"));
        try (ResultSet rs = connection.createStatement().executeQuery("select SHCID, LOGTYPE, LOGMESSAGE from SHCAuditLog")) {
            assertTrue(rs.next());
            assertEquals(9, rs.getLong(1));
            assertEquals(2, rs.getInt(2));
            assertEquals("Upgrade skip has been configured for probes: [Probe5, Probe6]", rs.getString(3));
            assertTrue(!rs.next());
        }
    }
}
