/*
 * Writes an outer sequence holding an inner sequence with the label string, followed by data
 * passed to writeBytes with 0x3.
 */
package app.crypto;

class PbeParamsEncoder extends Asn1Base
{
    // Fields
    String label;
    byte[] data;

    // Constructor
    public PbeParamsEncoder() {
        tag = 0x30;
    }

    // Methods
    @Override
    public void encode(Asn1Writer writer) {
        Asn1Writer x = new Asn1Writer();

        x.beginSequence();
            x.beginSequence();
            x.writeString(label);
            x.endSequence();
            x.writeBytes(data, 0x3);
        x.endSequence();

        writer.write(x.toByteArray());
    }
}
