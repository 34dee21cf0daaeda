/*
 * Converts between a Jetty XML configuration and a ServerConfig ini file for the Sync server, in
 * both directions. generateSyncXml loads the ini into ServerConfig, or keeps its defaults when the
 * file is missing, and has JettyConfigWriter build and write the XML. convertSyncXml parses the
 * XML with JettyConfigReader and derives an install home and a default app directory from the
 * XML's file name. It copies each setting found into ServerConfig, resolving relative paths
 * against those derived roots, and then serializes the result over the ini file.
 */
package app.auth;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import app.server.ServerLauncher;
import ini.util.IniFailure;
import ini.util.StringUtils;

public class XmlConfigConverter {
    /**
     * Convert Jetty XML configuration file into ini file.
     *
     * @param xmlFile The xml file to parse.
     * @param logger The java.util.logging.Logger instance.
     * @param serverConfFile The ini file to write the server settings to.
     * @param installRoot Installation root path.
     * @throws Exception XML parse failure.
     */
    public static void convertSyncXml(String xmlFile, Logger logger,
            String serverConfFile, String installRoot) throws Exception {
        // The fixed name Sync selects resolveSyncPaths in applyXmlSettings and is passed
        // lowercased to ServerConfig.
        applyXmlSettings(xmlFile, logger, serverConfFile, installRoot, "Sync");
    }

    /**
     * Generate Jetty XML configuration file using ini file.
     *
     * @param serverConfFile The ini file with server settings.
     * @param configXmlFile The path of the Jetty XML configuration file.
     * @param installRoot Installation root path.
     * @param logger The java.util.logging.Logger instance.
     * @throws IniFailure
     * @throws ParserConfigurationException
     * @throws TransformerException
     */
    public static void generateSyncXml(String serverConfFile, String configXmlFile,
            String installRoot, Logger logger) throws IniFailure, ParserConfigurationException, TransformerException {
        writeConfigFile(serverConfFile, configXmlFile, installRoot, logger, "Sync");
    }

    // Generate XML configuration file.
    private static void writeConfigFile(String serverConfFile, String configXmlFile,
            String installRoot, Logger logger, String serverName) throws IniFailure,
                    ParserConfigurationException, TransformerException {
        ServerConfig config = new ServerConfig(installRoot, StringUtils.toLowerCase(serverName));
        // deserialize runs only for a non-empty path to an existing file. Otherwise the writer
        // works from ServerConfig as constructed.
        if (!StringUtils.isEmpty(serverConfFile) && StringUtils.fileExists(serverConfFile)) {
            config.deserialize(serverConfFile);
        } else {
            logger.info(StringUtils.format("Unable to find {0} file. All default settings are used.", serverConfFile));
        }
        JettyConfigWriter writer = new JettyConfigWriter(config, serverName);
        writer.buildConfig();
        writer.write(new File(configXmlFile));
        logger.info(StringUtils.format("The Jetty XML configuration file has generated into {0}.", configXmlFile));
    }

