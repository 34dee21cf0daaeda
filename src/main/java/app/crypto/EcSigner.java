package app.crypto;

/**
 * This class signs and verifies with elliptic-curve keys held in keyParams. Edwards keys use
 * EdDSA, and other keys go through the hash-based path, which is either signPlain/verifyPlain or
 * the CNG methods depending on useCng.
 */
public class EcSigner extends EcBaseSigner
{
	private static String cngProviderName = "Microsoft Software Key Storage Provider";
	/**
	 * When set, this flag sends non-Edwards sign and verify to the CNG methods and makes every
	 * EdDSA call throw.
	 */
	private boolean useCng;

	private static int defaultVersion = 2;

	/// <summary>
	/// Initializes a new EcSigner instance.
	/// The key is not initialized till either setKeySize() or setKeyParams() is called,
	/// or the key parameters are exported.
	/// </summary>
	public EcSigner()
	{
		useCng = false;
	}

	/// <summary>
	/// Sets whether Windows CNG is used.
	/// </summary>
	/// <param name="useCng">True to use Windows CNG</param>
	public void setUseCng(boolean useCng)
	{
		this.useCng = useCng;
	}

	private boolean strictParams = false;

	/**
	 * When true, the hash is reduced modulo the order n instead of being truncated, but only
	 * in the cases selected in signPlain and verifyPlain.
	 */
	private boolean reduceInput = false;

	/// <summary>
	/// Sets the signature format.
	/// 0 returns r and s concatenated; any other value returns a DER-encoded signature.
	/// </summary>
	public void setSignatureFormat(int value)
	{
		signatureFormat = value;
	}

	/**
	 * With format 0, the signature is r followed by s, each pBytes long; for example, a 32-byte
	 * field gives a 64-byte signature. Any other value gives a DER-encoded signature.
	 */
	private int signatureFormat = 0;

	/// <summary>
	/// Sets the bit size of the key.
	/// </summary>
	/// <param name="it">Bit size of the ECC key</param>
	public void setKeySize(int it)
	{
		keyParams.keySize = it;
	}

	/// <summary>
	/// Check whether the message is hashed before signing.  If false, the message is signed directly.
	/// </summary>
	public boolean isPrehashed()
	{
		return prehashed;
	}

	/**
	 * This flag selects the pre-hash EdDSA variants. While it is false, signHash and verifyHash
	 * throw for Edwards keys.
	 */
	private boolean prehashed = false;

	/// <summary>
	/// Sets whether the EdDSA methods take the hash of the message (Ed25519ph, Ed448ph): 64 bytes
	/// of SHA-512 or SHAKE256.
	/// </summary>
	public void setPrehashed(boolean prehashed)
	{
		this.prehashed = prehashed;
	}

	/// <summary>
	/// Sets the EdDSA context: a non-empty one selects Ed25519ctx for Ed25519 keys.
	/// </summary>
	public void setContext(byte[] context)
	{
		this.context = context;
	}

	/// <summary>
	/// Export ECC keys/parameters.
	/// If no key is set yet, a CNG key is created or the domain for the key size is picked.
	/// </summary>
	/// <param name="privateKey">Include private key/scalar</param>
	/// <returns>EcKeyParams to allow access to key details</returns>
	public EcKeyParams exportKeyParams(boolean privateKey) throws CryptoException
	{
		EcKeyParams ekp = null;
		// A key is generated or picked only on the first export. Later calls export the same
		// keyParams.
		if (!keyParams.isSet())
		{ // If key specification not yet set or generated...
			if (useCng)
			{
				if (!keyParams.supportsCng())
				{
					throw new ProtocolException("Cannot create key with CNG.");
				}

				initCng();
			}
			else
			{ // Pick constant domain parameters
				// This replaces keyParams with the fixed domain for keySize, so setKeySize must be
				// called first.
				keyParams = EcKeyParams.forKeySize(keyParams.keySize);
			}
		}

		// Export the key
		ekp = new EcKeyParams();
		// The caller gets a new object instead of this signer's own keyParams instance. The flag
		// decides whether the private part is included.
		ekp.copyFrom(keyParams, privateKey);

		return ekp;
	}

	private EcKeyParams keyParams = new EcKeyParams();

	/**
	 * Sets key explicitly.
	 * <p>
	 * Checks whether the ECC parameters are valid and, if so, copies the values
	 * (including a private part, if present) into the parameters of this signer.
	 * </p>
	 */
	public void setKeyParams(EcKeyParams value) throws CryptoException
	{
		// The new value is validated before anything is copied, so an invalid value leaves the
		// current key unchanged. The private part is always requested in the copy.
		if (!value.isValid(strictParams))
		{
			throw new CryptoException("Specified ECC parameters are invalid.");
		}
		else
		{
			keyParams.copyFrom(value, true);
		}
	}

	/**
	 * Signs messages using this signer.
	 * <p>
	 * Edwards keys sign the message with EdDSA; other keys sign the hash of the message.
	 * </p>
	 *
	 * @param msg	The binary data to sign.
	 * @return The computed signature.
	 * @throws CryptoException
	 */
	public byte[] signMessage(byte[] msg) throws CryptoException
	{
		byte[] sig = null;
		// Edwards keys sign the raw message, in pure or pre-hash mode depending on prehashed.
		// Other keys hash it with MessageHasher and then go through signHash.
		if (keyParams.isEdwards())
			sig = signEdDsa(msg);
		else
		{
			sig = signHash(new MessageHasher().hash(msg));
		}
		return sig;
	}

	/**
	 * Verify a signature for a given source message.
	 * @param msg	The message data to be verified.
	 * @param sig	Public key signature on the message.
	 * @return True if the signature was verified.
	 */
	public boolean verifyMessage(byte[] msg, byte[] sig) throws CryptoException
	{
		if (keyParams.isEdwards())
			return verifyEdDsa(msg, sig);
		else
		{
			return verifyHash(new MessageHasher().hash(msg), sig);
		}
	}

	/**
	 * <p>
	 * Creates a signature of the pre-hashed message data supplied.
	 * Prior to calling this, the key must be defined, private key must have been imported.
	 * </p>
	 * <p>
	 * For Edwards keys this is only supported in pre-hash mode.
	 * </p>
	 *
	 * @param hash	The digest of the message.
	 * @return The signature.
	 * @throws CryptoException
	 */
	public byte[] signHash(byte[] hash) throws CryptoException
	{
		byte[] sig = null;

		if (keyParams.isEdwards())
		{
			// signHash receives a digest, so for Edwards keys only the pre-hash mode is allowed.
			if (isPrehashed())
				sig = signEdDsa(hash);
			else
			{
				throw new ProtocolException("PureEdDSA is not supported by signHash.");
			}
		}
		else
		{
			if (hash == null)
			{
				throw new NullArgumentException("rgbHash");
			}

			// The public point must be present even for signing, and the private scalar must be
			// present as well.
			if ((keyParams.pointX == null) || (keyParams.pointY == null))
			{
				throw new CryptoException("Specified ECC parameters are invalid.");
			}

			if (keyParams.privateKey == null)
			{
				throw new CryptoException("Cannot sign without a private key.");
			}
			if (useCng)
			{
				sig = signCng(hash);
			}
			else
			{
				sig = signPlain(hash);
			}
		}
		return sig;
	}

