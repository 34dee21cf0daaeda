package app.crypto;

/**
 * The signature algorithm that CmsRecord reads; all behaviour comes from AlgorithmIdentifier.
 */
class SignatureAlgorithm extends AlgorithmIdentifier {
}
