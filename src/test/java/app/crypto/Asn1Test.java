/*
 * Tests the DER encoders and decoders: object identifiers, DigestInfo, a sequence with optional
 * tagged fields, PBE parameters, length headers, and a CRL read by CmsRecord. Values are encoded
 * with Codec.encode and compared with known hex, then parsed into a fresh object whose parse
 * returns how many bytes it used and sets decoded only when the whole structure was read. Fields
 * keep their own valid or decoded flags, so the tests can see how far decoding got on broken
 * input. The CRL is checked field by field against the JDK's X509CRL.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class Asn1Test {

	// A version 2 CRL made by openssl: issuer CN=Test CA, serial 1 revoked, a CRL number, ecdsa-with-SHA256.
	static final byte[] CRL = Base64.getDecoder().decode("MIG/MGcCAQEwCgYIKoZIzj0EAwIwEjEQMA4GA1UEAwwHVGVzdCBDQRcNMjYxMjE3MjA1MzE2WhcNMjcwMTE2MjA1MzE2WjAUMBICAQEXDTI2MTIxNzIwNTMxNlqgDjAMMAoGA1UdFAQDAgEBMAoGCCqGSM49BAMCA0gAMEUCIG8MpKavy5d77YG+tVH61oYqTzewKythr3VOrURjAtoMAiEAvfo14PWHVcYFHqOevZQBYtUSZOitPdMbCv5DsRt0RPk=");

	/**
	 * Spaces are removed first, so test vectors can be written grouped by field.
	 */
	static byte[] hex(String s) {
		return HexFormat.of().parseHex(s.replace(" ", ""));
	}

	static String hex(byte[] b) {
		return HexFormat.of().formatHex(b);
	}

	/**
	 * Builds an identifier from its dotted text by setting the field the encoder reads.
	 */
	static ObjectIdentifier oid(String text) {
		ObjectIdentifier oid = new ObjectIdentifier();
		oid.oid = text;
		return oid;
	}

	@Test
	void objectIdentifierEncodesAndDecodesDer() {
		// Each row pairs the dotted text with its full DER, tag 06 and length included; for
		// 2.999.3 the first two arcs make one value, 2*40 + 999 = 1079 = 8*128 + 55, which encodes
		// as 88 37.
		String[][] known = {
			{ "1.2.840.113549.1.1.11", "06 09 2a 86 48 86 f7 0d 01 01 0b" },
			{ "2.999.3", "06 03 88 37 03" }, // X.690 8.19.5: first two arcs above 127 together
			{ "1.3.4294967295", "06 06 2b 8f ff ff ff 7f" }, // arcs print as unsigned 32-bit values
		};
		for (String[] k : known) {
			byte[] der = Codec.encode(oid(k[0]));
			assertEquals(k[1].replace(" ", ""), hex(der));
			ProviderStub back = new ProviderStub();
			// Parsing returns the number of bytes it consumed, here the whole encoding.
			assertEquals(der.length, back.parse(der, 0));
			assertTrue(back.decoded);
			assertEquals(k[0], back.oid);
		}
	}

	@Test
	void objectIdentifierRefusesEmptyAndOverlongContent() {
		ProtocolException e = assertThrows(ProtocolException.class, () -> new ObjectIdentifier().parse(hex("06 00"), 0));
		assertEquals(446, e.getCode());
		// The arc after 1.2 is 0x10 shifted left by four 7-bit groups, 2^32, one past the largest
		// arc accepted above, so it is refused.
		e = assertThrows(ProtocolException.class, () -> new ObjectIdentifier().parse(hex("06 06 2a 90 80 80 80 00"), 0));
		assertTrue(e.getMessage().contains("too loong"));
	}

	@Test
	void digestInfoIsTheStandardEncoding() throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("abc".getBytes());
		DigestInfoEncoder info = new DigestInfoEncoder();
		info.algorithmField.params.label = "2.16.840.1.101.3.4.2.1";
		info.digestField.value = hash;
		// Only the algorithm identifier and the digest are filled in; the 05 00 after the
		// identifier in the expected hex comes from the encoder itself.
		byte[] der = Codec.encode(info);
		assertEquals("3031300d060960864801650304020105000420" + hex(hash), hex(der));

		StreamSinkBase back = new StreamSinkBase();
		assertEquals(der.length, back.parse(der, 0));
		assertTrue(back.decoded);
		assertEquals("2.16.840.1.101.3.4.2.1", back.algorithmField.params.label);
		assertArrayEquals(hash, back.digestField.value);
	}

	@Test
	void digestInfoDecodeStopsAtTheFirstInvalidField() {
		// The algorithm is there, the digest is a NULL instead of an OCTET STRING.
		DigestInfoEncoder info = new DigestInfoEncoder();
		// The result counts the 2-byte outer header and the 15-byte algorithm sequence, where
		// decoding stopped; the NULL in place of the digest is not counted.
		assertEquals(2 + 15, info.parse(hex("30 11 300d0609608648016503040201 0500 0500"), 0));
		assertTrue(info.algorithmField.valid);
		assertFalse(info.digestField.valid);
		assertFalse(info.decoded);
		// Bytes left over after the digest.
		info = new DigestInfoEncoder();
		// The outer length 0x13 = 19 covers the algorithm, the digest and the extra 05 00, so each
		// field reads but the sequence as a whole does not.
		info.parse(hex("30 13 300d0609608648016503040201 0500 0400 0500"), 0);
		assertTrue(info.digestField.valid);
		assertFalse(info.decoded);
		// A length past the end of the input.
		info = new DigestInfoEncoder();
		// The outer length 0x31 = 49 runs past the 17 bytes that follow, so parsing returns 0
		// before reading any field.
		assertEquals(0, info.parse(hex("30 31 300d0609608648016503040201 0500"), 0));
		assertFalse(info.decoded);
	}

	@Test
	void taggedSequenceEncodesAndDecodesItsFields() {
		TaggedSequence seq = new TaggedSequence();
		seq.serialNumber.value = BigInteger.valueOf(128);
		seq.name.content = hex("31 00");
		seq.extensions.content = hex("05 00");
		// Attributes are encoded only after being marked present, while extensions are encoded
		// without that.
		seq.attributes.setPresent(true);
		seq.attributes.content = hex("02 01 07");
		seq.signature.content = hex("00 ab");
		byte[] der = Codec.encode(seq);
		// INTEGER 128 takes a leading zero octet, so it doesn't read as negative.
		assertEquals("3018" + "020101" + "02020080" + "30023100" + "a0020500" + "a103020107" + "030200ab", hex(der));

		StringBuilder names = new StringBuilder();
		// The constructor takes a callback that gets the array, offset and length of the name, so
		// the test collects the name's bytes as hex.
		TaggedSequence back = new TaggedSequence((data, pos, length) -> names.append(hex(Arrays.copyOfRange(data, pos, pos + length))));
		assertEquals(der.length, back.parse(der, 0));
		assertTrue(back.decoded);
		// The version was never set, yet it encodes and reads back as 1.
		assertEquals(1, back.version.value);
		assertEquals(BigInteger.valueOf(128), back.serialNumber.value);
		assertEquals("3100", names.toString());
		assertTrue(back.extensions.isPresent());
		assertEquals("0500", hex(back.extensions.content));
		assertTrue(back.attributes.isPresent());
		assertEquals("020107", hex(back.attributes.content));
		assertEquals("00ab", hex(back.signature.content));
	}

	@Test
	void taggedSequenceSkipsAbsentFieldsAndRefusesTruncatedInput() {
		TaggedSequence seq = new TaggedSequence();
		seq.extensions.setPresent(false);
		seq.signature.content = hex("00");
		byte[] der = Codec.encode(seq);
		// With extensions marked absent and attributes never made present, neither appears, while
		// the unset serial number and name still encode, as INTEGER 0 and an empty SEQUENCE.
		assertEquals("300b" + "020101" + "020100" + "3000" + "030100", hex(der));
		TaggedSequence back = new TaggedSequence();
		assertEquals(der.length, back.parse(der, 0));
		assertTrue(back.decoded);
		assertFalse(back.extensions.isPresent());
		assertFalse(back.attributes.isPresent());

		back = new TaggedSequence();
		// Dropping the last byte makes the outer length overrun the input, and parse returns 0.
		assertEquals(0, back.parse(Arrays.copyOf(der, der.length - 1), 0));
		assertFalse(back.decoded);
		// The outer length fits, the signature's doesn't: decoding stops there.
		back = new TaggedSequence();
		// The outer length 0x0a covers 3 + 3 + 2 + 2 = 10 bytes, but the final 03 02 promises two
		// bytes of signature that aren't there.
		back.parse(hex("300a 020101 020100 3000 0302"), 0);
		assertTrue(back.name.decoded);
		assertFalse(back.signature.decoded);
		assertFalse(back.decoded);
	}

	@Test
	void cmsRecordReadsACrlAsTheJdkDoes() throws Exception {
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(CRL));
		CmsRecord record = new CmsRecord();
		record.parse(CRL);

		// A two-digit year, UTC and a trailing Z, so the JDK's dates format as the time strings
		// CmsRecord keeps.
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// CmsRecord keeps the version number as written in the DER, one less than the JDK reports.
		assertEquals(crl.getVersion() - 1, record.version);
		assertEquals(crl.getSigAlgOID(), record.algorithmOid);
		assertEquals(hex(crl.getIssuerX500Principal().getEncoded()), record.issuer);
		assertEquals(utc.format(crl.getThisUpdate()), record.thisUpdate);
		assertEquals(utc.format(crl.getNextUpdate()), record.nextUpdate);
		X509CRLEntry entry = crl.getRevokedCertificates().iterator().next();
		assertEquals(1, record.serialNumbers.size());
		// Serial numbers are kept as raw bytes; unwrapped, they give the same BigInteger as the
		// JDK's entry.
		assertEquals(entry.getSerialNumber(), new BigInteger(ByteUtil.unwrap((byte[]) record.serialNumbers.get(0))));
		assertEquals(utc.format(entry.getRevocationDate()), record.revocationDates.get(0));
		assertArrayEquals(ByteUtil.unwrap(crl.getTBSCertList()), record.headerBytes);
		byte[] bits = ByteUtil.unwrap(record.payload);
		// The signature's bit string starts with its count of unused bits, 0 here, ahead of the
		// signature bytes the JDK returns.
		assertEquals(0, bits[0]);
		assertArrayEquals(crl.getSignature(), Arrays.copyOfRange(bits, 1, bits.length));
	}

	@Test
	void cmsRecordRefusesTruncatedInput() {
		ProtocolException e = assertThrows(ProtocolException.class, () -> new CmsRecord().parse(Arrays.copyOf(CRL, 100)));
		// A CRL cut at 100 bytes fails with the same code as the empty object identifier.
		assertEquals(446, e.getCode());
	}

	@Test
	void pbeParamsEncodeToKnownDerThatReadsBack() {
		PbeParamsEncoder params = new PbeParamsEncoder();
		params.label = "abc";
		params.data = hex("01 02 03");
		byte[] der = Codec.encode(params);
		// The label is wrapped in its own sequence, while the data follows as a second element
		// with tag 3.
		assertEquals("300c" + "3005" + "0c03616263" + "0303010203", hex(der));

		// Asn1Writer also reads: built over existing DER, load splits it into children that are
		// reached by index.
		Asn1Writer read = new Asn1Writer(der);
		read.load();
		assertEquals(2, read.count());
		assertEquals("abc", new Asn1String(read.child(0).child(0).content()).text());
		assertEquals(3, read.child(1).tag());
		assertArrayEquals(params.data, read.child(1).content());
	}

	@Test
	void lengthsTakeTheirShortestDefiniteForm() {
		// 127 is the largest length of the short form; 128 and 255 take one length byte after 81,
		// 256 two after 82, and 65536 three after 83.
		int[] sizes = { 127, 128, 255, 256, 65536 };
		String[] heads = { "047f", "048180", "0481ff", "04820100", "0483010000" };
		for (int i = 0; i < sizes.length; i++) {
			Asn1Writer w = new Asn1Writer();
			// The 4 is the tag written before the length, so each head starts with 04.
			w.writeBytes(new byte[sizes[i]], 4);
			byte[] der = w.toByteArray();
			assertEquals(heads[i], hex(Arrays.copyOf(der, heads[i].length() / 2)));
			OctetStringField back = new OctetStringField();
			// The decoder reads every one of these length forms and consumes the whole encoding.
			assertEquals(der.length, back.decode(der, 0));
			assertEquals(sizes[i], back.value.length);
		}
		// The indefinite length (BER only) is refused.
		assertNull(Asn1Writer.find(hex("30 80 0000"), 0, 0x30));
	}
}
