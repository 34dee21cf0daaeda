/*
 * Logging handler that writes to a date-rolled file in the sync server's log directory. initOutput
 * reads its settings from LogManager properties whose names start with the runtime class name,
 * using defaults where a property is absent. It then opens a Jetty RolloverFileOutputStream and
 * sets the formatter and level.
 */
package cdata.sync;

import app.server.RollingFileHandler;

import ini.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.XMLFormatter;

import org.eclipse.jetty.util.RolloverFileOutputStream;

public class SyncRolloverFileHandler extends RollingFileHandler {
  public SyncRolloverFileHandler() throws IOException {
    super();
  }
  
  @Override
  protected void initOutput() throws IOException {
    LogManager manager = LogManager.getLogManager();
    String className = getClass().getName();
    String filename = getStringProperty(manager, className + ".filename",
        "yyyy_mm_dd.log");
    String dateFormat = getStringProperty(manager, className + ".dateformat",
        "yyyy_MM_dd");
    String backupFormat = getStringProperty(manager, className + ".backupformat",
        "HHmmssSSS");
    // The directory comes only from the sync.server.logdir system property, which SyncServer.main
    // sets before starting the server.
    String logDirectory = System.getProperty("sync.server.logdir");
    StringUtils.requireNonEmpty(logDirectory);
    // The directory and any missing parents are created first, so the stream can open its file
    // inside it.
    new File(logDirectory).mkdirs();
    // A relative filename is placed under the log directory, while an absolute one is kept as
    // given.
    String f = SyncServer.resolvePath(logDirectory, filename, true);
    boolean append = getBooleanProperty(manager, className + ".append", false);
    int retainDays = getIntProperty(manager, className + ".retaindays", 90);
    TimeZone zone = TimeZone.getTimeZone(getStringProperty(manager, className + ".timezone", "GMT"));
    // Jetty puts the current date, in dateFormat, where the yyyy_mm_dd token of the name appears.
    // Files older than retainDays are removed.
    output = new RolloverFileOutputStream(f, append, retainDays, zone, dateFormat, backupFormat);
    setFormatter(getFormatterProperty(manager, className + ".formatter", new XMLFormatter()));
    setLevel(getLevelProperty(manager, className + ".level", Level.FINE));
  }
}
