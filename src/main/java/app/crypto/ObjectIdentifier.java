package app.crypto;

/**
 * Holds a decoded object identifier as a dotted string, for example "1.2.3", built from the tag-6
 * content octets.
 */
class ObjectIdentifier extends Asn1Base { // this defines the OID class

	String oid;

	public ObjectIdentifier() {
		tag = 6;
	}

	@Override
	public void writeTo(Asn1Writer w) {
		w.writeObjectId(oid, tag);
	}

	@Override
	protected void decode() {
		oid = arcsToString(decodeArcs());
	}

	/**
	 * Decodes base-128 subidentifiers. Index 0 is left free so the first decoded value can be
	 * split into two arcs, which leaves room for at most 254 subidentifiers.
	 */
	private int[] decodeArcs() { 
		int oidLen = 1;
		int[] subId = new int[255];
		int octet;
		int subOid;
		int c_pos = 0;
		int dataLen = length;

		// Empty content would leave res with one element, and res[1] below would then fail.
		if (length == 0) throw new ProtocolException(446, "Error decoding.");

		while (dataLen > 0) {
			subOid = 0;
			do {
				octet = content[c_pos++] & 0xff;
				// The top 7 bits must be clear before the shift by 7, or the value would overflow
				// 32 bits.
				if ((subOid & 0xFE000000) != 0) {
					throw new ProtocolException(446, "Error decoding: subidentifier too loong.");
				}

				subOid = (subOid << 7) + (octet & 0x7F);
				dataLen--;
				//check if more octets to decode
			} while ((octet & 0x80) != 0); //end of current suboid

			if (oidLen == 255) {
				throw new ProtocolException(446, "Error decoding: MaxObjID value (255) has been reached.");
			}

			// store the new subidentifier
			subId[oidLen++] = subOid;
		}

		int[] res = new int[oidLen];
		System.arraycopy(subId, 0, res, 0, oidLen);

		// the first encoded value holds the first two arcs
		int cur = res[1];      // get current (always 2nd) subidentifier
		// For a first value of 42, the arcs are 42 / 40 = 1 and 42 % 40 = 2, giving "1.2".
		// From 80 on, the first arc is 2 and the second takes the rest (X.690 8.19.4).
		res[0] = Math.min(cur / 40, 2);     // get first arc
		res[1] = cur - 40 * res[0];     // get second arc

		return res;
	}

	private static String arcsToString(int[] arcs) {
		StringBuffer s = new StringBuffer();
		int num = arcs.length;
		for (int i = 0; i < num; i++) {
			// Arcs are printed as unsigned 32-bit values, so none appears negative.
			long uint32Value = (arcs[i] & 0xffffffffL);
			s.append(uint32Value);
			if (i < num - 1) {
				s.append('.');
			}
		}
		return s.toString();
	}

}
