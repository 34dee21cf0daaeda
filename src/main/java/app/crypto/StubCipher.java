package app.crypto;

/**
 * Adds nothing to AlgorithmCodec; all behaviour is inherited.
 */
class StubCipher extends AlgorithmCodec {
}
