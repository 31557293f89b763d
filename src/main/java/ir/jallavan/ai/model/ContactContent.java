/*
 * Contact answer: text content, contact name and matching AiContact users.
 */
package ir.jallavan.ai.model;

import java.util.ArrayList;

public class ContactContent {
    public String content;
    public String contact_name;
    public ArrayList<AiContact> results;
}
