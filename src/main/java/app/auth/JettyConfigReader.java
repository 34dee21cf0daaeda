package app.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

import ini.util.IniFailure;
import ini.util.StringUtils;

/*
 * Read and parse Jetty XML configuration file.
 *
 */
public class JettyConfigReader {
    /**
     * Null until parseFile or parse has run. Every getter checks it first and fails with the
     * "Call parse() method first." message if it is still null.
     */
    private Document document;
    /**
     * Created together with the document in parse and reused by every getter query.
     */
    private XPath xpath;

    /**
     * Return an entity resolver for the Jetty configuration DTDs.
     *
     * @return EntityResolver
     */
    public static EntityResolver entityResolver() {
        // A new DtdEntityResolver is built on each resolveEntity call, so the resource table is
        // rebuilt for every DTD lookup.
        return (publicId, systemId) ->
            new DtdEntityResolver().resolveEntity(publicId, systemId);
    }

    /**
     * Load the specified configuration XML file.
     *
     * @param jettyXml XML file to load.
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public void parseFile(File jettyXml) throws IOException, ParserConfigurationException, SAXException {
        // Checking existence first gives a FileNotFoundException that names the path, before any
        // stream is opened.
        if (!jettyXml.exists()) {
            throw new FileNotFoundException("Unable to find the file " + jettyXml);
        }
        InputStream in = new FileInputStream(jettyXml);
        // The stream is closed even when parsing throws.
        try {
            parse(in);
        } finally {
            if (null != in) {
                in.close();
            }
        }
    }

    /**
     * Parse the Jetty XML configuration content.
     *
     * @param in InputStream - Jetty XML input stream.
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public void parse(InputStream in) throws IOException, ParserConfigurationException, SAXException {
        // Create a new XPath object.
        xpath = XPathFactory.newInstance().newXPath();
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);
        // Do not expand external general entities.
        domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        DocumentBuilder builder = domFactory.newDocumentBuilder();
        // Known Jetty configure DTD identifiers are read from copies on the classpath. For an
        // unknown identifier the resolver returns null, and the parser then falls back to its
        // default resolution.
        builder.setEntityResolver(JettyConfigReader.entityResolver());
        // Replaces any earlier document, so the reader only ever holds the last parsed file.
        document = builder.parse(in);
    }

    /**
     * Get the APP_DB value
     *
     * @return The APP_DB value.
     * @throws XPathExpressionException
     */
    public String getAppDb(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // Takes the first Arg, in document order, that follows an Arg whose text is exactly
        // 'APP_DB'. For example, <Arg>APP_DB</Arg><Arg>/data/db</Arg> yields "/data/db". The text
        // match is exact and nothing is trimmed.
        Node node = (Node)xpath.evaluate("//*/Arg[text() = 'APP_DB']/following-sibling::Arg",
                document, XPathConstants.NODE);
        return null == node ? defaultVal : node.getTextContent();
    }

