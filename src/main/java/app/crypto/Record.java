package app.crypto;

/**
 * The owner type that Descriptor names; no member of it is used.
 */
class Record {
}
