package app.crypto;

import java.util.Vector;

/**
 * Parses and holds the fields of an ASN.1-encoded record.
 */
class CmsRecord {
	public int version;
	public String algorithmOid;
	public String issuer;
	public String thisUpdate;
	public String nextUpdate;
	public Vector serialNumbers = new Vector(); // byte[] values.
	public Vector revocationDates = new Vector(); // String values.
	public byte[] headerBytes;
	public byte[] payload;

	/**
	 * Parses the encoded record and fills the fields.
	 */
	public void parse(byte[] data) {
		Asn1Writer list = new Asn1Writer(data);
		list.load();
		Asn1Writer item = list.child(0);

		headerBytes = item.content();

		int i = 0;

		// The version INTEGER is optional, so i only advances when it is present and every later
		// child index shifts down by one when it is absent.
		if (item.child(i).tag() == 2) // INTEGER.
			this.version = item.child(i++).intAt(0);

		SignatureAlgorithm algid = new SignatureAlgorithm();
		algid.decode(item.child(i++).raw(), 0);
		this.algorithmOid = algid.params.label;

		DnEncoder issuerName = new DnEncoder();
		issuerName.decode(item.child(i++).content());
		this.issuer = Codec.toText(
			Codec.encode(issuerName)); 

		Asn1String msg = new Asn1String();
		msg.decode(item.child(i++).content());
		this.thisUpdate = msg.text();

		// A second string is taken only when the next child has tag 23; otherwise nextUpdate stays
		// null.
		if (item.child(i).tag() == 23) {
			msg = new Asn1String();
			msg.decode(item.child(i++).content());
			this.nextUpdate = msg.text();
		}

		if (item.child(i).tag() == 48) { // SEQUENCE.
			Asn1Writer entries = item.child(i++);

			int j;
			Asn1Writer item2;
			Asn1Writer item2_;

			// Each entry holds a serial number in child 0 and a wrapped date in child 1, so
			// serialNumbers and revocationDates stay index-aligned.
			for (j = 0; j < entries.count(); j++) {

				item2 = entries.child(j);
				item2_ = item2.child(0);
				byte[] b = item2_.bytesAt(0);
				serialNumbers.add(b);

				msg = new Asn1String(
					ByteUtil.unwrap(item2.child(1).bytesAt(0)));
				this.revocationDates.add(msg.text());

				if (item2.count() > 2) {
					item2.child(2).bytesAt(0); // read but not kept.
				}
			}
		}

		// An optional context-specific [0] block (tag 0xA0) is skipped, and i moves past it.
		if (item.child(i).tag() == 0xA0) {
			item.child(i++).bytesAt(0); // read but not kept.
		}

		list.child(1).bytesAt(0); // read but not kept.

		// payload is the raw encoding of the third top-level child, not just its content.
		payload = list.child(2).raw();
	}
}
