package ir.jallavan.ai.model;

/**
 * Information about a newly created session.
 */
public class AiStreamCreateSession {
    /**
     * Details about the created session.
     *
     */
    public SessionObject session;
}
