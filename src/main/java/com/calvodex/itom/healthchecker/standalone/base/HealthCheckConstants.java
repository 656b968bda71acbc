/*
 * Holds the paths, file names, class and method names and flags shared by the standalone health
 * check. Every value is computed once when the class first loads. The paths depend on the
 * "server.home" system property, so that property must be set before anything touches this class.
 * FORMATTED_DATE_TIME is fixed at that moment, so the report name and the log bundle name of one
 * run carry the same timestamp.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import java.io.File;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class HealthCheckConstants {

	/**
	 * Normalized so that segments such as "." or ".." in the property do not leak into UPDATE_CONF
	 * and LOG_FOLDER_PATH.
	 */
	public static final String SERVER_HOME = Paths.get(System.getProperty("server.home")).normalize().toString();

	/**
	 * The pattern "MMMd_HHmmss" turns a run at 09:05:07 on the 4th of March into "Mar4_090507"
	 * under an English locale, because the month text follows the default locale.
	 */
	public static final String FORMATTED_DATE_TIME = LocalDateTime.now()
			.format(DateTimeFormatter.ofPattern("MMMd_HHmmss"));

	public static final String PATCH_INF_CONFIG = "inf.xml";

	public static final String UPDATE_CONF = SERVER_HOME + File.separator + "conf" + File.separator
			+ "update_conf.xml";

	public static final String PRE_CHECK_CLASS = "com/me/opmanager/migration/UpgradeBackupHandler.class";

	public static final String QPM_PRE_PROCESSOR_CLASS = "com/zoho/tools/jartrackerppm/SilentPPMPreprocessor.class";

	public static final String PRE_CHANGE_CLASS = "com/calvodex/itom/healthchecker/standalone/preutil/ServerHealthCheckPreChangeUtil.class";

	public static final String PRE_CHECK_METHOD = "install";

	public static final String PRE_CHANGE_INSTALL_METHOD = "updateChanges";

	public static final String PRE_CHANGE_REVERT_METHOD = "revertChanges";

	public static final String HEALTH_CHECK_JAR = "ITOMHealthChecker_Base.jar";

	public static final String DEFAULT_STATUS_MSG = "Validating the given patch.";

	public static final String DEFAULT_STATUS_UPDATE_MSG = "status_update:";

	public static final String SHC_FAILURE_FILE_NAME = "serverhealthcheckfailure.err";

	public static final String SHC_RESTART_FILE_NAME = "serverhealthcheckrestart.err";

	public static final String SERVER_HEALTH_CHECK_REPORT = "ServerHealth_" + FORMATTED_DATE_TIME + ".csv";

	public static final String LOG_FOLDER_PATH = SERVER_HOME + File.separator + "logs" + File.separator
			+ "ServerHealthCheck";

	public static final String LOG_FILE_NAME_PREFIX = "serverhealth_";

	public static final String LOG_BUNDLE_NAME = "ServerHealth_" + FORMATTED_DATE_TIME;

	/**
	 * Boolean.getBoolean is true only when the property equals "true", ignoring case; it is read
	 * once at class load, so setting the property afterwards has no effect.
	 */
	public static final boolean IS_UPGRADE_HEALTH_CHECK = Boolean.getBoolean("is.upgrade.health.check");
}
