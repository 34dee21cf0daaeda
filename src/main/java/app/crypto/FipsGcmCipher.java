/*
 * Decrypts AES/GCM data, or AES/CCM when the factory's algorithm is aes-ccm, through a JCE Cipher
 * that is created only on the first update or finish call. The constructor and reinit just store
 * the key, nonce, AAD and tag, and the tag and tag length are kept on the AeadCipherFactory passed
 * in rather than on this object. update streams ciphertext through the cipher. finish checks the
 * tag, pushes the last input and then the tag through the cipher, and clears it so the next
 * message is initialized again.
 */
package app.crypto;

import java.lang.reflect.InvocationTargetException;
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

class FipsGcmCipher extends AeadCipherBase implements AeadTransform {

	/**
	 * Carries the algorithm name, tag and tag length; the tag length is eight times the tag's byte
	 * count, as the check in doFinal requires, and getTag and setTag read and write its tag
	 * directly.
	 */
	final AeadCipherFactory parameters;
	/**
	 * Null until processPart creates and initializes it; doFinal sets it back to null after
	 * success or failure, so each message gets a new init with the nonce and AAD stored at that
	 * time.
	 */
	private Cipher cipher;
	private byte[] nonce = null;
	private byte[] aad = null;
	private SecretKey key = null;
	private String provider;

	protected FipsGcmCipher(AeadCipherFactory parameters, 
						    SecretKey skey, byte[] nonce, byte[] aad, byte[] tag, 
						    int tlen, int blen, String csp) throws CryptoException{
		super(nonce, 16, 16, 1, 1, blen);

		this.parameters = parameters;
		chained = true;
		supportsProcessPart = true;
		symmetric = true;
		this.key 			= skey;
		this.nonce 			= nonce;
		this.aad 			= aad;
		parameters.tag 		= tag;
		this.provider 		= csp;
		parameters.setTagLength(tlen);

		cipher 				= null;
		
	}

	@Override
	public void reinit(byte[] nonce, byte[] aad, 
					   byte[] tag, int tlen) throws CryptoException {
		
		this.nonce 		 = nonce;
		this.aad 		 = aad;
		this.parameters.tag = tag;
		this.parameters.setTagLength(tlen);
	}

	@Override
	protected void decrypt() throws CryptoException {
		// Decryption runs only through update and finish, so this base-class hook always throws.
		throw new CryptoException("Fips should not call decrypt.");
	}

	protected int processPart(byte[] inputArray, int inputOffset, 
							  int inputLength, byte[] outputArray, 
							  int outputOffset) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
													   NoSuchMethodException, InvocationTargetException, 
													   InvalidAlgorithmParameterException, InvalidKeyException,
													   NoSuchAlgorithmException, NoSuchProviderException,
													   NoSuchPaddingException, ShortBufferException{
		
		AlgorithmParameterSpec alps;
		
		// First call for a message: pick the transformation, create the cipher from the named
		// provider or the default one, init it for decryption and feed the AAD.
		if (this.cipher == null){
			
			String algorithm 	= "AES/GCM/NoPadding";
			String specName 	= "javax.crypto.spec.GCMParameterSpec";
			
			
			if (this.parameters.algorithm.equals("aes-ccm"))
			{
				algorithm = "AES/CCM/NoPadding";
				specName  = "javax.crypto.spec.GCMParameterSpec";
			}
			
			
			if (this.provider == null)
				this.cipher	  		 = Cipher.getInstance(algorithm);
			else
				this.cipher	  		 = Cipher.getInstance(algorithm, this.provider);
			
			
			// Builds new GCMParameterSpec(tagLength, nonce) reflectively, so the tag length is
			// passed in bits, the unit the factory stores.
			alps = (AlgorithmParameterSpec) Class.forName(specName).getConstructor(int.class, byte[].class).newInstance(this.parameters.getTagLength(), this.nonce);
			
			
			this.cipher.init(Cipher.DECRYPT_MODE, this.key, alps);
			// The AAD must reach the cipher before any ciphertext, which is why this follows init
			// directly and precedes the first update.
			Cipher.class.getMethod("updateAAD", byte[].class).invoke(this.cipher, new Object[]{aad});
		}
		
		return this.cipher.update(inputArray, inputOffset, inputLength, outputArray, outputOffset);
	}

