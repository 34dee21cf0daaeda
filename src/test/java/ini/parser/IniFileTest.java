/*
 * Checks IniFile's reading, writing and loading. Files are read from byte streams with a UTF-8 or
 * UTF-16LE byte order mark, and the test checks that keys and section names match regardless of
 * case. A value full of separator, quote and escape characters must survive a write followed by a
 * read. The last test checks that load closes the input stream it gets from the StreamProvider.
 */
package ini.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ini.StreamProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IniFileTest {
    @Test
    void readsByteOrderMarksAndQuotedValues() throws Exception {
        // The value is quoted so that the ";" and the trailing space stay part of it instead of
        // starting a comment or being trimmed. The section also uses ":" as its separator.
        String text = "; comment\nkey = \"va;lue \"\n[Section]\nx: 1\n";
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        byte[] withBom = new byte[utf8.length + 3];
        withBom[0] = (byte) 0xEF;
        withBom[1] = (byte) 0xBB;
        withBom[2] = (byte) 0xBF;
        System.arraycopy(utf8, 0, withBom, 3, utf8.length);
        byte[] utf16 = ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE);
        for (byte[] bytes : new byte[][] { withBom, utf16 }) {
            IniFile ini = IniFile.read(new ByteArrayInputStream(bytes));
            // A null section means the keys before the first header, and "KEY" finds "key" because
            // key lookup ignores case.
            assertEquals("va;lue ", ini.getValue(null, "KEY"));
            // "section" finds "[Section]", so section names ignore case too.
            assertEquals("1", ini.getValue("section", "x"));
            assertNull(ini.getValue("other", "x"));
        }
    }

    @Test
    void writtenValuesReadBackTheSame() throws Exception {
        IniFile ini = new IniFile();
        ini.addComment(null, "header");
        ini.setValue(null, "plain", "v");
        // This value contains every character the format treats specially: a leading space, "=",
        // ";", ":", double quotes, a backslash and a trailing tab. write must quote or escape all
        // of them.
        ini.setValue(null, "special", " a=b;c:\"d\"\\e\t");
        ini.setValue(null, "empty", "");
        ini.setValue("S", "k", "w");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ini.write(out);
        IniFile back = IniFile.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("v", back.getValue(null, "plain"));
        assertEquals(" a=b;c:\"d\"\\e\t", back.getValue(null, "special"));
        assertEquals("", back.getValue(null, "empty"));
        // "S" is read back as "s", relying on the same case-insensitive section lookup.
        assertEquals("w", back.getValue("s", "k"));
    }

    @Test
    void loadClosesTheStreamItOpened() throws Exception {
        // A one-element array lets the anonymous stream record the close, since a local boolean
        // could not be assigned from inside it.
        boolean[] closed = new boolean[1];
        StreamProvider provider = new StreamProvider() {
            public ByteArrayInputStream openInput(String directory, String file, boolean decrypt) {
                return new ByteArrayInputStream("k = v\n".getBytes(StandardCharsets.UTF_8)) {
                    @Override
                    public void close() {
                        closed[0] = true;
                    }
                };
            }

            public OutputStream openOutput(String directory, String file, boolean encrypt) {
                // Returns null because this test only reads.
                return null;
            }
        };
        // The function ignores the name it is given and always returns the same provider.
        assertEquals("v", IniFile.load(name -> provider, "sync.ini").getValue(null, "k"));
        assertTrue(closed[0]);
    }
}
