package ir.velsavan.iptv.model;

/**
 * A link widget of a story: the address and the text shown for it.
 */
public class StoryLinkObject {

    public String link;
    public String text;
}
