/*
 * Pins down the behaviour of StringUtils helpers covering placeholder formatting, splitting and
 * joining, and parsing with defaults. It also covers path combining, case-aware name checks,
 * listing files by wildcard, and the message that checkNotNull throws. Each assertion uses small
 * literal inputs, so the expected results can be read directly from the test.
 */
package ini.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringUtilsTest {
    @Test
    void formatReplacesEachNumberedPlaceholder() {
        // {0} is replaced twice, {2} has no argument and stays as written, and the apostrophe is
        // kept, unlike MessageFormat, which treats a single quote as a quoting character.
        assertEquals("a-b-a {2} it's", StringUtils.format("{0}-{1}-{0} {2} it's", "a", "b"));
        assertEquals("Sync is now running. Please visit http://localhost:80 to login.",
                StringUtils.format("{0} is now running. Please visit {1}://localhost:{2} to login.", new String[] { "Sync", "http", "80" }));
    }

    @Test
    void splitTrimsAndDropsEmptyEntriesOnlyOnRequest() {
        // With trimming and dropping off, the empty line between the two newlines stays as an
        // empty entry.
        assertArrayEquals(new String[] { "a", "", "b" }, StringUtils.split("a\n\nb", false, "\n"));
        // With the options on, each entry is trimmed and the empty entry between ",," is dropped.
        // The ":" inside "b:2" is not a separator here.
        assertArrayEquals(new String[] { "a", "b:2", "c" }, StringUtils.split(" a, b:2,, c ", true, new char[] { ',' }, true, true));
        // The empty piece after the trailing ":" is dropped, leaving only "k".
        assertArrayEquals(new String[] { "k" }, StringUtils.split("k:", false, new char[] { ':' }, true, true));
        // With the flag set, join skips the empty string: "k:v", "" and "w" give "k:v,w" rather
        // than "k:v,,w".
        assertEquals("k:v,w", StringUtils.join(",", new String[] { StringUtils.join(":", new String[] { "k", "v" }, true), "", "w" }, true));
    }

    @Test
    void parsingFallsBackToDefaultsOnlyForMissingValues() throws Exception {
        assertEquals(-1, StringUtils.parseInt(null, -1));
        assertEquals(-1, StringUtils.parseInt("", -1));
        assertEquals(42, StringUtils.parseInt(" 42 ", 0));
        // A malformed number throws instead of falling back, so the default covers only null or
        // empty input.
        assertThrows(IniFailure.class, () -> StringUtils.parseInt("4x", 0));
        assertEquals(18723, StringUtils.parseIntOrDefault(null, 18723));
        // parseIntOrDefault falls back only on null, and bad text surfaces as
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> StringUtils.parseIntOrDefault("x", 18723));
        // An empty string gives the default, "TRUE" is read regardless of case, and "no" reads as
        // false.
        assertTrue(StringUtils.parseBoolean("", true));
        assertTrue(StringUtils.parseBoolean("TRUE", false));
        assertFalse(StringUtils.parseBoolean("no", true));
        assertEquals("Sync", StringUtils.valueOrDefault(null, "Sync"));
        // valueOrDefault replaces only null, whereas defaultIfEmpty also replaces the empty
        // string.
        assertEquals("", StringUtils.valueOrDefault("", "Sync"));
        assertEquals("d", StringUtils.defaultIfEmpty("", "d"));
    }

    @Test
    void pathsAndNamesFollowTheLaunchersRules(@TempDir Path dir) throws Exception {
        // ".." is applied to the whole file path and drops the file name, so the result is the
        // absolute path of the webapp folder.
        assertEquals(new File("/opt/sync/webapp").getAbsolutePath(), StringUtils.combinePath("/opt/sync/webapp/sync.xml", ".."));
        assertTrue(StringUtils.endsWith("C:/Conf/SYNC.XML", ".xml", true));
        // The last flag turns case-insensitive matching on; with it off, ".xml" does not match
        // "SYNC.XML", and null never matches.
        assertFalse(StringUtils.endsWith("C:/Conf/SYNC.XML", ".xml", false));
        assertFalse(StringUtils.endsWith(null, ".xml", true));
        assertTrue(StringUtils.nameMatches("Sync", "sync"));
        // The WAR name is capitalised, while the properties name is lower-cased.
        assertEquals("Sync", StringUtils.warBaseName("sync"));
        assertEquals("sync", StringUtils.propertiesBaseName("Sync"));
        for (String name : new String[] { "a.jar", "B.JAR", "c.txt" })
            Files.createFile(dir.resolve(name));
        Files.createDirectory(dir.resolve("d.jar"));
        // "*.jar" matches a.jar and B.JAR regardless of case but skips c.txt and the directory
        // d.jar, which gives 2.
        assertEquals(2, StringUtils.listFiles(dir.toString(), "*.jar").length);
        // A missing directory yields an empty array rather than null or an exception.
        assertEquals(0, StringUtils.listFiles(dir.resolve("none").toString(), "*.jar").length);
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> StringUtils.checkNotNull(null, "Call {0} first.", new Object[] { "parse()" }));
        // The message is the pattern with {0} filled in from the argument array.
        assertEquals("Call parse() first.", e.getMessage());
    }
}
