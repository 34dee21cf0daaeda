/*
 * Checked exception that carries a section name alongside its message and builds a combined text
 * of the form section, " -- ", message, with a null section written as empty; for example section
 * "db" and message "bad" give "db -- bad".
 */
package ini;

public class IniException extends Exception {
    private String fullMessage;
    private String section;

    public IniException(String section, String message){
        super(message);
        this.section = section;
        this.fullMessage = ((section == null)
            ? ""
            : section) + " -- " + message;
    }

    public IniException(String section, String message, Throwable cause) {
        super(message, cause);
        this.section = section;
        this.fullMessage = ((section == null)
            ? ""
            : section) + " -- " + message;
    }
}
