/*
 * In-memory model of an INI document. The document is an ordered list of sections plus a map from
 * lower-cased section name to list position, so lookups ignore case while written names keep their
 * case. Position 0 always holds an unnamed root section, which receives keys that appear before
 * any header and is the target of null or empty section names. load and read parse bytes into
 * sections line by line, save and write render each section back in list order as UTF-8, and
 * quote/unquote escape keys and values on the way out and in.
 */
package ini.parser;

import ini.Resolver;
import ini.util.IniFailure;
import ini.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class IniFile {
    public static final char EQUALS = '=';
    /**
     * Values are Integer positions into sections; each entry must point at the section whose
     * lower-cased name is its key.
     */
    private HashMap sectionIndex = new HashMap();
    private ArrayList sections = new ArrayList();

    public IniFile() {
        super();
        // Registers the root section under "" at position 0; read relies on finding it there.
        sectionIndex.put("", sections.size());
        sections.add(new IniSection(null));
    }

    public boolean hasSection(String section) {
        if (section == null) section = "";
        return sectionIndex.containsKey(section.toLowerCase());
    }

    public String getValue(String section, String key) {
        if (section == null) section = "";
        String lowerSection = section.toLowerCase();

        // An unknown section yields null and is not created.
        if (!sectionIndex.containsKey(lowerSection)) return null;
        IniSection ini = (IniSection) sections.get(((Integer) sectionIndex.get(lowerSection)).intValue());

        return ini.getValue(key);
    }

    public void setValue(String section, String key, String value) {
        if (section == null) section = "";
        String lowerSection = section.toLowerCase();
        IniSection ini = null;

        if (!sectionIndex.containsKey(lowerSection)) {
            // Clearing a value in a section that does not exist is a no-op, so removal never
            // creates empty sections; a null value for an existing section removes the key there.
            if (value == null) return;

            ini = new IniSection(section);
            sectionIndex.put(lowerSection, sections.size());
            sections.add(ini);
        } else {
            ini = (IniSection) sections.get(((Integer) sectionIndex.get(lowerSection)).intValue());
        }

        if (ini != null) ini.setValue(key, value);
    }

    public void addComment(String section, String text) {
        if (text == null) return;

        if (section == null) section = "";
        String lowerSection = section.toLowerCase();
        IniSection ini = null;

        // Unlike setValue, a comment always creates the section when it is missing.
        if (!sectionIndex.containsKey(lowerSection)) {
            ini = new IniSection(section);
            sectionIndex.put(lowerSection, sections.size());
            sections.add(ini);
        } else {
            ini = (IniSection) sections.get(((Integer) sectionIndex.get(lowerSection)).intValue());
        }
        if (ini != null) ini.addComment(text);
    }

    public void save(String fileName) throws IniFailure {
        save((Resolver)null,fileName);
    }

    public void save(Resolver resolver, String fileName) throws IniFailure {
        if (StringUtils.isEmpty(fileName)) throw new IniFailure("Filename must be set.");

        OutputStream stream = null;
        if (resolver==null){
            try {
                stream = new FileOutputStream(fileName);
            } catch (FileNotFoundException e) {
                throw new IniFailure("Cannot open file: " + StringUtils.describeError(e));
            }
        }else{
            // With a resolver, the output stream comes from StringUtils.openOutput, with its
            // boolean flag passed as true.
            stream = StringUtils.openOutput(resolver,fileName,true);
        }

        try {
            write(stream);
        } finally {
            // The stream is closed even when write fails, and close errors are swallowed so that
            // the write failure is the one reported.
            if (stream != null) try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    public void write(OutputStream stream) throws IniFailure {
        if (stream == null) throw new IniFailure("OutputStream is null.");

        IniSection section = null;
        byte[] bytes = null;

        // Sections are written in insertion order, each rendered by toText and encoded as UTF-8; a
        // null encoding result is skipped.
        for (int i = 0; i < sections.size(); i++) {
            section = (IniSection) sections.get(i);
            bytes = StringUtils.getBytes(section.toText(), "utf-8");
            if (bytes != null) {
                try {
                    stream.write(bytes);
                } catch (IOException e) {
                    throw new IniFailure("Write error: " + StringUtils.describeError(e));
                }

            }
        }
    }

    public static IniFile load(String filename) throws IniFailure {
        return load((Resolver)null,filename);
    }

    public static IniFile load(Resolver resolver, String filename) throws IniFailure {
        if (StringUtils.isEmpty(filename)) throw new IniFailure("Filename must be set.");

        InputStream stream = null;
        if (resolver==null){
            try {
                stream = new BufferedInputStream(new FileInputStream(filename));
            } catch (FileNotFoundException e) {
                throw new IniFailure("Cannot open file: " + StringUtils.describeError(e));
            }
        }else{
            // With a resolver, the input stream comes from StringUtils.openInput instead of the
            // file system.
            stream = StringUtils.openInput(resolver,filename);
        }

        try {
            return read(stream);
        } finally {
            if (stream != null) try {
                stream.close();
            } catch (IOException ignore) {
            }
        }
    }

    public static IniFile read(InputStream stream) throws IniFailure {
        if (stream == null) throw new IniFailure("InputStream is null.");

        IniFile ini = new IniFile();

        // The whole stream is read before parsing; the single-element arrays act as output
        // parameters filled by detectEncoding.
        byte[] bytes = StringUtils.readFully(stream);
        boolean[] lite = new boolean[1];
        int[] offset = new int[1];
        String encoding = StringUtils.detectEncoding(bytes, lite, offset);

        // Decoding starts at the offset reported by detectEncoding, so any leading bytes it
        // counted are left out of the text.
        String text = StringUtils.decode(bytes, offset[0], bytes.length - offset[0], encoding);
        String[] lines = StringUtils.split(text, false, "\n");

        // Lines before the first header are parsed into the root section.
        IniSection section = (IniSection) ini.sections.get(0);
        for (int i = 0; i < lines.length; i++) {
            String line = StringUtils.trim(lines[i]);

            // A line that is bracketed after trimming starts a new section; the name between the
            // brackets is kept untrimmed.
            if (line.startsWith("[") && line.endsWith("]")) {
                String sectionName = line.substring(1, line.length() - 1);
                section = new IniSection(sectionName);
                // A repeated header adds another section and overwrites the index entry, so later
                // lookups reach the last one while all of them are still written.
                ini.sectionIndex.put(sectionName.toLowerCase(), ini.sections.size());
                ini.sections.add(section);
            } else {
                section.parseLine(line);
            }
        }

        return ini;
    }

    public static String quote(String particle) {
        // Null or empty input gives an empty string.
        if (StringUtils.isEmpty(particle)) return "";

        StringBuffer buffer = new StringBuffer();
        // Leading or trailing whitespace forces quotes, since the reader trims it away.
        boolean needToQuote = StringUtils.trim(particle).length() != particle.length();

        // Characters that the reader treats as separators, comment markers or quotes also force
        // quotes; for example a=b is written as "a=b".
        if (!needToQuote && (particle.contains(";")
                || particle.contains("#")
                || particle.contains("=")
                || particle.contains(":")
                || particle.contains("\"")
                || particle.contains("\'")
        )) needToQuote = true;
        if (needToQuote) buffer.append("\"");

        for (int i = 0; i < particle.length(); i++) {
            char c = particle.charAt(i);

            switch (c) {
                case '\\':
                    buffer.append("\\\\");
                    break;
                case 0:
                    buffer.append("\\0");
                    break;
                case '\b':
                    buffer.append("\\b");
                    break;
                case '\f':
                    buffer.append("\\f");
                    break;
                case '\n':
                    buffer.append("\\n");
                    break;
                case '\r':
                    buffer.append("\\r");
                    break;
                case '\t':
                    buffer.append("\\t");
                    break;
                case '"':
                    // Inside quotes an embedded double quote is backslash-escaped so the reader
                    // does not end the quoted text there.
                    if (needToQuote) buffer.append("\\");
                    buffer.append(c);
                    break;
                default:
                    // Remaining control characters and the ranges 0x80–0x9F and 0x2000–0x20FF are
                    // written as \x followed by four hex digits.
                    if (c < 32 ||
                            (c >= 0x80 && c < 0xA0) ||
                            (c >= 0x2000 && c < 0x2100)) {
                        // Prefixing "000" and keeping the last four characters left-pads the hex
                        // to four digits, so char 1 becomes \x0001.
                        String s = "000" + StringUtils.toHex(c, 4, false);
                        buffer.append("\\x" + s.substring(s.length() - 4));
                    } else buffer.append(c);
            }
        }
        if (needToQuote) buffer.append("\"");
        return buffer.toString();
    }

    /**
     * Null gives an empty string.
     */
    public static String unquote(String particle) {
        StringBuffer buffer = new StringBuffer();
        if (particle == null) return buffer.toString();

        // Strips one matching pair of outer double or single quotes before escapes are decoded.
        if ((particle.startsWith("\"") && particle.endsWith("\""))
                || (particle.startsWith("'") && particle.endsWith("'"))
        ) {
            particle = particle.substring(1, particle.length() - 1);
        }

        for (int i = 0; i < particle.length(); i++) {
            char c = particle.charAt(i);

            // A backslash as the very last character has nothing to escape and is kept as-is.
            if (c == '\\' && i < particle.length() - 1) {
                char next = particle.charAt(i + 1);

                switch (next) {
                    case '\\':
                    case '\'':
                    case '"':
                    case '=':
                    case ':':
                    case ';':
                    case '#':
                        buffer.append(next);
                        i++;
                        continue;
                    case 'b':
                        buffer.append('\b');
                        i++;
                        continue;
                    case 't':
                        buffer.append('\t');
                        i++;
                        continue;
                    case 'f':
                        buffer.append('\f');
                        i++;
                        continue;
                    case '0':
                        buffer.append('\0');
                        i++;
                        continue;
                    case 'r':
                        buffer.append('\r');
                        i++;
                        continue;
                    case 'n':
                        buffer.append('\n');
                        i++;
                        continue;
                    default:
                        // \x is decoded only when four more characters follow and all are hex
                        // digits; otherwise the backslash is copied literally and the next
                        // character is handled on the next pass.
                        if (next == 'x' && i < particle.length() - 5) {
                            char c1 = particle.charAt(i + 2);
                            char c2 = particle.charAt(i + 3);
                            char c3 = particle.charAt(i + 4);
                            char c4 = particle.charAt(i + 5);

                            if (isHexDigit(c1)
                                    && isHexDigit(c2)
                                    && isHexDigit(c3)
                                    && isHexDigit(c4)
                            ) {
                                // Combines the four digits into one char, for example \x0041 gives
                                // 65, which is 'A'.
                                buffer.append((char) ((hexValue(c1) << 12) +
                                        (hexValue(c2) << 8) +
                                        (hexValue(c3) << 4) +
                                        hexValue(c4)));
                                i += 5;
                                continue;
                            }
                        }
                }
            }

            // Reached for ordinary characters and for unknown escapes such as \q, which keep both
            // characters.
            buffer.append(c);
        }
        return buffer.toString();
    }

    private static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') ||
                (c >= 'A' && c <= 'F') ||
                (c >= 'a' && c <= 'f');
    }

    private static int hexValue(char c) {
        // Works for both letter cases: for 'c', 99 - 48 = 51, minus 32 for lower case gives 19,
        // minus 7 gives 12; 'C' gives 67 - 48 = 19, then 12.
        int x = c - '0';
        if (c >= 'a' && c <= 'f') x -= ('a' - 'A');
        if (x > 9) x -= 7;
        return x;
    }
}
