/*
 * Verifies that a service pack archive with a .ppm name is intact and signed by a trusted
 * certificate, and returns one PatchVerificationState that carries a user-facing message.
 * verifyPatch checks the arguments first, then loads the instance configuration into shared static
 * state, because every keystore operation reads its keystore password from it. The patch is
 * checked against an existing keystore in the server conf folder or, if none exists there, against
 * a keystore in the health check folder that is filled by downloading a certificate. When that
 * check cannot confirm the signature, a caller-supplied certificate is imported and the patch is
 * checked again.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstanceConfig;
import com.adventnet.tools.update.installer.JarSignerUtils;
import com.adventnet.tools.update.installer.PatchIntegrityState;
import com.adventnet.tools.update.installer.PatchIntegrityVerifier;
import com.zoho.tools.CertificateUtil;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HealthCheckPatchVerifier {
	
	/**
	 * Each constant pairs an outcome with the message shown for it, and verifyPatch returns
	 * exactly one of them.
	 */
	public enum PatchVerificationState {
		
		
		INVALID_PATCH_FILE("Invalid or missing patch file argument."),
		PATCH_FILE_DOES_NOT_EXIST("The Service pack does not exist in the provided path."),
		INVALID_CERTIFICATE_FILE("Invalid certificate file argument."),
		CERTIFICATE_FILE_DOES_NOT_EXIST("The certificate file does not exist in the provided path."),
		UNABLE_TO_DOWNLOAD_CERTIFICATE_FILE("Unable to fetch certificate from web address [https://updates.vendor.example/certificates/latest.crt] due to net Connection is not active or the site not reachable.\nPlease download the certificate from the from the web address [https://updates.vendor.example/certificates/latest.crt] and try again with import certificate option."),
		PROVIDED_CERTIFICATE_IS_SELF_SIGNED("The provided certificate is self signed. Please retry with the valid certificate."),
		CERTIFICATE_VERIFICATION_FAILED("Failed to validate the provided certificate. Please ensure that certificate file is valid."),
		SUCCESS("PPM validated successfully."),
		FAILURE("The Service pack validation has been failed. Please ensure that the service pack is not tampered and retry again.");
		
		/**
		 * Message text returned by getStatus, set once by the constructor.
		 */
		String status;
		
		PatchVerificationState(String status){
			this.status = status;
		}	
		
		public String getStatus() {
			return this.status;
		}
	}

    private static Logger logger = Logger.getLogger(HealthCheckPatchVerifier.class.getName());
    /**
     * Created lazily by getInstance; the private constructor leaves getInstance as the only way to
     * obtain it.
     */
    private static HealthCheckPatchVerifier healthCheckPatchVerifier = null;
    /**
     * Shared by all calls. readInstanceConfig fills it and getInstanceConfig reads it, so
     * readInstanceConfig must run before any keystore import or patch check.
     */
    private static InstanceConfig instanceConfig = null;

    private HealthCheckPatchVerifier(){
    	
    }

    public static HealthCheckPatchVerifier getInstance(){
        if(healthCheckPatchVerifier == null){
            healthCheckPatchVerifier = new HealthCheckPatchVerifier();
        }
        return healthCheckPatchVerifier;
    }


    /**
     * Returns the first state that applies, checked in order: argument shape, file presence, then
     * signature. A null certFile is allowed and only matters when the signature cannot be
     * confirmed without it. Any exception in the signature steps is logged and returned as
     * FAILURE.
     */
    protected PatchVerificationState verifyPatch(String patchFile, String certFile) {

        logger.log(Level.INFO, "Going to verify the given patch and certificate files :: patchFile [ {0} ] :: certFile [ {1} ]", new Object[] {patchFile, certFile});

        // The suffix check is case sensitive, so a name ending in .PPM is rejected as
        // INVALID_PATCH_FILE.
        if(patchFile == null || !patchFile.endsWith(".ppm") ) {
            return PatchVerificationState.INVALID_PATCH_FILE;
        }

        if(!HealthCheckUtil.isFileExists(patchFile)) {
            return PatchVerificationState.PATCH_FILE_DOES_NOT_EXIST;
        }


        // Only a .crt or .cer name passes. For example, certFile x.pem returns
        // INVALID_CERTIFICATE_FILE before any file access.
        if (certFile != null && (!certFile.endsWith(".crt") && !certFile.endsWith(".cer"))) {
            return PatchVerificationState.INVALID_CERTIFICATE_FILE;
        }

        if (certFile != null && !HealthCheckUtil.isFileExists(certFile)) {
            return PatchVerificationState.CERTIFICATE_FILE_DOES_NOT_EXIST;
        }

        HealthCheckUtil.showProgress("Integrity is being verified", null, 5);

        try {
            // Must come before getPatchState and importCertificate, which both read the keystore
            // password from the shared config. If reading the config fails, the catch below
            // returns FAILURE.
            readInstanceConfig();

            boolean validatePatchByCustomCertificate = false;

            // An existing keystore in conf takes precedence over the health check folder.
            if (CertificateUtil.isKeyStoreExists(HealthCheckConstants.SERVER_HOME + File.separator + "conf")) {

                logger.log(Level.INFO, "The calvodex.keystore file exists in conf folder. Hence validating the given patch using the same.");
                PatchIntegrityState patchState = getPatchState(patchFile, HealthCheckConstants.SERVER_HOME + File.separator + "conf");

                logger.log(Level.INFO, "The state of the given patch file is :: {0}", patchState);

                // A signature mismatch, or an archive that JarSignerUtils does not report as
                // trusted, falls back to the custom certificate even when the state was SUCCESS.
                // Any other non-SUCCESS state fails at once.
                if (patchState != PatchIntegrityState.SIGNATURE_DOES_NOT_MATCH && JarSignerUtils.isTrustedArchive(patchFile)) {
                    if (patchState != PatchIntegrityState.SUCCESS) return PatchVerificationState.FAILURE;
                } else {
                    validatePatchByCustomCertificate = true;
                }

            } else {

                logger.log(Level.INFO, "The calvodex.keystore file does not exists in conf folder. Hence going to auto import the certificate to keystore under [ {0} ].", HealthCheckUtil.getHealthCheckPatch());

                // A failed download stops the check here only when no certificate was supplied. If
                // certFile is given, the check continues so the supplied certificate can be tried.
                if (!autoImportCertificate(HealthCheckUtil.getHealthCheckPatch()) && certFile == null) {
                    return PatchVerificationState.UNABLE_TO_DOWNLOAD_CERTIFICATE_FILE;
                }

                PatchIntegrityState patchState = getPatchState(patchFile, HealthCheckUtil.getHealthCheckPatch());

                logger.log(Level.INFO, "The state of the given patch file is :: {0}", patchState);

                // Unlike the conf branch, NO_KEYSTORE_FILE also routes to the custom certificate,
                // which covers a keystore that the download step did not create.
                if (patchState != PatchIntegrityState.SIGNATURE_DOES_NOT_MATCH && patchState != PatchIntegrityState.NO_KEYSTORE_FILE) {
                    if (patchState != PatchIntegrityState.SUCCESS) return PatchVerificationState.FAILURE;
                } else {
                    validatePatchByCustomCertificate = true;
                }
            }

            logger.log(Level.INFO, "validatePatchByCustomCertificate :: {0}", validatePatchByCustomCertificate);

            // Example: a keystore in conf, patch state SIGNATURE_DOES_NOT_MATCH and a null
            // certFile give FAILURE. With a certFile a.crt that is not self signed and imports
            // cleanly, the outcome rests on the recheck below.
            if (validatePatchByCustomCertificate) {

                if(certFile == null) {
                    return PatchVerificationState.FAILURE;
                }

                if (CertificateUtil.isSelfSigned(certFile)) {
                    return PatchVerificationState.PROVIDED_CERTIFICATE_IS_SELF_SIGNED;
                }


                // The certificate goes into the health check keystore, not the conf one, so the
                // recheck also uses that folder.
                if (!importCertificate(certFile, HealthCheckUtil.getHealthCheckPatch())) {
                    return PatchVerificationState.CERTIFICATE_VERIFICATION_FAILED;
                }

                PatchIntegrityState newPatchState = getPatchState(patchFile, HealthCheckUtil.getHealthCheckPatch());

                if(newPatchState != PatchIntegrityState.SUCCESS) {
                    return PatchVerificationState.FAILURE;
                }
            }


        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating the given patch", e);
            return PatchVerificationState.FAILURE;
        }

        logger.log(Level.INFO, "The given patch has been verified successfully");
        return PatchVerificationState.SUCCESS;
    }

    /**
     * Downloads the public certificate into a temporary folder, imports it into keystoreDir and
     * returns whether that worked. A direct connection is tried before the proxy from NetworkUtil,
     * and the result is false when neither reaches the address. The temporary folder is removed in
     * all cases, so only the keystore entry remains.
     */
    private boolean autoImportCertificate(String keystoreDir) {

        boolean isCertificateFetchedAndImported = true;
        Path certTempDir = Paths.get(HealthCheckUtil.getHealthCheckPatch(), "certTempDir");
        Path certFilePath = Paths.get(certTempDir.toString(), "ppmsigner_publickey.crt");
        String certFile = certFilePath.toString();
        HttpURLConnection conn = null;

        try {

            // mkdirs returns false when the folder already exists, so a false in this log does not
            // by itself mean the folder is missing.
            logger.log(Level.INFO, "Certificate temporary directory created for server health check execution :: {0}",certTempDir.toFile().mkdirs());

            ProxyProperties properties = NetworkUtil.getProxy();
            if (NetworkUtil.urlReachable("https://updates.vendor.example/certificates/latest.crt", null)) {
                logger.log(Level.INFO, "Going to download certificate without proxy");
            	conn = NetworkUtil.getConnection("https://updates.vendor.example/certificates/latest.crt", null);
            	conn.connect();
            	NetworkUtil.downloadFile(certFile, conn);
                logger.log(Level.INFO, "Certificate downloaded without proxy :: {0}",Files.exists(certFilePath));
            }
            else if (properties != null && NetworkUtil.urlReachable("https://updates.vendor.example/certificates/latest.crt", properties)) {
                // Reached only when the direct attempt fails and a proxy is configured.
                logger.log(Level.INFO, "Going to download certificate with proxy");
            	conn = NetworkUtil.getConnection("https://updates.vendor.example/certificates/latest.crt", NetworkUtil.getProxy());
            	conn.connect();
            	NetworkUtil.downloadFile(certFile, conn);
                logger.log(Level.INFO, "Going to download certificate with proxy :: {0}",Files.exists(certFilePath));
            }
            else {
            	logger.info("Net Connection not active or the site not reachable, so skipping auto import of certificate from vendor site");
            	isCertificateFetchedAndImported = false;
            }

            // The import result replaces the flag, so a successful download followed by a failed
            // import returns false.
            if(Files.exists(certFilePath)) {
                isCertificateFetchedAndImported = importCertificate(certFile, keystoreDir);
            }



        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while downloading certificate from configured URL", e);
            isCertificateFetchedAndImported = false;
        } finally {
        	// Runs on success and failure alike. A failed deletion is only logged and does not
        	// change the returned flag.
        	if (conn != null) {
        		conn.disconnect();
        	}
        	if(Files.exists(certTempDir)) {
        		 try
                 {
                     logger.log(Level.INFO,"Going to delete the temperory folder where the certificate file was downloaded.");
                     FileUtil.deleteFiles(new String[]{certTempDir.toString()});
                     logger.log(Level.INFO,"Temperory folder where the certificate file was downloaded was deleted {0}",Files.exists(certTempDir));
                 }
                 catch(Exception e)
                 {
                     logger.log(Level.INFO,"Deletion of downloaded certificate {0} failed. The certificate could be held by some other process(es)", certFilePath.toFile().getAbsolutePath());
                 }
            }
        }

        return isCertificateFetchedAndImported;

    }

    /**
     * Adds certFile to the keystore in keystoreDir using the password from the shared config, then
     * reads back its alias for the log. Returns false on any exception, including the
     * IllegalStateException thrown when readInstanceConfig has not run.
     */
    private boolean importCertificate(String certFile, String keystoreDir) {

        try {
            CertificateUtil.importCertificate(certFile, keystoreDir, getInstanceConfig().getKeyStorePassword());
            String alias = CertificateUtil.getAlias(certFile, keystoreDir, getInstanceConfig().getKeyStorePassword());
            logger.log(Level.INFO, "Certificate imported successfully with alias :: {0}", alias);

            return true;

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while importing the certificate", e);
            return false;
        }

    }

    /**
     * Prefers the um_instance.config in the server conf folder. Otherwise the config is taken from
     * a file of that name in the health check folder, which the log describes as being created.
     * The result is stored in the shared static field, and failures are logged and rethrown so
     * that verifyPatch returns FAILURE.
     */
    private void readInstanceConfig() throws Exception {

        try {
            if (Files.exists(Paths.get(HealthCheckConstants.SERVER_HOME,"conf", "um_instance.config"))) {
                logger.log(Level.INFO, "The um_instance.config file is already exists in conf folder. Hence using the same for server health check execution.");
                instanceConfig = UpdateManagerUtil.getInstanceConfig(HealthCheckConstants.SERVER_HOME + File.separator + "conf" + File.separator + "um_instance.config");
            } else {
                logger.log(Level.INFO, "The um_instance.config file is does not exists in conf folder. Hence creating the um_instance.config under [ {0} ] for server health check execution.", HealthCheckUtil.getHealthCheckPatch());
                instanceConfig = UpdateManagerUtil.getInstanceConfig(HealthCheckUtil.getHealthCheckPatch() + File.separator + "um_instance.config");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Problem while reading/generating instance config", e);
            throw e;
        }
    }

    /**
     * Guards against use before readInstanceConfig. Because the field keeps its value across
     * calls, the check only proves that it was set at some point.
     */
    private InstanceConfig getInstanceConfig() throws Exception {
        if (instanceConfig == null) {
            throw new IllegalStateException("Instance Config is not initialized");
        }
        return instanceConfig;
    }

    /**
     * Checks the patch against the keystore in keystoreDir with the configured password. The
     * caller decides how each returned state maps to a PatchVerificationState.
     */
    private PatchIntegrityState getPatchState(String patchFile, String keystoreDir) throws Exception {
        return PatchIntegrityVerifier.verifyPatch(patchFile, keystoreDir, getInstanceConfig().getKeyStorePassword());
    }

}
