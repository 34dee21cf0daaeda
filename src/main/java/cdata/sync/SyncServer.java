package cdata.sync;

import app.auth.AdminTool;
import app.auth.JettyConfigReader;
import app.auth.ServerConfig;
import app.auth.XmlConfigConverter;
import app.server.ServerLauncher;

import ini.util.IniFailure;
import ini.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import lombok.SneakyThrows;

import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.xml.sax.SAXException;

/**
 * Launcher for the Sync HTTP server. main picks exactly one mode: encrypt, admin, stop, config
 * upgrade, XML generation, or start.
 */
public class SyncServer extends ServerLauncher {
  private String logDirectory = null;

  /**
   * The main method of the Sync HTTP Server.<br>
   * The installation directory is expected to contain a "webapp" directory
   * structure with a "sync.xml" configuration file and a "lib" directory
   * containing the API jar files. The -lib command line option can also be used
   * to specify the library location. The optional "sync.config" system property
   * can be used to specify an alternative "sync.xml" or "sync.properties"
   * configuration file.<br>
   * 
   * @param args Optional command line arguments. A command line argument can use
   *        to specify the <code>lib</code> jar directory.
   * @throws Exception on general failure
   */
  public static void main(String[] args) throws Exception {
    // Configuration file paths
    String homeDirectory = getHomeDirectory();
    String xmlConfigPath = resolvePath(getHomeDirectory(), "webapp/sync.xml", true);
    String propertiesConfigPath = resolvePath(getHomeDirectory(), "sync.properties", true);

    // Check for user specified configuration file
    String configPath = System.getProperty("sync.config");
    // sync.config replaces only the path whose extension it matches. Any other extension is
    // ignored.
    if (StringUtils.endsWith(configPath, ".xml", true))
      xmlConfigPath = configPath;
    else if (StringUtils.endsWith(configPath, ".properties", true))
      propertiesConfigPath = configPath;

    // Process the command line arguments
    String propertyName = "";
    String propertyValue = "";
    String libDirectory = "lib";
    boolean shutdown = false;
    boolean admin = false;
    boolean upgradeConf = false;
    boolean generateXml = false;
    boolean encryptConnectionString = false;
    String xmlConfig = null;
    String connectionString = null;
    for (int i = 0; i < args.length; i++) {
      String s = args[i];
      if (s.startsWith("-D")) {
        // Find the name and value of the property
        StringBuilder sb = new StringBuilder(s);
        sb.delete(0, 2);
        String str = sb.toString().trim();
        // The limit of 2 keeps later '=' in the value: "-Da=b=c" sets a to "b=c". "-Dname" with no
        // '=' sets an empty value.
        String[] pairs = str.split("=", 2);
        if (pairs.length == 2) {
          propertyName = pairs[0];
          propertyValue = pairs[1];
          System.setProperty(propertyName, propertyValue);
        } else if (pairs.length == 1) {
          propertyName = pairs[0];
          System.setProperty(propertyName, "");
        }
      } else if (s.equals("-stop")) {
        shutdown = true;
      } else if (s.equalsIgnoreCase("-ResetPassword")||s.equalsIgnoreCase("-SignUp")) {
        admin = true;
      } else if (s.startsWith("-lib")) {
        // substring(5) drops "-lib" plus one separator character, so "-lib=/opt/jars" gives
        // "/opt/jars". A bare "-lib" takes the next argument as the directory.
        if (s.length() > 4) libDirectory = s.substring(5).trim();
        else if ((i + 1) < args.length) libDirectory = args[++i];
      } else if (s.equalsIgnoreCase("-UpgradeConf")) {
        upgradeConf = true;
        // The next argument is taken as the config path. If this is the last argument, xmlConfig
        // stays null.
        if ((i + 1) < args.length) {
          i++;
          xmlConfig = args[i];
        }
      } else if (s.equalsIgnoreCase("-GenerateXML")) {
        generateXml = true;
      } else if (s.equalsIgnoreCase("-EncryptConnectionString")) {
        encryptConnectionString = true;
        if ((i + 1) < args.length) {
          i++;
          connectionString = args[i];
        }
      }
    }
    
    // Encryption returns before any libraries are loaded or a server is built.
    if (encryptConnectionString) {
      System.out.println(AdminTool.encryptConnectionString("CDataSyncApp", connectionString));
      return;
    }

    // Append the base directory
    File f = new File(libDirectory);
    if (!f.isAbsolute()) {
      libDirectory = resolvePath(homeDirectory, libDirectory, true);
    }

    // Load any jar files found in the lib directory
    loadLibraries(libDirectory);

    // Create the server
    SyncServer server = new SyncServer();
    String appDataDirectory = server.getAppDataDirectory(xmlConfigPath, propertiesConfigPath);
    // Modes are checked in this order. When several flags are given, only the first match runs.
    if (admin) {
      int paramIndex = -1;
      for (int i = 0; i < args.length; i++) {
        if (StringUtils.equalsIgnoreCase(args[i], "-APPDirectory")) {
          paramIndex = i;
          break;
        }
      }
      // "-APPDirectory <dir>" is appended unless that flag appears after the first argument.
      if (paramIndex <= 0) {
        String[] arrModifiedArgs = new String[args.length + 2];
        arrModifiedArgs[arrModifiedArgs.length - 1] = appDataDirectory;
        arrModifiedArgs[arrModifiedArgs.length - 2] = "-APPDirectory";
        System.arraycopy(args, 0, arrModifiedArgs, 0, args.length);
        args = arrModifiedArgs;
      }
      AdminTool adminTool = new AdminTool();
      adminTool.run(args, true);
    } else if (shutdown) {
      server.stop();
    } else if (upgradeConf) {
      XmlConfigConverter.convertSyncXml(xmlConfig, server.log, propertiesConfigPath, homeDirectory);
    } else if (generateXml) {
      XmlConfigConverter.generateSyncXml(propertiesConfigPath, xmlConfigPath, homeDirectory, server.log);
    } else {
      // Get the log directory path
      server.logDirectory = server.getLogDirectoryFor(appDataDirectory);

      // Start server
      System.setProperty("sync.home", homeDirectory);
      System.setProperty("sync.server.logdir", server.logDirectory);
      server.start(xmlConfigPath, propertiesConfigPath);
    }
  }

