/*
 * Computes SHA-1 digests. update copies input into a 64-byte buffer, keeps a 64-bit bit count in
 * two words and calls processBlock each time the buffer fills. digest pads the buffer, appends the
 * count and writes the five state words as 20 big-endian bytes. Both update and digest throw
 * ProtocolException unless ConnectionBase.sha1Allowed is set. reset must be called before hashing
 * new data after digest.
 */
package app.crypto;

/**
* An implementation of the SHA-1 algorithm.
* Java byte data type is signed.
*/
public class Sha1Digest extends Digest { 
	private static final int[] ROUND_CONSTANTS = {
		0x5a827999, 0x6ed9eba1, 0x8f1bbcdc, 0xca62c1d6
	};

	/**
	 * Only words 0 to 4 are read or written by the rounds. clone copies all 20.
	 */
	private int[] state = new int[20]; // chaining variables; the first five are used.
	private int bufferOffset = 0;
	private byte[] buffer = new byte[64]; // current input block.
	private int countHigh = 0; // high word of the bit count.
	private int countLow = 0;
	private boolean finished = false;
	private int[] schedule = new int[80]; // message schedule words.

	/**
	 * Constructor: sets the digest size and resets the state.
	 */
	public Sha1Digest() {
		// The digest size is in bits: 160 bits is the 20-byte result.
		digestSize = 160;
		reset();
	}

	@Override
	public Object clone() {
		Sha1Digest other = new Sha1Digest();
		int i;

		for (i = 0; i < 20; i++)
			other.state[i] = state[i];

		other.bufferOffset = bufferOffset;

		for (i = 0; i < buffer.length; i++)
			other.buffer[i] = buffer[i];

		other.countHigh = countHigh;
		other.countLow = countLow;
		other.finished = finished;

		for (i = 0; i < schedule.length; i++)
			other.schedule[i] = schedule[i];

		return other;
	}

	/**
	 * Initialise for a fresh round.
	 */
	@Override
	public void reset() {
		countLow = 0;
		countHigh = 0;
		bufferOffset = 0;
		state[0] = 0x67452301; // Initial chaining variables.
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;
		finished = false;
	}

	/**
	 * Calc final output.
	 */
	@Override
	protected byte[] digest() {
		if (!ConnectionBase.sha1Allowed)
			throw new ProtocolException(702, "SHA1 is deprecated.");

		// finished makes a second call skip padding and return the same bytes from the unchanged
		// state.
		if (!finished) {
			padBuffer();

			for (int i = 0; i < buffer.length; i++)
				buffer[i] = 0;

			countLow = 0;
			countHigh = 0;
			finished = true;
		}

		result = new byte[20];

		// Word i / 4, most significant byte first. For example, i = 5 takes state[1] >>> 24 and i
		// = 7 its lowest byte.
		for (int i = 0; i < 20; i++) {
			// Big-endian bytes of the state words.
			result[i] = (byte)(state[i >>> 2] >>> (8 * (3 - (i & 3))));
		}

		return result;
	}

	@Override
	protected void update(byte[] input, int offset, int length) {
		if (!ConnectionBase.sha1Allowed)
			throw new ProtocolException(702, "SHA1 is deprecated.");

		if (input == null)
			throw new NullArgumentException("data");

		while (length > 0) {
			// n is capped by the space left in the buffer. With bufferOffset 60 and length 10, 4
			// bytes complete a block and 6 start the next.
			int n = Math.min(length, buffer.length - bufferOffset);
			ArrayUtil.copy(input, offset, buffer, bufferOffset, n);
			offset += n;
			length -= n;
			bufferOffset += n;
			int j = countLow + n * 8;

			// countLow is used as unsigned. A sign change from negative to non-negative means the
			// addition passed 2^32, so the high word is incremented.
			if (countLow < 0 && j >= 0) { // carry into the high word.
				countHigh++;

				if (countHigh == 0)
					return;
			}

			countLow = j;

			if (bufferOffset == buffer.length)
				processBlock();
		}
	}

	/**
	 * Processes one 64-byte block.
	 */
	private void processBlock() {
		int j;

		for (int i = 0; i < 16; i++) // Load the buffer as 16 big-endian words.
		{
			j = i * 4;
			// Java bytes are signed, so each shifted byte is masked. Otherwise 0x80 would
			// sign-extend to 0xFFFFFF80 and corrupt the higher bytes.
			schedule[i] = (buffer[j] << 24) & 0xff000000;
			schedule[i] |= (buffer[j + 1] << 16) & 0xff0000;
			schedule[i] |= (buffer[j + 2] << 8) & 0xff00;
			schedule[i] |= buffer[j + 3] & 0xff;
		}

		// Expand the message schedule:
		for (int i = 16; i < 80; i++) {
			j = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^ schedule[i - 16];
			schedule[i] = (j << 1) | (j >>> 31);
		}

		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];
		int e = state[4];

		// Rounds 0 to 19 use the choose function, 40 to 59 use majority, and 20 to 39 and 60 to 79
		// use parity. Each round rotates a left by 5 and b left by 30.
		for (int i = 0; i < 20; i++) // rounds := 4 * 20 = 80.
			{
			int t = a;
			a = (a << 5) | (a >>> 27);
			a += (b & c) | (~b & d);
			a += e + schedule[i] + ROUND_CONSTANTS[0];
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = t;
		}

		for (int i = 20; i < 40; i++) {
			int t = a;
			a = (a << 5) | (a >>> 27);
			a += b ^ c ^ d;
			a += e + schedule[i] + ROUND_CONSTANTS[1];
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = t;
		}

		for (int i = 40; i < 60; i++) {
			int t = a;
			a = (a << 5) | (a >>> 27);
			a += (b & c) | (b & d) | (c & d);
			a += e + schedule[i] + ROUND_CONSTANTS[2];
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = t;
		}

		for (int i = 60; i < 80; i++) {
			int t = a;
			a = (a << 5) | (a >>> 27);
			a += b ^ c ^ d;
			a += e + schedule[i] + ROUND_CONSTANTS[3];
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = t;
		}

		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
		// Marks the buffer empty, so update and padBuffer refill it from offset 0.
		bufferOffset = 0; // := empty.
	}

	/**
	 * Appends the padding and the bit count, then processes the last block(s).
	 */
	private void padBuffer() {
		// Beyond offset 55 there is no room for 0x80 plus the 8 count bytes. At offset 56, the
		// 0x80 goes to 56 and zeros to 57–63, that block is processed, and bytes 0–55 of a new
		// block are zeroed.
		if (bufferOffset > 55) { //  64 - (1 * 8) - 1 = 55.
			buffer[bufferOffset++] = (byte)0x80;

			while (bufferOffset < 64)
				buffer[bufferOffset++] = (byte)0;

			processBlock();

			while (bufferOffset < 56)
				buffer[bufferOffset++] = (byte)0;
		} else {
			buffer[bufferOffset++] = (byte)0x80;

			while (bufferOffset < 56)
				buffer[bufferOffset++] = (byte)0; // padding: 000...
		}

		// The bit count goes big-endian into the last 8 bytes. For 3 input bytes, countLow is 24
		// and buffer[63] is 24.
		buffer[56] = (byte)(countHigh >>> 24);
		buffer[57] = (byte)(countHigh >>> 16);
		buffer[58] = (byte)(countHigh >>> 8);
		buffer[59] = (byte)countHigh;
		buffer[60] = (byte)(countLow >>> 24);
		buffer[61] = (byte)(countLow >>> 16);
		buffer[62] = (byte)(countLow >>> 8);
		buffer[63] = (byte)countLow;
		processBlock();
	}
}
