/*
 * Stand-in for the product maker's certificate tool: keeps trusted signer certificates in
 * <dir>/calvodex.keyStore (PKCS12), created on the first import.
 */
package com.zoho.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateUtil {

    public static final String KEYSTORE_FILE = "calvodex.keyStore";

    public static boolean isKeyStoreExists(String dir) {
        return new File(dir, KEYSTORE_FILE).isFile();
    }

    /* False also for a file that is no certificate: importCertificate refuses that one. */
    public static boolean isSelfSigned(String certFile) {
        try {
            X509Certificate certificate = readCertificate(certFile);
            certificate.verify(certificate.getPublicKey());
            return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
        } catch (Exception e) {
            return false;
        }
    }

    /* Refuses a file that is no certificate, or one outside its validity dates. */
    public static void importCertificate(String certFile, String keystoreDir, String password) throws Exception {
        X509Certificate certificate = readCertificate(certFile);
        certificate.checkValidity();
        KeyStore keyStore = loadKeyStore(keystoreDir, password);
        keyStore.setCertificateEntry("ppmsigner_" + certificate.getSerialNumber().toString(16), certificate);
        new File(keystoreDir).mkdirs();
        try (OutputStream out = new FileOutputStream(new File(keystoreDir, KEYSTORE_FILE))) {
            keyStore.store(out, password.toCharArray());
        }
    }

    public static String getAlias(String certFile, String keystoreDir, String password) throws Exception {
        return loadKeyStore(keystoreDir, password).getCertificateAlias(readCertificate(certFile));
    }

    public static KeyStore loadKeyStore(String keystoreDir, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        File keystoreFile = new File(keystoreDir, KEYSTORE_FILE);
        if (keystoreFile.isFile()) {
            try (InputStream in = new FileInputStream(keystoreFile)) {
                keyStore.load(in, password.toCharArray());
            }
        } else {
            keyStore.load(null, null);
        }
        return keyStore;
    }

    private static X509Certificate readCertificate(String certFile) throws Exception {
        try (InputStream in = new FileInputStream(certFile)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
