/*
 * Boots an embedded Jetty server that hosts one web application and blocks until it stops. start
 * sets up logging, then builds the server from a Jetty XML file if one exists, or else from a
 * properties-based ServerConfig through createServer. It then adds security, a filter and JSP
 * support to the WebAppContext that must be the server's handler, starts it, opens an optional
 * stop listener and logs one URL per connector. The protected getters return neutral defaults,
 * such as no stop port and empty names, for subclasses to override. stop sends a "stop" command to
 * the stop port of a running instance.
 */
package app.server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.security.auth.login.Configuration;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.jaas.JAASLoginService;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.AsyncRequestLogWriter;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.resource.PathResource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;

import app.auth.ServerConfig;
import ini.util.IniFailure;
import ini.util.StringUtils;

public class ServerLauncher {
	/**
	 * Created at most once by registerStopListener and shut down in start's finally block.
	 */
	private StopListener stopListener = null;

	/**
	 * getAppName is called during field initialisation, before any subclass fields are set, so an
	 * override should return a constant.
	 */
	protected Logger log = Logger.getLogger(getAppName());

	protected void start(String xmlConfigPath, String propertiesConfigPath) throws Exception {
		try {
			//initialize embedded jetty server
			boolean hasLoggingConfig = loadLogConfig();

			// No logging file was read, so a console plus file handler configuration is built in
			// code.
			if (!hasLoggingConfig) {
				initDefaultLogging();
			}

			Server server = null;
			XmlConfiguration configuration = null;
			// The XML route is taken only for a non-empty path to an existing file; otherwise the
			// properties path is used.
			if (!StringUtils.isEmpty(xmlConfigPath) && StringUtils.fileExists(xmlConfigPath)) {
				//start jetty server from XML configuration file
				log.info(StringUtils.format("Starting server from XML configuration: {0}", xmlConfigPath));
				configuration = new XmlConfiguration(new PathResource(new File(xmlConfigPath)));
				server = (Server)configuration.configure();
				// re-read the JVM logging configuration when the XML defines a ServerLog
				if (configuration.getIdMap().containsKey("ServerLog") && !hasLoggingConfig) {
					LogManager.getLogManager().readConfiguration();
				}
			} else {
				//start jetty server from properties
				ServerConfig config = new ServerConfig();
				// A missing properties file leaves ServerConfig at its defaults.
				if (StringUtils.fileExists(propertiesConfigPath)) {
					log.info(StringUtils.format("Starting server from {0} configuration.", propertiesConfigPath));
					config.deserialize(propertiesConfigPath);
				} else {
					log.warning(StringUtils.format("No {0}.properties file was found. The default settings will be used.", StringUtils.propertiesBaseName(getName())));
				}					

				server = createServer(config);					
			}

			// Both routes must leave a WebAppContext as the server's handler; an XML file that
			// sets another handler fails this cast, and the outer catch logs and rethrows the
			// error.
			WebAppContext webapp = (WebAppContext)server.getHandler();

			if (useSecurity()) {
				configureSecurity(webapp);
			}

			addFilters(webapp);

			// Must run before server.start so that the JspStarter bean starts together with the
			// context.
			enableJsp(webapp);

            server.start();

			// Failing to open the stop listener, for example on a busy port, is only logged at
			// FINE, and the server keeps running.
			try {
				registerStopListener(server);
			} catch (Exception ex) {
				//ignore
				log.fine(StringUtils.describeError(ex));
			}

			for(Connector connector : server.getConnectors()) {
				if (connector instanceof ServerConnector) {
					int port = 0;					
					// Read after start, so it reports the bound port; connectors whose protocols
					// include "ssl" are announced as https.
					port = ((ServerConnector)connector).getLocalPort();
					if (connector.getProtocols().contains("ssl")) {
						log.info(StringUtils.format("{0} is now running. Please visit {1}://localhost:{2} to login.",
									new String[] { getName(), "https", port + "" }));
					} else {
						log.info(StringUtils.format("{0} is now running. Please visit {1}://localhost:{2} to login.",
								new String[] { getName(), "http", port + "" }));
					}
				}
			}

			// Blocks until the server stops; the finally block then closes the stop listener.
			server.join();

		} catch(Exception ex) {
			log.severe(StringUtils.format("Unable to start server: {0}", StringUtils.describeError(ex)));
			// The error is logged and rethrown; the finally block runs in both cases.
			throw ex;
		} finally {
			if (null != stopListener) {
				stopListener.shutdown();
			}
		}
	}

