/*
 * Session edit: pin flag, title, and names of parameters being updated.
 */
package ir.jallavan.ai.model;

import java.util.Set;

public class EditSessionsInput {
    public String session_id;
    public boolean is_pinned;
    public String title;
    public Set<String> update_parameters;
}