	/**
	 * Verifies a signature on a hash value.
	 * <p>
	 * Prior to calling this, the key must be defined; the public key must have been imported.
	 * For Edwards keys this is only supported in pre-hash mode.
	 * </p>
	 *
	 * @param hash	The digest of the message.
	 * @param signature The signature.
	 * @return True if the signature was verified.
	 * @throws CryptoException
	 */
	public boolean verifyHash(byte[] hash, byte[] signature) throws CryptoException
	{
		boolean ok = false;

		if (keyParams.isEdwards())
		{
			if (isPrehashed())
				ok = verifyEdDsa(hash, signature);
			else
			{
				throw new ProtocolException("PureEdDSA is not supported by signHash.");
			}
		}
		else
		{
			if (hash == null)
			{
				throw new NullArgumentException("rgbHash");
			}

			if (signature == null)
			{
				throw new NullArgumentException("rgbSignature");
			}

			if ((keyParams.pointX == null) || (keyParams.pointY == null))
			{
				throw new CryptoException("Specified ECC parameters are invalid.");
			}

			if (useCng)
			{
				ok = verifyCng(hash, signature);
			}
			else
			{
				ok = verifyPlain(hash, signature);
			}
		}
		return ok;
	}

	private byte[] signCng(byte[] rgbHash)
	{
		throw new ProtocolException(702, "Not implemented.");
	}

	private boolean verifyCng(byte[] rgbHash, byte[] signature)
	{
		padSignatureFields(signature, keyParams.keySize);

		throw new ProtocolException(702, "Not implemented.");
	}

	/**
	 * Creates a CNG key; not implemented.
	 */
	private void initCng()
	{
		throw new ProtocolException(702, "Not implemented.");
	}

	/**
	 * Validate that the curve and the key parameters are valid
	 * @throws CryptoException
	 */
	private void validateKey() throws CryptoException
	{
		// The curve is checked before the key, so a missing curve throws "Invalid curve
		// parameters" instead of "The key is invalid".
		if ((keyParams.getCurve() == null) || (!keyParams.getCurve().isValidCurve()))
		{
			throw new CryptoException("Invalid curve parameters");
		}

		if (!keyParams.isValid(strictParams))
		{
			throw new CryptoException("The key is invalid");
		}
	}

	/**
	 * Does ECDSA signature calculation
	 * @param rgbHash the computed hash value
	 * @return the signature, r and s concatenated for signature format 0, otherwise DER-encoded
	 * @throws CryptoException
	 */
	private byte[] signPlain(byte[] rgbHash) throws CryptoException
	{
		EcCurve curve = keyParams.getCurve();
		byte[] rgbN = curve.order;
		byte[] rgbP = curve.fieldModulus;
		byte[] rgbD = keyParams.privateKey;
		byte[] rgbA = curve.coeffA;
		byte[] rgbB = curve.coeffB;
		byte[] rgbX = curve.baseX;
		byte[] rgbY = curve.baseY;
		int multiplyOption = curve.mulConst;
		int curveType = curve.fieldId;
		// Every curve value and the private scalar must be non-null and non-empty before any
		// arithmetic is done.
		if ((rgbN == null) || (rgbN.length == 0)
				|| (rgbP == null) || (rgbP.length == 0)
				|| (rgbD == null) || (rgbD.length == 0)
				|| (rgbA == null) || (rgbA.length == 0)
				|| (rgbB == null) || (rgbB.length == 0)
				|| (rgbX == null) || (rgbX.length == 0)
				|| (rgbY == null) || (rgbY.length == 0)
				)
		{
			throw new CryptoException("Bad key material.");
		}

		// Check the key params for documented properties
		validateKey();

		BigIntField mhint = new BigIntField(); // message hash
		BigIntField xint = new BigIntField(); // base point x
		BigIntField yint = new BigIntField(); // base point y
		BigIntField aint = new BigIntField();
		BigIntField bint = new BigIntField();
		BigIntField gnint = new BigIntField();
		BigIntField gpint = new BigIntField();
		BigIntField dint = new BigIntField(); // private key
		BigIntField rint = new BigIntField(); // R for signature
		BigIntField sint = new BigIntField(); // S for signature
		BigIntField r1int = new BigIntField(); // temporaries
		BigIntField r2int = new BigIntField();
		BigIntField k1int = new BigIntField(); // per-signature k
		BigIntField k2int = new BigIntField(); // inverse of k
		BigIntField tmpint = new BigIntField();

		BigIntField.fromBytes(rgbP, 0, rgbP.length, gpint);
		BigIntField.fromBytes(rgbN, 0, rgbN.length, gnint);

		EcCurve.decodeField(rgbX, gpint, xint);
		EcCurve.decodeField(rgbY, gpint, yint);
		EcCurve.decodeField(rgbA, gpint, aint);
		EcCurve.decodeField(rgbB, gpint, bint);

		// This is the byte length of the modulus, rounded up. For example, 255 bits gives (255 +
		// 7) >> 3 = 32 bytes and 448 bits gives 56 bytes.
		int pBytes = (BigIntField.bitLength(gnint) + 7) >> 3;

		BigIntField.fromBytes(rgbHash, 0, rgbHash.length, mhint);
		BigIntField.fromBytes(rgbD, 0, rgbD.length, dint);

		// The hash is reduced modulo only when DER output is requested and reduceInput is set.
		// Every other combination truncates it to the modulus bit length.
		if ((signatureFormat == 1) && (reduceInput))
		{
			// Reduce the hash value
			if (BigIntField.isGreaterOrEqual(mhint, gnint))
			{
				BigIntField.mod(mhint, gnint, tmpint);
				BigIntField.copy(mhint, tmpint);
			}
		}
		else
		{
			// Truncate the hash to the bit length
			int posDelta = (rgbHash.length << 3) - BigIntField.bitLength(gnint);
			if (posDelta > 0)
			{
				BigIntField.shiftRight(mhint, posDelta);
			}
		}

		// The loop repeats with a fresh k until r is nonzero, because a zero r is not usable in a
		// signature.
		do // if R comes out 0, then try again
		{
			// Draw 64 bits more than the modulus before reducing, so that k is uniform
			BigIntField.setRandom(k1int, ((pBytes + 3) >> 2) + 2);
			BigIntField.mod(k1int, gnint, tmpint);

			// A zero k has no inverse for the S step below, so k is forced to 1 in that case
			// instead of being drawn again.
			if (BigIntField.isZero(tmpint))
			{
				BigIntField.addInt(tmpint, 1, k1int);
			}
			else
			{
				BigIntField.copy(k1int, tmpint);
			}

			// Only these two field ids are handled; any other id throws before a signature is
			// produced.
			if (curveType == EcCurve.PRIME_FIELD)
			{
				EcMath.scalarMulPrime(xint, yint, gpint, aint, k1int, multiplyOption, r1int, r2int);
			}
			else if (curveType == EcCurve.BINARY_FIELD)
			{
				EcMath.scalarMulBinary(xint, yint, aint, bint, gpint, k1int, multiplyOption, r1int, r2int);
			}
			else
			{
				throw new CryptoException("Unsupported field");
			}

			BigIntField.mod(r1int, gnint, rint);
		} while (BigIntField.isZero(rint));

		// S = k**-1 * (m + d*R)
		BigIntField.modInverse(k1int, gnint, tmpint, k2int);
		BigIntField.multiply(dint, rint, r2int);
		BigIntField.add(r2int, mhint, r1int);
		BigIntField.multiply(r1int, k2int, r2int);
		BigIntField.mod(r2int, gnint, sint);

		// r and s are both written at the fixed width pBytes, so format 0 always gives two equal
		// halves. verifyPlain relies on that when it splits a non-DER signature down the middle.
		byte[] rp = EcMath.toBytes(rint, pBytes);
		byte[] sp = EcMath.toBytes(sint, pBytes);

		byte[] sig;

		if (signatureFormat == 0)
		{
			// Return new concatenation
			sig = new byte[rp.length + sp.length];
			System.arraycopy(rp, 0, sig, 0, rp.length);
			System.arraycopy(sp, 0, sig, rp.length, sp.length);
		}
		else
		{
			// DER-encode and return
			sig = CryptoUtil.encodeSignature(rp, sp);
		}
		return sig;
	}

