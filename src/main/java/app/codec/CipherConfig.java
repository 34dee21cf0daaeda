package app.codec;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Cipher settings (type, mode, key) and the random generator that draws bytes under them:
 * setLength, then generate, then getBytes gives that many random bytes.
 */
public class CipherConfig {
  private final SecureRandom random = new SecureRandom();
  private int type;
  private int mode;
  private byte[] key;
  private int length;
  private byte[] bytes = new byte[0];

  public void setType(int type) {
    this.type = type;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  /** Adds the seed to the generator's own; it never replaces it. */
  public void addSeed(String seed) {
    random.setSeed(seed.getBytes(StandardCharsets.UTF_8));
  }

  public void setLength(int length) {
    this.length = length;
  }

  public void generate() {
    bytes = new byte[length];
    random.nextBytes(bytes);
  }

  public byte[] getBytes() {
    return bytes;
  }
}
