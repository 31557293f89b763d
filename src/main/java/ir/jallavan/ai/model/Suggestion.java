/*
 * A suggestion entry made of display text and an icon URL.
 */
package ir.jallavan.ai.model;

public class Suggestion {
    public String text;
    public String icon_url;
}
