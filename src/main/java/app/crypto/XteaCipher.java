package app.crypto;

/**
 * Block cipher transform with an 8-byte block, a four-word key schedule and a configurable round count.
 */
class XteaCipher extends AeadBlockCipher
{
    // Fields
    private int[] state = new int[4];
    private int rounds = 32;

    // Constructor
    XteaCipher(byte[] rgbKey, byte[] iv, int mode, int padding, int rounds, int nonceSize) {
        // 8-byte input and output blocks.
        super(iv, 8, 8, mode, padding, nonceSize);

        // Expand the key before any transformation
        XteaCore.expandKey(rgbKey, state);
        // The default of 32 rounds is always replaced by the argument.
        this.rounds = rounds;

        canTransformMultipleBlocks = true;
        canReuseTransform = true;
    }

    // Methods
    @Override
    protected void processBlock() {
        XteaCore.transformBlock(block, state, rounds);
    }
}
