package ir.jallavan.ai.model;

/**
 * A message created or sent in the session.
 */
public class AiStreamCreateMessage {
    /**
     * Holds the whole AiMessage, with all its content fields.
     */
    public AiMessage message;
}
