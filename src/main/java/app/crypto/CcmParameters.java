/*
 * Holds the key, nonce, tag and additional data that CcmEngine.process reads.
 */
package app.crypto;

class CcmParameters {
	public byte[] key;
	public byte[] nonce;
	public byte[] tag;
	public byte[] aad;
	public int nonceLength;
	
	final CcmFactory owner;

	CcmParameters(CcmFactory owner) {
		this.owner = owner;
		key = null;
		nonce = null;
		tag = null;
		aad = null;
		// A 12-byte nonce leaves 3 counter bytes, so A0's flags byte is 14 - 12 = 2.
		nonceLength = 12;
	}
}
