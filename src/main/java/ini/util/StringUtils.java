package ini.util;

import ini.Resolver;
import ini.StreamProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * String, path and file helpers shared by the launcher, its configuration classes and the ini
 * parser. Text is UTF-8 unless an encoding is named. Placeholders in format patterns are {0},
 * {1}, ... and are replaced by the argument of that index.
 */
public class StringUtils {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    public static boolean isEmpty(String text) {
        return text == null || text.length() <= 0;
    }

    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    public static String toLowerCase(String text) {
        return text == null ? null : text.toLowerCase(Locale.ROOT);
    }

    /** "sync" gives "Sync". */
    public static String capitalize(String text) {
        if (isEmpty(text)) return text;
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    /** An empty or null text gives the default. */
    public static String defaultIfEmpty(String text, String defaultValue) {
        return isEmpty(text) ? defaultValue : text;
    }

    /** Only a null text gives the default; an empty text is returned as it is. */
    public static String valueOrDefault(String text, String defaultValue) {
        return text == null ? defaultValue : text;
    }

    /** Exact comparison; two nulls are equal. */
    public static boolean isSame(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equalsIgnoreCase(s2);
    }

    /** Matches a name against a mask of GlobMatcher's syntax (*, ?, &lt;a-z&gt;), ignoring case. */
    public static boolean nameMatches(String name, String mask) {
        return name != null && mask != null && GlobMatcher.matchesIgnoreCase(name, mask);
    }

    /** A null text never ends with anything. */
    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        if (text == null || suffix == null || text.length() < suffix.length()) return false;
        return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Replaces each {i} in the pattern by String.valueOf(args[i]). */
    public static String format(String pattern, Object... args) {
        if (pattern == null) return null;
        String text = pattern;
        for (int i = 0; args != null && i < args.length; i++)
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        return text;
    }

    public static String valueOf(int value) {
        return String.valueOf(value);
    }

    public static String valueOf(boolean value) {
        return String.valueOf(value);
    }

    /** Hexadecimal digits of c, left-padded with zeros to at least the given width. */
    public static String toHex(char c, int width, boolean upperCase) {
        String hex = Integer.toHexString(c);
        while (hex.length() < width) hex = "0" + hex;
        return upperCase ? hex.toUpperCase(Locale.ROOT) : hex;
    }

    /** An empty or null text gives the default; other text that is no integer throws. */
    public static int parseIntOrDefault(String text, int defaultValue) {
        return isEmpty(text) ? defaultValue : Integer.parseInt(text.trim());
    }

    /** An empty or null text gives the default; other text that is no integer is an IniFailure. */
    public static int parseInt(String text, int defaultValue) throws IniFailure {
        try {
            return parseIntOrDefault(text, defaultValue);
        } catch (NumberFormatException e) {
            throw new IniFailure("Invalid integer value: " + text);
        }
    }

    /** An empty or null text gives the default; otherwise only "true" (any case) is true. */
    public static boolean parseBoolean(String text, boolean defaultValue) {
        return isEmpty(text) ? defaultValue : "true".equalsIgnoreCase(text.trim());
    }

    public static String[] split(String text, boolean trim, String delimiter) {
        return split(text, trim, delimiter, false);
    }

    /** Splits at each occurrence of the delimiter; entries are trimmed and empty ones dropped on request. */
    public static String[] split(String text, boolean trim, String delimiter, boolean removeEmpty) {
        ArrayList<String> parts = new ArrayList<String>();
        if (text == null) return new String[0];
        int start = 0, end;
        while ((end = text.indexOf(delimiter, start)) >= 0) {
            addPart(parts, text.substring(start, end), trim, removeEmpty);
            start = end + delimiter.length();
        }
        addPart(parts, text.substring(start), trim, removeEmpty);
        return parts.toArray(new String[0]);
    }

    /** Splits at any of the delimiter characters, compared with or without case. */
    public static String[] split(String text, boolean trim, char[] delimiters, boolean removeEmpty, boolean ignoreCase) {
        ArrayList<String> parts = new ArrayList<String>();
        if (text == null) return new String[0];
        String set = ignoreCase ? new String(delimiters).toLowerCase(Locale.ROOT) : new String(delimiters);
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = ignoreCase ? Character.toLowerCase(text.charAt(i)) : text.charAt(i);
            if (set.indexOf(c) >= 0) {
                addPart(parts, text.substring(start, i), trim, removeEmpty);
                start = i + 1;
            }
        }
        addPart(parts, text.substring(start), trim, removeEmpty);
        return parts.toArray(new String[0]);
    }

    private static void addPart(ArrayList<String> parts, String part, boolean trim, boolean removeEmpty) {
        if (trim) part = part.trim();
        if (!removeEmpty || part.length() > 0) parts.add(part);
    }

