/*
 * Callback interface for connection events: code, event, data, status and error notifications,
 * plus open, message and close.
 */
package app.codec;

public interface ConnectionHandler {
  public void onCode(int id, String ver);
  public void onEvent(String name, int value, String eventType);
  public void onData(byte[] buf, boolean sync);
  public void onStatus(int id, String flags);
  public void onError(int id, String flags);
  public void onOpen();
  public void onMessage(byte[] value, String errorProtocol, String buffer, String hold, boolean[] data);
  public void onClose(String message);
}
