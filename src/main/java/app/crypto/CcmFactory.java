package app.crypto;

/**
 * The owner of the AES-CCM transform CcmCipher and its CcmParameters, which keep a reference to it.
 */
class CcmFactory {
}
