package app.crypto;

/**
 * The owner of the AES-GCM transforms AesGcmCipher and GcmEncryptor, which keep a reference to it.
 */
class AesGcmFactory {
}
