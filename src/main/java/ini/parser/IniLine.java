/*
 * Holds one line of a section: its type, its key for KEY lines, and either the value or the raw
 * line text; new lines default to KEY.
 */
package ini.parser;

class IniLine {
	public static final int COMMENT = 1;
	public static final int EMPTY = 2;
	public static final int KEY = 0;
	
	public int type = KEY;
	public String text = null;
	public String key = null;
}
