/*
 * Welcome text plus a list of suggestion entries for display.
 */
package ir.jallavan.ai.model;

import java.util.ArrayList;

public class GetWelcomeOutput {
    public String welcome_text;
    public ArrayList<Suggestion> suggestions;
}
