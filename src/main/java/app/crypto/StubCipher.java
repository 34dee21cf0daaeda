package app.crypto;

/**
 * Adds nothing to OctetStringField; all behaviour is inherited.
 */
class StubCipher extends OctetStringField {
}
