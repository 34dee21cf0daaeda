package app.auth;

/**
 * Returns the input unchanged, so a null password encodes to null.
 */
class PlainPasswordEncoder extends PasswordEncoder
{
    /**
     * <code>
     * public PlainPasswordEncoder()
     * </code><BR>
     * This constructor object is used to encode the give password using
     * no encoding or hashing schemes and just return the text as is.
     */
    public PlainPasswordEncoder()
    {
      super();
    }

    /**
     * <code>
     * public String encode(String password)
     * </code><BR>
     * This method just returns the plain password text.
     *
     * @param password the password to map.
     * 
     * @return plain text password mapped.
     */
    @Override
    public String encode(String password)
    {
      return password;
    }
}