	private boolean verifyPlain(byte[] rgbHash, byte[] rgbSignature) throws CryptoException
	{
		EcCurve curve = keyParams.getCurve();

		// Check the key params for documented properties
		validateKey();

		// Extract the R and S values from the supplied signature, which can be DER or fixed-length
		SignatureParts sped = new SignatureParts();

		// DER parsing is tried first. If it fails, the bytes are taken as r followed by s, with r
		// = floor(n / 2) bytes and s the rest. For example, 64 bytes gives 32 and 32, and 65 bytes
		// gives 32 and 33. Only an empty signature makes len2 zero, and that returns false.
		boolean derParsed = CryptoUtil.parseSignature(rgbSignature, sped);
		if (!derParsed)
		{
			// Split into two halves if not DER
			int len1 = rgbSignature.length >> 1;
			int len2 = rgbSignature.length - len1;
			if (len2 <= 0)
			{
				return false;
			}

			sped.r = new byte[len1];
			sped.s = new byte[len2];

			System.arraycopy(rgbSignature, 0, sped.r, 0, sped.r.length);
			System.arraycopy(rgbSignature, sped.r.length, sped.s, 0, sped.s.length);
		}

		byte[] rgbN = curve.order;
		byte[] rgbP = curve.fieldModulus;
		byte[] rgbA = curve.coeffA;
		byte[] rgbB = curve.coeffB;
		byte[] rgbX = curve.baseX;
		byte[] rgbY = curve.baseY;

		byte[] rgbQX = keyParams.pointX;
		byte[] rgbQY = keyParams.pointY;

		int multiplyOption = curve.mulConst;
		int curveType = curve.fieldId;

		if ((rgbN == null) || (rgbN.length == 0)
				|| (rgbP == null) || (rgbP.length == 0)
				|| (rgbA == null) || (rgbA.length == 0)
				|| (rgbB == null) || (rgbB.length == 0)
				|| (rgbX == null) || (rgbX.length == 0)
				|| (rgbY == null) || (rgbY.length == 0)
				|| (rgbQX == null) || (rgbQX.length == 0)
				|| (rgbQY == null) || (rgbQY.length == 0)
				)
		{
			throw new CryptoException("Bad key material.");
		}

		BigIntField mhint = new BigIntField(); // message hash
		BigIntField cxint = new BigIntField(); // base point x
		BigIntField cyint = new BigIntField(); // base point y
		BigIntField aint = new BigIntField();
		BigIntField bint = new BigIntField();
		BigIntField gnint = new BigIntField();
		BigIntField gpint = new BigIntField();
		BigIntField pxint = new BigIntField(); // public key x
		BigIntField pyint = new BigIntField(); // public key y
		BigIntField rint = new BigIntField(); // R
		BigIntField sint = new BigIntField(); // S
		BigIntField k1int = new BigIntField(); // inverse of S
		BigIntField r1int = new BigIntField(); // temporaries
		BigIntField uint = new BigIntField();
		BigIntField r2int = new BigIntField();
		BigIntField vint = new BigIntField();
		BigIntField w1int = new BigIntField();
		BigIntField w2int = new BigIntField();
		BigIntField tmpint = new BigIntField();

		BigIntField.fromBytes(rgbP, 0, rgbP.length, gpint);
		BigIntField.fromBytes(rgbN, 0, rgbN.length, gnint);

		EcCurve.decodeField(rgbX, gpint, cxint);
		EcCurve.decodeField(rgbY, gpint, cyint);
		EcCurve.decodeField(rgbA, gpint, aint);
		EcCurve.decodeField(rgbB, gpint, bint);

		int pBytes = (BigIntField.bitLength(gpint) + 7) >> 3;

		// If either public coordinate is longer than the field's byte length, the method returns
		// false without looking at the signature.
		if ((rgbQX.length <= pBytes) && (rgbQY.length <= pBytes))
		{
			// Get the public key to check the signature
			EcCurve.decodeField(rgbQX, gpint, pxint);
			EcCurve.decodeField(rgbQY, gpint, pyint);

			BigIntField.fromBytes(rgbHash, 0, rgbHash.length, mhint);

			BigIntField.fromBytes(sped.r, 0, sped.r.length, rint);
			BigIntField.fromBytes(sped.s, 0, sped.s.length, sint);

			// Reduction happens only for a fixed-length signature with reduceInput set. A DER
			// signature always has its hash truncated instead.
			if ((!derParsed) && (reduceInput))
			{
				// Reduce the hash value
				if (BigIntField.isGreaterOrEqual(mhint, gnint))
				{
					BigIntField.mod(mhint, gnint, tmpint);
					BigIntField.copy(mhint, tmpint);
				}
			}
			else
			{
				// Truncate the hash to the bit length
				int posDelta = (rgbHash.length << 3) - BigIntField.bitLength(gnint);
				if (posDelta > 0)
				{
					BigIntField.shiftRight(mhint, posDelta);
				}
			}

			// R and S must be nonzero and in range
			if ((!BigIntField.isGreaterOrEqual(rint, gnint)) && (!BigIntField.isGreaterOrEqual(sint, gnint))
					&& (!BigIntField.isZero(rint)) && (!BigIntField.isZero(sint)))
			{
				// w1 = m/s, w2 = r/s
				BigIntField.modInverse(sint, gnint, tmpint, k1int);
				BigIntField.multiply(k1int, mhint, tmpint);
				BigIntField.mod(tmpint, gnint, w1int);
				BigIntField.multiply(k1int, rint, tmpint);
				BigIntField.mod(tmpint, gnint, w2int);

				// w1 * G + w2 * Q
				if (curveType == EcCurve.PRIME_FIELD)
				{
					EcMath.scalarMulPrime(cxint, cyint, gpint, aint, w1int, multiplyOption, r1int, uint);
					EcMath.scalarMulPrime(pxint, pyint, gpint, aint, w2int, multiplyOption, r2int, vint);
					EcMath.addPrime(r1int, uint, r2int, vint, gpint, aint, multiplyOption, cxint, cyint);
				}
				else if (curveType == EcCurve.BINARY_FIELD)
				{
					EcMath.scalarMulBinary(cxint, cyint, aint, bint, gpint, w1int, multiplyOption, r1int, uint);
					EcMath.scalarMulBinary(pxint, pyint, aint, bint, gpint, w2int, multiplyOption, r2int, vint);
					EcMath.addBinary(r1int, uint, r2int, vint, aint, gpint, multiplyOption, cxint, cyint);
				}
				else
				{
					throw new CryptoException("Unsupported field");
				}

				// An empty x from the combined point is treated as a failed verification.
				if (cxint.wordCount == 0)
				{
					return false;
				}

				BigIntField.mod(cxint, gnint, tmpint);

				return BigIntField.isEqual(tmpint, rint);
			}
			return false;
		}
		return false;
	}

