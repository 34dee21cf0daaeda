/*
 * AEAD encryption through the JCE: the constructor only stores key, IV, AAD and provider, and the
 * javax.crypto Cipher is built lazily on the first update of each message. processUpdate streams
 * bytes through it; doFinal runs finish, which completes the message, splits trailing ciphertext
 * from the tag, stores the tag on the owner and drops the Cipher so the next message starts fresh.
 * A setNonce call therefore takes effect only for a message whose Cipher has not been created yet.
 */
package app.crypto;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

class JceAeadMode extends AeadBlockCipher implements AeadTransform {

   /**
    * Null between messages; set from the first updateCipher call of a message until finish.
    */
   private Cipher cipher;

   private byte[] iv = null;

   private byte[] aad = null;

   private SecretKey key = null;

   private String provider;

   final AeadCipherFactory owner;

   protected JceAeadMode(final AeadCipherFactory owner, final SecretKey key, final byte[] iv,
            final byte[] aad, final int macSize, final int bufferSize, final String prov) throws CryptoException {
      super(iv, 16, 16, 1, 1, bufferSize);
      this.owner = owner;
      this.forEncryption = true;
      this.initialized = true;
      this.aead = true;
      this.key = key;
      this.iv = iv;
      this.aad = aad;
      this.provider = prov;
      this.owner.setMacSize(macSize);
      this.cipher = null;
   }

   @Override
   public void setNonce(final byte[] iv, final byte[] aad, final int macSize) throws CryptoException {
      this.iv = iv;
      this.aad = aad;
      this.owner.setMacSize(macSize);
   }

   @Override
   protected void encryptBlock() throws CryptoException {
      throw new CryptoException("Fips should not call encrypt.");
   }

   protected int updateCipher(final byte[] input, final int inputOffset, final int inputLength, final byte[] output, final int outputOffset) throws ClassNotFoundException,
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, ShortBufferException {
      // Built once per message: aes-ccm selects CCM and any other owner.algorithm selects GCM, and
      // the AAD is fed once right after init, before any data.
      if (this.cipher == null) {
         String cipherStr;
         final String initStr = "javax.crypto.spec.GCMParameterSpec";
         if (this.owner.algorithm.equals("aes-ccm")) {
            cipherStr = "AES/CCM/NoPadding";
         } else {
            cipherStr = "AES/GCM/NoPadding";
         }
         // A null provider uses the default JCE provider lookup.
         if (this.provider == null) {
            this.cipher = Cipher.getInstance(cipherStr);
         } else {
            this.cipher = Cipher.getInstance(cipherStr, this.provider);
         }
         // The parameter spec and updateAAD are reached by reflection; the spec gets the tag
         // length in bits and the current IV, and reflective failures surface as the checked
         // exceptions declared here.
         final Class<?> gcmSpecClass = Class.forName(initStr);
         final Constructor<?> ctor = gcmSpecClass.getConstructor(int.class, byte[].class);
         final AlgorithmParameterSpec specParm = (AlgorithmParameterSpec) ctor.newInstance(this.owner.getMacBits(), this.iv);
         this.cipher.init(Cipher.ENCRYPT_MODE, this.key, specParm);
         final Method m = Cipher.class.getMethod("updateAAD", byte[].class);
         m.invoke(this.cipher, new Object[] { this.aad });
      }
      return this.cipher.update(input, inputOffset, inputLength, output, outputOffset);

   }

   protected byte[] finish(final byte[] plainText, final int plainOff, final int plainLen) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
      try {
         // This Exception is caught below and rethrown unchanged through rethrow, so callers can
         // receive it although it is not declared.
         if ((plainOff + plainLen) > plainText.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
         }
         int updateLen = 0;
         // The output is sized to the plaintext; update writes updateLen bytes and the rest of the
         // ciphertext comes back from doFinal ahead of the tag.
         byte[] cipherText = new byte[plainLen];
         updateLen = this.updateCipher(plainText, plainOff, plainLen, cipherText, 0);

         this.owner.tag = this.cipher.doFinal();

         // A fresh cipher is created for the next message
         this.cipher = null;

         // doFinal must return exactly the ciphertext that update held back plus getMacBits()/8
         // tag bytes. Example: 128 bits, plainLen 20 and updateLen 16 need a doFinal result of 20
         // bytes, since 20 - 16 equals 20 - 16.
         if (this.owner.tag.length - (this.owner.getMacBits() / 8) != (plainLen - updateLen)) {
            throw new Exception("Tag size invalid.");
         }

         // There may be some tag bytes here that need to be appended to the cipherText.
         if (updateLen < plainLen) {
            // Continuing the example: the first 4 doFinal bytes go into cipherText at offset 16,
            // and owner.tag becomes ByteUtil.slice(tag, 4, 16).
            System.arraycopy(this.owner.tag, 0, cipherText, updateLen, plainLen - updateLen);
            this.owner.tag = ByteUtil.slice(this.owner.tag, plainLen - updateLen, this.owner.tag.length - (plainLen - updateLen));
         }

         return cipherText;
      } catch (final Throwable t) {
         // Every failure, checked or not, propagates with its original type instead of being
         // wrapped.
         throw rethrow(t);
      }
   }

   @Override
   public int processUpdate(final byte[] isb, final int off, final int len, final byte[] osb, final int ooff) throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, NoSuchPaddingException, ShortBufferException {
      return this.updateCipher(isb, off, len, osb, ooff);

   }

   @Override
   public byte[] doFinal(final byte[] input, final int pos, final int leftOver) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
      return this.finish(input, pos, leftOver);
   }

   @Override
   public byte[] getTag() {
      return this.owner.tag;
   }

   @Override
   public void setTag(final byte[] tag) {
   }

   // Rethrows any throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
      // The cast to T is erased at run time, so the throwable is thrown as it is while Java's type
      // checking treats it as the inferred T; the return type only lets callers write throw
      // rethrow(t).
      throw (T) thrown;
   }

}
