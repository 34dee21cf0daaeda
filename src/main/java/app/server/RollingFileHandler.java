/*
 * A java.util.logging StreamHandler whose output stream comes from the subclass hook initOutput,
 * called from the constructor. It flushes after every published record, and it offers static
 * helpers that read typed LogManager properties, falling back to a default when a property is
 * missing or unreadable.
 */
package app.server;

import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import org.eclipse.jetty.util.RolloverFileOutputStream;

//Extend this class to allow rolling of the logging files;
//subclasses create the output stream in initOutput
public class RollingFileHandler extends StreamHandler {
	protected RolloverFileOutputStream output = null;
	
	/**
	 * initOutput runs while this constructor executes, before a subclass's own field initializers,
	 * and must assign output, since setOutputStream rejects a null stream.
	 */
	public RollingFileHandler() throws IOException {
		initOutput();
		setOutputStream(this.output);
	}
	
	protected void initOutput() throws IOException { }

	protected static String getStringProperty(LogManager manager, String name, String def) {
		String p = manager.getProperty(name);
		if (p == null) {
			return def;
		}
		return p.trim();
	}

	protected static int getIntProperty(LogManager manager, String name, int def) {
		String p = manager.getProperty(name);
		if (p == null) {
			return def;
		}
		try {
			return Integer.parseInt(p.trim());
		} catch (Exception ignore) {
			return def;
		}
	}

	protected static boolean getBooleanProperty(LogManager manager, String name,
			boolean def) {
		String p = manager.getProperty(name);
		if (p == null) {
			return def;
		}
		// Case-insensitive but not trimmed, so " true" gives the default.
		p = p.toLowerCase();
		if (p.equals("true") || p.equals("1")) {
			return true;
		} else if (p.equals("false") || p.equals("0")) {
			return false;
		}
		return def;
	}

	protected static Formatter getFormatterProperty(LogManager manager,
			String name, Formatter def) {
		String p = manager.getProperty(name);
		try {
			if (p == null) {
				return def;
			}
			// The named class is loaded by the system class loader and built with its no-argument
			// constructor; any failure gives the default.
			return (Formatter) ClassLoader.getSystemClassLoader()
					.loadClass(p).newInstance();
		} catch (Exception ignore) {
			return def;
		}
	}

	protected static Level getLevelProperty(LogManager manager, String name,
			Level defaultLevel) {
		String p = manager.getProperty(name);
		if (p == null) {
			return defaultLevel;
		}
		if (p.equalsIgnoreCase("none")) {
			return Level.OFF;
		} else if (p.equalsIgnoreCase("error")) {
			return Level.SEVERE;
		} else if (p.equalsIgnoreCase("warning")) {
			return Level.WARNING;
		} else if (p.equalsIgnoreCase("info")) {
			return Level.INFO;
		} else if (p.equalsIgnoreCase("verbose")) {
			return Level.FINE;
		} else if (p.equalsIgnoreCase("debug")) {
			return Level.FINE;
		} else if (p.equalsIgnoreCase("fine")) {
			return Level.FINE;
		}
		// Unrecognised names map to FINE, not to defaultLevel; for example "error" gives SEVERE
		// and "trace" gives FINE.
		return Level.FINE;
	}
	
	@Override
    public synchronized void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        super.publish(record);
        // Flushing each record keeps the log file current at the cost of a write per record.
        flush();
    }
}
