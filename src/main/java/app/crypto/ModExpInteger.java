/*
 * Keeps base, exponent and modulus from DhKeyBase; computeResult stores base to the exponent
 * modulo the modulus via modPow, and toBytes returns the modulus as BigInteger.toByteArray bytes.
 */
package app.crypto;

import java.math.BigInteger;

class ModExpInteger extends DhKeyBase {

   @Override
   public byte[] toBytes() {
      return this.modulus.toByteArray();
   }

   @Override
   public void setModulus(final BigInteger p) {
      this.modulus = p;
   }

   @Override
   public void setBase(final BigInteger g) {
      this.base = g;
   }

   @Override
   public void computeResult() {
      // modPow throws ArithmeticException when the modulus is not positive.
      this.result = this.base.modPow(this.exponent, this.modulus);
   }

}
