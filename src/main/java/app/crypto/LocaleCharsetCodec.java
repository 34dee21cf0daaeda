package app.crypto;

import java.util.Locale;
import java.util.Vector;

/**
 * A class used for converting strings to and from (encoded) byte arrays using the prevailing
 * locale settings or a default settings supplied in the constructor.
 */
class LocaleCharsetCodec extends ByteUtil
{
    // Fields
    private static Vector defaultCharsets = new Vector();
    /**
     * primaryCharset decodes and secondaryCharset encodes; null or empty means the platform
     * default.
     */
    private Vector charsetList = new Vector();
    private int mode; // encoding mode
    private String primaryCharset;
    private String secondaryCharset;

    // Static constructor
    static {
        // Same contents as the mode 0 list; "" stands for the platform default charset.
        defaultCharsets.addElement("");
        defaultCharsets.addElement("US-ASCII");
    }

    // Constructor
    /**
     * Instantiates an encoding object, optionally choosing the mode from the default locale.
     *
     * @param applySystemDefault locale setting applied as the default
     */
    public LocaleCharsetCodec(boolean applySystemDefault) {
        // Passing false leaves mode at 0 with an empty list and null charsets, without calling
        // setMode.
        if (applySystemDefault) {
            // Attempt to detect appropriate encoding base.
            Locale sharedLocale = Locale.getDefault();

            // Locale.equals compares every field, so only exactly ja_JP or ja selects mode 1; a
            // variant or script falls to mode 0.
            if (!sharedLocale.equals(Locale.JAPAN) && !sharedLocale.equals(Locale.JAPANESE)) {
                setMode(0);
            }
            else {
                setMode(1);
            }
        }
    }

    public LocaleCharsetCodec() {
        this(true);
    }

    // Methods
    /**
     * Sets the encoding mode by way of an integer ID.
     * <p>
     * Unsupported values reset the mode to 0.
     *
     * @param mode integer ID specified by the member
     */
    void setMode(int mode) {
        // Anything outside 0..1 becomes 0; for example, setMode(5) and setMode(-1) both give mode
        // 0.
        this.mode = mode >= 0 && mode < 2 ? mode : 0;

        // Repopulate charset lists
        this.charsetList = new Vector();

        switch (this.mode) {
            case 0:
                // System default
                this.primaryCharset = null;
                this.secondaryCharset = null;
                this.charsetList.addElement("");
                this.charsetList.addElement("US-ASCII");
                break;
            case 1:
                // Japanese
                this.secondaryCharset = "ISO-2022-JP";
                // Decoding uses the default and encoding uses ISO-2022-JP, so getCharsetName
                // returns "ISO-2022-JP".
                this.primaryCharset = "";
                this.charsetList.addElement("");
                this.charsetList.addElement("US-ASCII");
                this.charsetList.addElement("ISO-2022-JP");
                break;
        }
    }

    /**
     * Gets the integer identifier of the encoding mode presently in use.
     *
     * @return encoding mode type
     */
    int getMode() {
        return this.mode;
    }

    /**
     * Gets a combined string containing the names of the primary and/or secondary
     * charset.
     *
     * @return charset names delimited by "/"
     */
    String getCharsetName() {
        String result;
        // "UTF-8" with "ISO-2022-JP" gives "UTF-8/ISO-2022-JP"; equal names give one name; both
        // null give "".
        result = this.primaryCharset == null ? "" : this.primaryCharset;

        if (this.secondaryCharset != null && this.secondaryCharset.length() > 0) {
            // Secondary and primary are different.
            if (!result.equals(this.secondaryCharset)) {
                // Append a separator
                if (result.length() > 0) {
                    result += "/";
                }

                // Append the string.
                result += this.secondaryCharset;
            }
        }

        return result;
    }

    /**
     * Seeds the member's charset setting with the name of the charset provided and its secondary
     * use.
     *
     * @param value charset name to set
     */
    void setCharsetName(String value) {
        // Splits at the first "/": "A/B/C" gives primary "A" and secondary "B/C", and "A/" leaves
        // encoding on the default. Without "/", both get the same name. The mode is not changed.
        if (value == null) {
            value = "";
        }

        // Find the separator "/".
        int idx = value.indexOf("/");

        // Set values
        this.primaryCharset = (idx == -1) ? value : value.substring(0, idx);
        this.secondaryCharset = (idx == -1) ? value : value.substring(idx + 1);
    }

    /**
     * Retrieves the charset used for the retrieval of strings from encoded data streams.
     *
     * @return codec characterset name
     */
    String getPrimaryCharset() {
        return this.primaryCharset == null ? "" : this.primaryCharset;
    }

    /**
     * Retrieves the charset used for encoding strings.
     *
     * @return charset name
     */
    String getSecondaryCharset() {
        return this.secondaryCharset == null ? "" : this.secondaryCharset;
    }

    /**
     * Decodes a string from a provided raw byte data buffer using the primary charset, if set.
     *
     * @param data data buffer to be processed
     * @return a string containing resultant decoded content
     */
    String decodeText(byte[] data) {
        // A null or empty primary uses decodeDefault.
        return this.primaryCharset != null && this.primaryCharset.length() > 0 ? decodeWith(data
                , this.primaryCharset
                ) : decodeDefault(data);
    }

    /**
     * Encodes string data into a byte array using the secondary charset, if set.
     *
     * @param data string data
     * @return a byte array containing encoded string data
     */
    byte[] encodeText(String data) {
        return this.secondaryCharset != null && this.secondaryCharset.length() > 0 ? encodeWith(data
                , this.secondaryCharset
                ) : encodeDefault(data);
    }
}
