/*
 * Plain holder pairing a name and description with a type and owner.
 */
package app.crypto;

class Descriptor {
	String name = "";
	String description = "";
	StreamSinkBase type = null;
	Record owner = null;
}
