/*
 * Runs a health-check class that ships inside a patch archive. executePatch extracts the archive's
 * inf config and reads product details from the update configuration. It then finds the
 * pre-install entry for the chosen class, extracts that entry's dependencies and builds a
 * Properties map for it. invoke builds a classpath from those dependencies plus server jars, loads
 * the class in a new URLClassLoader that becomes the thread's context loader, and calls its check
 * method through reflection. Only an Integer result of 1 counts as success.
 */
package com.calvodex.itom.healthchecker.standalone.base;

import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlParser;
import com.adventnet.tools.update.installer.UpdateManagerParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HealthCheckProcessor {
    private static Logger logger = Logger.getLogger(HealthCheckProcessor.class.getName());
    
    /**
     * Stays null until the first getInstance call; after that every getInstance call returns this
     * same object.
     */
    public static HealthCheckProcessor healthCheckProcessor = null;

    private HealthCheckProcessor() {
    }

    public static HealthCheckProcessor getInstance() {

        if (healthCheckProcessor == null) {
            healthCheckProcessor = new HealthCheckProcessor();
        }

        return healthCheckProcessor;
    }

    /**
     * Returns false if the inf config is missing, if the update configuration is missing, or on
     * any exception. Returns true when no pre-install entry matches, and otherwise returns
     * invoke's result. isQPMValidation selects the QPM pre-processor class and skips the progress
     * display and the standalone-only properties.
     */
    public boolean executePatch(String patchPath, boolean isQPMValidation) {
        try {
            logger.log(Level.INFO, "Extracting the configuration file from PPM :: {0} :: isQPMValidation {1}", new Object[] { patchPath, isQPMValidation });
            if (!isQPMValidation) {
                HealthCheckUtil.showProgress("Extracting the configuration file", null, 7);
            }

            // Only the inf config entry is extracted here. If the archive lacks it, unzip throws
            // and the catch below returns false.
            HealthCheckUtil.unzip(patchPath, HealthCheckUtil.getHealthCheckPatch(), HealthCheckConstants.PATCH_INF_CONFIG);

            File infFile = new File(HealthCheckUtil.getHealthCheckPatch() + File.separator + HealthCheckConstants.PATCH_INF_CONFIG);

            if (infFile.exists()) {
                File updateConfPath = new File(HealthCheckConstants.UPDATE_CONF);

                if (!updateConfPath.exists()) {
                    logger.log(Level.SEVERE, "The update configuration file [ {0} ] does not exists.", updateConfPath);
                    return false;
                }

                UpdateManagerParser parser = new UpdateManagerParser(updateConfPath.toString());

                // SubProductName serves as the context key that picks the UpdateData out of the
                // parsed inf.xml.
                String confProductName = (String) parser.getGeneralProps().get("ProductName");
                String confProductVersion = (String) parser.getGeneralProps().get("ProductVersion");
                String baseContext = (String) parser.getGeneralProps().get("SubProductName");

                String classToBeInvoked = HealthCheckConstants.PRE_CHECK_CLASS;
                if(isQPMValidation) {
                    classToBeInvoked = HealthCheckConstants.QPM_PRE_PROCESSOR_CLASS;
                }

                XmlParser xmlParser = new XmlParser(infFile.getAbsolutePath());

                String patchVersion = xmlParser.getXmlData().getPatchVersion();

                UpdateManagerUtil.setXmlData(xmlParser.getXmlData());
                // If inf.xml has no context named baseContext, updateData is null and the next
                // line throws. The catch below then turns that into false.
                UpdateData updateData = (UpdateData) xmlParser.getXmlData().getContextTable().get(baseContext);
                Object[] preInstallArray = updateData.getPreInstallArray();

                logger.log(Level.INFO, "patchVersion [ {0} ] :: baseContext [ {1} ]", new Object[] { patchVersion, baseContext });

                // The array holds groups of four: class file name, dependency list, classpath list
                // and properties. For example, index 4 begins the second group. Names are compared
                // ignoring case.
                for (int i = 0; i < preInstallArray.length; i += 4) {
                    String fileName = (String) preInstallArray[i];
                    if (fileName.equalsIgnoreCase(classToBeInvoked)) {
                        ArrayList depList = (ArrayList) preInstallArray[i + 1];
                        ArrayList depClassPath = (ArrayList) preInstallArray[i + 2];
                        Properties prop = (Properties) preInstallArray[i + 3];
                        
                        // Dependencies go into the same patch folder as the inf config, which is
                        // where invoke later looks for them.
                        HealthCheckUtil.unzip(patchPath, HealthCheckUtil.getHealthCheckPatch(), depList);

                        // A pre-install entry may carry no properties, so an empty set is created
                        // to receive the keys below.
                        if (prop == null) {
                            prop = new Properties();
                        }

                        // These puts overwrite any same-named keys that came with the descriptor,
                        // so the invoked class always sees the values from the current
                        // installation.
                        prop.put("product", confProductName);
                        prop.put("version", confProductVersion);
                        prop.put("home", HealthCheckConstants.SERVER_HOME);
                        prop.put("mode", String.valueOf(false));
                        prop.put("patchversion", patchVersion);
                        prop.put("context", baseContext);
                        prop.put("standalone.healthcheck.patch", HealthCheckUtil.getHealthCheckPatch());
                        
                        if(!isQPMValidation) {
                            prop.put("standalone.healthcheck.report", System.getProperty("server.health.check.analyzer.name", HealthCheckConstants.SERVER_HEALTH_CHECK_REPORT));
                            prop.put("is.standalone.healthcheck",  String.valueOf(true) );
                            // The server counts as live if its web port accepts a connection or if
                            // the system property forces it. isServerRunning throws when
                            // Ports.properties is missing, and that failure makes the whole run
                            // return false.
                            prop.put("is.server.live.for.health.check",  String.valueOf(HealthCheckUtil.isServerRunning() || Boolean.parseBoolean(System.getProperty("is.old.fos.secondary.health.check", "false"))));
                            prop.put("server.health.check.start.time", String.valueOf(new Timestamp(System.currentTimeMillis())));
                            prop.put("server.health.check.analyzer.name", System.getProperty("server.health.check.analyzer.name", HealthCheckConstants.LOG_BUNDLE_NAME));
                            prop.put("server.health.check.failure.file.name", HealthCheckConstants.SHC_FAILURE_FILE_NAME);
                            prop.put("server.health.check.restart.file.name", HealthCheckConstants.SHC_RESTART_FILE_NAME);
                            prop.put("server.health.check.status.exchange.message", HealthCheckConstants.DEFAULT_STATUS_UPDATE_MSG);
                        }

                        // Returning here means only the first matching group is run; later groups
                        // with the same name are ignored.
                        return invoke(depList, depClassPath, fileName, prop);
                    }
                }
                // An inf config with no matching pre-install entry is treated as a pass.
                return true;
            } else {
                logger.log(Level.SEVERE, "Unable to extract inf.xml config file.");
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while processing PPM file", e);
            return false;
        }
    }
    
    /**
     * Accepts every directory, and accepts .jar or .zip files other than the health-check jar and
     * the update-manager installer jar. Because && binds tighter than ||, those exclusions apply
     * only to files, never to directories.
     */
    private FileFilter jarFileFilter = new FileFilter() {
        @Override
        public boolean accept(File f) {
            return f.isDirectory() || (f.getName().endsWith(".jar") || f.getName().endsWith(".zip")) && !f.getName().equals(HealthCheckConstants.HEALTH_CHECK_JAR) && !f.getName().equals("AdventNetUpdateManagerInstaller.jar");
        }
    };

    /**
     * Scans one level only. Direct archives are added as file URLs, and subfolders are added as
     * directory URLs without recursing. The trailing slash makes URLClassLoader read a subfolder
     * as a class directory rather than as a jar.
     */
    private void addAllJarFilesOfFolderToList(File folder, List<URL> urls) throws MalformedURLException {
        if (folder.exists()) {
            for (final File f : folder.listFiles(jarFileFilter)) { 
                    // subfolder
                if (f.isDirectory()) {
                    urls.add(new File(f.getPath()+'/').toURI().toURL());
                } else {
                    urls.add(f.toURI().toURL());
                }
            }
        }
    }
    
    /**
     * Setup failures are logged and rethrown to executePatch. Failures while looking up or calling
     * the check method only leave the result null, so they return false. The loader is closed in
     * every case.
     */
    private boolean invoke(ArrayList<String> dependentList, ArrayList<String> classPathList, String className, Properties patchProps) throws Exception {
        logger.log(Level.INFO, "Setting up the classpath with dependentList [{0}] :: classPathList [{1}] :: className [{2}] :: patchProps [{3}]", new Object[] { dependentList, classPathList, className, patchProps });

        Object result = null;
        boolean isValidationSuccess = false;
        URLClassLoader urlc = null;
        boolean isJarsLoadedFromClasspathEntries = false;
        try {

            // Turns an archive path into a binary class name. For example, "com/x/Check.class"
            // becomes "com/x/Check" and then "com.x.Check". A name without a dot makes substring
            // throw.
            className = HealthCheckUtil.convertFileSeperator(className);
            // strip the ".class" extension
            className = className.substring(0, className.lastIndexOf("."));

            if (File.separator.equals("/")) {
                // '/' is used in UNIX
                className = className.replace('/', '.');
            } else {
                // '\' is used in windows
                className = className.replace('\\', '.');
            }
            
            // Dependency URLs go in first, so the loader searches them before any server jar that
            // holds the same class.
            List<URL> classPathUrls = new ArrayList<>();
            
            for (String dependent : dependentList) {
                dependent = HealthCheckUtil.convertFileSeperator(dependent);
                classPathUrls.add(new File(HealthCheckUtil.getHealthCheckPatch() + File.separator + dependent).toURI().toURL());
            }
            
            // The classpath comes from the first source available: classpath.conf, then the
            // descriptor's classpath entries, then the default lib and classes folders.
            if (Paths.get(HealthCheckConstants.SERVER_HOME, "conf", "classpath.conf").toFile().exists()) {
                Properties pathProperties = new Properties();
                try (InputStream is = new FileInputStream(Paths.get(HealthCheckConstants.SERVER_HOME, "conf", "classpath.conf").toFile())) {
                    pathProperties.load(is);
                }
                
                // Only the values are used. Each one names a folder relative to server home, and
                // the archives in that folder are added.
                for(Object key : pathProperties.keySet()) {
                    String dirName = pathProperties.getProperty((String)key);
                    Path folderPath = Paths.get(HealthCheckConstants.SERVER_HOME, dirName);
                    addAllJarFilesOfFolderToList(folderPath.toFile(), classPathUrls);
                }
            } 
            else if (classPathList != null && !classPathList.isEmpty()) {
                isJarsLoadedFromClasspathEntries = true;
                for (String classPathEntry : classPathList) {
                    // Descriptor entries ending in .zip are skipped, and every other entry is
                    // added as a single URL without expanding it.
                    if(!Paths.get(HealthCheckConstants.SERVER_HOME, classPathEntry).toString().endsWith(".zip")){
                    classPathUrls.add(Paths.get(HealthCheckConstants.SERVER_HOME, classPathEntry).toUri().toURL());
                }
            }
            } 
            else {
                Path folderPath = Paths.get(HealthCheckConstants.SERVER_HOME, "lib");
                addAllJarFilesOfFolderToList(folderPath.toFile(), classPathUrls);
                folderPath = Paths.get(HealthCheckConstants.SERVER_HOME, "server", "default", "lib");
                addAllJarFilesOfFolderToList(folderPath.toFile(), classPathUrls);
                folderPath = Paths.get(HealthCheckConstants.SERVER_HOME, "classes");
                addAllJarFilesOfFolderToList(folderPath.toFile(), classPathUrls);
            }
            // Archives from bin are added for every source except the descriptor's classpath
            // entries.
            if(!isJarsLoadedFromClasspathEntries) {
                Path binFolderPath = Paths.get(HealthCheckConstants.SERVER_HOME, "bin");
                addAllJarFilesOfFolderToList(binFolderPath.toFile(), classPathUrls);
            }
           
            URL[] urlarr = new URL[classPathUrls.size()];
            for (int i = 0; i < classPathUrls.size(); i++) {
                urlarr[i] = classPathUrls.get(i);
                // setDefaultUseCaches changes the default for URL connections opened later, so jar
                // content read through the new loader does not come from the connection cache.
                URLConnection urlConn = urlarr[i].openConnection();
                urlConn.setDefaultUseCaches(false);
            }
            
            urlc = new URLClassLoader(urlarr);
            // Code in the invoked class that loads classes or resources through the context loader
            // will find the patch and server jars.
            Thread.currentThread().setContextClassLoader(urlc);
            

            Class preClass = urlc.loadClass(className);
            Object preObj = preClass.newInstance();
            try{
                // The parameter type is the runtime class of patchProps, so the target method must
                // accept exactly that class.
                Method m = preClass.getMethod(HealthCheckConstants.PRE_CHECK_METHOD, patchProps.getClass());
                logger.log(Level.INFO, "Going to invoke start hook for server health check");
                result = m.invoke(preObj, patchProps);
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Exception occured in while invoking the pre check class :: ", e);
            }

            try {
                // Anything other than Integer 1, including null after a failed invocation, leaves
                // the result false.
                if (result instanceof Integer) {
                    int intValue = ((Integer) result).intValue();
                    logger.log(Level.INFO, "The obtained validation result is [ {0} ]", intValue);
                    if (intValue == 1) {
                        isValidationSuccess = true;
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception occurred while verifying the validation result :: ", e);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured in while setting the dependent class path for pre check execution :: ", e);
            throw e;
        } finally {
            // Closing the loader releases the jar files it opened, whether or not the check
            // succeeded.
            if (urlc != null) {
                try {
                    urlc.close();
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception occured in while closing the URLConnection :: ", e);
                }
            }
        }
        return isValidationSuccess;
    }

    /**
     * Loads the pre-change class through the given loader and calls either its install method or
     * its revert method with the properties. Install also publishes the patch folder as a system
     * property and reports 7 percent progress; revert reports 99 percent. Exceptions are logged,
     * not rethrown.
     */
    private void performPreChange(URLClassLoader urlc, Properties patchProps, boolean isInstall) {
        try {
            if (isInstall) {
                System.setProperty("standalone.healthcheck.patch", HealthCheckUtil.getHealthCheckPatch());
                HealthCheckUtil.showProgress("Going to perform pre changes.", null, 7);
                logger.log(Level.INFO, "Going to perform pre changes.");
            } else {
                HealthCheckUtil.showProgress("Going to perform post changes.", null, 99);
                logger.log(Level.INFO, "Going to revert pre changes.");
            }
            String className = HealthCheckUtil.convertFileSeperator(HealthCheckConstants.PRE_CHANGE_CLASS);
            // The same conversion as in invoke, from an archive path such as "a/b/C.class" to the
            // name "a.b.C".
            className = className.substring(0, className.lastIndexOf("."));

            if (File.separator.equals("/")) {
                // '/' is used in UNIX
                className = className.replace('/', '.');
            } else {
                // '\' is used in windows
                className = className.replace('\\', '.');
            }
            Class preClassSHCPreUtil = urlc.loadClass(className);
            Object preObject = preClassSHCPreUtil.newInstance();
            Method methodObj = null;
            logger.log(Level.INFO, "isInstall :: {0}", isInstall);
            if (isInstall) {
                methodObj = preClassSHCPreUtil.getMethod(HealthCheckConstants.PRE_CHANGE_INSTALL_METHOD, patchProps.getClass());
            } else {
                methodObj = preClassSHCPreUtil.getMethod(HealthCheckConstants.PRE_CHANGE_REVERT_METHOD, patchProps.getClass());
            }
            methodObj.invoke(preObject, patchProps);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while invoking the prechangeutil class :: ", ex);
        }
    }
}