	protected byte[] doFinal(byte[] inputArray, int inputOffset, 
						 	 int inputLength) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
												     NoSuchMethodException, InvocationTargetException, 
												     InvalidAlgorithmParameterException, InvalidKeyException,
												     NoSuchAlgorithmException, NoSuchProviderException,
												     BadPaddingException, IllegalBlockSizeException,
												     NoSuchPaddingException, ShortBufferException {
		
		try{
		
		// The plain Exception thrown here is caught below, the cipher is cleared, and it
		// propagates unchecked.
		if (inputOffset + inputLength > inputArray.length)
			throw new Exception("Offset and length combination goes beyond bounds of array.");

		if (this.parameters.tag.length <= 0
		 && this.parameters.getTagLength() != 0)
			throw new ProtocolException("Tag must be specified.");

		// A tag length of 128 needs a 16-byte tag; a length of 0 with an empty tag passes both
		// checks.
		if (   this.parameters.getTagLength() / 8 != this.parameters.tag.length)
			throw new ProtocolException(2001, "Failed to decrypt: invalid cipher/tag.");

		int lnPartialSize	 = 0;
		byte[] lbaPartialData = new byte[inputLength];
		
		lnPartialSize = this.processPart(inputArray, inputOffset, inputLength, lbaPartialData, 0);
		
		// Passing the tag as the final input lets the cipher check it, and a mismatch makes
		// doFinal throw; the returned array is the last plaintext, not a tag.
		byte[] tag 		= this.cipher.doFinal(this.parameters.tag);
		
		// Cleared so the next update or finish creates and initializes a new cipher.
		this.cipher		= null;
		
		if (lnPartialSize == 0)
			return tag;
		
		// Joins update output and final output in that order; 16 bytes from update and 4 from
		// doFinal give a 20-byte result.
		byte[] lbaOut 		= new byte[lnPartialSize + tag.length];
		
		System.arraycopy(lbaPartialData, 0, lbaOut, 0, 			lnPartialSize);
		System.arraycopy(tag, 			 0, lbaOut, lnPartialSize, 	tag.length);

		return lbaOut;
		
		}
		catch(Throwable e) {
			// A failure also drops the cipher, so a later call begins with a fresh init, and the
			// error is rethrown unwrapped.
			this.cipher = null;
			throw rethrow(e);
		}
		
	}

	@Override
	public byte[] finish(byte[] inputArray, int inputOffset, 
						 int inputLength) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
											     NoSuchMethodException, InvocationTargetException, 
											     InvalidAlgorithmParameterException, InvalidKeyException,
											     NoSuchAlgorithmException, NoSuchProviderException,
											     BadPaddingException, IllegalBlockSizeException,
											     NoSuchPaddingException, ShortBufferException {
		

		return this.doFinal(inputArray, inputOffset, inputLength);

	}

	@Override
	public int update(byte[] inputArray, int inputOffset, int inputLength, 
				  	  byte[] outputArray, int outputOffset) throws ClassNotFoundException, IllegalAccessException, InstantiationException,
							     							   NoSuchMethodException, InvocationTargetException, 
							     							   InvalidAlgorithmParameterException, InvalidKeyException,
							     							   NoSuchAlgorithmException, NoSuchProviderException,
							     							   NoSuchPaddingException, ShortBufferException {
		
		return this.processPart(inputArray, inputOffset, inputLength, outputArray, outputOffset);
		
	}

	@Override
	public byte[] getTag() {
		return this.parameters.tag;
	}

	@Override
	public void setTag(byte[] tag) {
		this.parameters.tag = tag;
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates as is; the
		// RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