	/**
	 * Derives a shared secret agreed by both parties, given a private key
	 * and a public key belonging to the other side.
	 * @param myPrivate The big-endian private scalar.
	 * @param keyExch	The key exchange parameters holding the public key of the other side.
	 * @param blinding True to scale the private scalar when the curve cofactor is above one.
	 * @return the derived secret.
	 * @throws CryptoException
	 */
	public static byte[] deriveSharedSecret(byte[] myPrivate, EcKeyParams keyExch, boolean blinding) throws CryptoException
	{
		// X25519 and X448 keys bypass the curve arithmetic below and use the public key bytes
		// directly. The secret is always 32 bytes for X25519 and 56 bytes for X448.
		if (keyExch.isX25519())
		{
			byte[] actual = new byte[32];
			EdPointOps.x25519(myPrivate, keyExch.publicKey, actual);
			return actual;
		}
		else if (keyExch.isX448())
		{
			byte[] actual = new byte[56];
			EdPointOps.x448(myPrivate, keyExch.publicKey, actual);
			return actual;
		}

		EcCurve curve1 = keyExch.getCurve();
		byte[] rgbQX = keyExch.pointX;
		byte[] rgbQY = keyExch.pointY;

		byte[] rgbDB = myPrivate;

		byte[] rgbN = curve1.order;
		byte[] rgbP = curve1.fieldModulus;
		byte[] rgbA = curve1.coeffA;
		byte[] rgbB = curve1.coeffB;

		int multiplyOption = curve1.mulConst;
		int curveType = curve1.fieldId;

		BigIntField pxint = new BigIntField(); // public point x
		BigIntField pyint = new BigIntField(); // public point y
		BigIntField aint = new BigIntField();
		BigIntField bint = new BigIntField();
		BigIntField gnint = new BigIntField();
		BigIntField gpint = new BigIntField();
		BigIntField dint = new BigIntField(); // private scalar
		BigIntField rint = new BigIntField(); // computed point x
		BigIntField r1int = new BigIntField(); // computed point y

		BigIntField.fromBytes(rgbQX, 0, rgbQX.length, pxint);
		BigIntField.fromBytes(rgbQY, 0, rgbQY.length, pyint);

		BigIntField.fromBytes(rgbN, 0, rgbN.length, gnint);

		BigIntField.fromBytes(rgbDB, 0, rgbDB.length, dint);

		BigIntField.fromBytes(rgbP, 0, rgbP.length, gpint);
		BigIntField.fromBytes(rgbA, 0, rgbA.length, aint);
		BigIntField.fromBytes(rgbB, 0, rgbB.length, bint);

		// Blinding scales the private scalar only when it is requested and the curve cofactor is
		// above one. The original value is kept in k2int and added to the scalar repeatedly.
		if (blinding)
		{
			if (curve1.cofactor > 1)
			{
				BigIntField k2int = new BigIntField();
				BigIntField.copy(k2int, dint);
				for (int i = 1; i < curve1.cofactor; i++)
					BigIntField.add(dint, k2int, dint);
			}
		}

		// Multiply the private number by the given public point
		if (curveType == EcCurve.PRIME_FIELD)
		{
			EcMath.scalarMulPrime(pxint, pyint, gpint, aint, dint, multiplyOption, rint, r1int);
		}
		else if (curveType == EcCurve.BINARY_FIELD)
		{
			EcMath.scalarMulBinary(pxint, pyint, aint, bint, gpint, dint, multiplyOption, rint, r1int);
		}
		else
		{
			throw new CryptoException("Unsupported field");
		}

		// The x coordinate is serialized at its full word width, which is 4 bytes per word, and
		// then trimmed to the curve's byte length. For a 255-bit curve fb is 32; if 36 bytes come
		// out, the first 4 are dropped and the low-order 32 are kept.
		byte[] seX = EcMath.toBytes(rint, rint.wordCount * 4);

		// Calculate desired secret length aligned with key
		int fb = (curve1.bitLength() + 7) >>> 3;
		// Keep only the low-order bytes if too long
		if (seX.length > fb)
		{
			byte[] seY = new byte[fb];
			System.arraycopy(seX, seX.length - fb, seY, 0, fb);
			seX = seY;
		}

		return seX;
	}

	/**
	 * Signature using the EdDSA algorithm with the private key of this signer.
	 * @param msgIn	The binary data to sign.
	 * @return The computed signature.
	 * @throws CryptoException
	 */
	public byte[] signEdDsa(byte[] msgIn) throws CryptoException
	{
		byte[] sig = null;

		if (useCng)
		{
			throw new CryptoException("EdDSA is not available in CNG.");
		}
		else if ((keyParams.privateSeed == null) || (keyParams.publicKey == null)
				|| (keyParams.privateSeed.length != keyParams.publicKey.length))
		{
			throw new CryptoException("Bad key material.");
		}

		if (keyParams.isEd25519())
		{
			sig = new byte[64];

			if (prehashed)
			{
				ed25519phSign(msgIn, 0, msgIn.length, true, context, keyParams.publicKey, keyParams.privateSeed, sig);
			}
			else
			{
				// An empty context selects plain Ed25519 and a non-empty one selects the ctx
				// variant. For Ed448 the context is always hashed, even when it is empty.
				if ((context == null) || (context.length == 0))
				{
					ed25519Sign(msgIn, 0, msgIn.length, keyParams.publicKey, keyParams.privateSeed, sig);
				}
				else
				{
					ed25519ctxSign(msgIn, 0, msgIn.length, context, keyParams.publicKey, keyParams.privateSeed, sig);
				}
			}
		}
		else if (keyParams.isEd448())
		{
			sig = new byte[114];

			if (prehashed)
			{
				ed448phSign(msgIn, 0, msgIn.length, true, context, keyParams.publicKey, keyParams.privateSeed, sig);
			}
			else
			{
				ed448Sign(msgIn, 0, msgIn.length, context, keyParams.publicKey, keyParams.privateSeed, sig);
			}
		}
		else
		{
			throw new CryptoException("Bad key material.");
		}
		return sig;
	}

	/**
	 * Verification using the EdDSA algorithm with the public key of this signer.
	 *
	 * @param msgIn	Raw message bytes
	 * @param sigIn	Public key signature.
	 * @return True if the signature was verified.
	 * @throws CryptoException
	 */
	public boolean verifyEdDsa(byte[] msgIn, byte[] sigIn) throws CryptoException
	{
		boolean verified = false;

		if (useCng)
		{
			throw new CryptoException("EdDSA is not available in CNG.");
		}
		else if ((keyParams.publicKey == null) || (keyParams.publicKey.length != keyParams.getEncodedLength()))
		{
			return false;
		}

		if (keyParams.isEd25519())
		{
			if (sigIn.length != 64)
			{
				return false;
			}

			if (prehashed)
			{
				verified = ed25519phVerify(msgIn, 0, msgIn.length, true, context, keyParams.publicKey, sigIn);
			}
			else
			{
				if ((context != null) && (context.length != 0))
				{
					verified = ed25519ctxVerify(msgIn, 0, msgIn.length, context, keyParams.publicKey, sigIn);
				}
				else
				{
					verified = ed25519Verify(msgIn, 0, msgIn.length, keyParams.publicKey, sigIn);
				}
			}
		}
		else if (keyParams.isEd448())
		{
			if (sigIn.length != 114)
			{
				return false;
			}

			if (isPrehashed())
			{
				verified = ed448phVerify(msgIn, 0, msgIn.length, true, context, keyParams.publicKey, sigIn);
			}
			else
			{
				verified = ed448Verify(msgIn, 0, msgIn.length, context, keyParams.publicKey, sigIn);
			}
		}
		else
		{
			return false;
		}
		return verified;
	}

