/*
 * Keeps one section as an ordered list of lines plus a map from lower-cased key to list position.
 * parseLine appends lines while a file is read, setValue and addComment edit the section later,
 * and toText renders it back with its header. The key map must stay aligned with list positions,
 * so setValue inserts only where no indexed line moves and shifts the positions after any removed
 * line.
 */
package ini.parser;

import ini.util.StringUtils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

class IniSection {
    /**
     * Integer positions into lines; only KEY lines are indexed.
     */
    private HashMap indexByKey = new HashMap();
    private String name = null;
    private ArrayList lines = new ArrayList();

    public IniSection(String name) {
        super();
        this.name = name;
    }

    public String getValue(String key) {
        if (key == null) key = "";
        String lowerKey = key.toLowerCase();
        if (!indexByKey.containsKey(lowerKey)) return null;
        IniLine line = (IniLine) lines.get(((Integer) indexByKey.get(lowerKey)).intValue());
        // A key that was read without a separator has null text, so this returns null even though
        // the key exists.
        return line.text;
    }

    public void setValue(String key, String value) {
        if (key == null) key = "";
        String lowerKey = key.toLowerCase();
        IniLine line = null;

        if (!indexByKey.containsKey(lowerKey)) {
            // Clearing a missing key is a no-op.
            if (value == null) return;

            line = new IniLine();
            line.type = IniLine.KEY;
            line.key = key;
            line.text = value;

            int i=lines.size()-1;

            // insert before the trailing empty lines
            while(i>=0 && ((IniLine) lines.get(i)).type == IniLine.EMPTY) i--;
            // Only EMPTY lines sit after the insertion point, and they are never indexed, so no
            // stored position needs shifting; for example [k0, empty, empty] gives i = 0 and the
            // new key goes in at position 1.
            indexByKey.put(lowerKey, i+1);
            lines.add(i+1, line);
        } else {
            int i = ((Integer) indexByKey.get(lowerKey)).intValue();
            // A null value deletes the line, then every index above the removed position is
            // decremented; for example with a@0, b@1, c@2, removing b moves c to 1.
            if (value == null) {
                lines.remove(i);
                indexByKey.remove(lowerKey);

                Enumeration enumeration = StringUtils.keys(indexByKey);
                while(enumeration.hasMoreElements()) {
                    String keyToShiftIndex = (String) enumeration.nextElement();
                    int index = ((Integer) indexByKey.get(keyToShiftIndex)).intValue();
                    if (index > i) indexByKey.put(keyToShiftIndex, index-1);
                }
                return;
            }
            line = (IniLine) lines.get(i);
        }

        line.text = value;
    }

    public void addComment(String text) {
        if (text == null) return;
        // The "; " prefix makes the line read back as a comment; comments are appended after any
        // trailing empty lines.
        text = "; " + text;

        IniLine line = new IniLine();

        line.type = IniLine.COMMENT;
        line.text = text;
        lines.add(line);
    }

    public String toText(){
        StringBuffer stringBuffer = new StringBuffer();
        IniLine line = null;
        // The root section has a null name and so is written without a header.
        if (!StringUtils.isEmpty(this.name)){
            stringBuffer.append("[").append(name).append("]");
            stringBuffer.append(StringUtils.LINE_SEPARATOR);
        }
        for (int i = 0; i < lines.size(); i++) {
            line = (IniLine) lines.get(i);
            switch (line.type) {
                case IniLine.KEY:
                    // A key line renders as key, " = ", value, with a null text writing just the
                    // key and an empty text writing "key ="; for example key a with value 1 2
                    // gives a = 1 2.
                    stringBuffer.append(IniFile.quote(line.key));
                    if (line.text != null) {
                        stringBuffer.append(" ").append(IniFile.EQUALS);
                        if (line.text.length() > 0)
                            stringBuffer.append(" ").append(IniFile.quote(line.text));
                    }
                    break;
                default:
                    stringBuffer.append(line.text);
                    break;
            }
            stringBuffer.append(StringUtils.LINE_SEPARATOR);
        }

        // Adds a blank line after the section unless it already ended with an empty line; a
        // section with no lines gets none.
        if(line!=null && !(line.type==IniLine.EMPTY))
            stringBuffer.append(StringUtils.LINE_SEPARATOR);
        return stringBuffer.toString();
    }

    public void parseLine(String line) {
        String text = StringUtils.trim(line);
        IniLine kvl = new IniLine();

        // Trimmed empty lines are kept as EMPTY so the layout survives a save.
        if (StringUtils.isEmpty(text)) {
            kvl.type = IniLine.EMPTY;
            kvl.text = text;
        } else if (text.startsWith(";") || text.startsWith("#")) {
            kvl.type = IniLine.COMMENT;
            kvl.text = text;
        } else {
            kvl.type = IniLine.KEY;
            // text is non-empty here, so charAt(0) is in range; when quoted, the first character
            // is the quote to match.
            boolean quoted = text.startsWith("\"") || text.startsWith("'");
            char quoteChar = text.charAt(0);

            // 分割 key = value 最多可以分割出2个字串
            int i = quoted ? 1 : 0;
            while (i < text.length()) {
                char c = text.charAt(i);

                // A backslash skips the following character, so \= or an escaped quote never ends
                // the key.
                if (c == '\\' && i < text.length() - 1) i++;
                else {
                    if (quoted && c == quoteChar) quoted = false;
                    else if (!quoted && (c == IniFile.EQUALS || c == ':')) {
                        break;
                    }
                }

                i++;
            }

            // For "a=b" = c the scan stops at the '=' after the closing quote, giving key a=b and
            // value c.
            kvl.key = IniFile.unquote(StringUtils.trim(text.substring(0, i)));
            // Without a separator the value stays null.
            if (i < text.length())
                kvl.text = IniFile.unquote(StringUtils.trim(text.substring(i + 1)));
            // Uses the position the line is about to take; a repeated key overwrites the entry, so
            // the later line wins for lookups while both are written.
            indexByKey.put(kvl.key.toLowerCase(), lines.size());
        }
        lines.add(kvl);
    }
}
