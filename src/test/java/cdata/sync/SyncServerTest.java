/*
 * Starts and stops the real server through SyncServer.main from the build's installation, and
 * checks what each start serves over HTTP. Installation.writeProperties or an upgraded properties
 * file supplies the port, host and context. Installation.start runs main on a thread and waits
 * until the root URL answers, and Installation.stop sends "-stop" and waits for that thread to
 * end. The tests also check two generated files: the sync.xml written by -GenerateXML and the
 * properties written by -UpgradeConf, each read back by a later start.
 */
package cdata.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.server.ServerLauncher;
import app.server.StopClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server jobs of SyncServer.main: start, stop, -GenerateXML and -UpgradeConf. */
class SyncServerTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        Installation.clear();
    }

    @Test
    void startServesJspWritesFileLogAndStopsOnlyWithItsKey() throws Exception {
        // The port is found free just before use, so two test runs don't contend for a fixed port.
        int port = Installation.freePort();
        Installation.writeProperties(dir, port, "/");
        // Installation.start polls the root URL for up to 150 × 200 ms, about 30 seconds, before
        // failing.
        Thread server = Installation.start("http://127.0.0.1:" + port + "/");
        try {
            String page = Installation.get("http://127.0.0.1:" + port + "/index.jsp");
            // The page has to come from the deployed JSP, which shows the WAR was unpacked and
            // compiled.
            assertTrue(page.contains("<h1>Sync</h1>") && page.contains("Served by jetty/"), page);
            // The log folder sits under the app directory in dir, and exactly one .log file is
            // expected after a single start.
            File[] logs = dir.resolve("logs/httpserver").toFile().listFiles((d, name) -> name.endsWith(".log"));
            assertEquals(1, logs.length);
            // The startup message names localhost even though the server is bound to 127.0.0.1.
            assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8)
                    .contains("Sync is now running. Please visit http://localhost:" + port + " to login."));

            StopClient wrongKey = new StopClient("not the key", Logger.getLogger("test"));
            // Installation.start put the stop listener's port in the server.stop.port system
            // property, which Integer.getInteger reads back here.
            wrongKey.connect("localhost", Integer.getInteger("server.stop.port"));
            try {
                // A stop command signed with the wrong key must fail on the client side.
                assertThrows(Exception.class, () -> wrongKey.send("stop"));
            } finally {
                wrongKey.close();
            }
            // The server must still answer after the refused stop.
            Installation.get("http://127.0.0.1:" + port + "/index.jsp");
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server thread running.
            // The assertion requires main to return within 20 seconds.
            assertTrue(Installation.stop(server));
        }
    }

    @Test
    void generateXmlWritesInstallationSyncXmlThatTheNextStartServes() throws Exception {
        int port = Installation.freePort();
        Installation.writeProperties(dir, port, "/gen");
        Path xml = new File(ServerLauncher.getHomeDirectory(), "webapp/sync.xml").toPath();
        // Deleting first ensures the text read below was written by this run and not left over
        // from an earlier one.
        Files.deleteIfExists(xml);
        try {
            Installation.run("-GenerateXML");
            String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
            // The WAR path is built from the sync.home property rather than written out in full.
            assertTrue(text.contains("name=\"sync.home\"/>/webapp/Sync.war"), text);
            // Started from elsewhere, the XML finds the installation's WAR through sync.home.
            Thread server = Installation.start("http://127.0.0.1:" + port + "/gen/");
            // The context path /gen comes from the properties file, not from the XML's defaults.
            assertTrue(Installation.get("http://127.0.0.1:" + port + "/gen/index.jsp").contains("context path \"/gen\""));
            assertTrue(Installation.stop(server));
        } finally {
            // The XML lives in the shared installation rather than in dir, so it is removed even
            // when an assertion fails.
            Files.deleteIfExists(xml);
        }
    }

    @Test
    void upgradeConfWritesPropertiesThatTheNextStartUses() throws Exception {
        int port = Installation.freePort();
        Path conf = Files.createDirectories(dir.resolve("conf"));
        Path xml = conf.resolve("sync.xml");
        // The Jetty XML sets the connector's port and host, the web app's context path and temp
        // directory, and the AppDirectory init parameter. -UpgradeConf must carry each of these
        // into properties.
        Files.write(xml, ("<Configure id=\"SyncServer\" class=\"org.eclipse.jetty.server.Server\">"
                + "<Call name=\"addConnector\"><Arg><New class=\"org.eclipse.jetty.server.ServerConnector\">"
                + "<Set name=\"port\">" + port + "</Set><Set name=\"host\">127.0.0.1</Set></New></Arg></Call>"
                + "<Call name=\"setHandler\"><Arg><New class=\"org.eclipse.jetty.webapp.WebAppContext\">"
                + "<Set name=\"contextPath\">/upgraded</Set><Set name=\"tempDirectory\">" + dir.resolve("tmp") + "</Set>"
                + "<Call name=\"setInitParameter\"><Arg>AppDirectory</Arg><Arg>" + dir + "</Arg></Call>"
                + "</New></Arg></Call></Configure>").getBytes(StandardCharsets.UTF_8));
        Path properties = dir.resolve("upgraded.properties");
        // The properties file does not exist yet; -UpgradeConf writes it, and the later start
        // reads it through this same property.
        System.setProperty("sync.config", properties.toString());

        Installation.run("-UpgradeConf", xml.toString());
        String text = new String(Files.readAllBytes(properties), StandardCharsets.UTF_8);
        assertTrue(text.contains("cdata.http.port = " + port) && text.contains("cdata.contextPath = /upgraded"), text);
        // The XML says nothing about gzip, yet the upgraded file must state gzipEnabled = false
        // explicitly.
        assertTrue(text.contains("cdata.http.gzipEnabled = false"), text);

        // The start must answer under /upgraded/ on the XML's port, which proves the written
        // properties were used.
        Thread server = Installation.start("http://127.0.0.1:" + port + "/upgraded/");
        assertTrue(Installation.stop(server));
    }
}