    /** Joins the parts with the separator, leaving out null and, on request, empty parts. */
    public static String join(String separator, String[] parts, boolean skipEmpty) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || (skipEmpty && part.length() <= 0)) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }

    public static <K, V> Enumeration<K> keys(Map<K, V> map) {
        return Collections.enumeration(new ArrayList<K>(map.keySet()));
    }

    /** Throws IllegalStateException with the formatted message when the value is null. */
    public static void checkNotNull(Object value, String message, Object[] args) {
        if (value == null) throw new IllegalStateException(format(message, args));
    }

    /** Throws IllegalArgumentException naming the value when it is empty or null. */
    public static void requireNonEmpty(String value, String name) {
        if (isEmpty(value)) throw new IllegalArgumentException(format("The {0} must not be empty.", name));
    }

    public static void requireNonEmpty(String value) {
        requireNonEmpty(value, "value");
    }

    public static String describeError(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    // ---- bytes and encodings ----

    public static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /** Key bytes from key data: its UTF-8 bytes. */
    public static byte[] toKey(String keyData) {
        return toBytes(keyData);
    }

    /** Null for a null text or an unsupported encoding. */
    public static byte[] getBytes(String text, String encoding) {
        try {
            return text == null ? null : text.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Base64 form of the bytes. */
    public static String encodeBytes(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decode(byte[] bytes, int offset, int length, String encoding) throws IniFailure {
        try {
            return new String(bytes, offset, length, encoding);
        } catch (UnsupportedEncodingException e) {
            throw new IniFailure(e);
        }
    }

    /**
     * Reads a byte-order mark: returns the encoding it names (UTF-8 without one), sets offset[0]
     * to the length of the mark and lite[0] to whether the encoding is byte-oriented (UTF-8).
     */
    public static String detectEncoding(byte[] bytes, boolean[] lite, int[] offset) {
        String encoding = "UTF-8";
        offset[0] = 0;
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            offset[0] = 3;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            encoding = "UTF-16BE";
            offset[0] = 2;
        } else if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xFE) {
            encoding = "UTF-16LE";
            offset[0] = 2;
        }
        lite[0] = "UTF-8".equals(encoding);
        return encoding;
    }

    // ---- files and paths ----

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isAbsolute(String path) {
        return path != null && new File(path).isAbsolute();
    }

    public static String getParent(String path) {
        return new File(path).getParent();
    }

    /** The absolute path of the name resolved against the directory, without "." and ".." segments. */
    public static String combinePath(String directory, String name) {
        return new File(directory, name).getAbsoluteFile().toPath().normalize().toString();
    }

    /** Turns both separators into this system's; with removeDots, also drops "." and ".." segments. */
    public static String normalizePath(String path, boolean removeDots) {
        if (path == null) return null;
        String p = path.replace('\\', '/').replace('/', File.separatorChar);
        return removeDots ? new File(p).toPath().normalize().toString() : p;
    }

    /** Base name of a properties file of the named application: "Sync" gives "sync". */
    public static String propertiesBaseName(String name) {
        return toLowerCase(name);
    }

    /** Base name of the WAR of the named application, as the generated XML names it: "Sync". */
    public static String warBaseName(String name) {
        return capitalize(name);
    }

    /** Full paths of the files in the directory whose names match the wildcard pattern. */
    public static String[] listFiles(String directory, String pattern) {
        File[] files = new File(directory).listFiles(new WildcardFileFilter(pattern));
        if (files == null) return new String[0];
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) paths[i] = files[i].getPath();
        return paths;
    }

    public static byte[] readFully(InputStream stream) throws IniFailure {
        ByteArrayBuilder builder = new ByteArrayBuilder();
        byte[] buffer = new byte[4096];
        try {
            int n;
            while ((n = stream.read(buffer)) != -1) builder.append(buffer, 0, n);
        } catch (IOException e) {
            throw new IniFailure(e);
        }
        return builder.toByteArray();
    }

    public static String readFile(String path) throws IniFailure {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readFully(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IniFailure(e);
        }
    }

    public static void writeFile(String text, String path, boolean append) throws IniFailure {
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(toBytes(text));
        } catch (IOException e) {
            throw new IniFailure(e);
        }
    }

    /** Opens the file through the StreamProvider that the resolver gives for it, decrypting. */
    public static InputStream openInput(Resolver resolver, String fileName) throws IniFailure {
        File file = new File(fileName);
        return provider(resolver, fileName).openInput(file.getParent(), file.getName(), true);
    }

    /** Opens the file through the StreamProvider that the resolver gives for it. */
    public static OutputStream openOutput(Resolver resolver, String fileName, boolean encrypt) throws IniFailure {
        File file = new File(fileName);
        return provider(resolver, fileName).openOutput(file.getParent(), file.getName(), encrypt);
    }

    private static StreamProvider provider(Resolver resolver, String fileName) throws IniFailure {
        Object provider = resolver.resolve(fileName);
        if (!(provider instanceof StreamProvider)) throw new IniFailure("Cannot open file: " + fileName);
        return (StreamProvider) provider;
    }
}
