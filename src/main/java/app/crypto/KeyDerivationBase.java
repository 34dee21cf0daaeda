package app.crypto;

/**
 * Base of the key derivation schemes.
 */
public abstract class KeyDerivationBase {
}
