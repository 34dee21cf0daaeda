/*
 * Holds Diffie-Hellman values from the base class, exports publicValue as BigInteger
 * two's-complement bytes, and raises peerValue to privateExponent modulo prime to get the shared
 * secret.
 */
package app.crypto;

import java.math.BigInteger;

class DhKeyExchange extends DhKeyBase
{
    // Methods
    @Override
    public byte[] getBytes() {
        return publicValue.toByteArray();
    }

    @Override
    public void setBase(BigInteger value) {
        publicValue = value;
    }

    @Override
    public void setModulus(BigInteger value) {
        peerValue = value;
    }

    @Override
    public void computeSecret() {
        // sharedSecret = peerValue^privateExponent mod prime
        sharedSecret = peerValue.modPow(privateExponent, prime);
    }
}
