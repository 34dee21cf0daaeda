package app.crypto;

/**
 * Declares nothing; all behaviour comes from BaseCipher.
 */
class CipherSetupPlaceholder extends BaseCipher {
}
