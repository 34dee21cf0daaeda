/*
 * Holds the server's settings, from the application database and folders through HTTP, TLS and
 * request logging, and reads or writes them as INI content through IniFile. The constructor fills
 * defaults, and deserialize then overwrites fields from the file. Paths that begin with the home
 * placeholder are resolved against an installation folder, which is looked up lazily and cached.
 * serialize writes the current values back with explanatory comments. Init parameters are kept as
 * a map in memory and stored as one comma-separated string.
 */
package app.auth;

import app.server.ServerLauncher;
import ini.parser.IniFile;
import ini.util.IniFailure;
import ini.util.StringUtils;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConfig {
    /**
     * The logger name.
     */
    protected String loggerName;
    /**
     * The application section name.
     */
    protected String sectionName;

    /**
     * The installation directory.
     */
    private String homeDirectory;
    /**
     * The connection string to use for an external database to be used as the Application Database. When
     * unspecified, the application will default to a derby database within Application Directory.
     */
    private String appDatabase;
    /**
     * The path on disk to use as Application Directory.
     */
    private String appDirectory;
    /**
     * Context path of the application within the server.
     */
    private String contextPath;
    /**
     * The path on disk to use as the temporary directory.
     */
    private String tempDirectory;
    /**
     * Custom initialization parameters.
     */
    private HashMap initParameters;
    /**
     * The path on disk to the application's web archive.
     */
    private String warPath;
    /**
     * The port number to listen for HTTP requests(8080 when default).
     */
    private int httpPort;
    /**
     * The host name the HTTP server binds to.
     */
    private String httpHost;
    /**
     * setDefaults sets 15000, the same value is passed as the default when loading, and the field
     * is always written on save.
     */
    private int httpTimeout;
    /**
     * Whether http response gzip compression is enabled.
     */
    private boolean gzipEnabled;
    /**
     * The maximum size(in bytes) of a request body that may be contained in a HTTP form.
     */
    private int maxFormSize;
    /**
     * The port number to listen for incoming TLS connections(-1 when default).
     */
    private int tlsPort;
    /**
     * The type of the keystore.
     */
    private String keyStoreType;
    /**
     * The path on disk to the keystore file.
     */
    private String keyStorePath;
    /**
     * The password of the keystore.
     */
    private String keyStorePassword;
    /**
     * Whether Server Name Indication hostname check is required.
     */
    private boolean sniHostCheck;

    //-------------- Request log --------------
    /**
     * Whether the requests logging is enabled.
     */
    private boolean requestLogEnabled;
    /**
     * The datetime format used to generate the log filename(yyyy_MM_dd by default).
     */
    private String requestLogDateFormat;
    /**
     * The number of days the request logs are retained (90 by default).
     */
    private int requestLogRetainDays;

    // Configuration properties
    private static final String APPDB_KEY = "cdata.app.db";
    /**
     * Every key name is used for both saving and loading, so renaming one stops files written
     * under the old name from being read.
     */
    private static final String CONTEXTPATH_KEY = "cdata.contextPath";
    private static final String TEMPDIRECTORY_KEY = "cdata.tempDirectory";
    private static final String INITPARAMETERS_KEY = "cdata.initParameters";
    private static final String APPDIRECTORY_KEY = "cdata.app.directory";
    private static final String HTTPPORT_KEY = "cdata.http.port";
    private static final String HTTPHOST_KEY = "cdata.http.host";
    private static final String HTTPTIMEOUT_KEY = "cdata.http.timeout";
    private static final String GZIPENABLED_KEY = "cdata.http.gzipEnabled";
    private static final String MAXFORMSIZE_KEY = "cdata.http.maxFormSize";
    private static final String TLSPORT_KEY = "cdata.tls.port";
    private static final String KEYSTORETYPE_KEY = "cdata.tls.keyStoreType";
    private static final String KEYSTOREPATH_KEY = "cdata.tls.keyStorePath";
    private static final String KEYSTOREPASSWORD_KEY = "cdata.tls.keyStorePassword";
    private static final String SNIHOSTCHECK_KEY = "cdata.tls.sniHostCheck";
    private static final String REQUESTLOGENABLED_KEY = "cdata.requestLog.enabled";
    private static final String REQUESTLOG_DATEFORMAT_KEY = "cdata.requestLog.filenameDateFormat";
    private static final String REQUESTLOG_RETAIN_DAYS_KEY = "cdata.requestLog.retainDays";

    /**
     * Every IniFile call here is given this null section name, so all keys and comments, and the
     * hasSection check, use that same section.
     */
    private static final String DEFAULT_SECTION = null;

    public ServerConfig() {
        // No home folder is given, so it is resolved on the first use of a home-relative path.
        this(null, "cdata");
    }

    public ServerConfig(String homeDirectory, String sectionName) {
        this.sectionName = sectionName;
        this.initParameters = new HashMap();
        // The logger is named after the runtime class, so a subclass logs under its own name.
        loggerName = this.getClass().getName();
        // homeDirectory stays null when no folder is given, and that null is what makes
        // resolveHome search for it.
        if (!StringUtils.isEmpty(homeDirectory)) this.homeDirectory = StringUtils.defaultIfEmpty(homeDirectory, "");
        // Default values
        setDefaults();
    }

    public String getAppDatabase() {
        return appDatabase;
    }

    public void setAppDatabase(String appDatabase) {
        this.appDatabase = appDatabase;
    }

    public String getAppDirectory() {
        return appDirectory;
    }

    public void setAppDirectory(String appDirectory) {
        this.appDirectory = StringUtils.defaultIfEmpty(appDirectory, "");
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public String getTempDirectory() {
        return tempDirectory;
    }

    public void setTempDirectory(String tempDirectory) {
        this.tempDirectory = StringUtils.defaultIfEmpty(tempDirectory, "");
    }

    public String getWarPath() {
        return warPath;
    }

    public HashMap getInitParameters()
    {
        // HashMap.clone makes a shallow copy, so callers can add or remove entries without
        // changing this config.
        return (HashMap)this.initParameters.clone();
    }

    public void putInitParameter(String key, String value)
    {
        // Overwrites any existing value for the key, including the two defaults.
        initParameters.put(key, value);
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getMaxFormSize() {
        return maxFormSize;
    }

    public String getHttpHost() {
        return httpHost;
    }

    public void setHttpHost(String httpHost) {
        this.httpHost = httpHost;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public boolean isGzipEnabled() {
        return gzipEnabled;
    }

    public void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }

    public int getTlsPort() {
        return tlsPort;
    }

    public void setTlsPort(int tlsPort) {
        this.tlsPort = tlsPort;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = StringUtils.normalizePath(keyStorePath, true);
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public boolean isSniHostCheck() {
        return sniHostCheck;
    }

    public void setSniHostCheck(boolean sniHostCheck) {
        this.sniHostCheck = sniHostCheck;
    }

    public boolean isRequestLogEnabled() {
        return requestLogEnabled;
    }

    public void setRequestLogEnabled(boolean requestLogEnabled) {
        this.requestLogEnabled = requestLogEnabled;
    }

    public String getRequestLogDateFormat() {
        return requestLogDateFormat;
    }

    public void setRequestLogDateFormat(String requestLogDateFormat) {
        this.requestLogDateFormat = requestLogDateFormat;
    }

    public int getRequestLogRetainDays() {
        return requestLogRetainDays;
    }

    public void setRequestLogRetainDays(int requestLogRetainDays) {
        this.requestLogRetainDays = requestLogRetainDays;
    }

    public void serialize(String filename) throws IniFailure {
        IniFile props = toProperties();
        // The whole content is built in memory before save is called, and the log line is written
        // only after save returns.
        props.save(filename);
        getLogger().log(Level.INFO, StringUtils.format("The server config serializes to {0}.", filename));
    }

    public void deserialize(String filename) throws IniFailure {
        IniFile props = IniFile.load(filename);
        // Depending on the field, a missing value either keeps the current setting or takes the
        // default passed to the parse helper, as loadProperties shows.
        loadProperties(props);
    }

    protected Logger getLogger() {
        return Logger.getLogger(loggerName);
    }

    private IniFile toProperties() {
        IniFile props = new IniFile();
        props.addComment(DEFAULT_SECTION, "---------------------------------------");
        props.addComment(DEFAULT_SECTION, "${cdata.home} is the installation directory.");
        props.addComment(DEFAULT_SECTION, "---------------------------------------");
        props.addComment(DEFAULT_SECTION, "The connection string to use for an external database to be used as the Application Database. When unspecified, the application will default to a derby database within Application Directory.");
        props.setValue(DEFAULT_SECTION, APPDB_KEY, appDatabase);
        // When no database is set, an extra comment line holding the key and an equals sign is
        // added after it.
        if (null == appDatabase) props.addComment(DEFAULT_SECTION, APPDB_KEY + " =");
        props.addComment(DEFAULT_SECTION, "The path on disk to use as Application Directory");
        props.setValue(DEFAULT_SECTION, APPDIRECTORY_KEY, appDirectory);

        props.addComment(DEFAULT_SECTION, "; Web application");
        props.setValue(DEFAULT_SECTION, CONTEXTPATH_KEY, contextPath);
        props.setValue(DEFAULT_SECTION, TEMPDIRECTORY_KEY, tempDirectory);
        props.setValue(DEFAULT_SECTION, INITPARAMETERS_KEY, serializeInitParameters());

        props.addComment(DEFAULT_SECTION, "; HTTP");
        // Ports of zero or below are saved as empty text, so the -1 TLS port default is written as
        // empty.
        props.setValue(DEFAULT_SECTION, HTTPPORT_KEY, httpPort > 0 ? StringUtils.valueOf(httpPort) : "");
        props.setValue(DEFAULT_SECTION, HTTPHOST_KEY, httpHost);
        // The timeout, gzip, form size and boolean flags are always written, even at their
        // defaults.
        props.setValue(DEFAULT_SECTION, HTTPTIMEOUT_KEY, StringUtils.valueOf(httpTimeout));
        props.setValue(DEFAULT_SECTION, GZIPENABLED_KEY, StringUtils.valueOf(gzipEnabled));
        props.setValue(DEFAULT_SECTION, MAXFORMSIZE_KEY, StringUtils.valueOf(maxFormSize));

        props.addComment(DEFAULT_SECTION, "; TLS");
        props.setValue(DEFAULT_SECTION, TLSPORT_KEY, tlsPort > 0 ? StringUtils.valueOf(tlsPort) : "");
        props.setValue(DEFAULT_SECTION, KEYSTORETYPE_KEY, keyStoreType);
        props.setValue(DEFAULT_SECTION, KEYSTOREPATH_KEY, keyStorePath);
        props.setValue(DEFAULT_SECTION, KEYSTOREPASSWORD_KEY, keyStorePassword);
        props.setValue(DEFAULT_SECTION, SNIHOSTCHECK_KEY, StringUtils.valueOf(sniHostCheck));

        props.addComment(DEFAULT_SECTION, "; Request log");
        props.setValue(DEFAULT_SECTION, REQUESTLOGENABLED_KEY, StringUtils.valueOf(requestLogEnabled));
        props.setValue(DEFAULT_SECTION, REQUESTLOG_DATEFORMAT_KEY, requestLogDateFormat);
        props.setValue(DEFAULT_SECTION, REQUESTLOG_RETAIN_DAYS_KEY, StringUtils.valueOf(requestLogRetainDays));
        return props;
    }

    private void loadProperties(IniFile props) throws IniFailure {
        // Without the section, nothing is read and every field keeps its current value.
        if (!props.hasSection(DEFAULT_SECTION)) {
            getLogger().log(Level.WARNING, "Unable to find default section.");
            return;
        }
        String text;
        // This is assigned with no empty check, unlike the paths below, so whatever getValue
        // returns replaces the current value.
        this.appDatabase = props.getValue(DEFAULT_SECTION, APPDB_KEY);

        text = props.getValue(DEFAULT_SECTION, APPDIRECTORY_KEY);
        // An empty value keeps the previous setting, and a non-empty path goes through
        // resolveHomePath.
        if (!StringUtils.isEmpty(text)) this.appDirectory = resolveHomePath(text);

        text = props.getValue(DEFAULT_SECTION, CONTEXTPATH_KEY);
        if (!StringUtils.isEmpty(text)) this.contextPath = text;

        text = props.getValue(DEFAULT_SECTION, TEMPDIRECTORY_KEY);
        if (!StringUtils.isEmpty(text)) this.tempDirectory = resolveHomePath(text);

        text = props.getValue(DEFAULT_SECTION, INITPARAMETERS_KEY);
        // Parsed pairs are added to the map, so the two default parameters stay unless the file
        // sets the same keys.
        parseInitParameters(text);

        // warPath is only ever set here: it has no setter, and toProperties does not write it.
        text = props.getValue(DEFAULT_SECTION, "cdata.warPath");
        if (!StringUtils.isEmpty(text)) this.warPath = resolveHomePath(text);

        // -1 is passed as the default here, unlike the 8080 set by setDefaults, and the TLS port
        // below also gets -1.
        this.httpPort = StringUtils.parseInt(props.getValue(DEFAULT_SECTION, HTTPPORT_KEY), -1);

        text = props.getValue(DEFAULT_SECTION, HTTPHOST_KEY);
        if (!StringUtils.isEmpty(text)) this.httpHost = text;
        // The boolean defaults passed are true for gzip, and false for the SNI check and request
        // logging.
        this.httpTimeout = StringUtils.parseInt(props.getValue(DEFAULT_SECTION, HTTPTIMEOUT_KEY), 15000);
        this.gzipEnabled = StringUtils.parseBoolean(props.getValue(DEFAULT_SECTION, GZIPENABLED_KEY), true);
        // 4194304 bytes is 4 × 1024 × 1024, matching setDefaults.
        this.maxFormSize = StringUtils.parseInt(props.getValue(DEFAULT_SECTION, MAXFORMSIZE_KEY), 4194304);
        this.tlsPort = StringUtils.parseInt(props.getValue(DEFAULT_SECTION, TLSPORT_KEY), -1);
        this.keyStoreType = props.getValue(DEFAULT_SECTION, KEYSTORETYPE_KEY);
        // resolveHomePath returns a null or empty value unchanged, so this line needs no emptiness
        // check.
        this.keyStorePath = resolveHomePath(props.getValue(DEFAULT_SECTION, KEYSTOREPATH_KEY));
        this.keyStorePassword = props.getValue(DEFAULT_SECTION, KEYSTOREPASSWORD_KEY);
        this.sniHostCheck = StringUtils.parseBoolean(props.getValue(DEFAULT_SECTION, SNIHOSTCHECK_KEY), false);

        this.requestLogEnabled = StringUtils.parseBoolean(props.getValue(DEFAULT_SECTION, REQUESTLOGENABLED_KEY), false);

        text = props.getValue(DEFAULT_SECTION, REQUESTLOG_DATEFORMAT_KEY);
        if (!StringUtils.isEmpty(text)) this.requestLogDateFormat = text;
        this.requestLogRetainDays = StringUtils.parseInt(props.getValue(DEFAULT_SECTION, REQUESTLOG_RETAIN_DAYS_KEY), 90);
        getLogger().log(Level.INFO, "The properties deserializes success.");
    }

    private String serializeInitParameters()
    {
        // An empty map is saved as empty text, which parseInitParameters skips on load.
        if (this.initParameters.size() <= 0)
            return "";

        String[] stringArray = new String[this.initParameters.size()];
        int index = 0;
        // Each entry becomes key:value, and the entries are joined with commas in the map's key
        // order rather than insertion order. One parameter a set to b gives a:b.
        Enumeration keys = StringUtils.keys(this.initParameters);
        String key;
        while(keys.hasMoreElements())
        {
            key = (String)keys.nextElement();
            stringArray[index++] = StringUtils.join(":",
                    new String[] { key, (String)this.initParameters.get(key) }, true);
        }
        return StringUtils.join(",", stringArray, true);
    }

    private void parseInitParameters(String parameters)
    {
        if (StringUtils.isEmpty(parameters))
            return;

        // The stored text is split at commas into entries, and each entry at its colon. Example:
        // a:b,c stores a = b and logs a warning for c, which has no colon.
        String[] pairs = StringUtils.split(parameters, true, new char[] { ',' }, true, true);
        String[] pair;
        for (String s : pairs)
        {
            pair = StringUtils.split(s, false,
                    new char[] { ':' }, true, true);
            // Anything other than exactly one key and one value is logged and skipped, so one bad
            // entry does not fail the whole load.
            if (pair.length != 2)
            {
                getLogger().log(Level.WARNING, "Invalid init parameter. " + s);
                continue;
            }
            putInitParameter(pair[0], pair[1]);
        }
    }

    /**
     * Lookup order: the constructor value, then the cdata.home system property, then the
     * launcher's home directory. If the launcher call throws URISyntaxException, the
     * current working directory is used. The result is cached in homeDirectory.
     */
    private String resolveHome() {
        // The value is cached after the first call, so later changes to the system property do not
        // affect it.
        if (null != homeDirectory) return homeDirectory;

        String path = System.getProperty("cdata.home");
        if (!StringUtils.isEmpty(path))
            this.homeDirectory = StringUtils.defaultIfEmpty(path, "");
        else {
            try {
                this.homeDirectory = ServerLauncher.getHomeDirectory();
            } catch (URISyntaxException ex) {
                this.homeDirectory = new File("").getAbsolutePath();
            }

        }
        // The result is also stored in the system property, so code that reads the property sees
        // the same folder.
        System.setProperty("cdata.home", this.homeDirectory);
        return this.homeDirectory;
    }

    private String resolveHomePath(String filename) {
        if (!StringUtils.isEmpty(filename)) {
            // Only values that start with the home placeholder are rewritten, with the remainder
            // resolved under the home folder. The placeholder followed by /conf/keystore.jks, with
            // home /opt/server, becomes /opt/server/conf/keystore.jks. Other values, including
            // relative ones, are returned as given.
            if (filename.startsWith("${cdata.home}")) {
                File file = new File(resolveHome(),
                        filename.substring("${cdata.home}".length()));
                try {
                    // The canonical form collapses . and .. segments, and the absolute path is
                    // used when that lookup throws.
                    filename = file.getCanonicalPath();
                } catch (IOException e) {
                    filename = file.getAbsolutePath();
                }
            }
        }
        return filename;
    }

    private void setDefaults() {
        // These values apply before any file is read. loadProperties replaces several of them even
        // when their keys are missing.
        this.contextPath = "/";
        // Two servlet init parameters are present by default and are saved along with any that are
        // added later.
        this.initParameters.put("org.eclipse.jetty.servlet.SessionIdPathParameterName", "none");
        this.initParameters.put("org.eclipse.jetty.servlet.Default.dirAllowed", "false");

        this.httpPort = 8080;
        this.httpHost = "0.0.0.0";
        this.httpTimeout = 15000;
        this.gzipEnabled = true;
        this.maxFormSize = 4194304;
        // -1 matches the documented TLS port default, and toProperties saves it as empty text.
        this.tlsPort = -1;
        this.sniHostCheck = false;

        this.requestLogEnabled = false;
        this.requestLogDateFormat = "yyyy_MM_dd";
        this.requestLogRetainDays = 90;
    }
}
