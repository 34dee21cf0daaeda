/*
 * Wraps a CodecEngine behind the KeyDerivationCodec interface, so callers set it up through plain
 * setters and finish() without handling checked exceptions. The constructor builds the engine,
 * passing this wrapper and a context object, then applies a fixed set of defaults while the
 * engine's initializing flag is raised. Each later setter goes straight to the engine.
 */
package app.codec;

import app.crypto.KeyDerivationCodec;
import app.crypto.CodecEngine;
import app.crypto.ProtocolException;

/**
 * Adapts CodecEngine to KeyDerivationCodec. Every setter rethrows the engine's checked
 * ProtocolException as the unchecked CodecRuntimeException, keeping it as the cause.
 */
public class CodecWrapper implements KeyDerivationCodec {
  private CodecEngine engine = null;
  private CodecListener listener = null;

  public CodecWrapper() {
    this(null);
  }
  
  public CodecWrapper(CodecListener listener) {
    this(listener, null);
  }
  
  public CodecWrapper(CodecListener listener, Object context) {
    this.listener = listener;
    try {
      // A null context is replaced by this wrapper, so the engine always gets a non-null context
      // object.
      engine = new CodecEngine(this, context != null ? context : this);
      // The flag stays raised only while the defaults below are applied.
      engine.initializing = true;
      engine.setWrapEnabled(false);
      engine.setStrategy(0);
      engine.setLimit(10000);
      engine.setBufferSize(1024);
      engine.setDictionary(new byte[0]);
      engine.setInput(new byte[0]);
      engine.setFlushEnabled(false);
      engine.setLevel(1);
    }
    catch (ProtocolException pe) {
    }
    // Runs after the try/catch block, so the flag is lowered even when one of the default setters
    // threw and the remaining defaults were skipped.
    engine.initializing = false;
  }
  
  public void setStrategy(int strategy) {
    try {
      engine.setStrategy(strategy);
    }
    catch (ProtocolException pe) {
      throw new CodecRuntimeException(pe);
    }
  }

  public void setLimit(int limit) {
    try {
      engine.setLimit(limit);
    }
    catch (ProtocolException pe) {
      throw new CodecRuntimeException(pe);
    }
  }

  /**
   * The engine's output array is returned without being cloned here, unlike the arrays passed to
   * the setters.
   */
  public byte[] getOutput() {
    return engine.getOutput();
  }

  public void setBufferSize(int bufferSize) {
    try {
      engine.setBufferSize(bufferSize);
    }
    catch (ProtocolException pe) {
      throw new CodecRuntimeException(pe);
    }
  }
  
  public void setDictionary(byte[] dictionary) {
    try {
      // Cloning means later changes the caller makes to its array do not reach the engine; a null
      // array is passed on as null.
      engine.setDictionary(dictionary == null ? null : dictionary.clone());
    }
    catch (ProtocolException pe) {
      throw new CodecRuntimeException(pe);
    }
  }

  public void setInput(byte[] input) {
    try {
      // Copied for the same reason as the dictionary, and null is passed on unchanged.
      engine.setInput(input == null ? null : input.clone());
    }
    catch (ProtocolException pe) {
      throw new CodecRuntimeException(pe);
    }
  }
  
  public void setLevel(int level) {
    try {
      engine.setLevel(level);
    }
    catch (ProtocolException pe) {
      throw new CodecRuntimeException(pe);
    }
  }
  
  public void finish() {
    try {
      engine.finish();
    }
    catch (ProtocolException pe) {
      throw new CodecRuntimeException(pe);
    }
  }
}
