/*
 * Request body naming the single session id to delete.
 */
package ir.jallavan.ai.model;

public class DeleteSessionInput {
    public String session_id;
}