	/**
	 * <p>
	 * Static method to ensure that the two signature fields are the correct length.
	 * </p>
	 *
	 * @param signature	Raw signature input
	 * @param keySize   Desired field size, in bits.
	 * @return The padded fields concatenated if the signature parses as DER, else the input signature.
	 */
	protected static byte[] padSignatureFields(byte[] signature, int keySize)
	{
		// A signature that is not DER is returned unchanged. A DER signature is rewritten as r
		// followed by s, each padded to paddedLength(keySize).
		byte[] newsig = signature;

		SignatureParts sped = new SignatureParts();
		boolean derParsed = CryptoUtil.parseSignature(signature, sped);
		if (!derParsed)
		{
			return signature;
		}

		// Pad as needed
		int newlen = EcKeyParams.paddedLength(keySize);
		sped.r = EcKeyParams.padTo(sped.r, newlen);
		sped.s = EcKeyParams.padTo(sped.s, newlen);

		// Return new concatenation
		newsig = new byte[sped.r.length + sped.s.length];
		System.arraycopy(sped.r, 0, newsig, 0, sped.r.length);
		System.arraycopy(sped.s, 0, newsig, sped.r.length, sped.s.length);

		return newsig;
	}

	/**
	 * <p>
	 * Re-encode the given ECC signature in DER form.
	 * </p>
	 * <p>
	 * Note that this method accepts fixed-length signatures concatenating
	 * two equal segments.
	 * </p>
	 *
	 * @param signature	The input signature in compact form.
	 * @return The signature converted to DER form.
	 */
	protected static byte[] reencodeSignature(byte[] signature)
	{
		// Find the R and S portions of the signature
		byte[] r1 = new byte[signature.length / 2];
		// Each half is signature.length / 2 bytes long. With 64 bytes that is 32 and 32; with 65
		// bytes the final byte falls into neither half.
		byte[] s1 = new byte[r1.length];
		System.arraycopy(signature, 0, r1, 0, r1.length);
		System.arraycopy(signature, r1.length, s1, 0, s1.length);

		return CryptoUtil.encodeSignature(r1, s1);
	}

	static private final byte[] dom2PrefixEd25519 =
		{ (byte) 0x53, (byte) 0x69, (byte) 0x67, (byte) 0x45, (byte) 0x64, (byte) 0x32, (byte) 0x35, (byte) 0x35, (byte) 0x31, (byte) 0x39, (byte) 0x20, (byte) 0x6e, (byte) 0x6f, (byte) 0x20, (byte) 0x45, (byte) 0x64, (byte) 0x32, (byte) 0x35, (byte) 0x35, (byte) 0x31, (byte) 0x39, (byte) 0x20, (byte) 0x63, (byte) 0x6f, (byte) 0x6c, (byte) 0x6c, (byte) 0x69, (byte) 0x73, (byte) 0x69, (byte) 0x6f, (byte) 0x6e, (byte) 0x73, (byte) 0x00 };

	/**
	 * These bytes match dom2PrefixEd25519 except for the final byte. The pre-hash variants use
	 * this table for both signing and verifying.
	 */
	static private final byte[] dom2PrefixEd25519Ph =
		{ (byte) 0x53, (byte) 0x69, (byte) 0x67, (byte) 0x45, (byte) 0x64, (byte) 0x32, (byte) 0x35, (byte) 0x35, (byte) 0x31, (byte) 0x39, (byte) 0x20, (byte) 0x6e, (byte) 0x6f, (byte) 0x20, (byte) 0x45, (byte) 0x64, (byte) 0x32, (byte) 0x35, (byte) 0x35, (byte) 0x31, (byte) 0x39, (byte) 0x20, (byte) 0x63, (byte) 0x6f, (byte) 0x6c, (byte) 0x6c, (byte) 0x69, (byte) 0x73, (byte) 0x69, (byte) 0x6f, (byte) 0x6e, (byte) 0x73, (byte) 0x01 };

	static private final byte[] dom4PrefixEd448 =
		{ (byte) 0x53, (byte) 0x69, (byte) 0x67, (byte) 0x45, (byte) 0x64, (byte) 0x34, (byte) 0x34, (byte) 0x38, (byte) 0x00 };

	static private final byte[] dom4PrefixEd448Ph =
		{ (byte) 0x53, (byte) 0x69, (byte) 0x67, (byte) 0x45, (byte) 0x64, (byte) 0x34, (byte) 0x34, (byte) 0x38, (byte) 0x01 };

	static private final byte[] labelDerive =
		{
			(byte) 0x64, (byte) 0x65, (byte) 0x72, (byte) 0x69, (byte) 0x76, (byte) 0x65, (byte) 0x70, (byte) 0x6b };

	static private final byte[] labelSignOnce =
		{
			(byte) 0x73, (byte) 0x69, (byte) 0x67, (byte) 0x6e, (byte) 0x6f, (byte) 0x6e, (byte) 0x63, (byte) 0x65 };

	private static byte[] emptyBytes = { };

	private int pendingCount = 0;
	private int offset = 0;
	private int blockSize = 256;
	private int stateCode = 0;

	private int encodingVersion = 2;
	private int modeFlag = 0;

	private boolean enabled = false;
	private boolean defaultTrue = true;

	private boolean secondFlag = false;

	// EdDSA context, empty by default
	private byte[] context = emptyBytes;

	// Utilities for Ed25519

