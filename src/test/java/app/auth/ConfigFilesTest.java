/*
 * Checks that server settings survive each way they are stored. ServerConfig writes them to a
 * properties file and reads them back, JettyConfigWriter writes them as Jetty XML for
 * JettyConfigReader to read, and XmlConfigConverter carries them from XML into a properties file.
 * Each test builds its ServerConfig over the JUnit temporary directory, so one test's files never
 * meet another's. The reader is run both on the XML the writer makes and on small hand-written
 * documents, where it must fall back to the defaults its getters are given.
 */
package app.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ini.util.IniFailure;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** sync.properties through ServerConfig, and Jetty XML through JettyConfigWriter and JettyConfigReader. */
class ConfigFilesTest {
    /**
     * JUnit gives each test a new empty directory here; it holds the written files and is also the
     * home each ServerConfig is built on.
     */
    @TempDir
    Path dir;

    @Test
    void serverConfigRoundTripsThroughTheIniFile() throws Exception {
        ServerConfig config = new ServerConfig(dir.toString(), "sync");
        config.setHttpPort(0);
        config.setTlsPort(8443);
        config.setContextPath("/ctx");
        config.setGzipEnabled(false);
        // The value holds an equals sign, so the round trip shows it isn't cut at the first
        // separator.
        config.putInitParameter("k", "a=b");
        String file = dir.resolve("sync.properties").toString();
        config.serialize(file);

        ServerConfig back = new ServerConfig(dir.toString(), "sync");
        back.deserialize(file);
        // A port set to 0 is not kept as 0: after the round trip it reads back as -1.
        assertEquals(-1, back.getHttpPort());
        assertEquals(8443, back.getTlsPort());
        assertEquals("/ctx", back.getContextPath());
        assertFalse(back.isGzipEnabled());
        assertEquals("a=b", back.getInitParameters().get("k"));
        // This parameter was never set, yet the read-back configuration carries it with the value
        // none.
        assertEquals("none", back.getInitParameters().get("org.eclipse.jetty.servlet.SessionIdPathParameterName"));

        // A second file is read into the same object, and ${cdata.home} is replaced by the
        // directory the ServerConfig was built on, so ${cdata.home}/data becomes dir/data.
        Files.write(dir.resolve("home.properties"), "cdata.app.directory = ${cdata.home}/data\ncdata.warPath = ${cdata.home}/x.war\n"
                .getBytes(StandardCharsets.UTF_8));
        back.deserialize(dir.resolve("home.properties").toString());
        assertEquals(dir.resolve("data").toString(), back.getAppDirectory());
        assertEquals(dir.resolve("x.war").toString(), back.getWarPath());
    }

    @Test
    void readerGivesDefaultsForMissingSettingsAndRefusesBeforeParse() throws Exception {
        JettyConfigReader reader = new JettyConfigReader();
        // Every getter takes the value to return when the setting is absent, but before any parse
        // there is no document to look in, and the call fails instead.
        assertThrows(IllegalStateException.class, () -> reader.getHttpPort(-1));
        reader.parse(new ByteArrayInputStream("<Configure class=\"org.eclipse.jetty.server.Server\"/>".getBytes(StandardCharsets.UTF_8)));
        // The document holds only the server element, so each getter returns the default it was
        // handed, for example -1 for the ports and "d" for the application directory.
        assertEquals(-1, reader.getHttpPort(-1));
        assertEquals(-1, reader.getTlsPort(-1));
        assertEquals(0, reader.getHttpTimeout(0));
        assertNull(reader.getContextPath(null));
        assertEquals("d", reader.getAppDirectory("d"));
        assertFalse(reader.isGzipEnabled(false));
        assertFalse(reader.hasRequestLogHandler());
        assertTrue(reader.getInitParameters().isEmpty());

        // A second parse on the same reader replaces the first document.
        reader.parse(new ByteArrayInputStream(("<Configure><New class=\"org.eclipse.jetty.server.ServerConnector\">"
                + "<Set name=\"port\">80a</Set></New></Configure>").getBytes(StandardCharsets.UTF_8)));
        // Parsing accepted the bad port; the text 80a is only turned into a number, and refused,
        // when the getter asks for it.
        assertThrows(IniFailure.class, () -> reader.getHttpPort(-1));
    }

    @Test
    void writtenXmlReadsBackTheSettings() throws Exception {
        ServerConfig config = new ServerConfig(dir.toString(), "sync");
        config.setHttpPort(8081);
        config.setTlsPort(8443);
        config.setHttpHost("127.0.0.1");
        config.setHttpTimeout(3000);
        config.setContextPath("/ctx");
        config.setAppDirectory("/data/app");
        config.setAppDatabase("jdbc:x");
        config.setRequestLogEnabled(true);
        config.setKeyStorePath("/data/keys.jks");
        config.setKeyStorePassword("secret");
        config.putInitParameter("k", "v");
        JettyConfigWriter writer = new JettyConfigWriter(config, "Sync");
        // buildConfig makes the document that write then puts in the file.
        writer.buildConfig();
        File xml = dir.resolve("sync.xml").toFile();
        writer.write(xml);

        JettyConfigReader reader = new JettyConfigReader();
        reader.parseFile(xml);
        assertEquals(8081, reader.getHttpPort(-1));
        assertEquals(8443, reader.getTlsPort(-1));
        assertEquals("127.0.0.1", reader.getHttpHost(null));
        assertEquals(3000, reader.getHttpTimeout(0));
        assertEquals("/ctx", reader.getContextPath(null));
        assertEquals("/data/app", reader.getAppDirectory(null));
        assertEquals("jdbc:x", reader.getAppDb(null));
        assertEquals("/data/keys.jks", reader.getTlsKeyStorePath(null));
        assertEquals("secret", reader.getTlsKeyStorePassword(null));
        assertEquals("v", reader.getInitParameters().get("k"));
        // The application directory comes back through its own getter, not as an init parameter
        // next to k.
        assertFalse(reader.getInitParameters().containsKey("AppDirectory"));
        // Gzip was never set on this config, yet it reads back as enabled; the request log was
        // enabled, and its retention comes back as 90 days without being set.
        assertTrue(reader.isGzipEnabled(false));
        assertTrue(reader.hasRequestLogHandler());
        assertEquals(90, reader.getRequestLogRetainDays(0));
    }

    @Test
    void convertedXmlKeepsTheSniHostCheckApartFromGzipAndADirectTimeout() throws Exception {
        Path xml = dir.resolve("sync.xml");
        // Only a port, a connect timeout and the SNI host check are given; every other setting is
        // left to the converter.
        Files.write(xml, ("<Configure><New class=\"org.eclipse.jetty.server.ServerConnector\"><Set name=\"port\">8080</Set>"
                + "<Set name=\"connectTimeout\">5000</Set></New><New class=\"org.eclipse.jetty.server.SecureRequestCustomizer\">"
                + "<Set name=\"sniHostCheck\">true</Set></New></Configure>").getBytes(StandardCharsets.UTF_8));
        String file = dir.resolve("sync.properties").toString();
        XmlConfigConverter.convertSyncXml(xml.toString(), Logger.getAnonymousLogger(), file, dir.toString());

        ServerConfig back = new ServerConfig(dir.toString(), "sync");
        back.deserialize(file);
        // The sniHostCheck flag lands on its own setting and leaves gzip off, and connectTimeout
        // 5000 becomes the HTTP timeout unchanged.
        assertTrue(back.isSniHostCheck());
        assertFalse(back.isGzipEnabled());
        assertEquals(5000, back.getHttpTimeout());
    }
}