    // Parse Jetty XML configuration file.
    private static void applyXmlSettings(String xmlFile, Logger logger,
            String serverConfFile, String installRoot, String serverName) throws Exception {
        // Checked up front so that a missing file fails with this message before any parsing or
        // ServerConfig is created.
        if (StringUtils.isEmpty(xmlFile) || !StringUtils.fileExists(xmlFile)) {
            throw new FileNotFoundException("The xml configuration file doesn't exist. " + xmlFile);
        }
        JettyConfigReader reader = new JettyConfigReader();
        reader.parseFile(new File(xmlFile));
        ServerConfig config = new ServerConfig(installRoot, StringUtils.toLowerCase(serverName));

        logger.info("The Examplesoft " + serverName + " root path is " + StringUtils.combinePath(installRoot, ""));
        logger.info("The OS is " + System.getProperty("os.name"));
        String installHome = null;
        String sysDefaultAppDir = null;
        // Only Arc and Sync are recognised. Each resolver returns {installHome, defaultAppDir},
        // and later steps use these to anchor relative AppDirectory and key store paths.
        if (StringUtils.nameMatches(serverName, "Arc")) {
            String[] derivedPaths = resolveArcPaths(xmlFile, installRoot, logger);
            installHome = derivedPaths[0];
            sysDefaultAppDir = derivedPaths[1];
        } else if (StringUtils.nameMatches(serverName, "Sync")) {
            String[] derivedPaths = resolveSyncPaths(xmlFile, installRoot, logger);
            installHome = derivedPaths[0];
            sysDefaultAppDir = derivedPaths[1];
        } else {
            throw new Exception("Upgrade server failed, server name can not be identified.");
        }

        logger.info("Find following settings from xml configuration file.");
        // Every getter below is called with a null default, so null means the element was absent.
        // The getter is then called a second time to read the value.
        if (null != reader.getAppDb(null)) {
            String appDb = reader.getAppDb(null);
            logger.info("APP_DB=" + appDb);
            config.setAppDatabase(appDb);
        }

        // A relative AppDirectory is joined to installHome. With no AppDirectory at all,
        // non-Windows hosts get the derived default directory, while Windows leaves the setting
        // untouched here.
        if (null != reader.getAppDirectory(null)) {
            String appDir = reader.getAppDirectory(null);
            logger.info("AppDirectory=" + appDir);
            if (!StringUtils.isAbsolute(appDir)) {
                appDir = StringUtils.combinePath(installHome, appDir);
                logger.info("AppDirectory=" + appDir);
            }
            config.setAppDirectory(appDir);
        } else if (!ServerLauncher.isWindows()) {
            config.setAppDirectory(sysDefaultAppDir);
        }
        if (null != reader.getContextPath(null)) {
            String contextPath = reader.getContextPath(null);
            logger.info("contextPath=" + contextPath);
            config.setContextPath(contextPath);
        }
        if (null != reader.getTempDirectory(null)) {
            String tmpDir = reader.getTempDirectory(null);
            logger.info("tempDirectory=" + tmpDir);
            // A relative temp directory is handled differently per OS. On Windows the XML value is
            // dropped and replaced by the TEMP environment directory combined with the lowercased
            // server name. Elsewhere it is joined to installRoot, not to installHome.
            if (!StringUtils.isAbsolute(tmpDir)) {
                if (ServerLauncher.isWindows()) {
                    tmpDir = StringUtils.combinePath(System.getenv("TEMP"), StringUtils.toLowerCase(serverName));
                } else {
                    tmpDir = StringUtils.combinePath(installRoot, tmpDir);
                }
                logger.info("tempDirectory=" + tmpDir);
            }
            config.setTempDirectory(tmpDir);
        }
        // The reader already excludes the AppDirectory, APP_DIRECTORY and APP_DB arguments, so
        // those handled above are not stored again as init parameters.
        HashMap initParams = reader.getInitParameters();
        if (initParams.size() > 0) {
            Enumeration keys = StringUtils.keys(initParams);
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String val = (String)initParams.get(key);
                logger.info("initParameter=" + key + ":" + val);
                config.putInitParameter(key, val);
            }
        }

        // -1 marks no plain connector or no port setting. Unlike the optional string settings, it
        // is passed to setHttpPort even in that case.
        int port = reader.getHttpPort(-1);
        if (port > -1) {
            logger.info("httpPort=" + port);
        }
        config.setHttpPort(port);

        // The host comes from the plain connector, or from the TLS connector when there is no
        // plain one.
        if (null != reader.getHttpHost(null)) {
            String host = reader.getHttpHost(null);
            logger.info("httpHost=" + host);
            config.setHttpHost(host);
        }
        // 0 is the absent default, so only a positive timeout is stored. Zero or a missing value
        // leaves ServerConfig's own timeout.
        if (reader.getHttpTimeout(0) > 0) {
            int timeout = reader.getHttpTimeout(0);
            logger.info("httpTimeout=" + timeout);
            config.setHttpTimeout(timeout);
        }
        // Gzip counts as enabled exactly when a GzipHandler element exists anywhere in the XML.
        // Otherwise false is stored explicitly.
        logger.info("httpGzipEnabled=" + reader.isGzipEnabled(false));
        config.setGzipEnabled(reader.isGzipEnabled(false));

        // Reuses port for the TLS connector. As with HTTP, -1 is stored when there is no TLS
        // connector or no port.
        port = reader.getTlsPort(-1);
        if (port > -1) {
            logger.info("tlsPort=" + port);
        }
        config.setTlsPort(port);
        if (null != reader.getTlsKeyStoreType(null)) {
            String type = reader.getTlsKeyStoreType(null);
            logger.info("tlsKeyStoreType=" + type);
            config.setKeyStoreType(type);
        }
        // The reader may already have prefixed a SystemProperty default. If the resulting path is
        // still relative, it is joined to installHome.
        if (null != reader.getTlsKeyStorePath(null)) {
            String keyPath = reader.getTlsKeyStorePath(null);
            logger.info("tlsKeyStorePath=" + keyPath);
            if (!StringUtils.isAbsolute(keyPath)) {
                keyPath = StringUtils.combinePath(installHome, keyPath);
                logger.info("tlsKeyStorePath=" + keyPath);
            }
            config.setKeyStorePath(keyPath);
        }
        if (null != reader.getTlsKeyStorePassword(null)) {
            String pwd = reader.getTlsKeyStorePassword(null);
            // The log shows only a mask, while the real value goes into ServerConfig.
            logger.info("tlsKeyStorePassword=******");
            config.setKeyStorePassword(pwd);
        }
        if (null != reader.getTlsSniHostCheck(null)) {
            String tlsCheck = reader.getTlsSniHostCheck(null);
            logger.info("tlsSniHostCheck=" + tlsCheck);
            // The text is parsed to a boolean, with false as the fallback given to parseBoolean.
            config.setSniHostCheck(StringUtils.parseBoolean(tlsCheck, false));
        }

