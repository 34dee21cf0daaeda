package app.auth;

import app.codec.JsonDocument;

/**
 * <code>
 * public class UserPasswordUpgrader
 * </code><BR>
 * This class is used to encode the password stored for a user in the
 * users.json file. It expects the user name whose password needs to
 * be encoded.
 */
class UserPasswordUpgrader
{
    private String username;
    private String password;
    private String filePath;

    /**
     * <code>
     * public UserPasswordUpgrader(String username, String password, String filePath)
     * </code><BR>
     * This constructor method is used to hold the user name, the new
     * password and the users file to be updated.
     *
     * @param username the user name to be set in the file.
     * @param password the password to be encoded in the file.
     * @param filePath the file path in where the file is stored.
     */
    public UserPasswordUpgrader(String username,
                                String password,
                                String filePath)
    {
      this.username = username;
      this.password = password;
      this.filePath = filePath;
    }

    /**
     * <code>
     * public void updatePassword()
     * </code><BR>
     * This method encodes the password of the user and writes it back
     * to the users file, while holding a lock on the file.
     *
     * @throws Exception if there is an error.
     */
    public void updatePassword()
      throws Exception
    {
      // The lock is taken before reading and released in the outer finally. The read-modify-write
      // of the users file therefore never overlaps another holder of the same lock, even when
      // parsing or writing throws.
      String lock = AppUtils.acquireLock(null, filePath);
      try
      {
        JsonDocument users = openUserFile();
        // Null covers both an unparsable file and a file without "$.users".
        if (null == users)
        {
          String msg = "Invalid json file '{0}'.";
          msg = AppUtils.format(msg, new String[]{filePath});
          throw new Exception(msg);
        }

        try
        {
          // The file is rewritten only after a successful update. A missing user throws before the
          // write, leaving the file unchanged.
          if (updateUser(users))
            AppUtils.writeFile(users.toText(), filePath);
        }
        finally
        {
          // The inner finally closes the document before the outer finally deletes the lock.
          users.close();
        }
      }
      finally
      {
        AppUtils.deleteFile(lock);
      }
    }

    /**
     * <code>
     * private JsonDocument openUserFile()
     * </code><BR>
     * This method opens the users file and returns an JSON document.
     * If the file contains an invalid JSON formatted information or has
     * no users, a null object is returned from this method.
     *
     * @return an object document containing the JSON document.
     */
    private JsonDocument openUserFile()
    {
      JsonDocument document = new JsonDocument();
      document.setStrict(true);
      document.open(filePath);
      try
      {
        document.parse();
      }
      catch (Exception e)
      {
        // Each failure path closes the document itself, because the caller receives null and
        // cannot close it.
        document.close();
        return null;
      }
      if (!document.hasPath("$.users"))
      {
        document.close();
        return null;
      }
      // The "$.users" selection is left in place on return. updateUser relies on it when it reads
      // size().
      document.select("$.users");
      return document;
    }

    /**
     * <code>
     * private boolean updateUser(JsonDocument document)
     * </code><BR>
     * This method is match a user whose name matches the give
     * pattern of user for which the password needs to be changed.
     *
     * @param document the document where users are defined.
     *
     * @return true if user is matched and password is encoded.
     *
     * @throws Exception if there is an error while mapping users.
     */
    private boolean updateUser(JsonDocument document)
      throws Exception
    {
      boolean result = false;
      String path = "$.users";
      boolean found = false;

      // The entry count is read once, while "$.users" is still selected and before the loop moves
      // the selection.
      int size = document.size();
      for (int i=0; i<size; i++)
      {
        String pname = path + "[" + String.valueOf(i) + "].name";
        // Entries without a name field are skipped.
        if (!document.hasPath(pname))
          continue;
        document.select(pname);
        if (!AppUtils.equalsIgnoreCase(AppUtils.unquote(document.currentValue()), username))
          continue;
        found = true;

        // Each encoding uses a new random salt.
        PasswordEncoder enc = PasswordEncoder.create("PBKDF2", null);
        String pass = enc.encode(password);
        pname = path + "[" + String.valueOf(i) + "].password";
        // An existing password value is overwritten. Otherwise a password field is inserted into
        // the user's entry.
        if (document.hasPath(pname))
        {
          document.select(pname);
          document.setValue(pass, JsonDocument.TYPE_STRING);
        }
        else
        {
          pname = path + "[" + String.valueOf(i) + "]";
          document.select(pname);
          document.insertField("password", pass, JsonDocument.TYPE_STRING, JsonDocument.INSERT_LAST);
        }
        document.deselect();
        result = true;
        // Only the first matching entry is changed.
        break;
      }

      // An unknown user is an error rather than a silent no-op.
      if (!found)
      {
        String msg = "Unable to find user '{0}' in users.json file";
        msg = AppUtils.format(msg, new String[]{username});
        throw new Exception(msg);
      }

      // Any return from here is true, since an unmatched user throws above.
      return result;
    }
}
