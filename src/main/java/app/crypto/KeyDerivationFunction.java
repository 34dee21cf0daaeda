/*
 * Derives cbReturn bytes by hashing the seed followed by a 4-byte big-endian counter that starts
 * at 0. Each digest is appended to the output and the last one is cut to fit; the digest name
 * comes from setDigestName and defaults to SHA1.
 */
package app.crypto;

/**
 * Key derivation scheme (binary input).
 */
public class KeyDerivationFunction extends KeyDerivationBase
{
    // Fields
    private String digestName = "SHA1";

    // Methods
    public void setDigestName(String value) {
        // Null is rejected, so the digest name is never null when deriveKey runs.
        if (value == null)
            throw new NullArgumentException ("value");
        digestName = value;
    }

    public byte[] deriveKey(byte[] rgbSeed, int cbReturn) throws CryptoException {
        if (rgbSeed == null) {
            throw new NullArgumentException("rgbSeed");
        }

        if (cbReturn < 0) {
            throw new IndexOutOfBoundsException("Argument cannot be neagtive (cbReturn).");
        }

        // With cbReturn 0 the loop never runs and an empty array is returned.
        byte[] result = new byte[cbReturn];

        Digest hashObj = CryptoUtil.createDigest(digestName);

        byte[] cb = new byte[4];
        int counter = 0;

        int i = 0;
        // Digest size in bytes; for a 160-bit digest this is 20.
        int hashSize = CryptoUtil.getHashSize(hashObj) / 8;

        // Example with a 20-byte digest and cbReturn 50: counters 0, 1 and 2 give i = 0, 20 and
        // 40, and the third digest supplies only its first 10 bytes.
        while (i < cbReturn) {

            // Get the MSB bytes of the counter.
            cb[0] = (byte) (counter >> 24);
            cb[1] = (byte) (counter >> 16);
            cb[2] = (byte) (counter >> 8);

            // Least significant byte of the counter.
            cb[3] = (byte) counter;

            // Digest Z and then counter.
            byte[] hash = new byte[rgbSeed.length];
            hashObj.transformBlock(rgbSeed, 0, rgbSeed.length, hash, 0);
            hashObj.transformFinalBlock(cb, 0, 4);
            hash = CryptoUtil.getHash(hashObj);

            // Concatenate this digest to the return value.
            if (hashSize <= cbReturn - i) {
                System.arraycopy(hash, 0, result, i, hashSize);
            }
            else {
                System.arraycopy(hash, 0, result, i, cbReturn - i);
            }

            // Resets the digest so the next round hashes only the seed and the next counter.
            hashObj.initialize();

            ++counter;
            i += hashSize;
        }

        return result;
    }

}
