package app.crypto;

/**
 * The digest algorithm of a DigestInfo; all behaviour comes from AlgorithmIdentifier.
 */
class DigestAlgorithm extends AlgorithmIdentifier {

}
