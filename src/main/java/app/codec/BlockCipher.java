package app.codec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES over a whole input with PKCS#5 padding, in the block mode named by setMode ("ECB", ...).
 * Direction 0 decrypts, any other encrypts; the key length (16, 24 or 32 bytes) picks AES-128,
 * -192 or -256.
 */
public class BlockCipher {
  private String mode = "ECB";
  private int direction;
  private byte[] key;
  private byte[] input;
  private byte[] output;

  public void setMode(String mode) {
    this.mode = mode;
  }

  public void setDirection(int direction) {
    this.direction = direction;
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public void setInput(byte[] input) {
    this.input = input;
  }

  public void process() throws Exception {
    Cipher cipher = Cipher.getInstance("AES/" + mode + "/PKCS5Padding");
    cipher.init(direction == 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    output = cipher.doFinal(input);
  }

  public byte[] getOutput() {
    return output;
  }
}