    /**
     * Get the AppDirectory value.
     *
     * Falls back to APP_DIRECTORY. A "default" attribute on a child element is prepended to the value.
     *
     * @return The AppDirectory value.
     * @throws XPathExpressionException
     */
    public String getAppDirectory(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // 'AppDirectory' takes precedence, and 'APP_DIRECTORY' is queried only when it has no
        // match.
        Node node = (Node)xpath.evaluate("//*/Arg[text() = 'AppDirectory']/following-sibling::Arg",
                document, XPathConstants.NODE);
        if (null == node) {
            node = (Node)xpath.evaluate("//*/Arg[text() = 'APP_DIRECTORY']/following-sibling::Arg",
                    document, XPathConstants.NODE);
        }
        if (null == node) {
            return defaultVal;
        }
        // Text nodes have no attributes and are skipped. For the first child element with a
        // "default" attribute, that attribute is prefixed to the Arg's full text. For example,
        // default="/opt/app" followed by text "/data" gives "/opt/app/data".
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (null != n.getAttributes()) {
                Node attr = n.getAttributes().getNamedItem("default");
                if (null != attr) {
                    return attr.getNodeValue() + node.getTextContent();
                }
            }
        }
        return node.getTextContent();
    }

    /**
     * Try to get the ContextPath property.
     *
     * @return The ContextPath value.
     * @throws XPathExpressionException
     */
    public String getContextPath(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // Only the first contextPath Set in document order is used.
        Node node = (Node)xpath.evaluate("//*/Set[@name = 'contextPath']", document, XPathConstants.NODE);
        return null == node ? defaultVal : node.getTextContent();
    }

    /**
     * Try to get the TempDirectory property.
     *
     * @return The TempDirectory value.
     * @throws XPathExpressionException
     */
    public String getTempDirectory(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        Node node = (Node)xpath.evaluate("//*/Set[@name = 'tempDirectory']", document, XPathConstants.NODE);
        if (null == node) {
            return defaultVal;
        }
        // Same prefix rule as getAppDirectory. For example, default="/var" with text "/tmp" gives
        // "/var/tmp".
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (null != n.getAttributes()) {
                Node attr = n.getAttributes().getNamedItem("default");
                if (null != attr) {
                    return attr.getNodeValue() + node.getTextContent();
                }
            }
        }
        return node.getTextContent();
    }

    /**
     * Try to get servlet initialization parameters.
     *
     * @return All initialization parameters.
     * @throws XPathExpressionException
     */
    public HashMap getInitParameters() throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        HashMap map = new HashMap();
        // Each setInitParameter call is read as a name and a value taken from its Arg children.
        NodeList nodes = (NodeList)xpath.evaluate("//*/Call[@name = 'setInitParameter']", document,
                XPathConstants.NODESET);
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            NodeList childNodes = n.getChildNodes();
            String name = "";
            String value = "";
            for (int j = 0; j < childNodes.getLength(); j++) {
                Node c = childNodes.item(j);
                // The first Arg with non-empty text becomes the name, and every later Arg
                // overwrites the value, so with three Args the last one wins.
                if ("Arg".equals(c.getNodeName())) {
                    if ("".equals(name)) {
                        name = c.getTextContent();
                    } else {
                        value = c.getTextContent();
                    }
                }
            }
            // A call without a named Arg is dropped, and a name with no second Arg maps to an
            // empty value. When a name repeats, the later call wins. The excluded names are read
            // separately by getAppDirectory and getAppDb.
            if (!"".equals(name)) {
                // Skip the app directory and app database arguments.
                if (!StringUtils.isSame(name, "AppDirectory") && !StringUtils.isSame(name, "APP_DIRECTORY") &&
                        !StringUtils.isSame(name, "APP_DB")) {
                    map.put(name, value);
                }
            }
        }
        return map;
    }

    /**
     * Try to get the HTTP port.
     *
     * @return HTTP port.
     * @throws IniFailure
     * @throws XPathExpressionException
     */
    public int getHttpPort(int defaultVal) throws IniFailure, XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // Looks only at the non-TLS connector; unlike getHttpHost, there is no TLS fallback.
        Node node = findHttpConnector();
        if (null == node) {
            return defaultVal;
        }
        // The relative path matches only a Set that is a direct child of the connector element.
        Node port = (Node)xpath.evaluate("Set[@name = 'port']", node, XPathConstants.NODE);
        if (null == port) {
            return defaultVal;
        }
        return StringUtils.parseInt(port.getTextContent(), defaultVal);
    }

    /**
     * Try to get the HTTP host.
     *
     * @return HTTP host.
     * @throws XPathExpressionException
     */
    public String getHttpHost(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // Falls back to the TLS connector when no plain connector is found.
        Node node = findHttpConnector();
        if (null == node) {
            node = findTlsConnector();
        }
        if (null == node) {
            return defaultVal;
        }
        Node host = (Node)xpath.evaluate("Set[@name = 'host']", node, XPathConstants.NODE);
        return null == host ? defaultVal : host.getTextContent();
    }

    /**
     * Try to get the timeout value of the HTTP port.
     *
     * @return The timeout value of the HTTP port.
     * @throws IniFailure
     * @throws XPathExpressionException
     */
    public int getHttpTimeout(int defaultVal) throws IniFailure, XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        Node node = findHttpConnector();
        if (null == node) {
            node = findTlsConnector();
        }
        if (null == node) {
            return defaultVal;
        }
        Node prop = (Node)xpath.evaluate(".//Set[@name = 'connectTimeout']",
                node, XPathConstants.NODE);
        if (null == prop) {
            return defaultVal;
        }
        // Trimmed here, unlike the text returned by the other getters.
        String timeout = prop.getTextContent().trim();
        NodeList nodes = prop.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Only a Property child's default is prefixed. For example, default="30" with trimmed
            // text "000" parses "30000".
            if ("Property".equals(n.getNodeName()) && null != n.getAttributes()) {
                Node attr = n.getAttributes().getNamedItem("default");
                if (null != attr) {
                    return StringUtils.parseInt(attr.getNodeValue() + timeout, defaultVal);
                }
            }
        }
        return StringUtils.parseInt(timeout, defaultVal);
    }

    /**
     * Check GZip Handler is enabled or not.
     *
     * @return Enabled or disabled.
     * @throws XPathExpressionException
     */
    public boolean isGzipEnabled(final boolean defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // Any GzipHandler element returns true, so defaultVal only matters when none exists.
        Node node = (Node)xpath.evaluate("//*/New[@class = 'org.eclipse.jetty.server.handler.gzip.GzipHandler']",
                document, XPathConstants.NODE);
        return null == node ? defaultVal : true;
    }

    /**
     * Try to get the HTTPS port.
     *
     * @return HTTPS port.
     * @throws IniFailure
     * @throws XPathExpressionException
     */
    public int getTlsPort(int defaultVal) throws IniFailure, XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // The port must be a direct child Set of the TLS connector.
        Node node = findTlsConnector();
        if (null == node) {
            return defaultVal;
        }
        Node port = (Node)xpath.evaluate("Set[@name = 'port']", node, XPathConstants.NODE);
        if (null == port) {
            return defaultVal;
        }
        return StringUtils.parseInt(port.getTextContent(), defaultVal);
    }

    /**
     * Try to get the storage path of Server's private key and public certificate.
     *
     * @return The storage path in key-store.
     * @throws XPathExpressionException
     */
    public String getTlsKeyStorePath(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // Searches the whole document rather than only the TLS connector, and the first match
        // wins.
        Node prop = (Node)xpath.evaluate("//*/Set[@name = 'KeyStorePath']",
                document, XPathConstants.NODE);
        if (null == prop) {
            return defaultVal;
        }
        NodeList nodes = prop.getChildNodes();
        // A Set without children returns its text content as is.
        if (0 == nodes.getLength()) {
            return prop.getTextContent();
        }
        String keyPath = prop.getTextContent();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // Only a SystemProperty child's default is prefixed. For example, default="/opt/app"
            // with text "/etc/keystore" gives "/opt/app/etc/keystore".
            if ("SystemProperty".equals(n.getNodeName()) && null != n.getAttributes()) {
                Node attr = n.getAttributes().getNamedItem("default");
                if (null != attr) {
                    return attr.getNodeValue() + keyPath;
                }
            }
        }
        return keyPath;
    }

    /**
     * Try to get the password of key store.
     *
     * @return The password of key store.
     * @throws XPathExpressionException
     */
    public String getTlsKeyStorePassword(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // First match anywhere in the document, returned untrimmed.
        Node pwd = (Node)xpath.evaluate("//*/Set[@name = 'KeyStorePassword']", document, XPathConstants.NODE);
        return null == pwd ? defaultVal : pwd.getTextContent();
    }

    /**
     * Try to get the key store type.
     *
     * @return The key store type.
     * @throws XPathExpressionException
     */
    public String getTlsKeyStoreType(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        Node type = (Node)xpath.evaluate("//*/Set[@name = 'keyStoreType']", document, XPathConstants.NODE);
        return null == type ? defaultVal : type.getTextContent();
    }

    /**
     * Try to get the SNI host check property.
     *
     * @return The sniHostCheck value.
     * @throws XPathExpressionException
     */
    public String getTlsSniHostCheck(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        Node check = (Node)xpath.evaluate("//*/Set[@name = 'sniHostCheck']", document, XPathConstants.NODE);
        return null == check ? defaultVal : check.getTextContent();
    }

    /**
     * Check RequestLogHandler is enabled or not.
     *
     * @return Enabled or disabled.
     * @throws XPathExpressionException
     */
    public boolean hasRequestLogHandler() throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        Node node = (Node)xpath.evaluate("//*/New[@class = 'org.eclipse.jetty.server.handler.RequestLogHandler']",
                document, XPathConstants.NODE);
        // Only the element's presence is checked; none of its settings are read.
        return null != node;
    }

    /**
     * Get Request Logs FileName format.
     *
     * @return RequestLog filename date format.
     * @throws XPathExpressionException
     */
    public String getRequestLogFileNameDateFormat(final String defaultVal) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        Node format = (Node)xpath.evaluate("//*/Set[@name = 'filenameDateFormat']",
                document, XPathConstants.NODE);
        return null == format ? defaultVal : format.getTextContent();
    }

    /**
     * Get Request Logs retainDays value.
     *
     * @return The value of retainDays property.
     * @throws IniFailure
     * @throws XPathExpressionException
     */
    public int getRequestLogRetainDays(int defaultVal) throws IniFailure, XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        Node days = (Node)xpath.evaluate("//*/Set[@name = 'retainDays']",
                document, XPathConstants.NODE);
        return null == days ? defaultVal : StringUtils.parseInt(days.getTextContent(), defaultVal);
    }

    // Query Http connector.
    protected Node findHttpConnector() throws XPathExpressionException {
        return findConnector(false);
    }

    // Query Https connector.
    protected Node findTlsConnector() throws XPathExpressionException {
        return findConnector(true);
    }

    // Query connector.
    protected Node findConnector(boolean tls) throws XPathExpressionException {
        StringUtils.checkNotNull(document, "Call parse() method first.", new Object[0]);
        // When a setConnectors call exists, only the connectors it references by Ref are checked,
        // in Ref order. Otherwise every ServerConnector element in the document is scanned.
        Node calls = (Node)xpath.evaluate("//*/Call[@name = 'setConnectors']",
                document, XPathConstants.NODE);
        // Starts empty, so a setConnectors call without Refs yields no connector.
        NodeList nodes = new ConnectorNodeList(this);
        if (null != calls) {
            NodeList refs = (NodeList)xpath.evaluate(".//*/Ref", calls, XPathConstants.NODESET);
            for (int i = 0; i < refs.getLength(); i++) {
                Node ref = refs.item(i);
                if (null != ref.getAttributes()) {
                    String refId = ref.getAttributes().getNamedItem("refid").getNodeValue();
                    // getElementById only finds elements whose id is declared as an ID type, which
                    // depends on the configure DTD being resolvable.
                    final Element e = document.getElementById(refId);
                    ((ConnectorNodeList)nodes).addNode(e);
                }
            }
        } else {
            nodes = (NodeList)xpath.evaluate("//*/New[@class = 'org.eclipse.jetty.server.ServerConnector']",
                    document, XPathConstants.NODESET);
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            // A connector counts as TLS when any descendant has name="sslContextFactory". The
            // first connector of the requested kind is returned.
            Node prop = (Node)xpath.evaluate(".//*[@name = 'sslContextFactory']", n,
                    XPathConstants.NODE);
            if (tls && null != prop) {
                return n;
            }
            if (!tls && null == prop) {
                return n;
            }
        }
        return null;
    }
}
