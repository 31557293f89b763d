package ir.jallavan.ai.model;

import java.util.ArrayList;

/**
 * Output structure for retrieving chat history.
 */
public class GetChatHistoryOutput {
    /**
     * A list of messages retrieved from the chat history.
     */
    public ArrayList<AiMessage> messages = new ArrayList<>();

    /**
     * Indicates whether there are more messages available to load.
     */
    public boolean has_continue;

    /**
     * The identifier for the next set of messages to retrieve, if applicable.
     */
    public String next_start_id;

}
