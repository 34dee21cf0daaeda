/*
 * Static helpers used across the admin tool: string tests and case-insensitive comparison,
 * MessageFormat-based messages, path resolution, UTF-8 and Base64 conversion, and file operations.
 * The file operations include the lock files that guard users-file writes. Many helpers return
 * null or empty input unchanged instead of throwing, and several swallow exceptions and return a
 * fallback value.
 */
package app.auth;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Locale;

class AppUtils {
    /**
     * Case conversion uses this fixed locale, so it does not follow the machine's default locale.
     */
    private static final Locale defaultLocale = new Locale("");

    public static boolean isEmpty(String text) {
        return null == text || text.length() <= 0;
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        return equalsNormalized(s1, s2, defaultLocale);
    }

    /**
     * Two nulls count as equal, and a single null counts as unequal. A null locale falls back to a
     * plain equalsIgnoreCase. Otherwise the strings are compared as given, then lower-cased, then
     * upper-cased and compared again, each time with defaultLocale whatever locale was passed.
     * Example: Straße and STRASSE fail the first two steps, but after upper-casing both read
     * STRASSE and match.
     */
    public static boolean equalsNormalized(String s1, String s2, Locale locale) {
        if (null != s1 && null != s2) {
            if (null == locale) return s1.equalsIgnoreCase(s2);
            boolean equals = s1.equalsIgnoreCase(s2);
            if (!equals) {
                s1 = toLowerCase(s1);
                s2 = toLowerCase(s2);
                equals = s1.equalsIgnoreCase(s2);
                if (!equals) {
                    s1 = toUpperCase(s1);
                    s2 = toUpperCase(s2);
                    equals = s1.equalsIgnoreCase(s2);
                }
            }
            return equals;
        } else return s1 == s2;
    }

    public static String toLowerCase(String text) {
        return toLowerCase(text, defaultLocale);
    }

    public static String toLowerCase(String text, Locale locale) {
        if (null == text) return text;
        else return null == locale ? text.toLowerCase() : text.toLowerCase(locale);
    }

    public static String toUpperCase(String text) {
        return toUpperCase(text, defaultLocale);
    }

    public static String toUpperCase(String text, Locale locale) {
        if (null == text) return text;
        else return null == locale ? text.toUpperCase() : text.toUpperCase(locale);
    }

    public static boolean startsWith(String text, String sub) {
        if (isEmpty(text)) return false;
        return text.startsWith(sub);
    }

    public static boolean endsWith(String text, String sub) {
        if (isEmpty(text)) return false;
        return text.endsWith(sub);
    }

    /**
     * Creates the padding between two strings.
     */
    public static String padding(int maxlen, String text1, String text2) {
        StringBuilder buf = new StringBuilder();
        int len1 = null == text1 ? 0 : text1.length();
        // The gap is the distance between maxlen and text1's length, plus two, minus text2's
        // length. Example: maxlen 12, text1 User and text2 null give 8 + 2 = 10 spaces. A negative
        // count yields no spaces.
        int padLen = (maxlen > len1 ? maxlen - len1 : len1 - maxlen) + 2
                - (null == text2 ? 0 : text2.length());
        for (int i = 0; i < padLen; i++) buf.append(" ");
        return buf.toString();
    }

    /**
     * Removes double quotation marks in the beginning and end of a string.
     */
    public static String unquote(String value) {
        // This strips one pair of surrounding double quotes: "\"abc\"" becomes
        // abc.
        return unwrap(value, "\"", "\"");
    }

    public static String unwrap(String text, String openTag, String closeTag) {
        if (isEmpty(text)) return text;
        text = text.trim();
        // The text is trimmed first, then exactly one opening tag and one closing tag are removed.
        // Text without both tags comes back trimmed.
        if (startsWith(text, openTag) && endsWith(text, closeTag)) {
            return text.substring(openTag.length(), text.length() - closeTag.length());
        }
        return text;
    }

    public static String getJarName() {
        // Takes the last path segment of the location HelpText was loaded from, so
        // /opt/tool/admin.jar gives admin.jar.
        String path = HelpText.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        return path.substring(path.lastIndexOf("/") + 1);
    }

    public static String format(String message, String... args) {
        String pattern = "";
        if (!isEmpty(message)) {
            // Single quotes are doubled so MessageFormat prints them literally instead of treating
            // them as quoting. Example: format("Invalid argument '{0}'", "x") yields Invalid
            // argument 'x'.
            pattern = message.replaceAll("'", "''");
            pattern = new MessageFormat(pattern, Locale.ENGLISH).format(args);
        }
        return pattern;
    }

    public static String resolvePath(String parent, String filename) {
        return resolvePath(parent, filename, true);
    }

