package app.crypto;

/**
 * The owner of the AES-CCM transform CcmCipher and its GcmParameters, which keep a reference to it.
 */
class CcmFactory {
}
