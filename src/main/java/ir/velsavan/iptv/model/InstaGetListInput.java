package ir.velsavan.iptv.model;

/**
 * Input of a text search over the social network's lists: the text to match and the most
 * results wanted.
 */
public class InstaGetListInput {

    public String content;
    public int limit;
}
