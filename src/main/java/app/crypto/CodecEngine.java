package app.crypto;

/**
 * Password-based key derivation behind a KeyDerivationCodec. The settings map to PBKDF2 (RFC 8018)
 * this way:
 * <ul>
 * <li>level: the derivation scheme; 1 is PBKDF2, the only one there is;</li>
 * <li>strategy: the HMAC hash, 0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512;</li>
 * <li>limit: the iteration count;</li>
 * <li>buffer size: the derived key length in bits;</li>
 * <li>dictionary: the password bytes;</li>
 * <li>input: the salt.</li>
 * </ul>
 * Wrap and flush do not enter the derivation. finish derives the key, which getOutput returns.
 * CryptoUtil.deriveHmac computes it.
 */
public class CodecEngine {
  private static final String[] HASHES = { "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };

  /** Set by the owner while it applies its defaults. */
  public boolean initializing;

  private final KeyDerivationCodec owner;
  private final Object context;
  private boolean wrapEnabled;
  private boolean flushEnabled;
  private int level = 1;
  private int strategy;
  private int limit;
  private int bufferSize;
  private byte[] dictionary;
  private byte[] input;
  private byte[] output;

  public CodecEngine(KeyDerivationCodec owner, Object context) {
    this.owner = owner;
    this.context = context;
  }

  public void setWrapEnabled(boolean wrapEnabled) throws ProtocolException {
    this.wrapEnabled = wrapEnabled;
  }

  public void setFlushEnabled(boolean flushEnabled) throws ProtocolException {
    this.flushEnabled = flushEnabled;
  }

  public void setLevel(int level) throws ProtocolException {
    if (level != 1)
      throw new ProtocolException("Unsupported derivation level: " + level);
    this.level = level;
  }

  public void setStrategy(int strategy) throws ProtocolException {
    if (strategy < 0 || strategy >= HASHES.length)
      throw new ProtocolException("Unsupported hash strategy: " + strategy);
    this.strategy = strategy;
  }

  public void setLimit(int limit) throws ProtocolException {
    this.limit = limit;
  }

  public void setBufferSize(int bufferSize) throws ProtocolException {
    this.bufferSize = bufferSize;
  }

  public void setDictionary(byte[] dictionary) throws ProtocolException {
    this.dictionary = dictionary;
  }

  public void setInput(byte[] input) throws ProtocolException {
    this.input = input;
  }

  public void finish() throws ProtocolException {
    try {
      output = CryptoUtil.deriveHmac(limit, HASHES[strategy], input, dictionary, bufferSize / 8);
    } catch (CryptoException | RuntimeException e) {
      throw new ProtocolException(e);
    }
  }

  public byte[] getOutput() {
    return output;
  }
}