    /**
     * Resolves to absolute path if the specified filename is a relative path.
     */
    public static String resolvePath(String parent, String filename, boolean canonicalPath) {
        // A null filename gives null, and an empty parent returns filename as is. Only a relative
        // filename is joined to parent.
        if (null == filename) return null;
        if (isEmpty(parent)) return filename;

        String absolutePath = filename;
        File file = new File(filename);
        if (null != parent && !file.isAbsolute()) {
            File parentFile = new File(parent);
            // When parent names an existing file, that file's folder is used, so a file path can
            // serve as the base.
            if (parentFile.isFile()) parentFile = parentFile.getParentFile();
            File dataFile = new File(parentFile, filename);
            if (canonicalPath) {
                try {
                    // The canonical form resolves . and .. segments, and an IOException falls back
                    // to the absolute path. Example: parent /srv/app and filename data give
                    // /srv/app/data.
                    absolutePath = dataFile.getCanonicalPath();
                } catch (IOException e) {
                    absolutePath = dataFile.getAbsolutePath();
                }
            } else {
                absolutePath = dataFile.getAbsolutePath();
            }

            // If it has a suffix "\" or "/", add one to prevent direct folder path being converted to file path
            if (filename.endsWith("\\") || filename.endsWith("/")) absolutePath = absolutePath + File.separator;
        }
        return absolutePath;
    }

    public static boolean fileExists(String filename) {
        File file = new File(filename);
        return file.exists();
    }

    public static byte[] getUtf8Bytes(String value) {
        return getBytes(value, "utf-8");
    }

    public static byte[] getBytes(String value, String encoding) {
        // Returns null for a null value or an unsupported encoding name.
        if (null == value) return null;
        try {
            return value.getBytes(encoding);
        } catch (Exception e) {
            // ignore
        }
        return null;
    }

    public static String decode(byte[] bytes) {
        if (bytes == null) return null;
        return decode(bytes, 0, bytes.length);
    }

    public static String decode(byte[] bytes, int offset, int length) {
        String value = "";
        try {
            // Decoding failures, such as offsets outside the array, are swallowed and the initial
            // value is returned.
            value = decode(bytes, offset, length, "utf-8");
        } catch (Exception e) {
            // ignore
        }
        return value;
    }

    public static String decode(byte[] bytes, int offset, int length, String charset) throws UnsupportedEncodingException {
        if (bytes == null) return null;
        return new String(bytes, offset, length, charset);
    }

    /**
     * Copies the specified source bytes to the destination.
     */
    public static void copyBytes(byte[] src, int srcPos, byte[] dest,
                                    int destPos, int length) {
        System.arraycopy(src, srcPos, dest, destPos, length);
    }

    public static String base64Encode(byte[] data) {
        // Base64 output is plain ASCII, so reading it back as UTF-8 loses nothing.
        if (null == data || data.length <= 0) return "";
        return decode(Base64.getEncoder().encode(data));
    }

    public static boolean createFileIfAbsent(String filePath) throws IOException {
        // Missing parent folders are created first, because createNewFile fails when its folder is
        // absent. Returns true when the file already existed, otherwise createNewFile's result.
        if (!fileExists(filePath)) {
            ensureDirectory(getParentPath(filePath));
            return new File(filePath).createNewFile();
        }
        return true;
    }

    public static void writeFile(String text, String filename) throws IOException {
        writeFile(text, filename, false);
    }

    public static void writeFile(String text, String filename, boolean append) throws IOException {
        writeFile(text, filename, append, "utf-8");
    }

    public static void writeFile(String text, String filename, boolean append, String charset) throws IOException {
        BufferedWriter buf = null;
        OutputStreamWriter output = null;
        try {
            // With no charset, the writer uses the platform default encoding. The shorter
            // overloads always pass UTF-8.
            if (isEmpty(charset))
                output = new OutputStreamWriter(new FileOutputStream(filename, append));
            else
                output = new OutputStreamWriter(new FileOutputStream(filename, append), charset);

            buf = new BufferedWriter(output);
            buf.write(text);
            // Only append mode adds a line separator after the text. An overwrite leaves the
            // content exactly as given.
            if (append) buf.write(System.getProperty("line.separator"));
        } finally {
            if (null != buf) {
                try {
                    // Closing the BufferedWriter flushes it and closes the underlying streams.
                    // Errors on close are ignored.
                    buf.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Creates a lock file for the given file and returns its path, or an empty string when the lock file
     * already exists or cannot be created.
     */
    public static String acquireLock(String lockDirectory, String filename) throws IOException {
        if (null == lockDirectory) lockDirectory = AppUtils.getParentPath(filename);
        // Example: with a null lockDirectory, /srv/app/data/users.json is locked by
        // /srv/app/data/users.json.lock.
        String lockFilePath = resolvePath(lockDirectory, AppUtils.getFileName(filename) + ".lock");

        if (AppUtils.fileExists(lockFilePath)) {
            return "";
        } else {
            AppUtils.ensureDirectory(lockDirectory);
            // createNewFile checks and creates in one atomic step, so when two processes both pass
            // the exists check, only one gets the path back.
            return new File(lockFilePath).createNewFile() ? lockFilePath : "";
        }
    }

    public static void deleteFile(String filename) {
        if (fileExists(filename)) {
            new File(filename).delete();
        }
    }

    public static String getParentPath(String filePath) {
        // The path is made absolute first so that a bare file name still has a parent, the current
        // folder.
        return new File(filePath).getAbsoluteFile().getParentFile().getAbsolutePath();
    }

    public static String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    /**
     * Creates a directory specified by filename.
     */
    public static void ensureDirectory(String filename) {
        File file = new File(filename);
        if (!file.isDirectory()) file.mkdirs();
    }
}
