/*
 * One chat session: id, suggestions, owner, title, pin flag and creation time.
 */
package ir.jallavan.ai.model;

import java.util.ArrayList;

public class SessionObject {
    public String session_id;
    public ArrayList<Suggestion> suggestions;
    public String user_id;
    public String title;
    public boolean is_pinned;
    public long created_at;

    public SessionObject(String session_id, ArrayList<Suggestion> suggestions, String user_id, String title, boolean is_pinned, long created_at) {
        this.session_id = session_id;
        this.suggestions = suggestions;
        this.user_id = user_id;
        this.title = title;
        this.is_pinned = is_pinned;
        this.created_at = created_at;
    }

    /**
     * Shallow copy: both objects share the same suggestions list, so changing that list shows
     * through both, while reassigning a field on one leaves the other unchanged.
     */
    public SessionObject copy() {
        return new SessionObject(this.session_id, this.suggestions, this.user_id, this.title, this.is_pinned, this.created_at);
    }
}
