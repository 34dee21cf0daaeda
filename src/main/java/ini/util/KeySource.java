package ini.util;

/**
 * Singleton that hands out the key data of ValueDecryptor's static cipher. No source of that data
 * is named anywhere, so it holds none: the key data is empty.
 */
public class KeySource {
    private static final KeySource instance = new KeySource();

    private final String keyData = "";

    private KeySource() {
    }

    public static KeySource getInstance() {
        return instance;
    }

    public String getKeyData() {
        return keyData;
    }
}
