package ir.velsavan.iptv.model;

import ir.velsavan.iptv.helper.StoryController;

/**
 * The stories of one profile, as the story viewer opens them for an account.
 */
public class StoryListOfAProfileObject {

    public final int currentAccount;
    public RubinoProfileObject profileObject;
    public StoryController.ProfileStoryInfo info;

    public StoryListOfAProfileObject(int currentAccount) {
        this.currentAccount = currentAccount;
    }
}