	private static void ed25519Sign(byte[] message, int off, int len, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException
	{
		if (privateKey.length != 32 || publicKey.length != 32)
		{
			throw new CryptoException("Bad key parameter length");
		}
		if (sig.length < 64)
		{
			throw new CryptoException("Bad signature parameter length");
		}

		Ed25519Point sct = new Ed25519Point();
		Digest dgLong = CryptoUtil.newDigest("SHA512");
		byte[] dgh = dgLong.hashBytes(privateKey, 0, privateKey.length);

		// This clamps the scalar half of the key hash. It clears the low 3 bits of byte 0, clears
		// the top bit of byte 31 and sets the bit just below it.
		dgh[0] &= (byte) 0xF8;
		dgh[31] = (byte) ((dgh[31] & 0x3F) | 0x40);

		dgLong.reset();
		// The nonce hash covers bytes 32 to 63 of the key hash followed by the message. Changing
		// which half is used here would break compatibility with other Ed25519 signers.
		dgLong.absorb(dgh, 32, 32, dgh, 32);
		dgLong.update(message, off, len);
		byte[] signBytes = CryptoUtil.finish(dgLong);

		EdPointOps.reduceHash(signBytes);

		EdPointOps.multiplyBase(sct, signBytes);

		// r must be written into sig before the second hash, because that hash reads sig bytes 0
		// to 31 as the encoding of r.
		EdPointOps.encodePoint(sig, sct); // bytes 0-31 hold r

		dgLong.reset();

		dgLong.absorb(sig, 0, 32, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 32, publicKey, 0); // encoding of A
		dgLong.update(message, off, len);

		byte[] hramBytes = CryptoUtil.finish(dgLong);
		EdPointOps.reduceHash(hramBytes);

		// S is written at offset 32, which fills the second half of the 64-byte signature.
		EdPointOps.computeResponse(sig, 32, hramBytes, dgh, signBytes);
	}

	private static void ed25519ctxSign(byte[] message, int off, int len, byte[] ctx, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException
	{
		if (privateKey.length != 32 || publicKey.length != 32)
		{
			throw new CryptoException("Bad key parameter length");
		}
		// The context must be 1 to 255 bytes long here. signEdDsa sends an empty context to
		// ed25519Sign instead.
		if (ctx.length == 0 || ctx.length > 255)
		{
			throw new CryptoException("Bad context parameter length");
		}
		if (sig.length < 64)
		{
			throw new CryptoException("Bad signature parameter length");
		}

		Ed25519Point sct = new Ed25519Point();
		Digest dgLong = CryptoUtil.newDigest("SHA512");

		byte[] dgh = dgLong.digestOf(privateKey);
		dgh[0] &= (byte) 0xF8;
		dgh[31] = (byte) ((dgh[31] & 0x3F) | 0x40);

		dgLong.reset(); // now start second phase
		// The prefix, the length byte or bytes and the context go in front of both hashes, in this
		// order. The verifier rebuilds them in the same order, so any change has to be made on
		// both sides.
		dgLong.absorb(dom2PrefixEd25519, 0, dom2PrefixEd25519.length, dom2PrefixEd25519, 0);

		byte[] clen = ByteUtil.lengthPrefix(ctx.length);
		dgLong.absorb(clen, 0, clen.length, clen, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(dgh, 32, 32, dgh, 32);
		dgLong.update(message, off, len);

		byte[] signBytes = CryptoUtil.finish(dgLong);

		EdPointOps.reduceHash(signBytes);

		EdPointOps.multiplyBase(sct, signBytes);

		EdPointOps.encodePoint(sig, sct); // bytes 0-31 hold r

		dgLong.reset();

		dgLong.absorb(dom2PrefixEd25519, 0, dom2PrefixEd25519.length, dom2PrefixEd25519, 0);

		dgLong.absorb(clen, 0, clen.length, clen, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(sig, 0, 32, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 32, publicKey, 0); // encoding of A
		dgLong.update(message, off, len);

		byte[] hramBytes = CryptoUtil.finish(dgLong);
		EdPointOps.reduceHash(hramBytes);

		EdPointOps.computeResponse(sig, 32, hramBytes, dgh, signBytes);
	}

	private static void ed25519phSign(byte[] message, int off, int len, Boolean ph, byte[] ctx, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException
	{
		if (privateKey.length != 32 || publicKey.length != 32)
		{
			throw new CryptoException("Bad key parameter length");
		}
		// Unlike the ctx variant, pre-hash mode accepts an empty context, so the allowed length is
		// 0 to 255 bytes.
		if (ctx.length > 255)
		{
			throw new CryptoException("Bad context parameter length");
		}
		if (sig.length < 64)
		{
			throw new CryptoException("Bad signature parameter length");
		}

		Ed25519Point sct = new Ed25519Point();
		Digest dgLong = CryptoUtil.newDigest("SHA512");

		byte[] msgs;
		// With ph set, the input must already be a 64-byte digest and is copied as given.
		// Otherwise the message is hashed here first, and the digest is reset so the key hash
		// starts clean.
		if (ph)
		{
			if (len != 64)
			{
				throw new CryptoException("Bad message hash length");
			}
			msgs = new byte[len]; // use the supplied hash
			System.arraycopy(message, off, msgs, 0, len);
		}
		else
		{
			msgs = dgLong.hashBytes(message, off, len);
			dgLong.reset();
		}

		byte[] dgh = dgLong.hashBytes(privateKey, 0, privateKey.length);

		dgh[0] &= (byte) 0xF8;
		dgh[31] = (byte) ((dgh[31] & 0x3F) | 0x40);

		dgLong.reset(); // now start second phase
		dgLong.absorb(dom2PrefixEd25519Ph, 0, dom2PrefixEd25519Ph.length, dom2PrefixEd25519Ph, 0);

		byte[] clen = ByteUtil.lengthPrefix(ctx.length);
		dgLong.absorb(clen, 0, clen.length, clen, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(dgh, 32, 32, dgh, 32);
		dgLong.update(msgs, 0, msgs.length);

		byte[] signBytes = CryptoUtil.finish(dgLong);

		EdPointOps.reduceHash(signBytes);

		EdPointOps.multiplyBase(sct, signBytes);

		EdPointOps.encodePoint(sig, sct); // bytes 0-31 hold r

		dgLong.reset();

		dgLong.absorb(dom2PrefixEd25519Ph, 0, dom2PrefixEd25519Ph.length, dom2PrefixEd25519Ph, 0);

		dgLong.absorb(clen, 0, clen.length, clen, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(sig, 0, 32, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 32, publicKey, 0); // encoding of A
		dgLong.update(msgs, 0, msgs.length);

		byte[] hramBytes = CryptoUtil.finish(dgLong);
		EdPointOps.reduceHash(hramBytes);

		EdPointOps.computeResponse(sig, 32, hramBytes, dgh, signBytes);
	}

	private static Boolean ed25519Verify(byte[] message, int off, int len, byte[] publicKey, byte[] sig) throws CryptoException
	{
		if (publicKey.length != 32)
		{
			throw new CryptoException("Bad public key parameter length");
		}
		if (sig.length != 64)
		{
			throw new CryptoException("Bad signature parameter length");
		}

		Ed25519Point sct = new Ed25519Point();
		Ed25519AffinePoint sch = new Ed25519AffinePoint();
		Digest dgLong = CryptoUtil.newDigest("SHA512");

		// S must have its top three bits clear. A signature without them is rejected before the
		// public key is decoded.
		if ((sig[63] & 0xE0) != 0) // require high-order zeroes
		{
			return false;
		}
		// A public key that does not decode to a point fails verification rather than throwing.
		if (!EdPointOps.decodePoint(sct, publicKey))
		{
			return false;
		}

		byte[] signBytes;

		byte[] sss = new byte[32];
		System.arraycopy(sig, 32, sss, 0, 32);

		dgLong.absorb(sig, 0, 32, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 32, publicKey, 0); // encoding of A
		dgLong.update(message, off, len);
		signBytes = CryptoUtil.finish(dgLong);

		EdPointOps.reduceHash(signBytes);

		EdPointOps.computeR(sch, signBytes, sct, sss);

		byte[] rr1 = new byte[32];
		EdPointOps.encodePoint(rr1, sch);

		for (int i = 0; i < 32; i++) // compare computed r to original r
		{
			if (rr1[i] != sig[i])
			{
				return false;
			}
		}

		return true;
	}

	private static Boolean ed25519ctxVerify(byte[] message, int off, int len, byte[] ctx, byte[] publicKey, byte[] sig) throws CryptoException
	{
		if (publicKey.length != 32)
		{
			throw new CryptoException("Bad public key parameter length");
		}
		if (sig.length != 64)
		{
			throw new CryptoException("Bad signature parameter length");
		}
		if (ctx.length == 0 || ctx.length > 255)
		{
			throw new CryptoException("Bad context parameter length");
		}

		Ed25519Point sct = new Ed25519Point();
		Ed25519AffinePoint sch = new Ed25519AffinePoint();
		Digest dgLong = CryptoUtil.newDigest("SHA512");

		if ((sig[63] & 0xE0) != 0) // require high-order zeroes
		{
			return false;
		}
		if (!EdPointOps.decodePoint(sct, publicKey))
		{
			return false;
		}

		byte[] signBytes;

		byte[] sss = new byte[32];
		System.arraycopy(sig, 32, sss, 0, 32);

		byte[] cDat = ByteUtil.lengthPrefix(ctx.length);

		dgLong.absorb(dom2PrefixEd25519, 0, dom2PrefixEd25519.length, dom2PrefixEd25519, 0);

		dgLong.absorb(cDat, 0, cDat.length, cDat, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(sig, 0, 32, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 32, publicKey, 0); // encoding of A
		dgLong.update(message, off, len);
		signBytes = CryptoUtil.finish(dgLong);

		EdPointOps.reduceHash(signBytes);

		EdPointOps.computeR(sch, signBytes, sct, sss);

		byte[] rr1 = new byte[32];
		EdPointOps.encodePoint(rr1, sch);

		for (int i = 0; i < 32; i++) // compare computed r to original r
		{
			if (rr1[i] != sig[i])
			{
				return false;
			}
		}

		return true;
	}

	private static Boolean ed25519phVerify(byte[] message, int off, int len, Boolean ph, byte[] ctx, byte[] publicKey, byte[] sig) throws CryptoException
	{
		if (publicKey.length != 32)
		{
			throw new CryptoException("Bad public key parameter length");
		}
		if (sig.length != 64)
		{
			throw new CryptoException("Bad signature parameter length");
		}
		if (ctx.length > 255)
		{
			throw new CryptoException("Bad context parameter length");
		}

		Ed25519Point sct = new Ed25519Point();
		Ed25519AffinePoint sch = new Ed25519AffinePoint();

		if ((sig[63] & 0xE0) != 0) // require high-order zeroes
		{
			return false;
		}
		if (!EdPointOps.decodePoint(sct, publicKey))
		{
			return false;
		}

		Digest dgLong = CryptoUtil.newDigest("SHA512");

		byte[] msgs;
		if (ph)
		{
			if (len != 64)
			{
				throw new CryptoException("Bad message hash length");
			}
			msgs = new byte[len]; // use the supplied hash
			System.arraycopy(message, off, msgs, 0, len);
		}
		else
		{
			msgs = dgLong.hashBytes(message, off, len);
			dgLong.reset();
		}

		byte[] signBytes;

		byte[] sss = new byte[32];
		System.arraycopy(sig, 32, sss, 0, 32);

		byte[] cDat = ByteUtil.lengthPrefix(ctx.length);

		dgLong.absorb(dom2PrefixEd25519Ph, 0, dom2PrefixEd25519Ph.length, dom2PrefixEd25519Ph, 0);

		dgLong.absorb(cDat, 0, cDat.length, cDat, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(sig, 0, 32, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 32, publicKey, 0); // encoding of A

		dgLong.update(msgs, 0, msgs.length);

		signBytes = CryptoUtil.finish(dgLong);
		EdPointOps.reduceHash(signBytes);

		EdPointOps.computeR(sch, signBytes, sct, sss);

		byte[] rr1 = new byte[32];
		EdPointOps.encodePoint(rr1, sch);

		for (int i = 0; i < 32; i++) // compare computed r to original r
		{
			if (rr1[i] != sig[i])
			{
				return false;
			}
		}

		return true;
	}

	// Utilities for Ed448

	private static void ed448Sign(byte[] message, int off, int len, byte[] ctx, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException
	{
		if (privateKey.length != 57 || publicKey.length != 57)
		{
			throw new CryptoException("Bad key parameter length");
		}
		if (ctx.length > 255)
		{
			throw new CryptoException("Bad context parameter length");
		}
		if (sig.length != 114)
		{
			throw new CryptoException("Bad signature parameter length");
		}

		Ed448AffinePoint sct = new Ed448AffinePoint();
		ShakeDigest dgLong = new ShakeDigest();
		// The SHAKE output length is set in bits: 912 bits = 114 bytes. Bytes 0 to 56 feed the
		// scalar, and bytes 57 to 113 are the nonce prefix absorbed below.
		dgLong.init(912); // 114<<3
		byte[] dgh = dgLong.hashBytes(privateKey, 0, 57);

		// This clamps the Ed448 scalar. It clears the low 2 bits of byte 0 and sets the top bit of
		// byte 55; byte 56 is left as hashed.
		dgh[0] &= (byte) 0xFc;
		dgh[55] |= (byte) 0x80;

		int[] dsc = new int[14];
		EdPointOps.decodeScalar(dsc, dgh);

		dgLong.reset();
		// The digest is initialized again after reset, so every hash in this method produces the
		// same 114-byte length.
		dgLong.init(912);

		dgLong.absorb(dom4PrefixEd448, 0, dom4PrefixEd448.length, dom4PrefixEd448, 0);

		byte[] cDat = ByteUtil.lengthPrefix(ctx.length);
		dgLong.absorb(cDat, 0, cDat.length, cDat, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(dgh, 57, 57, dgh, 57);
		dgLong.update(message, off, len);

		byte[] signBytes = CryptoUtil.finish(dgLong);

		int[] sx1 = new int[14];

		EdPointOps.decodeWide(sx1, signBytes, signBytes.length);

		EdPointOps.multiplyBase(sct, sx1);

		EdPointOps.encodePoint(sig, sct); // bytes 0-56 hold r

		dgLong.reset();
		dgLong.init(912);

		dgLong.absorb(dom4PrefixEd448, 0, dom4PrefixEd448.length, dom4PrefixEd448, 0);

		dgLong.absorb(cDat, 0, cDat.length, cDat, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(sig, 0, 57, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 57, publicKey, 0); // encoding of A
		dgLong.update(message, off, len);

		signBytes = CryptoUtil.finish(dgLong);

		int[] sx2 = new int[14];
		EdPointOps.decodeWide(sx2, signBytes, signBytes.length);

		EdPointOps.scalarMulAdd(sx1, 14, sx2, 14, dsc, 14, -1);

		signBytes = new byte[56];

		// S fills bytes 57 to 112 and the final byte is zeroed, which gives the 114-byte layout
		// that ed448Verify checks.
		EdPointOps.encodeScalar448(signBytes, sx1, 56);
		System.arraycopy(signBytes, 0, sig, 57, 56);
		sig[113] = 0; // last byte is zero
	}

	private static void ed448phSign(byte[] message, int off, int len, Boolean ph, byte[] ctx, byte[] publicKey, byte[] privateKey, byte[] sig) throws CryptoException
	{
		if (privateKey.length != 57 || publicKey.length != 57)
		{
			throw new CryptoException("Bad key parameter length");
		}
		if (ctx.length > 255)
		{
			throw new CryptoException("Bad context parameter length");
		}
		if (sig.length != 114)
		{
			throw new CryptoException("Bad signature parameter length");
		}

		Ed448AffinePoint sct = new Ed448AffinePoint();
		ShakeDigest dgLong = new ShakeDigest();

		byte[] msgs;
		if (ph)
		{
			if (len != 64)
			{
				throw new CryptoException("Bad message hash length");
			}
			msgs = new byte[len]; // use the supplied hash
			System.arraycopy(message, off, msgs, 0, len);
		}
		else
		{
			// Without ph, the message is first hashed to 64 bytes (512 bits), so both branches
			// pass a 64-byte msgs on. The digest is then set back to 114 bytes for the key hash.
			dgLong.init(512); // 64<<3
			msgs = dgLong.hashBytes(message, off, len);
		}

		dgLong.reset();
		dgLong.init(912); // 114<<3

		byte[] dgh = dgLong.hashBytes(privateKey, 0, 57);

		dgh[0] &= (byte) 0xFc;
		dgh[55] |= (byte) 0x80;

		int[] dsc = new int[14];
		EdPointOps.decodeScalar(dsc, dgh);

		dgLong.reset();
		dgLong.init(912);

		dgLong.absorb(dom4PrefixEd448Ph, 0, dom4PrefixEd448Ph.length, dom4PrefixEd448Ph, 0);

		byte[] cDat = ByteUtil.lengthPrefix(ctx.length);
		dgLong.absorb(cDat, 0, cDat.length, cDat, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(dgh, 57, 57, dgh, 57);
		dgLong.update(msgs, 0, msgs.length);

		byte[] signBytes = CryptoUtil.finish(dgLong);

		int[] sx1 = new int[14];

		EdPointOps.decodeWide(sx1, signBytes, signBytes.length);

		EdPointOps.multiplyBase(sct, sx1);

		EdPointOps.encodePoint(sig, sct); // bytes 0-56 hold r

		dgLong.reset();
		dgLong.init(912);

		dgLong.absorb(dom4PrefixEd448Ph, 0, dom4PrefixEd448Ph.length, dom4PrefixEd448Ph, 0);

		dgLong.absorb(cDat, 0, cDat.length, cDat, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(sig, 0, 57, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 57, publicKey, 0); // encoding of A
		dgLong.update(msgs, 0, msgs.length);

		signBytes = CryptoUtil.finish(dgLong);

		int[] sx2 = new int[14];
		EdPointOps.decodeWide(sx2, signBytes, signBytes.length);

		EdPointOps.scalarMulAdd(sx1, 14, sx2, 14, dsc, 14, -1);

		signBytes = new byte[56];

		EdPointOps.encodeScalar448(signBytes, sx1, 56);
		System.arraycopy(signBytes, 0, sig, 57, 56);
		sig[113] = 0; // last byte is zero
	}

	private static Boolean ed448Verify(byte[] message, int off, int len, byte[] ctx, byte[] publicKey, byte[] sig) throws CryptoException
	{
		if (publicKey.length != 57)
		{
			throw new CryptoException("Bad public key parameter length");
		}
		if (sig.length != 114)
		{
			throw new CryptoException("Bad signature parameter length");
		}
		if (ctx.length > 255)
		{
			throw new CryptoException("Bad context parameter length");
		}

		Ed448Point c1 = new Ed448Point();
		Ed448Point c2 = new Ed448Point();
		Ed448Point z = new Ed448Point();
		TableEntry pt2 = new TableEntry();
		Ed448AffinePoint pkey = new Ed448AffinePoint();
		Ed448AffinePoint sigx = new Ed448AffinePoint();

		// A nonzero final byte is rejected before any decoding is done.
		if (sig[113] != 0) // last byte must be zero
		{
			return false;
		}
		if (!EdPointOps.decodePoint(pkey, publicKey))
		{
			return false;
		}
		if (!EdPointOps.decodePoint(sigx, sig))
		{
			return false;
		}

		byte[] ss1 = new byte[57];
		int[] sd1 = new int[14];
		System.arraycopy(sig, 57, ss1, 0, 57);

		// A decodeScalar result of 0 for the S half means the signature is rejected.
		if (EdPointOps.decodeScalar(sd1, ss1) == 0)
		{
			return false; // bad signature
		}

		ShakeDigest dgLong = new ShakeDigest();
		dgLong.init(912); // 114<<3

		dgLong.absorb(dom4PrefixEd448, 0, dom4PrefixEd448.length, dom4PrefixEd448, 0);

		byte[] cDat = ByteUtil.lengthPrefix(ctx.length);
		dgLong.absorb(cDat, 0, cDat.length, cDat, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(sig, 0, 57, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 57, publicKey, 0); // encoding of A
		dgLong.update(message, off, len);
		byte[] b1 = CryptoUtil.finish(dgLong);

		int[] sx1 = new int[14];

		EdPointOps.decodeWide(sx1, b1, b1.length);

		EdPointOps.decodeScalar(new int[14], sig);

		EdPointOps.multiplyBase(z, sd1, 448); // deserialized s in z
		EdPointOps.toExtended(c1, pkey);

		EdPointOps.multiply(c1, sx1);
		EdPointOps.toExtended(c2, sigx);
		EdPointOps.toEntry(pt2, c2);

		EdPointOps.addEntry(c1, pt2);

		EdPointOps.normalize(z);
		EdPointOps.normalize(c1);

		return EdPointOps.samePoint(c1, z);
	}

	private static Boolean ed448phVerify(byte[] message, int off, int len, Boolean ph, byte[] ctx, byte[] publicKey, byte[] sig) throws CryptoException
	{
		if (publicKey.length != 57)
		{
			throw new CryptoException("Bad public key parameter length");
		}
		if (sig.length != 114)
		{
			throw new CryptoException("Bad signature parameter length");
		}
		if (ctx.length > 255)
		{
			throw new CryptoException("Bad context parameter length");
		}
		Ed448Point c1 = new Ed448Point();
		Ed448Point c2 = new Ed448Point();
		Ed448Point z = new Ed448Point();
		TableEntry pt2 = new TableEntry();
		Ed448AffinePoint pkey = new Ed448AffinePoint();
		Ed448AffinePoint sigx = new Ed448AffinePoint();

		if (sig[113] != 0) // last byte must be zero
		{
			return false;
		}
		if (!EdPointOps.decodePoint(pkey, publicKey))
		{
			return false;
		}
		if (!EdPointOps.decodePoint(sigx, sig))
		{
			return false;
		}

		byte[] ss1 = new byte[57];
		int[] sd1 = new int[14];
		System.arraycopy(sig, 57, ss1, 0, 57);

		if (EdPointOps.decodeScalar(sd1, ss1) == 0)
		{
			return false; // bad signature
		}

		ShakeDigest dgLong = new ShakeDigest();
		byte[] msgs;
		if (ph)
		{
			if (len != 64)
			{
				throw new CryptoException("Bad message hash length");
			}
			msgs = new byte[len]; // use the supplied hash
			System.arraycopy(message, off, msgs, 0, len);
		}
		else
		{
			dgLong.init(512); // 64<<3
			msgs = dgLong.hashBytes(message, off, len);
		}

		dgLong.reset();
		dgLong.init(912); // 114<<3

		dgLong.absorb(dom4PrefixEd448Ph, 0, dom4PrefixEd448Ph.length, dom4PrefixEd448Ph, 0);

		byte[] cDat = ByteUtil.lengthPrefix(ctx.length);
		dgLong.absorb(cDat, 0, cDat.length, cDat, 0);

		dgLong.absorb(ctx, 0, ctx.length, ctx, 0);

		dgLong.absorb(sig, 0, 57, sig, 0); // encoding of r
		dgLong.absorb(publicKey, 0, 57, publicKey, 0); // encoding of A
		dgLong.update(msgs, 0, msgs.length);
		byte[] b1 = CryptoUtil.finish(dgLong);

		int[] sx1 = new int[14];
		int[] sx2 = new int[14];

		EdPointOps.decodeWide(sx1, b1, b1.length);

		EdPointOps.decodeScalar(sx2, sig);

		EdPointOps.multiplyBase(z, sd1, 448); // deserialized s in z
		EdPointOps.toExtended(c1, pkey);

		EdPointOps.multiply(c1, sx1);
		EdPointOps.toExtended(c2, sigx);
		EdPointOps.toEntry(pt2, c2);

		EdPointOps.addEntry(c1, pt2);

		EdPointOps.normalize(z);
		EdPointOps.normalize(c1);

		return EdPointOps.samePoint(c1, z);
	}
}
