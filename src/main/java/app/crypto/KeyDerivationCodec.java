package app.crypto;

/**
 * A key derivation codec: settings, then input, then finish, then the output. CodecEngine says
 * which setting is which.
 */
public interface KeyDerivationCodec {
  void setLevel(int level);
  void setStrategy(int strategy);
  void setLimit(int limit);
  void setBufferSize(int bufferSize);
  void setDictionary(byte[] dictionary);
  void setInput(byte[] input);
  void finish();
  byte[] getOutput();
}
