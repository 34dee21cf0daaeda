/*
 * Callback interface that receives log timestamps and log messages, each keyed by an id.
 */
package app.codec;

public interface LogListener {
  public void logTimestamp(long id, int logType);
  public void logMessage(int id, String message);
}
