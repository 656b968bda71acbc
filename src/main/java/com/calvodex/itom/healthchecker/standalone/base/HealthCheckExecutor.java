/*
 * Runs the health check from the command line: it reads "-p", "-c" and "-D" option pairs, then
 * starts logging, verifies the patch, executes it only if verification succeeded, and finally
 * cleans up and moves the logs. The "-D" values are applied as system properties before the logger
 * is set up, so they can override the health.check.log.* settings. The process always ends with
 * System.exit, code 0 only when patch execution reported success and 1 for every other path that
 * reaches the end.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * Entry class for executing server health check
 */
public class HealthCheckExecutor {

	private static Logger logger = Logger.getLogger(HealthCheckExecutor.class.getName());

	public static void main(String[] args) {
		String patchFile = null;
		String certificateFile = null;
		boolean isHealthCheckSuccess = false;
		HealthCheckLogger healthCheckLogger = HealthCheckLogger.getInstance();
		HealthCheckProcessor healthCheckProcessor = HealthCheckProcessor.getInstance();
		HealthCheckPatchVerifier healthCheckPatchVerifier = HealthCheckPatchVerifier.getInstance();
		if (args == null) {
			HealthCheckUtil.printMessage("Invalid argument passed.");
			HealthCheckUtil.printToolUsage();
			return;
		}
		// Each flag consumes the next argument as its value. A flag in last position has no value,
		// so it falls into the else branch and aborts; for example, ["-p", "a.ppm", "-c"] stops at
		// "-c".
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-p") && i + 1 < args.length) {
				patchFile = args[i + 1];
				i++;
			} else if (args[i].equals("-c") && i + 1 < args.length) {
				certificateFile = args[i + 1];
				i++;
			} else if (args[i].equals("-D") && i + 1 < args.length) {
				// Only an exact "key=value" pair is applied. "a=b=c" splits into 3 parts and "a="
				// into 1 part because the trailing empty string is dropped, so both are skipped
				// silently, yet the index still advances past them.
				String[] property = args[i + 1].split("=");
				if (property.length == 2) {
					logger.log(Level.INFO, "Configuring the system property [ {0} ] with value [ {1} ]", new Object[] {property[0], property[1]});
					System.setProperty(property[0], property[1]);
				}
				i++;
			} else {
				HealthCheckUtil.printMessage("Invalid argument: " + args[i]);
				HealthCheckUtil.printToolUsage();
				return;
			}
		}
		// Comes after parsing so the -D overrides are visible, and before any further output
		// because it also redirects System.out and System.err into the log files.
		healthCheckLogger.initLogger();
		logger.log(Level.INFO, "Going to invoke server health check execution :: args [ {0} ]", Arrays.toString(args));
		HealthCheckUtil.printMessage("\n!!!==================== server health check has been started successfully ======================!!!\n");

		HealthCheckPatchVerifier.PatchVerificationState patchVerificationState = healthCheckPatchVerifier.verifyPatch(patchFile, certificateFile);
		if (patchVerificationState == HealthCheckPatchVerifier.PatchVerificationState.SUCCESS) {
			isHealthCheckSuccess = healthCheckProcessor.executePatch(patchFile, false);
		} else {
			HealthCheckUtil.printMessage("\n\n" + patchVerificationState.getStatus() + "\n");
			// Usage is shown for every non-success state except FAILURE.
			if (patchVerificationState != HealthCheckPatchVerifier.PatchVerificationState.FAILURE) {
				HealthCheckUtil.printToolUsage();
			}
		}
		// Runs on both outcomes; the logger handlers are closed before the logs are moved so the
		// log files are no longer held open.
		HealthCheckUtil.cleanup();
		HealthCheckUtil.closeLoggerHandlers();
		HealthCheckUtil.moveAndCopyLogs();
		
		if (isHealthCheckSuccess) {
			HealthCheckUtil.printMessage("\n\n!!!==================== server health check has been completed successfully ====================!!!");
			System.exit(0);
		}
		HealthCheckUtil.printMessage("\n\n!!!============================ server health check has been failed ============================!!!");
		System.exit(1);
	}
}
