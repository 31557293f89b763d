/*
 * Pages a session's chat history by a limit and a start id.
 */
package ir.jallavan.ai.model;

public class GetChatHistoryInput {
    public String session_id;
    public int limit;
    public String start_id;
}
