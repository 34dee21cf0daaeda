package app.auth;

/**
 * The abstract base class for the hashing password implementation.
 */
abstract class PasswordEncoder {
    /**
     * "PBKDF2" is matched case-insensitively. Any other name, including null, yields PlainPasswordEncoder.
     */
    public static PasswordEncoder create(String hashAlgorithm, String propsPath) {
        if (AppUtils.equalsIgnoreCase(hashAlgorithm, "PBKDF2")) {
            return new Pbkdf2PasswordEncoder();
        } else {
            return new PlainPasswordEncoder();
        }
    }

    public abstract String encode(String plainPassword);
}
