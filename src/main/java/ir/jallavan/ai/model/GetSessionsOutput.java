/*
 * One page of sessions, a continue flag and the next start id.
 */
package ir.jallavan.ai.model;

import java.util.ArrayList;

public class GetSessionsOutput {
    public ArrayList<SessionObject> sessions = new ArrayList<>();
    public boolean has_continue;
    public String next_start_id;
}
