package app.crypto;

import javax.crypto.spec.SecretKeySpec;

/**
 * Factory class to construct an AEAD (Authenticated Encryption with Additional Data) cipher.
 */
class AeadCipherFactory extends AeadParametersBase
{
    // Fields
    String algorithm;
    private String providerName;

    // Constructor
    public AeadCipherFactory(String algorithm, String providerName) throws CryptoException {

        // Only 128-bit blocks are listed; key sizes span 128 to 256 bits with step 8, and nonce
        // sizes span 96 to 128 bits.
        legalBlockSizes = new KeySizeSpec[] { new KeySizeSpec(128, 128, 0) };
        legalKeySizes = new KeySizeSpec[] { new KeySizeSpec(128, 256, 8) };

        // Nonce bits
        legalNonceSizes = new KeySizeSpec[] { new KeySizeSpec(96, 128, 8) };

        // keySize is in bits, so generateKey draws 256 / 8 = 32 random bytes; the tag is 128 bits
        // (16 bytes).
        keySize = 256;
        blockSize = 128;
        tagSize = 128;

        this.algorithm = algorithm;
        this.providerName = providerName;

        // Use 12 bytes length nonce
        setNonceSize(96);
    }

    // Methods
    @Override
    public void generateKey() throws CryptoException {
        byte[] key = RandomSource.randomKey(keySize / 8);

        setKey(key);
    }

    @Override
    public void generateNonce() {
        // As many bytes as the nonce size set last: 12 for the constructor's 96 bits.
        byte[] nonce = RandomSource.randomBytes(getNonceSize() / 8);
        setNonce(nonce);
    }

    @Override
    public AeadTransform createEncryptor(byte[] key, byte[] iv, byte[] aData) throws CryptoException {
        // Check Java version
        checkJavaVersion();

        // Construct the key spec.
        SecretKeySpec keySpec = null;
        // The match is exact and case-sensitive, so "AES-GCM" or "aes_gcm" falls to the ChaCha
        // branch.
        if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm")) {
            keySpec = new SecretKeySpec(key, "AES");
        }
        else {
            // Any other algorithm name is treated as ChaCha.
            keySpec = new SecretKeySpec(key, "CHACHA");
        }

        return new JceAeadMode(this, keySpec, iv, aData, getNonceSize(), tagSize, providerName);
    }

    @Override
    public AeadTransform createDecryptor(byte[] key, byte[] iv, byte[] aData, byte[] tag) throws CryptoException {
        // Check Java version
        checkJavaVersion();

        // Construct the key spec.
        SecretKeySpec keySpec = null;
        if (algorithm.equals("aesgcm") || algorithm.equals("aes-gcm") || algorithm.equals("aes-ccm")) {
            keySpec = new SecretKeySpec(key, "AES");
        }
        else {
            // Any other algorithm name is treated as ChaCha.
            keySpec = new SecretKeySpec(key, "CHACHA");
        }

        return new FipsGcmCipher(this, keySpec, iv, aData, tag, getNonceSize(), tagSize, providerName);
    }

    /**
     * Rejects major versions up to 6. For example, "1.6.0_45" becomes "6.0_45" and then 6, so it
     * is rejected; "11.0.2" gives 11 and "17-ea" gives 17.
     */
    public static void checkJavaVersion() throws CryptoException {
        String jver = System.getProperty("java.version");

        // Version strings of the form "1.x": drop the leading "1."
        if (jver.startsWith("1.")) {
            jver = ByteUtil.substring(jver, 2);
        }
        // Take the major version, up to the first dot '.' or minus '-'
        int dotIdx = jver.indexOf('.');
        int midx = jver.indexOf('-');
        // A dot wins over a minus, and with neither the whole string is used; a non-numeric prefix
        // makes parseInt throw NumberFormatException.
        String strMajorVer = jver.substring(0, dotIdx > -1 ? dotIdx : (midx > -1 ? midx : jver.length()));
        int majorVer = Integer.parseInt(strMajorVer);

        if (majorVer <= 6) {
            throw new CryptoException("AEAD cipher only support after Java SE 7.");
        }
    }
}
