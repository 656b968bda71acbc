/*
 * Static helpers for the standalone health check. They extract named entries from a patch archive
 * into the health-check folder and normalise path separators. Console and progress output are
 * suppressed in upgrade health-check mode. Other helpers gather log files into a bundle folder,
 * probe the server through its web port and delete leftover files. getHealthCheckPatch names the
 * folder shared by these steps: unzip writes into it and cleanup deletes from it.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HealthCheckUtil {
    private static Logger logger = Logger.getLogger(HealthCheckUtil.class.getName());

    /**
     * Wraps the single name in a one-element list and delegates to the list version.
     */
    protected static void unzip(String zipFilePath, String destDirectory, String filesToUnzip) throws Exception {
        ArrayList<String> fileListToUnzip = new ArrayList<>();
        fileListToUnzip.add(filesToUnzip);
        unzip(zipFilePath, destDirectory, fileListToUnzip);
    }

    /**
     * Reads the archive once and extracts each entry whose name exactly matches a requested name,
     * crossing matches off a copy of the list. Any name still on the list after the scan causes a
     * FileNotFoundException. For example, requesting ["inf.xml","lib/x.jar"] from an archive that
     * holds only inf.xml extracts inf.xml and then throws for lib/x.jar. Files already extracted
     * stay on disk.
     */
    protected static void unzip(String zipFilePath, String destDirectory, ArrayList<String> filesToUnzip) throws Exception {
        logger.log(Level.INFO, "Going to unzip the dependent from PPM :: zipFilePath [{0}] :: destDirectory [{1}] :: filesToUnzip [{2}]", new Object[] { zipFilePath, destDirectory, filesToUnzip });
       
        List<String> fileList = new ArrayList<>(filesToUnzip);
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (filesToUnzip.contains(entry.getName())) {
                    extractFile(zipIn, entry, destDirectory);
                    fileList.remove(entry.getName());
                }
                zipIn.closeEntry();
            }
            if(!fileList.isEmpty()) {
                // The log shows the full requested list, while the exception names only the
                // entries that were not found.
                logger.log(Level.SEVERE, "The following files are not present in PPM {0}", filesToUnzip);
                throw new FileNotFoundException("File not found: " + fileList.toString()); 
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in while extracting the dependent files from PPM", e);
            throw e;
        }
    }

    protected static void extractFile(ZipInputStream zipIn, ZipEntry entry, String destDirectory) throws Exception {
        String filePath = convertFileSeperator(destDirectory + File.separator + entry.getName());
        
        logger.log(Level.INFO, "Extracting the file [{0}] from PPM", filePath);

        // The canonical paths resolve any ".." in the entry name. The added separator also rejects
        // sibling folders that share a prefix: with destination /p/A, a file resolving to /p/AB/x
        // fails the check.
        String destinationBase = new File(destDirectory).getCanonicalPath();
        String actualDestination = new File(filePath).getCanonicalPath();
        if (!actualDestination.startsWith(destinationBase + File.separator)) {
            logger.log(Level.SEVERE, "The PPM entry is outside of the target directory :: destinationBase [{0}] :: actualDestination [{1}]", new Object[] { destinationBase, actualDestination });
            throw new Exception("Entry is outside of the target directory: " + entry.getName());
        }
        
        File file = new File(filePath);
        File parentDir = file.getParentFile();

        // Create directories if they don't exist
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        // zipIn.read returns -1 at the end of the current entry, not of the archive, so exactly
        // this entry's bytes are copied.
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = zipIn.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            bos.flush();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in while extracting dependent file from PPM", e);
            throw e;
        }
    }

    /**
     * Rewrites both separator styles to the platform one. For example, on Unix "lib\a.jar" becomes
     * "lib/a.jar". A null argument is returned unchanged.
     */
    protected static String convertFileSeperator(String filename) {
        if (filename != null) {
            filename = File.separatorChar == '/' ? filename.replace("\\", File.separator) : filename.replace("/", File.separator);
        }
        return filename;
    }

    protected static boolean isFileExists(String filePath) {
        File file = new File(filePath);
        return file.exists() && !file.isDirectory();
    }

    /**
     * Returns true when the path already exists, even as a plain file. Otherwise it returns
     * whatever mkdirs reports.
     */
    protected static boolean createFolder(String folder) throws Exception {
        File folderToCreate = new File(folder);
        boolean isFolderCreated = true;
        if (!folderToCreate.exists()) {
            try {
                isFolderCreated = folderToCreate.mkdirs();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while creating the folder :: {0}", folder);
                throw e;
            }
        }
        return isFolderCreated;
    }

    protected static void printToolUsage() {
        // Any os.name containing "windows", ignoring case, selects the batch script; every other
        // system gets the shell script.
        String scriptForOS = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH).indexOf("windows") >= 0 ? "serverhealthchecker.bat" : "serverhealthchecker.sh";
        printMessage("\nUsage: " + scriptForOS + " [-p <patchfile> [-c <certificatefile>]]");
    }

    /**
     * Closing the handlers of every registered logger flushes their output and releases any files
     * they hold open.
     */
    protected static void closeLoggerHandlers() {
        LogManager logManager = LogManager.getLogManager();
        Enumeration<String> loggerNames = logManager.getLoggerNames();

        while (loggerNames.hasMoreElements()) {
            String loggerName = loggerNames.nextElement();
            Logger logger = Logger.getLogger(loggerName);
            for (Handler h : logger.getHandlers()) {
                h.close();
            }
        }
    }

    /**
     * Moves each plain file in the log folder into a subfolder named after the analyzer property;
     * subfolders are left alone and a failed move is printed and skipped. The report is then
     * looked up inside that subfolder. With the property set to "X", files move to logs/X and the
     * report expected is logs/X/X.
     */
    protected static void moveAndCopyLogs() {
        File srcDir = new File(HealthCheckConstants.LOG_FOLDER_PATH);
        if (srcDir.exists() && srcDir.isDirectory()) {
            try {
                File destDir = new File(HealthCheckConstants.LOG_FOLDER_PATH + File.separator + System.getProperty("server.health.check.analyzer.name", HealthCheckConstants.LOG_BUNDLE_NAME));

                if (!destDir.exists()) {
                    destDir.mkdirs();
                }

                File[] fileList = srcDir.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isFile()) {
                        try {
                            Files.move(Paths.get(fileList[i].getPath()), Paths.get(HealthCheckConstants.LOG_FOLDER_PATH + File.separator + System.getProperty("server.health.check.analyzer.name", HealthCheckConstants.LOG_BUNDLE_NAME) + File.separator + fileList[i].getName()), StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                File reportFile = new File(destDir + File.separator + System.getProperty("server.health.check.analyzer.name", HealthCheckConstants.SERVER_HEALTH_CHECK_REPORT));
                if (reportFile.exists()) {
                    HealthCheckUtil.printMessage("\nServer health check report is created and placed in [" + reportFile.getAbsolutePath() + "].");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected static void printMessage(String message) {
        logger.log(Level.INFO, "{0}", message);
        // Every message is logged. Only non-null messages outside upgrade mode also reach the
        // console.
        if (message != null && !HealthCheckConstants.IS_UPGRADE_HEALTH_CHECK){
            ConsoleOut.println(message);
        }
    }
    
    protected static void showProgress(String onGoingProcess, String currentStatus, int percent) {
        if (!HealthCheckConstants.IS_UPGRADE_HEALTH_CHECK) {
            // A null status falls back to the default status text before the progress update.
            currentStatus = currentStatus == null ? HealthCheckConstants.DEFAULT_STATUS_MSG : currentStatus;
            UpdateManagerUtil.updateProgress(percent, onGoingProcess, currentStatus);
        }
    }

    /**
     * Connects to localhost on WEBSERVER_PORT from Ports.properties. Failing to read the file
     * throws. A refused connection returns false, and so does a missing port key, because
     * parseInt(null) throws inside the socket try.
     */
    protected static boolean isServerRunning() throws Exception {
        String portFile = HealthCheckConstants.SERVER_HOME + File.separator + "conf" + File.separator + "OpManager" + File.separator + "Ports.properties";
        
        logger.log(Level.INFO, "Going to verify the server running status using [{0}]", portFile);
        Properties props = new Properties();
        try (FileInputStream fs = new FileInputStream(portFile)) {
            props.load(fs);
        } catch(FileNotFoundException e) {
            logger.log(Level.SEVERE, "Ports.properties file not found", e);
            throw e;
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception occured while parsing the Ports.properties", e);
            throw e;
        }
        try (Socket socket = new Socket("localhost", Integer.parseInt(props.getProperty("WEBSERVER_PORT")))) {
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to connect. Service is not running.", e);
            return false;
        }
    }
    
    /**
     * Deletes the keystore and um_instance.config from the health-check folder when present and
     * logs each delete result.
     */
    protected static void cleanup() {
        File keystoreFile = new File(getHealthCheckPatch() + File.separator + "calvodex.keyStore");
        File umInstanceConfigFile = new File(getHealthCheckPatch() + File.separator + "um_instance.config");
        
        if(keystoreFile.exists()) {
            logger.log(Level.INFO, "Going to cleanup the file [ {0} ] :: result :: [ {1} ]", new Object[] { keystoreFile.getAbsolutePath(), keystoreFile.delete() });
        }
        if(umInstanceConfigFile.exists()) {
            logger.log(Level.INFO, "Going to cleanup the file [ {0} ] :: result :: [ {1} ]", new Object[] { umInstanceConfigFile.getAbsolutePath(), umInstanceConfigFile.delete() });
        }
    }
    
    /**
     * Builds SERVER_HOME/Patch/ServerHealthCheck/ followed by the analyzer name property, or
     * LOG_BUNDLE_NAME when the property is unset. The property is read on every call, so changing
     * it changes the folder.
     */
    protected static String getHealthCheckPatch() {
        return HealthCheckConstants.SERVER_HOME + File.separator + "Patch" + File.separator + "ServerHealthCheck" + File.separator + System.getProperty("server.health.check.analyzer.name", HealthCheckConstants.LOG_BUNDLE_NAME);
    }
}
