package app.crypto;

/**
 * Adds nothing to AlgorithmCodec; all behaviour is inherited.
 */
class ReservedBase extends AlgorithmCodec {
}
