/*
 * Runs SyncServer.main's administrative options through Installation.run and checks two things:
 * the text each option prints, and the files it leaves under the temporary data folder. Each test
 * first points sync.config at a fresh properties file in its own temporary folder and clears the
 * system properties afterwards, so no test sees another's users file. Stored passwords are checked
 * by decoding the "PBKDF2:" value and recomputing its key with the JDK. Connection-string output
 * is checked by decrypting it with plain AES and also with ValueDecryptor.
 */
package cdata.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import ini.crypto.ValueDecryptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin jobs of SyncServer.main: -SignUp, -ResetPassword, help and -EncryptConnectionString. */
class AdminJobsTest {
    /**
     * JUnit creates a new folder for each test, so every test starts with no data/user.*.json
     * file.
     */
    @TempDir
    Path dir;

    @BeforeEach
    void configure() throws Exception {
        // Port 1 and context "/" only fill in the file; none of these jobs is expected to answer
        // on that port. The call also sets the sync.config system property, which main reads.
        Installation.writeProperties(dir, 1, "/");
    }

    @AfterEach
    void clear() {
        // Removes sync.config and the stop properties so that a later test class does not pick up
        // this test's settings.
        Installation.clear();
    }

    private static JsonNode read(Path file) throws Exception {
        return new ObjectMapper().readTree(file.toFile());
    }

    /** The derived key in a "PBKDF2:" value, checked against the JDK's PBKDF2 with HMAC-SHA512, 10000 rounds, 512 bits. */
    private static void assertHashOf(String password, String value) throws Exception {
        assertTrue(value.startsWith("PBKDF2:"), value);
        // The decoded bytes are a 16-byte salt followed by the derived key. A 512-bit key makes 16
        // + 64 = 80 bytes in all.
        byte[] bytes = Base64.getDecoder().decode(value.substring("PBKDF2:".length()));
        byte[] salt = Arrays.copyOf(bytes, 16);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 512)).getEncoded();
        // Comparing from byte 16 to the end also checks the key length, because a longer or
        // shorter tail would fail the array comparison.
        assertArrayEquals(key, Arrays.copyOfRange(bytes, 16, bytes.length));
    }

    @Test
    void signUpWritesPbkdf2HashOnceAndRefusesBadArguments() throws Exception {
        // Both refusals run before the existence check below, so that check proves neither refused
        // call wrote a users file.
        assertTrue(Installation.run("-SignUp", "-User", "admin", "-Password", "abc123").contains(
                "Error: Password is too short (minimum is 6 characters)."));
        assertTrue(Installation.run("-SignUp", "-Password", "Passw0rd").contains("Error: Missing argument for option: User"));
        Path users = dir.resolve("data/user.signup.json");
        assertFalse(Files.exists(users));

        // A successful sign-up prints nothing but whitespace; trim removes the trailing line
        // break.
        assertEquals("", Installation.run("-SignUp", "-User", "admin", "-Password", "Passw0rd").trim());
        JsonNode user = read(users).get("users").get(0);
        assertEquals("admin", user.get("name").asText());
        // The new user is given the single role cdata_admin along with its name and hash.
        assertEquals("cdata_admin", user.get("roles").get(0).asText());
        assertHashOf("Passw0rd", user.get("password").asText());

        // A second sign-up is refused once the file exists, even for a different user name.
        assertTrue(Installation.run("-SignUp", "-User", "other", "-Password", "Passw0rd").contains(
                "Error: The user configuration file has existed."));
    }

    @Test
    void resetPasswordReplacesOrInsertsThePasswordAndKeepsTheRest() throws Exception {
        Path users = dir.resolve("data/user.resetpwd.json");
        // With no file present, the reset creates one holding just this user.
        assertTrue(Installation.run("-ResetPassword", "-User", "admin", "-Password", "Passw0rd").contains("Password reset successfully."));
        assertHashOf("Passw0rd", read(users).get("users").get(0).get("password").asText());

        // The hand-written file carries fields the job doesn't create: an "active" flag, a "roles"
        // list and a top-level "note". "Admin" is capitalised so the next reset checks how names
        // are matched.
        Files.write(users, ("{\"users\":[{\"name\":\"ann\",\"password\":\"old\",\"active\":true},"
                + "{\"name\":\"Admin\",\"roles\":[\"r\"]}],\"note\":\"kept\"}").getBytes(StandardCharsets.UTF_8));
        // Resetting "admin" must update the "Admin" entry instead of adding a new one, which shows
        // that names match regardless of case.
        Installation.run("-ResetPassword", "-User", "admin", "-Password", "Newpass1");
        Installation.run("-ResetPassword", "-User", "ann", "-Password", "Newpass2");
        JsonNode doc = read(users);
        assertEquals("kept", doc.get("note").asText());
        // The users keep their order, and ann's extra field survives its password change.
        assertTrue(doc.get("users").get(0).get("active").asBoolean());
        assertHashOf("Newpass2", doc.get("users").get(0).get("password").asText());
        assertEquals("r", doc.get("users").get(1).get("roles").get(0).asText());
        assertHashOf("Newpass1", doc.get("users").get(1).get("password").asText());

        // Takes a snapshot of the exact bytes so the unknown-user case can be shown to leave the
        // file untouched.
        byte[] before = Files.readAllBytes(users);
        assertTrue(Installation.run("-ResetPassword", "-User", "bob", "-Password", "Newpass1").contains(
                "Error: Unable to find user 'bob' in users.json file"));
        assertArrayEquals(before, Files.readAllBytes(users));

        // The truncated JSON must be reported as an error rather than overwritten.
        Files.write(users, "{\"users\":[".getBytes(StandardCharsets.UTF_8));
        assertTrue(Installation.run("-ResetPassword", "-User", "ann", "-Password", "Newpass1").contains("Error: Invalid json file"));
    }

    @Test
    void helpPrintsUsageAndUnknownOptionsAreRefused() throws Exception {
        // -Help after a job name prints the usage text. The text must list both the job and the
        // -AppDirectory option.
        String usage = Installation.run("-ResetPassword", "-Help");
        assertTrue(usage.contains("USAGE:") && usage.contains("-ResetPassword") && usage.contains("-AppDirectory"), usage);
        assertTrue(Installation.run("-ResetPassword", "-Nope").contains("Error: Unrecognized option: -Nope"));
    }

    @Test
    void encryptConnectionStringPrintsAes128EcbOfTheText() throws Exception {
        // trim drops the trailing line break that follows the printed value.
        String out = Installation.run("-EncryptConnectionString", "Server=db;User=sa").trim();
        assertTrue(out.startsWith("ENCRYPTEDA:"), out);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the twelve-character literal padded with four spaces to 16 bytes, which gives
        // AES-128.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("CDataSyncApp    ".getBytes(StandardCharsets.US_ASCII), "AES"));
        byte[] encrypted = Base64.getDecoder().decode(out.substring("ENCRYPTEDA:".length()));
        assertEquals("Server=db;User=sa", new String(aes.doFinal(encrypted), StandardCharsets.UTF_8));
        // ValueDecryptor is handed only the twelve unpadded bytes and must still recover the same
        // text as the padded AES key.
        byte[] text = ValueDecryptor.decrypt("CDataSyncApp".getBytes(StandardCharsets.US_ASCII), encrypted);
        assertEquals("Server=db;User=sa", new String(text, StandardCharsets.UTF_8));
    }
}
