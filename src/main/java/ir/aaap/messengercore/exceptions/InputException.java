package ir.aaap.messengercore.exceptions;

/**
 * Reported when a call is refused before any request because its input is missing or invalid.
 */
public class InputException extends Exception {

    public InputException() {
        super("Invalid input");
    }
}
