package app.crypto;

/**
 * The Keccak sponge of FIPS 202. A subclass sets digestBits (the output length) and rateBytes
 * (1600 bits of state less the capacity), then calls init().
 */
public abstract class KeccakDigest extends Digest {
	private static final long[] ROUND_CONSTANTS = {
		0x0000000000000001L, 0x0000000000008082L, 0x800000000000808aL, 0x8000000080008000L,
		0x000000000000808bL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
		0x000000000000008aL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000aL,
		0x000000008000808bL, 0x800000000000008bL, 0x8000000000008089L, 0x8000000000008003L,
		0x8000000000008002L, 0x8000000000000080L, 0x000000000000800aL, 0x800000008000000aL,
		0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
	};
	// Rotation of each lane on the rho-pi path, and the lane that path visits next.
	private static final int[] ROTATIONS = {
		1, 3, 6, 10, 15, 21, 28, 36, 45, 55, 2, 14, 27, 41, 56, 8, 25, 43, 62, 18, 39, 61, 20, 44
	};
	private static final int[] LANES = {
		10, 7, 11, 17, 18, 3, 5, 16, 8, 21, 24, 4, 15, 23, 19, 13, 12, 2, 20, 14, 22, 9, 6, 1
	};

	protected int digestBits;
	protected int rateBytes;
	/**
	 * Domain bits appended to the message: 0x06 for SHA-3, 0x1F for SHAKE.
	 */
	protected byte suffix = 0x06;
	private long[] state = new long[25];
	private byte[] queue = new byte[0];
	private int queued;

	protected void init() {
		digestSize = digestBits;
		state = new long[25];
		queue = new byte[rateBytes];
		queued = 0;
	}

	@Override
	public void reset() {
		init();
	}

	protected void copyStateTo(KeccakDigest other) {
		other.digestBits = digestBits;
		other.rateBytes = rateBytes;
		other.suffix = suffix;
		other.digestSize = digestSize;
		other.state = state.clone();
		other.queue = queue.clone();
		other.queued = queued;
	}

	@Override
	protected void update(byte[] input, int offset, int length) {
		for (int i = 0; i < length; i++) {
			queue[queued++] = input[offset + i];

			if (queued == rateBytes)
				absorbQueue();
		}
	}

	/**
	 * Pads, squeezes digestBits of output and starts a fresh hash.
	 */
	@Override
	protected byte[] digest() {
		for (int i = queued; i < rateBytes; i++)
			queue[i] = 0;

		queue[queued] ^= suffix;
		queue[rateBytes - 1] ^= (byte)0x80;
		absorbQueue();

		byte[] output = new byte[digestBits / 8];

		for (int i = 0; i < output.length; i++) {
			int j = i % rateBytes;

			if (i > 0 && j == 0)
				permute(state);

			output[i] = (byte)(state[j >> 3] >>> (8 * (j & 7)));
		}

		init();
		return output;
	}

	private void absorbQueue() {
		// Lanes are little-endian words.
		for (int i = 0; i < rateBytes; i++)
			state[i >> 3] ^= (queue[i] & 0xffL) << (8 * (i & 7));

		permute(state);
		queued = 0;
	}

	/**
	 * Keccak-f[1600]: 24 rounds of theta, rho and pi, chi and iota.
	 */
	private static void permute(long[] s) {
		long[] c = new long[5];

		for (int round = 0; round < 24; round++) {
			for (int x = 0; x < 5; x++)
				c[x] = s[x] ^ s[x + 5] ^ s[x + 10] ^ s[x + 15] ^ s[x + 20];

			for (int x = 0; x < 5; x++) {
				long t = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);

				for (int y = 0; y < 25; y += 5)
					s[y + x] ^= t;
			}

			long t = s[1];

			for (int i = 0; i < 24; i++) {
				long next = s[LANES[i]];
				s[LANES[i]] = Long.rotateLeft(t, ROTATIONS[i]);
				t = next;
			}

			for (int y = 0; y < 25; y += 5) {
				for (int x = 0; x < 5; x++)
					c[x] = s[y + x];

				for (int x = 0; x < 5; x++)
					s[y + x] ^= ~c[(x + 1) % 5] & c[(x + 2) % 5];
			}

			s[0] ^= ROUND_CONSTANTS[round];
		}
	}
}
