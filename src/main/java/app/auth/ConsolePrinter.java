/*
 * Writes each message as one line to standard output.
 */
package app.auth;

class ConsolePrinter {
    public void print(String message) {
        System.out.println(message);
    }
}
