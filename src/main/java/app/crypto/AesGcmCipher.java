/*
 * Wraps one GcmCore as an authenticated block transform. The constructor initializes that core
 * once with key, nonce, AAD and tag and sets its MAC flag; after that, block processing, the final
 * call and tag access are all forwarded to the same core.
 */
package app.crypto;

/**
 * Authenticated block cipher transform backed by a GCM state.
 */
class AesGcmCipher extends AeadCipherBase implements AeadTransform {
    // Fields
    private GcmCore gcmState = new GcmCore();
    final AesGcmFactory owner;

    // Constructor
    AesGcmCipher(AesGcmFactory owner, byte[] rgbKey, byte[] rgbNonce, byte[] rgbAad, byte[] rgbTag, long macSize, boolean fMac) {
        super(rgbNonce, 16, 16, 1, 1, 16);
        this.owner = owner;

        canTransformMultipleBlocks = true;
        canReuseTransform = true;
        authenticated = true;

        // Initialize the states.
        gcmState.init(rgbKey, rgbNonce, rgbAad, rgbTag, 16, macSize, false);
        // Applied after init, so the MAC setting from fMac holds for this instance.
        gcmState.setMacEnabled(fMac);
    }

    // Methods
    @Override
    public void initCipher(byte[] rgbKey, byte[] rgbIV, byte[] rgbADataInput, int macSize) {
        // Uses the four-argument init, so the same instance can be re-keyed and used for another
        // message.
        gcmState.init(rgbKey, rgbIV, rgbADataInput, macSize);
    }

    @Override
    protected void processBlock() throws CryptoException {
        this.block = gcmState.processBlock(this.block);
    }

    @Override
    public byte[] doFinal(byte[] rgbInput, int inputOffset, int inputLen) throws CryptoException {
        return gcmState.doFinal(rgbInput, inputOffset, inputLen);
    }

    @Override
    public byte[] getTag() {
        return gcmState.getTag();
    }

    @Override
    public void setTag(byte[] tag) {
        gcmState.setTag(tag);
    }
}
