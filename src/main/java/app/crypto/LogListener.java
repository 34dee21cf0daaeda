/*
 * Callback interface through which diagnostic output reaches the application, split by severity
 * (info, warning, debug, error, fatal, trace) and by shape: request records, coded messages,
 * string lists and key-value pairs.
 */
package app.crypto;

/**
 * Diagnostic logging call back interface.
 */
public interface LogListener {

   public void logInfo(final String msg);

   public void logWarning(final String msg);

   public void logRequest(final String method, final String fullRequest, final String remoteAddress, final boolean tor);

   public void logDebug(final String msg);

   public void logCode(final int code, final String msg);

   public void logList(final String msg, final String[] list);

   public void logError(final String msg);

   public void logTrace(final String trace);

   public void logFatal(final String msg);

   public void logPair(final String key, final String value);

   public void logRecord(final String method, final String path, final String level, final boolean tor);

   public void logKeyValue(final String key, final String value);

}
