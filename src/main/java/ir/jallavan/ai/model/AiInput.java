/*
 * Generic envelope pairing a method name string with a typed data payload.
 */
package ir.jallavan.ai.model;

public class AiInput<T> {
    public String method;
    public T data;
}
