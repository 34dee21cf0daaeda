package app.auth;

/**
 * The abstract base class for the hashing password implementation.
 */
abstract class PasswordEncoder {
    /**
     * "PBKDF2" is matched case-insensitively. Any other name, including null, yields PlainHasher.
     */
    public static PasswordEncoder create(String hashAlgorithm, String propsPath) {
        if (AppUtils.equalsIgnoreCase(hashAlgorithm, "PBKDF2")) {
            return new Pbkdf2Hasher();
        } else {
            return new PlainHasher();
        }
    }

    public abstract String encode(String plainPassword);
}