	/**
	 * Each connector is added only for a port above zero, so with both ports at zero the server
	 * has no connectors.
	 */
	protected Server createServer(ServerConfig config) throws URISyntaxException {
		Server server = new Server();
		
		//configure a regular http connector
		if (config.getHttpPort() > 0) {
			ServerConnector httpConnector = new ServerConnector(server);
			httpConnector.setPort(config.getHttpPort());
			httpConnector.getSelectorManager().setConnectTimeout(config.getHttpTimeout());
			httpConnector.setHost(config.getHttpHost());
            server.addConnector(httpConnector);
		}
		
		//configure a https connector
		if (config.getTlsPort() > 0) {			
			SslContextFactory sslContextFactory = new SslContextFactory.Server();
			sslContextFactory.setKeyStorePath(config.getKeyStorePath());
			sslContextFactory.setKeyStorePassword(config.getKeyStorePassword());
			// Left unset when empty, so the SslContextFactory's default key store type applies.
			if (!StringUtils.isEmpty(config.getKeyStoreType())) {
				sslContextFactory.setKeyStoreType(config.getKeyStoreType());
			}
			ServerConnector sslConnector = new ServerConnector(server, sslContextFactory);
			sslConnector.setPort(config.getTlsPort());
			sslConnector.setHost(config.getHttpHost());
			sslConnector.getSelectorManager().setConnectTimeout(config.getHttpTimeout());
			sslConnector.setHost(config.getHttpHost());
			// With SNI host checking off, the connector gets an HTTP factory whose
			// SecureRequestCustomizer is built with sniHostCheck false.
			if (!config.isSniHostCheck()) {
				HttpConfiguration https_config = new HttpConfiguration();
				https_config.addCustomizer(new SecureRequestCustomizer(false));
				sslConnector.addConnectionFactory(new HttpConnectionFactory(https_config));
			}

			server.addConnector(sslConnector);						
		}
		
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath(config.getContextPath());
		webapp.setMaxFormContentSize(config.getMaxFormSize());
		
		if (StringUtils.isEmpty(config.getWarPath())) {
			// The default WAR is <home directory>/webapp/<warBaseName(name)>.war.
			String warFileFullPath = StringUtils.combinePath(StringUtils.combinePath(getHomeDirectory(), "webapp"), StringUtils.warBaseName(getName()) + ".war");
			webapp.setWar(warFileFullPath);
		} else {
			webapp.setWar(config.getWarPath());
		}

		// The WAR is unpacked into a temp directory that is kept after stop.
		webapp.setExtractWAR(true);
		webapp.setPersistTempDirectory(true);
		
		if (!StringUtils.isEmpty(config.getTempDirectory())) {
			webapp.setTempDirectory(new File(config.getTempDirectory()));
		}
		
		HashMap<String, String> initParams = config.getInitParameters();
		Enumeration<String> keys = StringUtils.keys(initParams);
		// Each configured init parameter is copied to the web app.
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			String value = initParams.get(key);
			webapp.setInitParameter(key, value);
		}
		
		if (config.isGzipEnabled()) {
			GzipHandler gzipHandler = new GzipHandler();
			webapp.insertHandler(gzipHandler);			
		}
		
		if (!StringUtils.isEmpty(config.getAppDatabase())) {
			// Set after the copied init parameters, so it overrides an init parameter with the
			// same name; the same holds for AppDirectory.
			webapp.setInitParameter("APP_DB", config.getAppDatabase());
		}
		
		if (!StringUtils.isEmpty(config.getAppDirectory())) {
			webapp.setInitParameter("AppDirectory", config.getAppDirectory());
		}
		
