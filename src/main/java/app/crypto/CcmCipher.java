package app.crypto;

/**
 * Implements the Counter with CBC-MAC (CCM) mode of the AES block cipher.
 */
class CcmCipher extends AeadBlockCipher implements AeadTransform {
	// Fields
	private CcmParameters state;
	final CcmFactory owner;
	private ByteBuffer buffer = new ByteBuffer();
	private ByteBuffer aad = new ByteBuffer();

	// Constructor
	CcmCipher(CcmFactory owner, byte[] rgbKey, byte[] rgbNonce, byte[] rgbTag, int nonceBits, int macSize) {
		// 16-byte input and output blocks.
		super(rgbNonce, 16, 16, 1, 1, macSize);
		this.owner = owner;

		state = new CcmParameters(owner);

		canTransformMultipleBlocks = true;
		canReuseTransform = true;
		authenticated = true;

		state.nonce = rgbNonce;
		state.key = rgbKey;
		state.tag = rgbTag;
		// nonceBits is in bits; 96 gives 12 bytes.
		state.nonceLength = nonceBits / 8; // number of bytes
	}

	@Override
	protected void processBlock() {
	}

	// Methods
	@Override
	public byte[] getTag() {
		return state.tag;
	}

	@Override
	public void setTag(byte[] tag) {
		state.tag = tag;
	}

	// For update, updateAad and doFinal, we use our own ByteBuffer instead.
	@Override
	public int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		// The data is held until doFinal, which needs its whole length; nothing is written here.
		buffer.append(input, inputOffset, inputLen);
		return 0;
	}

	@Override
	protected void updateAad(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
		// AAD is kept apart from the data given to doFinal, and nothing is processed until doFinal.
		aad.append(input, inputOffset, inputLen);
	}

	@Override
	public byte[] doFinal(byte[] input, int inputOffset, int inputLen) throws CryptoException {
		buffer.append(input, inputOffset, inputLen);
		state.aad = aad.toByteArray();
		state.tag = new byte[state.nonceLength];

		// The whole buffer is processed in one call; both buffers are emptied for the next message.
		CcmEngine.process(state, buffer.getBuffer(), 0, buffer.length(), true);
		aad.remove(0, state.aad.length);

		byte[] result = buffer.toByteArray();
		buffer.remove(0, result.length);
		return result;
	}
}
