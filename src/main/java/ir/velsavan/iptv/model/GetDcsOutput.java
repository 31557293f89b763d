package ir.velsavan.iptv.model;

import java.util.ArrayList;

/**
 * The data centres the server names for the messenger API: the base URLs to use, in order.
 */
public class GetDcsOutput {

    public ArrayList<String> default_api_urls;
}
