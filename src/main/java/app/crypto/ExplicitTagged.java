package app.crypto;

/**
 * An explicitly tagged optional field: its content is the whole encoding of the element it tags.
 */
class ExplicitTagged extends OptionalField {
}
