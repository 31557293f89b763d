/*
 * Checked exception that carries only a detail message, passed to Exception.
 */
package ir.jallavan.rubinonew.model;

public class RubinoException extends Exception {
    public RubinoException(String detailMessage) {
        super(detailMessage);
    }
}
