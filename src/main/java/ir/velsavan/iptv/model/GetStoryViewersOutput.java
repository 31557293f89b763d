package ir.velsavan.iptv.model;

import java.util.ArrayList;

/**
 * A page of the viewers of a story, and where the next page starts.
 */
public class GetStoryViewersOutput {

    public ArrayList<RubinoProfileObject> viewers = new ArrayList<>();
    public boolean has_continue;
    public String next_start_id;
}
