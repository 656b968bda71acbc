/*
 * Stand-in for the product maker's update manager library: a patch is trusted when every entry's
 * signer chain validates against the JVM's default trust store (javax.net.ssl.trustStore when set).
 */
package com.adventnet.tools.update.installer;

import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JarSignerUtils {

    private static Logger logger = Logger.getLogger(JarSignerUtils.class.getName());

    public static boolean isTrustedArchive(String patch) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            Set<TrustAnchor> trustAnchors = new HashSet<>();
            for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    for (X509Certificate issuer : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                        trustAnchors.add(new TrustAnchor(issuer, null));
                    }
                }
            }
            PKIXParameters parameters = new PKIXParameters(trustAnchors);
            parameters.setRevocationEnabled(false);
            CertPathValidator validator = CertPathValidator.getInstance("PKIX");
            List<CodeSigner[]> entrySigners = PatchIntegrityVerifier.getEntrySigners(patch);
            for (CodeSigner[] signers : entrySigners) {
                validator.validate(signers[0].getSignerCertPath(), parameters);
            }
            return !entrySigners.isEmpty();
        } catch (Exception e) {
            logger.log(Level.INFO, "The patch [ {0} ] is not signed by a trusted signer :: {1}", new Object[] {patch, e.toString()});
            return false;
        }
    }
}
