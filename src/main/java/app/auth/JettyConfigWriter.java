/*
 * Builds an XML document in Jetty's configure format that sets up a server from a ServerConfig and
 * an app name, then writes it to a file. buildConfig must run first. It creates the DOM document
 * held in the shared field that every create method and write use. It then appends the root, the
 * optional HTTP and TLS connectors, the web app handler and two System.setProperty calls, in that
 * order. write serializes the tree with a DOCTYPE and indentation, then rewrites the file so that
 * text following a Property or SystemProperty tag on a new line is pulled onto the tag's line.
 */
package app.auth;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ini.util.IniFailure;
import ini.util.StringUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JettyConfigWriter {

	/**
	 * Raw application name. Lower-cased, it prefixes the system property names such as name.home
	 * and name.server.logdir; capitalized, it forms the server id, the web app id and the war file
	 * name.
	 */
	protected String appName;

	/**
	 * Source of ports, host, keystore, web app and request log values; it is only read here, never
	 * changed.
	 */
	protected ServerConfig settings;

	/**
	 * Tree filled by the create methods; it stays null until buildConfig calls createDocument, so
	 * write and every create method depend on buildConfig having run.
	 */
	private Document document;

	/**
	 * Stores both arguments as given; nothing is built until buildConfig is called.
	 */
	public JettyConfigWriter(ServerConfig settings, String appName) {
		this.settings = settings;
		this.appName = appName;
	}

	/**
	 * Each call starts a new tree, because createDocument replaces the document, so calling it
	 * twice does not duplicate elements.
	 */
	public void buildConfig() throws ParserConfigurationException {
		createDocument();

		Element root = createRootElement();

		document.appendChild(root);

		// A port of zero or below omits that connector entirely, so with both ports at zero the
		// root holds only the handler and the system property calls.
		if (settings.getHttpPort() > 0)
			root.appendChild(createHttpConnector());

		if (settings.getTlsPort() > 0)
			root.appendChild(createTlsConnector());

		root.appendChild(createWebAppHandler());

		// The System.setProperty calls are appended last, after the handler.
		Element[] systemPropElements = createSystemProperties();

		for (Element systemPropElement : systemPropElements) {
			root.appendChild(systemPropElement);
		}
	}

	/**
	 * The output file is written twice: once by the transformer and once by joinPropertyValues, so
	 * its final contents exist only after this method returns.
	 */
	public void write(File outputFile) throws IniFailure, TransformerException {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// Two-space indentation, together with INDENT below, puts element content on its own
		// lines; this is the layout that joinPropertyValues partly undoes for property values.
		transformerFactory.setAttribute("indent-number", 2);

		Transformer transformer = transformerFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty("{http://xml.apache.org/xalan}line-separator", "2");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// Both identifiers are written into the DOCTYPE declaration at the top of the output file.
		transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "-//Jetty//Configure//EN");
		transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "https://www.eclipse.org/jetty/configure.dtd");

		transformer.transform(new DOMSource(document), new StreamResult(outputFile));

		// The absolute path makes the re-read and rewrite target exactly the file just written,
		// whatever the working directory.
		joinPropertyValues(outputFile.getAbsolutePath());
	}

	// Pulls a property's default text value back onto the same line as its start tag
	protected void joinPropertyValues(String filePath) throws IniFailure {
		// The whole file is loaded into memory; the buffer is sized to its length because joining
		// only removes characters.
		String text = StringUtils.readFile(filePath);
		StringBuffer joined = new StringBuffer(text.length());
		// Group 1 is a start tag from "<Property " or "<SystemProperty " up to the first ">", and
		// group 3 is the first run of non-space characters after one or more line breaks and
		// indentation. For example, '<SystemProperty name="foo.home" default="."/>' followed by a
		// line break, spaces and '/webapp/Foo.war' becomes '<SystemProperty name="foo.home"
		// default="."/>/webapp/Foo.war'.
		Matcher matcher = Pattern
				.compile("(<\\b(Property|SystemProperty)\\b .*?>)[\n\r]+\\s+(\\S+)", Pattern.DOTALL).matcher(text);

		while (matcher.find()) {
			String startTag = matcher.group(1);
			String value = matcher.group(3);

			// A token starting with "<" is the next tag, and one ending with ">" runs into a
			// closing tag, so both stay where they are. Skipped matches are still copied unchanged
			// by the next appendReplacement or appendTail.
			if (null == value || value.startsWith("<") || value.endsWith(">"))
				continue;

			if (null == startTag)
				continue;

			// The replacement keeps the tag and the value but drops the line break and indentation
			// between them.
			matcher.appendReplacement(joined, startTag + value);
		}

		// Copies everything after the last replaced match, including any trailing matches that
		// were skipped.
		matcher.appendTail(joined);

		StringUtils.writeFile(joined.toString(), filePath, false);
	}

	/**
	 * Creates a fresh empty document on each call, discarding any earlier tree.
	 */
	protected void createDocument() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		document = factory.newDocumentBuilder().newDocument();
		// Relaxes the DOM's error checking for later operations on this document.
		document.setStrictErrorChecking(false);
	}

	/**
	 * The root id is the same string that both connectors reference through Ref refid, because all
	 * of them come from getServerId; changing how the id is built changes both sides together.
	 */
	protected Element createRootElement() {
		Element root = document.createElement("Configure");
		root.setAttribute("id", getServerId());
		root.setAttribute("class", "org.eclipse.jetty.server.Server");
		return root;
	}

	/**
	 * Builds an addConnector call whose argument is a new ServerConnector with id httpConnector,
	 * tied to the root server by reference, with port and host taken from settings.
	 */
	protected Element createHttpConnector() {
		Element addConnector = document.createElement("Call");
		addConnector.setAttribute("name", "addConnector");

		Element connectorArg = document.createElement("Arg");
		addConnector.appendChild(connectorArg);

		Element newConnector = document.createElement("New");
		connectorArg.appendChild(newConnector);
		newConnector.setAttribute("id", "httpConnector");
		newConnector.setAttribute("class", "org.eclipse.jetty.server.ServerConnector");

		Element serverArg = document.createElement("Arg");
		newConnector.appendChild(serverArg);
		serverArg.setAttribute("name", "server");

		Element serverRef = document.createElement("Ref");
		serverArg.appendChild(serverRef);
		serverRef.setAttribute("refid", getServerId());

		Element connectorPort = document.createElement("Set");
		newConnector.appendChild(connectorPort);
		connectorPort.setAttribute("name", "port");
		// The port is positive here, since buildConfig only calls this method when it is.
		connectorPort.setTextContent(StringUtils.valueOf(settings.getHttpPort()));

		Element connectorHost = document.createElement("Set");
		newConnector.appendChild(connectorHost);
		connectorHost.setAttribute("name", "host");
		connectorHost.setTextContent(settings.getHttpHost());

		Element selectorManager = document.createElement("Get");
		newConnector.appendChild(selectorManager);
		selectorManager.setAttribute("name", "SelectorManager");

		Element set = document.createElement("Set");
		selectorManager.appendChild(set);
		set.setAttribute("name", "connectTimeout");

		// The timeout is a Property named jetty.http.connectTimeout whose default is the
		// configured timeout, so a value supplied under that name when the configuration is loaded
		// replaces the default.
		set.appendChild(createPropertyElement("jetty.http.connectTimeout", StringUtils.valueOf(settings.getHttpTimeout()), false));

		return addConnector;
	}

	/**
	 * Has the same shape as the HTTP connector plus a server SslContextFactory argument holding
	 * the keystore values. Host and timeout come from the same settings as HTTP, so both
	 * connectors share the jetty.http.connectTimeout property.
	 */
	protected Element createTlsConnector() {
		Element addConnector = document.createElement("Call");
		addConnector.setAttribute("name", "addConnector");

		Element connectorArg = document.createElement("Arg");
		addConnector.appendChild(connectorArg);

		Element newConnector = document.createElement("New");
		connectorArg.appendChild(newConnector);
		newConnector.setAttribute("id", "tlsConnector");
		newConnector.setAttribute("class", "org.eclipse.jetty.server.ServerConnector");

		Element serverArg = document.createElement("Arg");
		newConnector.appendChild(serverArg);
		serverArg.setAttribute("name", "server");

		Element serverRef = document.createElement("Ref");
		serverArg.appendChild(serverRef);
		serverRef.setAttribute("refid", getServerId());

		Element sslContextFactoryArg = document.createElement("Arg");
		newConnector.appendChild(sslContextFactoryArg);
		sslContextFactoryArg.setAttribute("name", "sslContextFactory");

		Element newSslContextFactory = document.createElement("New");
		sslContextFactoryArg.appendChild(newSslContextFactory);
		newSslContextFactory.setAttribute("id", "sslContextFactory");
		// The $ form is the binary name of the nested class, which is what loading a class by name
		// requires.
		newSslContextFactory.setAttribute("class", "org.eclipse.jetty.util.ssl.SslContextFactory$Server");

		Element keystorePath = document.createElement("Set");
		newSslContextFactory.appendChild(keystorePath);
		keystorePath.setAttribute("name", "KeyStorePath");
		keystorePath.setTextContent(settings.getKeyStorePath());

		Element keystorePassword = document.createElement("Set");
		newSslContextFactory.appendChild(keystorePassword);
		keystorePassword.setAttribute("name", "KeyStorePassword");
		keystorePassword.setTextContent(settings.getKeyStorePassword());

		// The keystore type is written only when set; otherwise the factory keeps its own default.
		if (!StringUtils.isEmpty(settings.getKeyStoreType())) {
			Element keystoreType = document.createElement("Set");
			newSslContextFactory.appendChild(keystoreType);
			keystoreType.setAttribute("name", "keyStoreType");
			keystoreType.setTextContent(settings.getKeyStoreType());
		}

		Element connectorPort = document.createElement("Set");
		newConnector.appendChild(connectorPort);
		connectorPort.setAttribute("name", "port");
		connectorPort.setTextContent(StringUtils.valueOf(settings.getTlsPort()));

		Element connectorHost = document.createElement("Set");
		newConnector.appendChild(connectorHost);
		connectorHost.setAttribute("name", "host");
		connectorHost.setTextContent(settings.getHttpHost());

		Element selectorManager = document.createElement("Get");
		newConnector.appendChild(selectorManager);
		selectorManager.setAttribute("name", "SelectorManager");

		Element set = document.createElement("Set");
		selectorManager.appendChild(set);
		set.setAttribute("name", "connectTimeout");

		set.appendChild(createPropertyElement("jetty.http.connectTimeout", StringUtils.valueOf(settings.getHttpTimeout()), false));

		// With SNI host checking on, the connector is returned as is; otherwise the extra
		// connection factory below is added.
		if (settings.isSniHostCheck())
			return addConnector;

		// Add http connection factory to get around SNI check
		Element addConnectionFactory = document.createElement("Call");
		// The factory carries an HttpConfiguration whose SecureRequestCustomizer is constructed
		// with sniHostCheck set to false.
		addConnectionFactory.setAttribute("name", "addConnectionFactory");
		newConnector.appendChild(addConnectionFactory);

		Element addArg = document.createElement("Arg");
		addConnectionFactory.appendChild(addArg);

		Element newConnectionFactory = document.createElement("New");
		addArg.appendChild(newConnectionFactory);
		newConnectionFactory.setAttribute("class", "org.eclipse.jetty.server.HttpConnectionFactory");

		Element configArg = document.createElement("Arg");
		newConnectionFactory.appendChild(configArg);

		Element newHttpConfig = document.createElement("New");
		configArg.appendChild(newHttpConfig);
		newHttpConfig.setAttribute("class", "org.eclipse.jetty.server.HttpConfiguration");

		Element addCustomizer = document.createElement("Call");
		newHttpConfig.appendChild(addCustomizer);
		addCustomizer.setAttribute("name", "addCustomizer");

		Element customizerArg = document.createElement("Arg");
		addCustomizer.appendChild(customizerArg);

		Element newSecureRequestCustomizer = document.createElement("New");
		customizerArg.appendChild(newSecureRequestCustomizer);
		newSecureRequestCustomizer.setAttribute("class", "org.eclipse.jetty.server.SecureRequestCustomizer");

		Element sniArg = document.createElement("Arg");
		newSecureRequestCustomizer.appendChild(sniArg);
		sniArg.setAttribute("name", "sniHostCheck");
		sniArg.setAttribute("type", "boolean");
		// Typed as boolean so that the constructor argument is converted from the text "false".
		sniArg.setTextContent("false");

		return addConnector;
	}

	/**
	 * Builds the setHandler call around a WebAppContext whose id is the capitalized app name.
	 * Explanatory samples are always inserted as XML comments, while each real setting they
	 * describe is written only when non-empty; the order of appends here is the order of the calls
	 * in the output.
	 */
	protected Element createWebAppHandler() {
		Element setHandler = document.createElement("Call");
		setHandler.setAttribute("name", "setHandler");

		Element handlerArg = document.createElement("Arg");
		setHandler.appendChild(handlerArg);

		Element newWebAppContext = document.createElement("New");
		handlerArg.appendChild(newWebAppContext);
		newWebAppContext.setAttribute("id", getAppName(true));
		newWebAppContext.setAttribute("class", "org.eclipse.jetty.webapp.WebAppContext");

		Element setContextPath = document.createElement("Set");
		setContextPath.setAttribute("name", "contextPath");
		setContextPath.setTextContent(settings.getContextPath());
		newWebAppContext.appendChild(setContextPath);

		Element setMaxFormContentSize = document.createElement("Set");
		setMaxFormContentSize.setAttribute("name", "maxFormContentSize");
		// The form size limit is written as its decimal string.
		setMaxFormContentSize.setTextContent(String.valueOf(settings.getMaxFormSize()));
		newWebAppContext.appendChild(setMaxFormContentSize);

		Element warPathElement = document.createElement("Set");
		warPathElement.setAttribute("name", "war");

		// The war path is a system property followed by text. For appName "foo", this gives
		// <SystemProperty name="foo.home" default="."/>/webapp/Foo.war, which resolves to
		// ./webapp/Foo.war when foo.home, which the launcher sets to its installation folder, is unset.
		warPathElement.appendChild(createPropertyElement(StringUtils.toLowerCase(appName) + ".home", ".", true));
		// Appended after the SystemProperty element so that the two form one mixed-content value,
		// which joinPropertyValues later keeps on one line.
		warPathElement.appendChild(document.createTextNode("/webapp/" + getAppName(true) + ".war"));
		newWebAppContext.appendChild(warPathElement);

		Element extractWARElement = document.createElement("Set");
		extractWARElement.setAttribute("name", "extractWAR");
		extractWARElement.setTextContent("true");
		newWebAppContext.appendChild(extractWARElement);

		Element persistTempDirEl = document.createElement("Set");
		persistTempDirEl.setAttribute("name", "persistTempDirectory");
		persistTempDirEl.setTextContent("true");
		newWebAppContext.appendChild(persistTempDirEl);

		// The lower-cased app name fills {0}, so the sample uses the same home property name as
		// the war path above.
		newWebAppContext.appendChild(document.createComment(toIndentedComment(StringUtils.format("  The tempDirectory setting may be used to explicitly configure a path on disk where the WAR is unpacked.\n"
				+ "By default, the application will use %{0}.home%/tmp on linux and %TEMP%\\{0} on Windows.\n"
				+ "<Set name=\"tempDirectory\"><SystemProperty name=\"{0}.home\" default=\".\"/>/tmp</Set>\n", StringUtils.toLowerCase(appName)))));

		// An empty temp directory setting leaves tempDirectory unset, so only the commented sample
		// appears.
		if (!StringUtils.isEmpty(settings.getTempDirectory())) {
			Element tempDirectoryElement = document.createElement("Set");
			tempDirectoryElement.setAttribute("name", "tempDirectory");
			tempDirectoryElement.setTextContent(settings.getTempDirectory());
			newWebAppContext.appendChild(tempDirectoryElement);
		}

		// Each map entry becomes one setInitParameter call. Keys and values are cast to String, so
		// a non-String entry throws ClassCastException here. The order of the calls follows the
		// enumeration returned by StringUtils.keys.
		HashMap paramMap = settings.getInitParameters();
		Enumeration paramNames = StringUtils.keys(paramMap);

		while (paramNames.hasMoreElements()) {
			String key = (String) paramNames.nextElement();
			String value = (String) paramMap.get(key);

			Element initParameterCall = document.createElement("Call");
			initParameterCall.setAttribute("name", "setInitParameter");

			Element nameArg = document.createElement("Arg");
			nameArg.setTextContent(key);

			Element valueArg = document.createElement("Arg");
			valueArg.setTextContent(value);

			initParameterCall.appendChild(nameArg);
			initParameterCall.appendChild(valueArg);
			newWebAppContext.appendChild(initParameterCall);
		}

		// Inserts a GzipHandler with its default settings; no gzip options are written.
		if (settings.isGzipEnabled()) {
			Element gzipHandlerInsert = document.createElement("Call");
			gzipHandlerInsert.setAttribute("name", "insertHandler");

			Element gzipHandlerArg = document.createElement("Arg");
			Element gzipHandler = document.createElement("New");
			gzipHandler.setAttribute("class", "org.eclipse.jetty.server.handler.gzip.GzipHandler");

			gzipHandlerArg.appendChild(gzipHandler);
			gzipHandlerInsert.appendChild(gzipHandlerArg);
			newWebAppContext.appendChild(gzipHandlerInsert);
		}

		// {0} is the raw app name and {1} the lower-cased one, so the sample's log directory
		// property matches the one createRequestLogHandler writes. The sample fixes the date
		// format and the retain days, while the real handler takes both from settings.
		newWebAppContext.appendChild(document.createComment(toIndentedComment(StringUtils.format("  By default, {0} will store access logs for API requests in APP_DB to display in the Status page. A RequestLogHandler may be configured here if keeping logs for all requests made to the application is desired.\n"
				+ "<Call name=\"insertHandler\">\n" + "  <Arg>\n" + "    <New id=\"RequestLog\" class=\"org.eclipse.jetty.server.handler.RequestLogHandler\">\n"
				+ "      <Get class=\"java.util.TimeZone\" name=\"default\">\n" + "        <Get id=\"defaultTimeZone\" name=\"ID\"/>\n" + "      </Get>\n"
				+ "      <Set name=\"requestLog\">\n" + "        <New class=\"org.eclipse.jetty.server.CustomRequestLog\">\n"
				+ "          <Arg>\n" + "            <New class=\"org.eclipse.jetty.server.AsyncRequestLogWriter\">\n"
				+ "              <Arg><SystemProperty name=\"{1}.server.logdir\" default=\".\"/>/access.yyyy_mm_dd.log</Arg>\n"
				+ "              <Set name=\"filenameDateFormat\">yyyy_MM_dd</Set>\n" + "              <Set name=\"retainDays\">90</Set>\n"
				+ "              <Set name=\"append\">true</Set>\n"
				+ "              <Set name=\"timeZone\"><Ref refid=\"defaultTimeZone\" /></Set>\n" + "            </New>\n"
				+ "          </Arg>\n" + "          <Arg>\n"
				+ "            <Get class=\"org.eclipse.jetty.server.CustomRequestLog\" name=\"EXTENDED_NCSA_FORMAT\" />\n"
				+ "          </Arg>\n" + "        </New>\n" + "      </Set>\n" + "    </New>\n" + "  </Arg>\n" + "</Call>\n",
				new String[] { getAppName(false), StringUtils.toLowerCase(appName) }))));

		// Appended after the sample, so the real handler sits below its explanation.
		if (settings.isRequestLogEnabled())
			newWebAppContext.appendChild(createRequestLogHandler());

		newWebAppContext.appendChild(document.createComment(toIndentedComment(StringUtils.format("  The AppDirectory setting may be used to explicitly configure a path on disk where profile information is stored. A network location may be used if the identity assigned to the application pool hosting Acmesoft {0} has the appropriate privileges to write to that location.\n\n"
				+ "  By default, when running Acmesoft {0} from {1}.jar on linux, the installation directory where {1}.jar resides will be used, and %ALLUSERSPROFILE%\\Acmesoft\\{1} on windows.\n"
				+ "  When deploying directly from {1}.war, the application will default to using ~/acmesoft/{1} on linux, and %ALLUSERSPROFILE%\\Acmesoft\\{1} on windows.\n"
				+ "<Call name=\"setInitParameter\">\n" + "  <Arg>AppDirectory</Arg>\n" + "  <Arg>/path/to/AppDirectory</Arg>\n" + "</Call>\n",
				new String[] { getAppName(false), getAppName(true) }))));

		// These dedicated init parameters come after the ones from the map, so in the output they
		// appear after any map entry with the same name.
		if (!StringUtils.isEmpty(settings.getAppDirectory())) {
			Element initParameterCall = document.createElement("Call");
			initParameterCall.setAttribute("name", "setInitParameter");

			Element nameArg = document.createElement("Arg");
			nameArg.setTextContent("AppDirectory");

			Element valueArg = document.createElement("Arg");
			valueArg.setTextContent(settings.getAppDirectory());

			initParameterCall.appendChild(nameArg);
			initParameterCall.appendChild(valueArg);
			newWebAppContext.appendChild(initParameterCall);
		}

		newWebAppContext.appendChild(document.createComment(toIndentedComment(StringUtils.format(
		// @formatter:off
			"  By default, Acmesoft {0} will use a local derby database to store information on the transactions\n"
			+ "  processed, as well as application and access logs. The APP_DB setting may be used to configure a database external\n"
			+ "  to the applicaiton that will be used to store this information.\n"
			+ "<Call name=\"setInitParameter\">\n"
			+ "  <Arg>APP_DB</Arg>\n"
			+ "  <Arg>jdbc:mysql:Server=MySQLServer;Port=3306;Database=mysql;User=user;Password=password</Arg>\n"
			+ "</Call>\n",
			// @formatter:on
			new String[] { getAppName(false) }))));

		// Follows the same pattern for APP_DB; an empty value leaves only the commented sample.
		if (!StringUtils.isEmpty(settings.getAppDatabase())) {
			Element initParameterCall = document.createElement("Call");
			initParameterCall.setAttribute("name", "setInitParameter");

			Element nameArg = document.createElement("Arg");
			nameArg.setTextContent("APP_DB");

			Element valueArg = document.createElement("Arg");
			valueArg.setTextContent(settings.getAppDatabase());

			initParameterCall.appendChild(nameArg);
			initParameterCall.appendChild(valueArg);
			newWebAppContext.appendChild(initParameterCall);
		}

		return setHandler;
	}

	/**
	 * Mirrors the commented sample in createWebAppHandler, but the date format and the retain days
	 * come from settings.
	 */
	protected Element createRequestLogHandler() {
		Element insertRequestLogHandler = document.createElement("Call");
		insertRequestLogHandler.setAttribute("name", "insertHandler");

		Element insertRequestLogHandlerArg = document.createElement("Arg");
		insertRequestLogHandler.appendChild(insertRequestLogHandlerArg);

		Element newRequestLogHandler = document.createElement("New");
		insertRequestLogHandlerArg.appendChild(newRequestLogHandler);
		newRequestLogHandler.setAttribute("id", "RequestLog");
		newRequestLogHandler.setAttribute("class", "org.eclipse.jetty.server.handler.RequestLogHandler");

		String timeZoneId = "defaultTimeZone";

		Element getTimeZone = document.createElement("Get");
		newRequestLogHandler.appendChild(getTimeZone);
		getTimeZone.setAttribute("name", "default");
		getTimeZone.setAttribute("class", "java.util.TimeZone");

		// The ID getter's result is registered under the id defaultTimeZone. It appears before the
		// Ref further down in document order, which is where that Ref looks it up.
		Element getTimeZoneId = document.createElement("Get");
		getTimeZone.appendChild(getTimeZoneId);
		getTimeZoneId.setAttribute("id", timeZoneId);
		getTimeZoneId.setAttribute("name", "ID");

		Element setRequestLog = document.createElement("Set");
		newRequestLogHandler.appendChild(setRequestLog);
		setRequestLog.setAttribute("name", "requestLog");

		Element newRequestLog = document.createElement("New");
		setRequestLog.appendChild(newRequestLog);
		newRequestLog.setAttribute("class", "org.eclipse.jetty.server.CustomRequestLog");

		Element writer = document.createElement("Arg");
		newRequestLog.appendChild(writer);

		Element newAsyncRequestLogWriter = document.createElement("New");
		writer.appendChild(newAsyncRequestLogWriter);
		newAsyncRequestLogWriter.setAttribute("class", "org.eclipse.jetty.server.AsyncRequestLogWriter");

		Element filename = document.createElement("Arg");
		newAsyncRequestLogWriter.appendChild(filename);

		// The file path is the lower-cased app name's server.logdir system property, defaulting to
		// ".", followed by "/access.yyyy_mm_dd.log". For app name foo with the property unset,
		// this gives ./access.yyyy_mm_dd.log.
		filename.appendChild(createPropertyElement(StringUtils.toLowerCase(appName) + ".server.logdir", ".", true));
		filename.appendChild(document.createTextNode("/access.yyyy_mm_dd.log"));

		Element filenameDateFormat = document.createElement("Set");
		newAsyncRequestLogWriter.appendChild(filenameDateFormat);
		filenameDateFormat.setAttribute("name", "filenameDateFormat");
		filenameDateFormat.setTextContent(settings.getRequestLogDateFormat());

		Element retainDays = document.createElement("Set");
		newAsyncRequestLogWriter.appendChild(retainDays);
		retainDays.setAttribute("name", "retainDays");
		retainDays.setTextContent(StringUtils.valueOf(settings.getRequestLogRetainDays()));

		Element append = document.createElement("Set");
		newAsyncRequestLogWriter.appendChild(append);
		append.setAttribute("name", "append");
		append.setTextContent("true");

		Element setTimeZone = document.createElement("Set");
		newAsyncRequestLogWriter.appendChild(setTimeZone);
		setTimeZone.setAttribute("name", "timeZone");

		Element timeZoneRef = document.createElement("Ref");
		setTimeZone.appendChild(timeZoneRef);
		timeZoneRef.setAttribute("refid", timeZoneId);

		// This is the second constructor argument of CustomRequestLog, the EXTENDED_NCSA_FORMAT
		// constant read as a static field.
		Element formatArg = document.createElement("Arg");
		newRequestLog.appendChild(formatArg);

		Element getFormat = document.createElement("Get");
		formatArg.appendChild(getFormat);
		getFormat.setAttribute("class", "org.eclipse.jetty.server.CustomRequestLog");
		getFormat.setAttribute("name", "EXTENDED_NCSA_FORMAT");
		return insertRequestLogHandler;
	}

	/**
	 * Returns two System.setProperty calls. The first points derby.system.home at the same logdir
	 * system property the request log uses, defaulting to "."; the second sets
	 * derby.stream.error.style to rollingFile.
	 */
	protected Element[] createSystemProperties() {
		Element systemProp1 = document.createElement("Call");
		systemProp1.setAttribute("class", "java.lang.System");
		systemProp1.setAttribute("name", "setProperty");

		Element systemProp1Arg1 = document.createElement("Arg");
		systemProp1Arg1.setTextContent("derby.system.home");

		Element systemProp1Arg2 = document.createElement("Arg");
		systemProp1Arg2.appendChild(createPropertyElement(StringUtils.toLowerCase(appName) + ".server.logdir", ".", true));

		systemProp1.appendChild(systemProp1Arg1);
		systemProp1.appendChild(systemProp1Arg2);

		Element systemProp2 = document.createElement("Call");
		systemProp2.setAttribute("class", "java.lang.System");
		systemProp2.setAttribute("name", "setProperty");

		Element systemProp2Arg1 = document.createElement("Arg");
		systemProp2Arg1.setTextContent("derby.stream.error.style");

		Element systemProp2Arg2 = document.createElement("Arg");
		systemProp2Arg2.setTextContent("rollingFile");

		systemProp2.appendChild(systemProp2Arg1);
		systemProp2.appendChild(systemProp2Arg2);

		return new Element[] { systemProp1, systemProp2 };
	}

	/**
	 * Creates an empty Property or SystemProperty element. With a null value, the default
	 * attribute is left out entirely rather than written empty.
	 */
	protected Element createPropertyElement(String name, String value, boolean isSystemProperty) {
		String elementType = isSystemProperty ? "SystemProperty" : "Property";

		Element property = document.createElement(elementType);
		property.setAttribute("name", name);

		if (null != value)
			property.setAttribute("default", value);

		return property;
	}

	/**
	 * Returns the capitalized app name with "Server" appended; the root id and each connector's
	 * Ref both use this value.
	 */
	protected String getServerId() {
		return getAppName(true) + "Server";
	}

	/**
	 * With false, appName is returned unchanged; with true, the result depends on
	 * StringUtils.capitalize.
	 */
	protected String getAppName(boolean capitalize) {
		return capitalize ? StringUtils.capitalize(appName) : appName;
	}

	/**
	 * Adds a leading line break and indents every line by eight spaces, then drops the final line
	 * break so the comment's closing marker follows the last line directly. For "a\nb" the result
	 * is "\n        a\n        b". Because the builder always holds at least the leading line
	 * break, the final substring never gets a negative length.
	 */
	protected String toIndentedComment(String text) {
		StringBuilder sb = new StringBuilder();
		String indent = "        ";
		sb.append("\n");
		String[] lines = StringUtils.split(text, false, "\n", false);

		for (String line : lines) {
			sb.append(indent).append(line).append("\n");
		}

		return sb.substring(0, sb.length() - 1);
	}
}
