/*
 * Configures java.util.logging for the health check and then routes console output into it.
 * initLogger builds the logging properties, writes them to serverhealthlogger.props in the health
 * check patch folder and loads that file into the LogManager. It then replaces System.out and
 * System.err with StreamLogger instances. From that point, every print becomes an INFO record on
 * the "SYSOUT" or "SYSERR" logger instead of console text.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class HealthCheckLogger {

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static HealthCheckLogger healthCheckLogger = null;

	private static Logger logger = Logger.getLogger(HealthCheckLogger.class.getName());

	private HealthCheckLogger() {

	}

	public static HealthCheckLogger getInstance() {
		if (healthCheckLogger == null) {
			healthCheckLogger = new HealthCheckLogger();
		}
		return healthCheckLogger;
	}

	protected void initLogger() {
		String logFolderPath = HealthCheckConstants.LOG_FOLDER_PATH;

		// FileHandler replaces %g with the rotation generation, so the default count of 10 yields
		// serverhealth_0.txt through serverhealth_9.txt, each capped at the byte limit of
		// 10000000.
		String pattern = logFolderPath + File.separator + HealthCheckConstants.LOG_FILE_NAME_PREFIX + "%g" + ".txt";
		String level = "INFO";
		String count = System.getProperty("health.check.log.file.count", "10");
		String limit = System.getProperty("health.check.log.file.maxlimit", "10000000");
		String handlers = System.getProperty("health.check.log.file.handler", "java.util.logging.FileHandler");
		String formatterClass = System.getProperty("health.check.log.formatter", "com.adventnet.tools.update.installer.log.LogFormatter");

		Properties properties = new Properties();
		properties.setProperty("handlers", handlers);
		properties.setProperty(".level", level);
		properties.setProperty("java.util.logging.FileHandler.pattern", pattern);
		properties.setProperty("java.util.logging.FileHandler.limit", limit);
		properties.setProperty("java.util.logging.FileHandler.count", count);
		properties.setProperty("java.util.logging.FileHandler.formatter", formatterClass);

		// A failure here is only logged; the stream setup below would then fail too, and that
		// failure is logged and skipped in the same way.
		try {
			HealthCheckUtil.createFolder(HealthCheckUtil.getHealthCheckPatch());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred while creating the server health check patch folder", e);
		}

		// Both streams point at the same file. The output stream creates or truncates it, and the
		// input is read only after store has written and flushed the properties, so
		// readConfiguration sees the new settings.
		try (
			FileOutputStream fos = new FileOutputStream(HealthCheckUtil.getHealthCheckPatch() + File.separator + "serverhealthlogger.props");
			InputStream in = new FileInputStream(HealthCheckUtil.getHealthCheckPatch() + File.separator + "serverhealthlogger.props");
		) {
			HealthCheckUtil.createFolder(logFolderPath);
			properties.store(fos, "Logger configuration for server health check execution");
			LogManager.getLogManager().readConfiguration(in);
		} catch (Exception exception) {
			logger.log(Level.SEVERE, "Exception occurred while loading the server health check logger configuration", exception);
		}
		// Redirection happens even if loading the configuration failed above.
		System.setOut(new StreamLogger(true));
		System.setErr(new StreamLogger(false));
	}

	/**
	 * Passes System.err to the parent constructor only to satisfy it; every overridden print,
	 * println and write call goes to the logger instead.
	 */
	private class StreamLogger extends PrintStream {

		Logger logger = null;

		public StreamLogger(boolean isSysOut) {
			super(System.err);
			if (isSysOut) {
				logger = Logger.getLogger("SYSOUT");
			} else {
				logger = Logger.getLogger("SYSERR");
			}
		}

		/**
		 * Each print or println call becomes exactly one INFO record, with no line separator
		 * added.
		 */
		@Override
		public void println(String logMessage) {
			this.log(logMessage);
		}

		@Override
		public void println(Object logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void println(long logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void println(int logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void println(float logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void println(double logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void println(char[] logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void println(char logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void println(boolean logMessage) {
			this.log(logMessage ? "true" : "false");
		}

		/**
		 * A bare println produces no record, so blank lines disappear from the log.
		 */
		@Override
		public void println() {
			// doNothing
		}

		@Override
		public void print(String logMessage) {
			this.log(logMessage);
		}

		@Override
		public void print(Object logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void print(long logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void print(int logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void print(float logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void print(double logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void print(char[] logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void print(char logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void print(boolean logMessage) {
			this.log(logMessage ? "true" : "false");
		}

		/**
		 * flush and close do nothing and checkError is always false, so callers can neither close
		 * the redirected stream nor see it fail.
		 */
		@Override
		public void flush() {
			// doNothing
		}

		@Override
		public void close() {
			// doNothing
		}

		@Override
		public boolean checkError() {
			return false;
		}

		@Override
        protected void setError() {
            // doNothing
        }

		/**
		 * Logs the numeric value of the byte, so write(65) records "65", not "A".
		 */
		@Override
		public void write(int logMessage) {
			this.log(String.valueOf(logMessage));
		}

		@Override
		public void write(byte[] buf, int off, int len) {
			// Decodes the byte range with the platform default charset into a single record.
			this.log(new String(buf, off, len));
		}

		private void log(String logMessage) {
			logger.log(Level.INFO, logMessage);
		}
	}
}