        logger.info("requestLogEnabled=" + reader.hasRequestLogHandler());
        // Request logging is on only if a RequestLogHandler element exists, and false is stored
        // otherwise.
        config.setRequestLogEnabled(reader.hasRequestLogHandler());

        if (null != reader.getRequestLogFileNameDateFormat(null)) {
            String rfnDataFormat = reader.getRequestLogFileNameDateFormat(null);
            logger.info("requestLogFileNameDateFormat=" + rfnDataFormat);
            config.setRequestLogDateFormat(rfnDataFormat);
        }

        // Retain days are stored only when the value is positive.
        if (reader.getRequestLogRetainDays(0) > 0) {
            int rlDays = reader.getRequestLogRetainDays(0);
            logger.info("requestLogRetainDays=" + rlDays);
            config.setRequestLogRetainDays(rlDays);
        }

        // The ini file is overwritten in every case; the warning only records that an existing
        // file is being replaced.
        if (StringUtils.fileExists(serverConfFile)) {
            logger.warning(StringUtils.format("The existed {0} file will be overwritten.", new String[] { serverConfFile } ));
        }
        config.serialize(serverConfFile);
    }

    // Derive the installation path and the default app data directory for the Arc server.
    private static String[] resolveArcPaths(String xmlFile, String installRoot, Logger logger) {
        String installHome = "";
        String sysDefaultAppDir = "";
        // For rssbus.xml, the parent directory becomes the install home and the XML path combined
        // with connect becomes the app directory. For arcesb.xml, both values are the XML path
        // combined with "..".
        if (StringUtils.endsWith(xmlFile, "rssbus.xml", false)) {
            installHome = StringUtils.combinePath(StringUtils.getParent(xmlFile), "");
            sysDefaultAppDir = StringUtils.combinePath(xmlFile, "connect");
            logger.info("Relaybox Gateway installation path is " + installHome);
            logger.info("Relaybox Gateway default app data directory is " + sysDefaultAppDir);
        } else if (StringUtils.endsWith(xmlFile, "arcesb.xml", false)) {
            installHome = StringUtils.combinePath(xmlFile, "..");
            sysDefaultAppDir = installHome;
            logger.info("Portwise Hub default installation path is " + sysDefaultAppDir);
        }
        // Any other file name leaves both strings empty, and a derived directory that does not
        // exist is also rejected. In either case both values fall back to installRoot.
        if (StringUtils.isEmpty(sysDefaultAppDir) || !StringUtils.fileExists(sysDefaultAppDir)) {
            logger.warning(StringUtils.format("The AppDirectory({0}) is null or empty or non-existence.",
                    sysDefaultAppDir));
            // Fall back to the app root path.
            installHome = StringUtils.combinePath(installRoot, "");
            sysDefaultAppDir = installHome;
            logger.info("The default app data directory is set to app root path. " + sysDefaultAppDir);
        }
        return new String[] { installHome, sysDefaultAppDir };
    }

    // Derive the installation path and the default app data directory for the Sync server.
    private static String[] resolveSyncPaths(String xmlFile, String installRoot, Logger logger) {
        String installHome = "";
        String sysDefaultAppDir = "";
        // Only a file name ending in sync.xml yields a derived path, namely the XML path combined
        // with "..".
        if (StringUtils.endsWith(xmlFile, "sync.xml", false)) {
            installHome = StringUtils.combinePath(xmlFile, "..");
            sysDefaultAppDir = installHome;
            logger.info("Examplesoft Replicator default installation path is " + sysDefaultAppDir);
        }
        // An empty or nonexistent derived directory is replaced by installRoot for both entries.
        if (StringUtils.isEmpty(sysDefaultAppDir) || !StringUtils.fileExists(sysDefaultAppDir)) {
            logger.warning(StringUtils.format("The AppDirectory({0}) is null or empty or non-existence.",
                    sysDefaultAppDir));
            // Fall back to the app root path.
            installHome = StringUtils.combinePath(installRoot, "");
            sysDefaultAppDir = installHome;
            logger.info("The default app data directory is set to app root path. " + sysDefaultAppDir);
        }
        // Index 0 is installHome and index 1 is the default app directory, the order in which
        // applyXmlSettings reads them.
        return new String[] { installHome, sysDefaultAppDir };
    }
}
