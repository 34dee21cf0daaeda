/*
 * IniException with an empty section name; one constructor takes a message, the other reuses a
 * wrapped exception's message and keeps it as the cause.
 */
package ini.util;

import ini.IniException;

public class IniFailure extends IniException {
	public IniFailure(String message) {
		super("", message);
	}
	public IniFailure(Exception forward) {
		super("", forward.getMessage(), forward);
	}
}
