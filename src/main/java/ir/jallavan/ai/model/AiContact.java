/*
 * Wraps one user GUID, set by the constructor, for contact search results.
 */
package ir.jallavan.ai.model;

public class AiContact {

    public String user_guid;

    public AiContact(String user_guid) {
        this.user_guid = user_guid;
    }
}
