/*
 * Five locations sent with welcome and send-message requests.
 */
package ir.jallavan.ai.model;

public enum Location {
    VOD,
    Messenger,
    Home,
    Social,
    Explore,
}
