package app.crypto;

/**
 * Block cipher transform with an 8-byte block and a 52-entry 16-bit key schedule.
 */
class IdeaCipher extends AeadBlockCipher
{
    // Fields
    private short[] roundKeys = new short[52];

    // Constructor
    IdeaCipher(byte[] key, byte[] iv, int mode, int padding, int nonceSize) {
        // 8-byte blocks; expandKey fills the 52 round keys before any block is processed.
        super(iv, 8, 8, mode, padding, nonceSize);

        IdeaCore.expandKey(key, roundKeys);
        canTransformMultipleBlocks = true;
        canReuseTransform = true;
    }

    // Methods
    /**
     * Processes a single complete block within a block-oriented stream.
     */
    @Override
    protected void processBlock() {
        IdeaCore.transformBlock(block, roundKeys);
    }
}
