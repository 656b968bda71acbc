/*
 * Drives the checker end to end by running bin/serverhealthchecker.sh in a fresh server home and
 * checking its exit code, console output and files. Sample packs built once cover a passing and a
 * failing check. Through run() and assertRefused(), each argument, certificate and pack error must
 * exit with 1 and print its own message. TestSupport.output holds the last command's combined
 * output and also serves as the assertion message.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/* Runs the program as its user does, through bin/serverhealthchecker.sh. */
public class HealthCheckExecutorTest {

    /**
     * Built once for the class; the tests only read them.
     */
    private static Path pass, failing, signerCert;

    @BeforeClass
    public static void makeSamplePacks() throws Exception {
        // The second argument goes to the sample-pack script as its minimum free space in MB: 1 is
        // met on a disk with any free space, 999999999 is not, so that pack's check fails.
        pass = TestSupport.samplePack("pass", "1");
        failing = TestSupport.samplePack("failing", "999999999");
        signerCert = TestSupport.SAMPLES.resolve("ppmsigner.crt");
    }

    /**
     * Builds sh, the home's script, then the arguments; for ("-p", x) the array is [sh, script,
     * -p, x]. Going through sh means the copied script is run without needing its execute bit.
     */
    private static int run(Path home, String... args) throws Exception {
        String[] command = new String[args.length + 2];
        command[0] = "sh";
        command[1] = home.resolve("bin/serverhealthchecker.sh").toString();
        System.arraycopy(args, 0, command, 2, args.length);
        return TestSupport.exec(home, command);
    }

    /**
     * The script's output is the message of both assertions, so a failure shows what it printed.
     */
    private static void assertRefused(String message, Path home, String... args) throws Exception {
        assertEquals(TestSupport.output, 1, run(home, args));
        assertTrue(TestSupport.output, TestSupport.output.contains(message));
    }

    @Test
    public void samplePackPassesAndItsReportIsMovedIntoTheLogBundle() throws Exception {
        Path home = TestSupport.serverHome(false);
        // Each -D pair sets one property; the analyzer name run1 decides the folders the report
        // and the logger props land in, as the checks below read.
        assertEquals(TestSupport.output, 0, run(home, "-p", pass.toString(), "-c", signerCert.toString(),
                "-D", "is.upgrade.health.check=true", "-D", "server.health.check.analyzer.name=run1", "-D", "health.check.log.file.count=3"));
        // The report file takes the analyzer's name and sits in that name's folder under
        // logs/ServerHealthCheck.
        assertTrue(Files.isRegularFile(home.resolve("logs/ServerHealthCheck/run1/run1")));
        assertTrue(TestSupport.output.contains("status_update:shc.check.diskspace::::100"));
        // the -D settings reach the upgrade mode and the logger: no banner on the console, the log file count is 3
        assertFalse(TestSupport.output, TestSupport.output.contains("server health check has been started"));
        // The log file count of 3 given with -D ends up in the generated logger props.
        assertTrue(Files.readString(home.resolve("Patch/ServerHealthCheck/run1/serverhealthlogger.props")).contains("FileHandler.count=3"));
    }

    @Test
    public void samplePackPassesThroughTheKeystoreInConfWithoutCertificate() throws Exception {
        // With the keystore and um_instance.config in conf, the pack passes without a -c
        // certificate.
        assertEquals(TestSupport.output, 0, run(TestSupport.serverHome(true), "-p", pass.toString()));
    }

    @Test
    public void failingPackExitsOneAndLeavesItsFailureFile() throws Exception {
        Path home = TestSupport.serverHome(false);
        assertEquals(TestSupport.output, 1, run(home, "-p", failing.toString(), "-c", signerCert.toString(), "-D", "server.health.check.analyzer.name=run2"));
        // The failing pre-check serializes its failure list into this file in the analyzer's Patch
        // folder, and the script exits with 1.
        assertTrue(Files.isRegularFile(home.resolve("Patch/ServerHealthCheck/run2/serverhealthcheckfailure.err")));
    }

    @Test
    public void invalidArgumentsAreRefusedWithTheirOwnMessage() throws Exception {
        Path home = TestSupport.serverHome(false);
        // A missing -p and a certificate passed as -p get the same message; a pack passed as -c is
        // refused as a certificate.
        assertRefused("Invalid or missing patch file argument.", home, "-c", signerCert.toString());
        assertRefused("Invalid or missing patch file argument.", home, "-p", signerCert.toString());
        assertRefused("The Service pack does not exist", home, "-p", home.resolve("missing.ppm").toString());
        assertRefused("Invalid certificate file argument.", home, "-p", pass.toString(), "-c", pass.toString());
        assertRefused("The certificate file does not exist", home, "-p", pass.toString(), "-c", home.resolve("missing.crt").toString());
    }

    @Test
    public void selfSignedAndExpiredCertificatesAreRefused() throws Exception {
        Path home = TestSupport.serverHome(false);
        // ca.crt signs itself, so it is refused with the self-signed message.
        assertRefused("The provided certificate is self signed.", home, "-p", pass.toString(), "-c", TestSupport.SAMPLES.resolve("keys/ca.crt").toString());

        String keys = TestSupport.SAMPLES.resolve("keys").toString();
        String store = home.resolve("expired.p12").toString();
        // Builds a certificate signed by ca but already out of date: a key pair, a signing
        // request, then a one-day certificate whose start lies in the past. Only its dates make it
        // fail. The keytool exit codes are not checked, and each call overwrites
        // TestSupport.output.
        TestSupport.exec(home, "keytool", "-genkeypair", "-keystore", store, "-storepass", "changeit", "-alias", "expired", "-keyalg", "RSA", "-dname", "CN=Expired");
        TestSupport.exec(home, "keytool", "-certreq", "-keystore", store, "-storepass", "changeit", "-alias", "expired", "-file", "expired.csr");
        TestSupport.exec(home, "keytool", "-gencert", "-keystore", keys + "/ca.p12", "-storepass", "changeit", "-alias", "ca",
                "-infile", "expired.csr", "-outfile", "expired.crt", "-startdate", "2020/01/01", "-validity", "1");
        assertRefused("Failed to validate the provided certificate.", home, "-p", pass.toString(), "-c", home.resolve("expired.crt").toString());
    }

    @Test
    public void tamperedPackIsRefused() throws Exception {
        Path home = TestSupport.serverHome(false);
        Path tampered = home.resolve("tampered.ppm");
        // Copies the passing pack entry by entry, changing only value="1" to value="0" in inf.xml.
        // The script then refuses the changed pack with its validation message.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(pass)); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tampered))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] content = in.readAllBytes();
                if (entry.getName().equals("inf.xml")) {
                    content = new String(content, StandardCharsets.UTF_8).replace("value=\"1\"", "value=\"0\"").getBytes(StandardCharsets.UTF_8);
                }
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(content);
            }
        }
        assertRefused("The Service pack validation has been failed.", home, "-p", tampered.toString(), "-c", signerCert.toString());
    }

    @Test
    public void noCertificateWhileOfflineIsRefused() throws Exception {
        // Neither -c nor a conf keystore is given, so the script has to fetch a certificate, and
        // that fails here.
        assertRefused("Unable to fetch certificate", TestSupport.serverHome(false), "-p", pass.toString());
    }
}
