package app.auth;

import app.codec.CipherConfig;
import app.codec.CodecWrapper;

class Pbkdf2PasswordEncoder extends PasswordEncoder
{
    /**
     * One generator is shared by every instance. It is seeded once, when the class loads.
     */
    private static CipherConfig random;

    static
    {
      random = new CipherConfig();
      random.setMode(3);
      random.addSeed("" + System.nanoTime());
    }

    /**
     * <code>
     * public Pbkdf2PasswordEncoder()
     * </code><BR>
     * This constructor object is used to encode the give password using
     * PBKDF2 algorithm.
     */
    public Pbkdf2PasswordEncoder()
    {
      super();
    }

    /**
     * <code>
     * public String encode(String password);
     * </code><BR>
     * This method is used to encode the given password using PBKDF2
     * algorithm with a random salt. The salt and the derived key are
     * returned together in base64 form.
     *
     * @param password the password to encode.
     * 
     * @return the hashed password String representation.
     */
    @Override
    public String encode(String password)
    {
      // A new 16-byte salt on each call makes two encodings of the same password differ.
      byte[] salt = randomBytes(16);
      byte[] key = deriveKey(AppUtils.getUtf8Bytes(password), salt);
      // The layout is salt first, then the derived key. After base64 decoding, the first 16 bytes
      // are the salt.
      byte[] value = new byte[salt.length + key.length];

      AppUtils.copyBytes(salt, 0, value, 0, salt.length);
      AppUtils.copyBytes(key, 0, value, salt.length, key.length);
      return "PBKDF2:" + AppUtils.base64Encode(value);
    }

    /**
     * <code>
     * private byte[] deriveKey(byte[] password, byte[] salt)
     * </code><BR>
     * This method encodes the password and the salt and returns
     * the derived key.
     *
     * @param password the password bytes to be derived.
     * @param salt the salt used for deriving the key.
     * 
     * @return the derived key as byte array.
     */
    private byte[] deriveKey(byte[] password, byte[] salt)
    {
      // A new wrapper per call keeps derivation state out of shared fields.
      CodecWrapper codec = new CodecWrapper();
      codec.setLevel(1);
      codec.setStrategy(4);
      codec.setLimit(10000);
      codec.setBufferSize(512);
      codec.setDictionary(password);
      codec.setInput(salt);
      codec.finish();
      return codec.getOutput();
    }

    /**
     * <code>
     * private byte[] randomBytes(int length)
     * </code><BR>
     * This method is used to generate a random byte arrays.
     *
     * @param length the number of random bytes to be generated.
     * 
     * @return byte arrays of random number.
     */
    private byte[] randomBytes(int length)
    {
      byte[] buffer = new byte[length];
      // setLength, generate and getBytes act on the shared generator as one sequence. The lock
      // keeps concurrent callers from interleaving them.
      synchronized (random)
      {
        random.setLength(length);
        random.generate();
        // This copies exactly length bytes, so the generator must supply at least that many.
        AppUtils.copyBytes(random.getBytes(), 0, buffer, 0, length);
      }
      return buffer;
    }
}
