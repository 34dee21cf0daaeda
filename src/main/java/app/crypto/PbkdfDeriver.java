/*
 * Derives key and IV bytes from a salt string and info bytes by repeated hashing. deriveKeyInto
 * asks for one output covering both arrays and splits it, key first and IV second. pbkdf2 hands
 * any algorithm whose name contains hmac to CryptoUtil.deriveHmac and otherwise chains digest
 * blocks until enough bytes exist.
 */
package app.crypto;

public class PbkdfDeriver {

	/**
	 * Defaults used when no setter is called: MD5, an empty salt and empty info.
	 */
	private String algorithm = "MD5";
	private String salt = "";
	private byte[] info = new byte[0];

	private static byte[] emptyBytes = new byte[0];

	public void setAlgorithm(String value) {
		algorithm = value;
	}

	public void setSalt(String value) {
		salt = value;
	}

	public void setInfo(byte[] value) {
		info = value;
	}

	public void deriveKey(int count, byte[] aesKey, byte[] aesIv) throws CryptoException {
		deriveKeyInto(count, aesKey, aesIv, false);
	}
	
	public void deriveKeyInto(int count, byte[] aesKey, byte[] aesIv, boolean hashIvFirst) throws CryptoException {
		int totalSize = 0;
		if (aesKey != null)
			totalSize += aesKey.length;
		if (aesIv != null)
			totalSize += aesIv.length;

		// A 32-byte key and a 16-byte IV request 48 bytes; bytes 0 to 31 go to the key and 32 to
		// 47 to the IV, and a null array is skipped.
		byte[] derived = pbkdf2(count, algorithm, salt, info, totalSize, hashIvFirst);

		int offset = 0;
		if (aesKey != null) {
			System.arraycopy(derived, offset, aesKey, 0, aesKey.length);
			offset += aesKey.length;
		}
		if (aesIv != null) {
			System.arraycopy(derived, offset, aesIv, 0, aesIv.length);
			offset += aesIv.length;
		}
	}

	public static byte[] pbkdf2(int count, String algorithm, String salt, byte[] info, int targetLength, 
			boolean hashIvFirst
			) throws CryptoException {

		if (algorithm.toLowerCase().indexOf("hmac") >= 0) {
			byte[] saltData = ByteArrays.toBytes(salt);
			return CryptoUtil.deriveHmac(count, algorithm, saltData, info, targetLength);
		}

		Digest digest = CryptoUtil.createDigest(algorithm);

		byte[] saltData = emptyBytes;
		if (salt != null && salt.length() > 0)
			saltData = ByteArrays.toBytes(salt);
		
		if (info == null)
			info = emptyBytes;
		
		byte[] result = new byte[targetLength];
		byte[] block = emptyBytes;
		int blockIndex = 0;
		int blockOffset = 0;
		// Each pass hashes the previous block (empty on the first pass), the salt and the info,
		// with hashIvFirst deciding whether block or salt comes first, then rehashes count minus
		// one times; a count of 0 or 1 means one hash.
		while (blockOffset < targetLength) {
			digest.reset();

			if (!hashIvFirst)
				digest.process(block, 0, block.length, block, 0);
			digest.process(saltData, 0, saltData.length, saltData, 0);
			if (hashIvFirst)
				digest.process(block, 0, block.length, block, 0);
			digest.update(info, 0, info.length);
			
			block = CryptoUtil.finishDigest(digest);

			for (int i = 1; i < count; ++i) {
				digest.reset();
				block = digest.digest(block);
			}

			// Copies as much of the block as still fits; with 16-byte MD5 blocks a 48-byte target
			// takes three passes.
			while (blockOffset < targetLength && blockIndex < block.length)
			{
				result[blockOffset++] = block[blockIndex++];
			}

			blockIndex = 0;
		}

		return result;
	}

}