  /**
   * Returns an absolute or relative file path by resolving the given base
   * directory and the file <code>path</code>.<br>
   * 
   * @param appDirectory A directory containing the file identified by path.
   * @param path The file path to resolve
   * @param canonical The path is normalized to a canonical path, and removing any
   *        relative directories. If canonical is set to <code>false</Code>, the
   *        path is normalized to an absolute path.
   * @return A path string to the specified <code>path</code>
   */
  public static String resolvePath(String appDirectory, String path, boolean canonical) {
    // Rules: a null path gives null; an empty or null base, or an absolute path, is returned
    // unchanged. A base that is a file resolves against its parent. Example: ("/opt/sync",
    // "logs/", true) gives "/opt/sync/logs/".
    if (path == null)
      return null;
    if (appDirectory != null && appDirectory.length() > 0) {
      // Determine if the path is absolute or relative
      String resolved = path;
      File f = new File(path);
      if (appDirectory != null && !f.isAbsolute()) {
        File base = new File(appDirectory);
        if (base.isFile())
          base = base.getParentFile();

        // Get the path relative to the base directory
        f = new File(base, path);
        if (canonical) {
          try {
            // Canonicalizing can throw IOException; the absolute path is then used instead.
            resolved = f.getCanonicalPath();
          } catch (IOException e) {
            resolved = f.getAbsolutePath();
          }
        } else {
          resolved = f.getAbsolutePath();
        }
        
        // Keep a trailing separator given in the original path
        if (path.endsWith("\\") || path.endsWith("/"))
          resolved += File.separator;
      }
      return resolved;
    } else
      return path;
  }

