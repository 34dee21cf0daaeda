/*
 * Adds no members; all of its behavior comes from ObjectIdentifier.
 */
package app.crypto;

class ProviderStub extends ObjectIdentifier {
}
