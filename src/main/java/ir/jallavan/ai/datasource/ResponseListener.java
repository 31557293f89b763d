/*
 * Typed callback for one AI request: its parsed result or its error.
 */
package ir.jallavan.ai.datasource;

public interface ResponseListener<T> {
    public void onResponse(T result);

    public void onError(Exception e);
}