  /** Configures the web app temp directory and the app data directory */
  @Override
  @SneakyThrows
  protected void addFilters(WebAppContext context) throws IOException, URISyntaxException {
    // Perform base processing
    super.addFilters(context);

    // Determine the temporary directory
    File tempDirectory = context.getTempDirectory();
    // Default temp dir: on Windows it is %TEMP%\sync; with TEMP unset, new File(null, "sync") is
    // the relative "sync". Otherwise it is "tmp" beside the code-source location.
    if (tempDirectory == null) {
      if (isWindows())
        tempDirectory = new File(System.getenv("TEMP"), "sync");
      else {
        // The location of the executing class
        File f = new File(SyncServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        tempDirectory = new File(f.getParent(), "tmp");
      }
      context.setTempDirectory(tempDirectory);
    }

    // Determine if the temp directory needs to be deleted because the web
    // component has changed
    if (context.isPersistTempDirectory() && tempDirectory.exists() && context.getWar() != null) {
      boolean webChanged = false;

      File war = new File(context.getWar());

      // Temp path is not a directory, or the war is newer than the temp directory
      if (!tempDirectory.isDirectory() || (war.exists() && (war.lastModified() > tempDirectory.lastModified())))
        webChanged = true;

      // Verify the webapp manifest file has changed
      if (!webChanged && war.exists()) {
        File newWebVersion = new File(tempDirectory, "webapp/META-INF/MANIFEST.MF");
        if (!newWebVersion.isFile() || !newWebVersion.exists())
          webChanged = true;

        if (!webChanged) {
          // Check manifest version info
          String currentWebVersion = "";

          // Get string version of temp webapp
          FileInputStream fis = null;
          try {
            Manifest newWebManifest = new Manifest(fis = new FileInputStream(newWebVersion));
            currentWebVersion = manifestVersion(newWebManifest);
          } catch (Throwable t) {
            webChanged = true;
          } finally {
            if (fis != null)
              fis.close();
          }

          // Get the string version of the war file
          if (!webChanged) {
            JarInputStream warStream = null;
            try {
              warStream = new JarInputStream(new FileInputStream(war));
              String originalVersion = manifestVersion(warStream.getManifest());
              webChanged = !currentWebVersion.equals(originalVersion);
            } catch (Throwable t) {
              webChanged = true;
            } finally {
              if (warStream != null)
                warStream.close();
            }
          }
        }
      }

      // Delete the existing temp directory
      if (webChanged) {
        // Failing to delete is fatal, rather than starting on a stale extraction.
        if (!IO.delete(tempDirectory))
          throw new IllegalStateException("Failed to delete temp dir " + tempDirectory);
        // Recreate the emptied temp directory
        tempDirectory.mkdirs();
      }
    }
    
    // Outside Windows, lookup order is: init params AppDirectory, then APP_DIRECTORY, then the
    // environment variables of the same names. Only the sync.home fallback is written back as an
    // init parameter.
    if (!this.isWindows()) {
      String appDirectory = context.getInitParameter("AppDirectory");

      if (appDirectory == null || appDirectory.length() <= 0)
        appDirectory = context.getInitParameter("APP_DIRECTORY");

      if (appDirectory == null || appDirectory.length() <= 0)
        appDirectory = System.getenv("AppDirectory");

      if (appDirectory == null || appDirectory.length() <= 0)
        appDirectory = System.getenv("APP_DIRECTORY");

      if (appDirectory == null || appDirectory.length() <= 0) {
        // Default to the home directory, creating it if needed
        appDirectory = System.getProperty("sync.home");
        File f = new File(appDirectory);
        if (!f.exists()) {
          if (!f.mkdirs())
            throw new Exception("Error initializing data directory: The specified directory \"" + appDirectory + "\" could not be created.");
        }
        context.setInitParameter("AppDirectory", appDirectory);
      }
    }
  }

  private static String manifestVersion(Manifest manifest) {
    String version = manifest != null ? manifest.getMainAttributes().getValue("Implementation-Version") : null;
    // Manifests without a version get the same fixed default, so two such manifests compare equal.
    if (version == null || version.length() <= 0)
      version = "22.0.8346.0";
    return version;
  }
  
  private static void loadLibraries(String libDirectory) throws IOException {
    // Get a list of the jar files for the lib directory
    String[] list = StringUtils.listFiles(libDirectory, "*.jar");
    // With no jars found, the context class loader is left unchanged.
    if (list.length <= 0) {
      // No files found
      return;
    }

    // Get the current class loader
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    if (null == cl)
      cl = SyncServer.class.getClassLoader();
    if (null == cl)
      cl = ClassLoader.getSystemClassLoader();

    // Store each jar file location
    ArrayList<URL> urls = new ArrayList<URL>(list.length);
    for (int i = 0; i < list.length; i++) {
      File f = new File(list[i]);
      // cdata.sync.jar is never added to the new loader's URLs.
      if(f.getName().equalsIgnoreCase("cdata.sync.jar"))
        continue;
      urls.add(f.toURI().toURL());
    }

    // Create a url class loader adding lib directory jar files
    URL[] libraries = urls.toArray(new URL[] {});
    // The previous loader becomes the parent, so classes it already provides are found there
    // first.
    URLClassLoader ucl = new URLClassLoader(libraries, cl);
    Thread.currentThread().setContextClassLoader(ucl);
  }

  @Override
  protected String getAppName() {
    return "sync";
  }

  @Override
  protected String getLogConfigPath() {
    return SyncServer.resolvePath(System.getProperty("sync.home"), "sync.logging.properties", true);
  }

  @Override
  protected boolean isEnabled() {
    return true;
  }

  @Override
  @SneakyThrows
  protected int getStopPort() {
    // Get the configured stop port
    String key = "server.stop.port";
    int port = 0;
    try {
      // Defaults to 18723. If parsing throws, port stays 0 and the check below fails.
      port = StringUtils.parseIntOrDefault(System.getProperty(key), 18723);
    } catch (Exception e) {
      ;
    }

    // Verify a valid port is available, if this server instance is enabled
    if (isEnabled() & (port <= 0))
      throw new Exception("The " + key + "is invalid.");

    // Stop port
    return port;
  }

  @Override
  @SneakyThrows
  protected String getStopKey() {
    // Get the stop key
    String key = "server.stop.key";
    String stopKey = "";
    try {
      // Defaults to "Sync". If the lookup throws, the key stays empty and the check below fails.
      stopKey = StringUtils.valueOrDefault(System.getProperty(key), "Sync");
    } catch (Exception e) {
      ;
    }

    // Verify a valid key is available, if this server instance is enabled
    if (isEnabled() & StringUtils.isEmpty(stopKey))
      throw new Exception("The " + key + "is invalid.");

    // Return the stop key
    return stopKey;
  }

  @Override
  protected String getName() {
    return "Sync";
  }

  @Override
  protected String getServiceName() {
    return "CDataRealm";
  }

  @Override
  protected String getLoginModuleName() {
    return "sync.LoginModule";
  }

  @Override
  protected String[] getRoleClassNames() {
    return new String[] {"sync.GroupPrincipal"};
  }

  @Override
  protected String getLogHandlerClassName() {
    return SyncRolloverFileHandler.class.getName();
  }

  @Override
  protected String getLogDirectory() {
    return logDirectory;
  }

  protected String getAppDataDirectory(String confPath, String propPath) throws IniFailure, IOException, ParserConfigurationException,
      XPathExpressionException, SAXException {
    // Precedence: the APPDirectory environment variable, then sync.xml's setting, then
    // sync.properties, otherwise "". This variable name differs from the AppDirectory and
    // APP_DIRECTORY names used in addFilters.
    String appDirectory = System.getenv("APPDirectory");

    if (!StringUtils.isEmpty(appDirectory)) {
      log.info(StringUtils.format("Get app data directory form system property. {0}", new String[] {appDirectory}));
      return appDirectory;
    }

    if (!StringUtils.isEmpty(confPath) && StringUtils.fileExists(confPath)) {
      JettyConfigReader reader = new JettyConfigReader();
      reader.parseFile(new File(confPath));
      appDirectory = reader.getAppDirectory(null);
      if (null != appDirectory) {
        log.info(StringUtils.format("Get app data directory form {0} file. {1}", new String[] {confPath, appDirectory}));
        return appDirectory;
      }
    }
    
    ServerConfig srvConfig = new ServerConfig();
    if (!StringUtils.isEmpty(propPath) && StringUtils.fileExists(propPath)) {
      // Load the server properties file
      srvConfig.deserialize(propPath);
      log.info(StringUtils.format("Get app data directory form {0} file. {1}", new String[] {propPath, srvConfig.getAppDirectory()}));
      // Whatever the properties file holds is returned, even when an XML file existed but had no
      // setting.
      return srvConfig.getAppDirectory();
    }

    log.info("There is no app data directory setting.");
    return "";
  }

  protected String getLogDirectoryFor(String appDataDirectory) throws IOException, URISyntaxException {
    /**
     * Check to see if the log path has been explicitly specified as an
     * environment variable
     */
    String path = System.getenv("sync.server.logdir");
    if (StringUtils.isEmpty(path)) {
      // If the app data directory is known then compute the log path relative to that
      if (!StringUtils.isEmpty(appDataDirectory))
        path = SyncServer.resolvePath(appDataDirectory, "logs", true);
      else if (isWindows()) {
        path = SyncServer.resolvePath(System.getenv("ALLUSERSPROFILE"), "CData", true);
        path = SyncServer.resolvePath(path, "sync", true);
        path = SyncServer.resolvePath(path, "logs", true);
      } else {
        path = SyncServer.resolvePath(getHomeDirectory(), "logs", true);
      }

      // If the logging directory has no logs, use its httpserver subdirectory
      if (!StringUtils.fileExists(path) || StringUtils.listFiles(path, "*.log").length <= 0)
        path = SyncServer.resolvePath(path, "httpserver", true);
    }

    // Only one trailing separator is stripped and backslashes become slashes: "C:\data\logs\"
    // gives "C:/data/logs".
    if (path.endsWith("/") || path.endsWith("\\"))
      path = path.substring(0, path.length() - 1);

    // Replace all backslashes with a forward slash
    String logPath = path.replace("\\", "/");

    // The standard logging directory
    log.info("The server log directory is " + logPath);

    return logPath;
  }
}
