/*
 * Dislike details for a message: session, message, issue type, description.
 */
package ir.jallavan.ai.model;

public class DislikeFeedbackDetailInput {

    public String session_id;
    public String message_id;
    public String feedback_issue_type;
    public String feedback_issue_desc;

}
