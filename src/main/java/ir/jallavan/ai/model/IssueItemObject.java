/*
 * One feedback issue with a title and optional sub-items, read through the accessors.
 */
package ir.jallavan.ai.model;

import java.util.ArrayList;

public class IssueItemObject {

    public String item;
    public ArrayList<String> sub_items;

    /**
     * Returns false when sub_items is null as well as when it is empty, so callers need no null
     * check first.
     */
    public boolean hasSubMenu() {
        return sub_items != null && !sub_items.isEmpty();
    }

    public String getTitle() {
        return item;
    }

    public ArrayList<String> getFeedbackItems() {
        return sub_items;
    }
}
