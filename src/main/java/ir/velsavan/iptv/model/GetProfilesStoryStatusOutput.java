package ir.velsavan.iptv.model;

import java.util.ArrayList;

/**
 * Which of the asked profiles have stories the user has all seen, and which have unseen ones.
 */
public class GetProfilesStoryStatusOutput {

    public ArrayList<String> seen_profile_ids = new ArrayList<>();
    public ArrayList<String> not_seen_profile_ids = new ArrayList<>();
}
