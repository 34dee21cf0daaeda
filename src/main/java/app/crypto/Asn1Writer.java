package app.crypto;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes DER (X.690): tag, definite length in its shortest form, content. Built on an encoding,
 * it reads one instead: load reads the element at the start, child walks its content.
 */
class Asn1Writer {

	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final ArrayDeque<ByteArrayOutputStream> open = new ArrayDeque<>();

	private byte[] data;
	private int start;
	private int limit;
	private int tag;
	int contentStart;
	int end;
	private List<Asn1Writer> children;

	public Asn1Writer() {
	}

	public Asn1Writer(byte[] data) {
		this(data, 0, data.length);
	}

	private Asn1Writer(byte[] data, int start, int limit) {
		this.data = data;
		this.start = start;
		this.limit = limit;
	}

	public void beginSequence() {
		open.push(out);
		out = new ByteArrayOutputStream();
	}

	public void endSequence() {
		byte[] body = out.toByteArray();
		out = open.pop();
		writeBytes(body, 0x30);
	}

	/**
	 * Makes everything written so far the content of one element with this tag.
	 */
	public void wrap(int tag) {
		byte[] body = out.toByteArray();
		out.reset();
		writeBytes(body, tag);
	}

	public void write(byte[] bytes) {
		out.write(bytes, 0, bytes.length);
	}

	public void writeBytes(byte[] bytes, int tag) {
		out.write(tag);
		int n = bytes.length;
		if (n >= 0x80) {
			int k = (39 - Integer.numberOfLeadingZeros(n)) / 8;
			out.write(0x80 | k);
			while (k-- > 0)
				out.write(n >>> (8 * k));
		} else {
			out.write(n);
		}
		write(bytes);
	}

	/**
	 * Writes text as a UTF8String.
	 */
	public void writeString(String text) {
		writeBytes(text.getBytes(StandardCharsets.UTF_8), 12);
	}

	/**
	 * Writes a dotted object identifier: the first two arcs as 40 * first + second, then each
	 * value in base 128, high groups first, every octet but the last with bit 8 set.
	 */
	public void writeObjectId(String oid, int tag) {
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			long value = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
			for (int shift = (63 - Long.numberOfLeadingZeros(value | 1)) / 7 * 7; shift > 0; shift -= 7)
				body.write((int) (value >>> shift) & 0x7f | 0x80);
			body.write((int) value & 0x7f);
		}
		writeBytes(body.toByteArray(), tag);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	/**
	 * The element with this tag at offset, or null when none starts there or it doesn't fit in
	 * the data.
	 */
	static Asn1Writer find(byte[] data, int offset, int tag) {
		Asn1Writer element = new Asn1Writer(data, offset, data.length);
		return element.readHeader() && element.tag == tag ? element : null;
	}

	private boolean readHeader() {
		if (start + 2 > limit)
			return false;
		tag = data[start] & 0xff;
		int p = start + 1;
		int n = data[p++] & 0xff;
		if (n >= 0x80) {
			int k = n - 0x80;
			// 0x80 is the indefinite length, which DER doesn't allow.
			if (k == 0 || k > 3 || p + k > limit)
				return false;
			for (n = 0; k > 0; k--)
				n = (n << 8) | (data[p++] & 0xff);
		}
		contentStart = p;
		end = p + n;
		return end <= limit;
	}

	/**
	 * Reads the tag and length of the element at the start; refuses one that runs past the data.
	 */
	public void load() {
		if (!readHeader())
			throw new ProtocolException(446, "Error decoding: element truncated.");
	}

	public int tag() {
		return tag;
	}

	public byte[] content() {
		return Arrays.copyOfRange(data, contentStart, end);
	}

	/**
	 * The whole encoding: tag, length and content.
	 */
	public byte[] raw() {
		return Arrays.copyOfRange(data, start, end);
	}

	/**
	 * The i-th element of the content; past the last one an empty element with tag 0, which no
	 * DER element has.
	 */
	public Asn1Writer child(int i) {
		if (children == null) {
			children = new ArrayList<>();
			for (int p = contentStart; p < end; p = children.get(children.size() - 1).end)
				children.add(at(p));
		}
		return i < children.size() ? children.get(i) : new Asn1Writer(new byte[0]);
	}

	public int count() {
		child(0);
		return children.size();
	}

	/**
	 * The whole encoding of the element at offset within this one's encoding.
	 */
	public byte[] bytesAt(int offset) {
		return at(start + offset).raw();
	}

	/**
	 * The value of the INTEGER at offset within this one's encoding.
	 */
	public int intAt(int offset) {
		return new BigInteger(at(start + offset).content()).intValue();
	}

	private Asn1Writer at(int position) {
		Asn1Writer element = new Asn1Writer(data, position, end);
		element.load();
		return element;
	}
}
