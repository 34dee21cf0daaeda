package app.crypto;

/**
 * SHAKE256 of FIPS 202: the Keccak sponge with a 136-byte rate and an output length that init
 * sets in bits.
 */
public class ShakeDigest extends KeccakDigest {

	public ShakeDigest() {
		init(512);
	}

	public void init(int outputBits) {
		digestBits = outputBits;
		rateBytes = 136;
		suffix = 0x1F;
		init();
	}
}
