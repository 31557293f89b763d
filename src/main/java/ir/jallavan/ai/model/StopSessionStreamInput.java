/*
 * Names a session and message with only Like or Dislike feedback.
 */
package ir.jallavan.ai.model;

public class StopSessionStreamInput {

    public String session_id;
    public String message_id;
    public Feedback feedback;

    public enum Feedback {
        Like,
        Dislike
    }
}
