/*
 * Feedback issue list; items starts as an empty list, not null.
 */
package ir.jallavan.ai.model;

import java.util.ArrayList;

public class GetFeedbackIssuesOutput {
    public ArrayList<IssueItemObject> items = new ArrayList<>();
}