        if (config.isRequestLogEnabled()) {
            // The file lies under getLogDirectory(), and the yyyy_mm_dd part of the name is
            // replaced by the date in the configured format; retention is in days.
            AsyncRequestLogWriter logWriter = new AsyncRequestLogWriter(StringUtils.combinePath(getLogDirectory(), "access.yyyy_mm_dd.log"));
            logWriter.setFilenameDateFormat(config.getRequestLogDateFormat());
            logWriter.setRetainDays(config.getRequestLogRetainDays());
            logWriter.setAppend(true);
            logWriter.setTimeZone(TimeZone.getDefault().getID());
            
            // Logs the client address, user, time, request line, status and bytes sent.
            String pattern = "%{client}a - %u %t \"%r\" %s %O";
            CustomRequestLog requestLog = new CustomRequestLog(logWriter, pattern);
            
            RequestLogHandler requestLogHandler = new RequestLogHandler();
            requestLogHandler.setRequestLog(requestLog);
            
            webapp.insertHandler(requestLogHandler);
        }

		server.setHandler(webapp);

		return server;
	}
	
	protected String getLogDirectory() {
		return "";
	}
	
	/**
	 * Returns the parent directory of the jar or class folder this class was loaded from; for
	 * example /opt/app/server.jar gives /opt/app.
	 */
	public static String getHomeDirectory() throws URISyntaxException {
		Class<ServerLauncher> type = ServerLauncher.class;
		URI pathToJar = type.getProtectionDomain().getCodeSource().getLocation().toURI();
		File jarFile = new File(pathToJar);
    	return jarFile.getParent();
	}
	
	public static boolean isWindows() {
		String OS = System.getProperty("os.name").toLowerCase();
		return (OS.indexOf("windows") >= 0);
	}

	/**
	 * Does nothing unless a stop port above zero is configured; it connects to localhost, sends
	 * "stop" with the stop key, and always closes the client.
	 */
	protected void stop() {
		//sending stop signal
		int stopPort = getStopPort();
		if (stopPort > 0) {
			String stopKey = getStopKey();
			StopClient stopClient = new StopClient(stopKey, log);
			try {
				stopClient.connect("localhost", stopPort);
				log.info("Stopping the server...");
				log.fine(StringUtils.format("Using port [{0}] with key \"{1}\".", new String[] { stopPort + "", "****" }));
				stopClient.send("stop");
				log.info("The server has been stopped.");
			} finally {
				stopClient.close();
			}					
		}
	}

	/**
	 * Listens on localhost only, so a stop request must come from the same machine; later calls
	 * are no-ops.
	 */
	private void registerStopListener(Server server) {
		if (null != stopListener) {
			return;
		}

		int stopPort = getStopPort();
		if (stopPort > 0) {
			String stopKey = getStopKey();
			stopListener = new StopListener(server, stopKey, log);
			stopListener.listen("localhost", stopPort);
			log.fine(StringUtils.format("Registered listener for stopping the server on port {0} with key \"{1}\".",
					new String[] { stopPort + "", "****" }));
		}
	}
	
	protected void addFilters(WebAppContext context) throws IOException, URISyntaxException {
		// One ServletFilter covers all paths for all dispatcher types.
		context.addFilter(ServletFilter.class, "/*", EnumSet.allOf(DispatcherType.class));
	}

	protected boolean useSecurity() {
		return true;
	}

	/**
	 * When the JVM names a JAAS file through the system property, nothing is installed, not even
	 * the security handler. Otherwise a process-wide ServerLoginConfiguration replaces the JVM's
	 * JAAS configuration, and the login service asks it for the entry called getName().
	 */
	protected void configureSecurity(WebAppContext context) {		
		String jaas_config = System.getProperty("java.security.auth.login.config");
		if (null != jaas_config) {
			return;
		}

		//setting the JAAS security configuration, bypass the JVM
		Configuration.setConfiguration(new ServerLoginConfiguration(getName(), getLoginModuleName(), log));

		ConstraintSecurityHandler sh = new ConstraintSecurityHandler();
		
		JAASLoginService authenticationService = new JAASLoginService();
		authenticationService.setName(getServiceName());
		// This name is the one ServerLoginConfiguration matches as its app name, so the lookup
		// returns the configured login module rather than falling back to the file lookup.
		authenticationService.setLoginModuleName(getName());
		authenticationService.setRoleClassNames(getRoleClassNames());
		
		sh.setLoginService(authenticationService);
        context.setSecurityHandler(sh);
	}
	
	protected String getAppName() {
		return "AppServer";
	}
	
	protected String getLogConfigPath() {
		return "";
	}
	
	protected boolean isEnabled() {
		return false;
	}
	
	protected int getStopPort() {
		return 0;
	}
	
	protected String getName() {
		return "AppServer";
	}
	
	protected String getStopKey() {
		return "";
	}

	protected String getServiceName() {
		return "";
	}
	
	protected String getLoginModuleName() {
		return "";
	}
	
	protected String[] getRoleClassNames() {
		return new String[0];
	}
	
	protected String getLogHandlerClassName() {
		return "";
	}
	
	/**
	 * Reads getLogConfigPath() only when neither standard logging system property is set and the
	 * file exists; it returns true only in that case.
	 */
	private boolean loadLogConfig() throws IOException {
		String configPath = getLogConfigPath();
		String system_logger_class = System.getProperty("java.util.logging.config.class");
		String system_log_file = System.getProperty("java.util.logging.config.file");
		
		//load the logging properties from the configured file
		if (StringUtils.isEmpty(system_logger_class) &&
			StringUtils.isEmpty(system_log_file) && StringUtils.fileExists(configPath)) {

			InputStream stream = null;
			try {
				stream = new FileInputStream(configPath);
				LogManager.getLogManager().readConfiguration(stream);
				this.log.info("Init Jetty log with " + configPath);
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
			return true;
		}

		return false;
	}
	
	/**
	 * Builds a logging properties text in memory with a console handler and the class from
	 * getLogHandlerClassName(), each at INFO level, and loads it into the LogManager.
	 */
	private void initDefaultLogging() throws IniFailure, IOException {
		StringBuilder builder = new StringBuilder();
		// getLogHandlerClassName() names a handler class, and its properties below use it as
		// their prefix.
		builder.append(StringUtils.format("handlers = java.util.logging.ConsoleHandler, {0}\n", getLogHandlerClassName()));
		builder.append("java.util.logging.ConsoleHandler.level = INFO\n");

		builder.append(StringUtils.format("{0}.filename = yyyy_mm_dd.log\n", getLogHandlerClassName()));
		builder.append(StringUtils.format("{0}.formatter = java.util.logging.SimpleFormatter\n", getLogHandlerClassName()));
		builder.append(StringUtils.format("{0}.level = INFO\n", getLogHandlerClassName()));

		ByteArrayInputStream inputStream = new ByteArrayInputStream(StringUtils.toBytes(builder.toString()));
		try {
			LogManager.getLogManager().readConfiguration(inputStream);
			this.log.info("Init Jetty log with default settings.");
		} finally {
			inputStream.close();
		}
	}
	
	/**
	 * Makes the scratch directory "embedded-jetty-jsp" under the context's temp directory,
	 * publishes it as the servlet temp dir attribute for Jasper, and registers a JspStarter bean;
	 * any failure is logged and rethrown.
	 */
	private void enableJsp(WebAppContext ctx) throws IOException {
        log.info("Enabling embedded Jsp support...");
        try {
            // Setup Apache Jasper.
            File jspTmpDir = new File(ctx.getTempDirectory(), "embedded-jetty-jsp");
 
            if (!jspTmpDir.exists() && !jspTmpDir.mkdirs()) {
                throw new IOException(StringUtils.format("Unable to create scratch directory: {0}", jspTmpDir.getAbsolutePath()));
            }
 
            ctx.setAttribute("javax.servlet.context.tempdir", jspTmpDir);

            ctx.addBean(new JspStarter(ctx));
                        
        } catch (Exception e) {
        	log.severe(StringUtils.format("Failed to enable embedded Jsp Support: {0}", StringUtils.describeError(e)));
            throw e;
        }        
        log.info("Successfully enabled embedded Jsp support.");
    }
}
