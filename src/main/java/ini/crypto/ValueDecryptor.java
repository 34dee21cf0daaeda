/*
 * Encrypts and decrypts byte arrays under a caller-supplied password through BlockCipher. Both
 * public methods delegate to process and differ only in the direction flag they pass. A static
 * CipherConfig is prepared once, when the class loads, from KeySource key data converted by
 * StringUtils.toKey. Passwords longer than 16 bytes are refused before any cipher work starts.
 */
package ini.crypto;

import app.codec.BlockCipher;
import app.codec.CipherConfig;
import ini.util.KeySource;
import ini.util.StringUtils;

public class ValueDecryptor {
    private static CipherConfig cipher = new CipherConfig();
    static{
        cipher.setType(3);
        cipher.setKey(StringUtils.toKey(KeySource.getInstance().getKeyData()));
    }

    public static byte[] encrypt(byte[] password, byte[] plainText) throws Exception {
        return process(password, plainText, 1);
    }

    public static byte[] decrypt(byte[] password, byte[] cipherText) throws Exception {
        return process(password, cipherText, 0);
    }

    /** Runs the text through AES in ECB mode under the padded key; direction 0 decrypts, 1 encrypts. */
    private static byte[] process(byte[] password, byte[] input, int direction) throws Exception {
        // Keys over 16 bytes are rejected rather than truncated, and a key of exactly 16 bytes is
        // used as given.
        if (password.length > 16) {
            throw new Exception("The password of encrypt should be less than 128 bit.");
        }
        if (password.length < 16) {
            // pad the key with spaces up to 16 bytes
            byte[] pwd = new byte[16];
            // A new array is filled, so the caller's password array is left unchanged; for example
            // a 5-byte password becomes 16 bytes, with 11 bytes of padding.
            System.arraycopy(password, 0, pwd, 0, password.length);
            for (int i = password.length; i < pwd.length; i++) pwd[i] = 32;
            password = pwd;
        }

        try {
            BlockCipher cipher = new BlockCipher();
            cipher.setMode("ECB");
            cipher.setDirection(direction);
            cipher.setKey(password);
            cipher.setInput(input);
            cipher.process();
            return cipher.getOutput();
        } catch (Exception e) {
            // Any cipher failure is rethrown with the direction named and the original exception
            // kept as the cause.
            throw new Exception("Unable to " + (direction == 0 ? "decrypt" : "encrypt") + " value: " + e.getMessage(),e);
        }
    }
}
