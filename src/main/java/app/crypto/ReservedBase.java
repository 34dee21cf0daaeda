package app.crypto;

/**
 * Adds nothing to OctetStringField; all behaviour is inherited.
 */
class ReservedBase extends OctetStringField {
}
