/*
 * Maps public and system identifiers of the Jetty configure DTDs to DTD resources bundled beside
 * XmlConfiguration, so the parser in JettyConfigReader reads them from the classpath. The
 * constructor fills the lookup table once. resolveEntity then tries three lookups in order: the
 * public id, the full system id, and the file name at the end of the system id. It opens the first
 * resource that matches.
 */
package app.auth;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.xml.XmlConfiguration;
import org.xml.sax.InputSource;

class DtdEntityResolver {
    private Map<String, URL> resources;

    DtdEntityResolver() {
        this.resources = new HashMap<String, URL>();
        // getResource resolves each name relative to XmlConfiguration's package. A DTD that is
        // absent yields null, and register then skips that key.
        Class<XmlConfiguration> clazz = XmlConfiguration.class;
        URL configure_6_0 = clazz.getResource("configure_6_0.dtd");
        URL configure_7_6 = clazz.getResource("configure_7_6.dtd");
        URL configure_9_0 = clazz.getResource("configure_9_0.dtd");
        URL configure_9_3 = clazz.getResource("configure_9_3.dtd");
        URL configure_10_0 = clazz.getResource("configure_10_0.dtd");
        // Several keys share one resource: the bare configure.dtd name and the listed URLs all map
        // to configure_9_3.dtd.
        this.register("configure.dtd", configure_9_3);
        this.register("configure_1_0.dtd", configure_6_0);
        this.register("configure_1_1.dtd", configure_6_0);
        this.register("configure_1_2.dtd", configure_6_0);
        this.register("configure_1_3.dtd", configure_6_0);
        this.register("configure_6_0.dtd", configure_6_0);
        this.register("configure_7_6.dtd", configure_7_6);
        this.register("configure_9_0.dtd", configure_9_0);
        this.register("configure_9_3.dtd", configure_9_3);
        this.register("configure_10_0.dtd", configure_10_0);
        this.register("http://jetty.mortbay.org/configure.dtd", configure_9_3);
        this.register("http://jetty.mortbay.org/configure_9_3.dtd", configure_9_3);
        this.register("http://jetty.eclipse.org/configure.dtd", configure_9_3);
        this.register("https://jetty.eclipse.org/configure.dtd", configure_9_3);
        this.register("http://www.eclipse.org/jetty/configure.dtd", configure_9_3);
        this.register("https://www.eclipse.org/jetty/configure.dtd", configure_9_3);
        this.register("http://www.eclipse.org/jetty/configure_9_3.dtd", configure_9_3);
        this.register("https://www.eclipse.org/jetty/configure_9_3.dtd", configure_9_3);
        this.register("https://www.eclipse.org/jetty/configure_10_0.dtd", configure_10_0);
        // Both public identifiers map to configure_10_0.dtd. Because resolveEntity checks the
        // public id first, a DOCTYPE carrying one of them resolves to that DTD whatever its system
        // URL says.
        this.register("-//Mort Bay Consulting//DTD Configure//EN", configure_10_0);
        this.register("-//Jetty//Configure//EN", configure_10_0);
    }

    private void register(String resourceName, URL resource) {
        if (resource != null) {
            this.resources.put(resourceName, resource);
        }
    }

    /**
     * Returns null when nothing matches or the resource cannot be opened, which leaves resolution
     * of the entity to the parser's default behaviour.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        URL source = null;
        if (publicId != null) {
            source = this.resources.get(publicId);
        }
        if (source == null) {
            source = this.resources.get(systemId);
        }
        String identifier;
        // For example, a system id of a/b/configure_9_0.dtd misses as a full key, is cut to
        // configure_9_0.dtd and then matches. A null systemId reaching this branch throws
        // NullPointerException.
        if (source == null) {
            identifier = systemId;
            // Fall back to the file name after the last '/'.
            if (systemId.lastIndexOf('/') >= 0) {
                identifier = systemId.substring(systemId.lastIndexOf('/') + 1);
            }
            source = this.resources.get(identifier);
        }
        if (source != null) {
            try {
                InputStream inputStream = source.openStream();
                InputSource is = new InputSource(inputStream);
                // The parsed entity carries the declared systemId rather than the jar resource
                // URL.
                is.setSystemId(systemId);
                return is;
            } catch (IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
