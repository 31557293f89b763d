/*
 * Rates a session message as Like, Dislike or None.
 */
package ir.jallavan.ai.model;

public class SendFeedbackInput {
    public String session_id;
    public String message_id;
    public Feedback feedback;

    public enum Feedback {
        Like, Dislike, None
    }
}
