/*
 * Declares an OctetStringField subclass that adds no members of its own.
 */
package app.crypto;

class EmptyAdapter extends OctetStringField {

}
