/*
 * Stand-in for the product maker's update manager library: checks that every entry of a patch
 * (a zip signed as jarsigner signs) is signed, verifies, and has a signer whose certificate, or one
 * in its chain, is in <keystoreDir>/calvodex.keyStore.
 */
package com.adventnet.tools.update.installer;

import com.zoho.tools.CertificateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchIntegrityVerifier {

    private static Logger logger = Logger.getLogger(PatchIntegrityVerifier.class.getName());

    public static PatchIntegrityState verifyPatch(String patch, String keystoreDir, String password) throws Exception {
        if (!CertificateUtil.isKeyStoreExists(keystoreDir)) {
            return PatchIntegrityState.NO_KEYSTORE_FILE;
        }
        KeyStore keyStore = CertificateUtil.loadKeyStore(keystoreDir, password);
        List<CodeSigner[]> entrySigners;
        try {
            entrySigners = getEntrySigners(patch);
        } catch (SecurityException | IOException e) {
            logger.log(Level.INFO, "The patch [ {0} ] is not signed or has been tampered :: {1}", new Object[] {patch, e.getMessage()});
            return PatchIntegrityState.SIGNATURE_DOES_NOT_MATCH;
        }
        boolean isSignedByKnownSigner = !entrySigners.isEmpty();
        for (CodeSigner[] signers : entrySigners) {
            isSignedByKnownSigner &= isKnownSigner(signers, keyStore);
        }
        return isSignedByKnownSigner ? PatchIntegrityState.SUCCESS : PatchIntegrityState.SIGNATURE_DOES_NOT_MATCH;
    }

    private static boolean isKnownSigner(CodeSigner[] signers, KeyStore keyStore) throws Exception {
        for (CodeSigner signer : signers) {
            for (Certificate certificate : signer.getSignerCertPath().getCertificates()) {
                if (keyStore.getCertificateAlias(certificate) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /* The signers of each entry; a SecurityException when an entry is unsigned or does not verify. */
    static List<CodeSigner[]> getEntrySigners(String patch) throws IOException {
        List<CodeSigner[]> entrySigners = new ArrayList<>();
        byte[] buffer = new byte[8192];
        try (JarFile jarFile = new JarFile(new File(patch), true)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || isSignatureFile(entry.getName())) {
                    continue;
                }
                try (InputStream in = jarFile.getInputStream(entry)) {
                    while (in.read(buffer) != -1) {
                        // reading the whole entry verifies its digest
                    }
                }
                if (entry.getCodeSigners() == null) {
                    throw new SecurityException("The entry " + entry.getName() + " is not signed");
                }
                entrySigners.add(entry.getCodeSigners());
            }
        }
        return entrySigners;
    }

    private static boolean isSignatureFile(String name) {
        String upperName = name.toUpperCase(Locale.ENGLISH);
        return upperName.startsWith("META-INF/") && (upperName.equals("META-INF/MANIFEST.MF") || upperName.startsWith("META-INF/SIG-")
                || upperName.endsWith(".SF") || upperName.endsWith(".RSA") || upperName.endsWith(".DSA") || upperName.endsWith(".EC"));
    }
}
