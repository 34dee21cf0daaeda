package app.crypto;

/**
 * Base of the elliptic-curve signers. EcSigner holds all of its state and logic itself, so this
 * class only gives the signers a common type.
 */
public abstract class EcBaseSigner {
}
