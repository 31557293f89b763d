/*
 * Receives either a typed result or the exception that stopped the work.
 */
package ir.jallavan;

public interface LoadListener<T> {
    void onError(Exception e);

    void onResponse(T data);
}
