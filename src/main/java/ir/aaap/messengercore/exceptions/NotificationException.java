package ir.aaap.messengercore.exceptions;

/**
 * A reply that only carries a message for the user (shown elsewhere); listeners log it instead of
 * treating it as a failure.
 */
public class NotificationException extends Exception {

    public NotificationException(String message) {
        super(message);
    }
}
