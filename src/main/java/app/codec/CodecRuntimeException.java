/*
 * Unchecked exception that keeps a ProtocolException's message and code, with that exception as
 * its cause.
 */
package app.codec;

import app.crypto.ProtocolException;

public class CodecRuntimeException extends RuntimeException {
  private int errorCode;

  public CodecRuntimeException(ProtocolException pe) {
    super(pe.getMessage(), pe);
    errorCode = pe.getCode();
  }
}
