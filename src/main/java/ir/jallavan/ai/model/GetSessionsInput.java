/*
 * Pages the session list using a limit and a start id.
 */
package ir.jallavan.ai.model;

public class GetSessionsInput {
    public int limit;
    public String start_id;
}
