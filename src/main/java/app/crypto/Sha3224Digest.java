/*
 * SHA3-224 on the Keccak sponge: 224-bit digest, 144-byte rate; clone copies state.
 */
package app.crypto;

public class Sha3224Digest extends KeccakDigest {
	public Sha3224Digest() {
		digestBits = 224;
		rateBytes = 144;
		init();
	}

	@Override
	public Object clone() {
		Sha3224Digest item = new Sha3224Digest();
		copyStateTo(item);
		return item;
	}
}
