package app.crypto;

/**
 * Block cipher transform with an 8-byte block, a four-word key schedule and a configurable round count.
 */
class Salsa20Cipher extends AeadBlockCipher
{
    // Fields
    private int[] state = new int[4];
    private int rounds = 32;

    // Constructor
    Salsa20Cipher(byte[] rgbKey, byte[] iv, int tagBits, int aDataBits, int rounds, int maxDataSize) {
        // 8-byte input and output blocks.
        super(iv, 8, 8, tagBits, aDataBits, maxDataSize);

        // Expand the key before any transformation
        ChaChaCore.expandKey(rgbKey, state);
        // The default of 32 rounds is always replaced by the argument.
        this.rounds = rounds;

        canTransformMultipleBlocks = true;
        canReuseTransform = true;
    }

    // Methods
    @Override
    protected void processBlock() {
        ChaChaCore.transformBlock(block, state, rounds);
    }
}
