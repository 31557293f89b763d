package ir.jallavan.rubinonew;

import java.util.ArrayList;

import ir.jallavan.rubinonew.model.RubinoProfileObject;

/**
 * What PostUtils hands the creators of loaded posts to, so their story status gets processed by
 * the profile side of the same locator.
 */
public interface ProfileUseCase {
    void processProfileStoryStatus(int currentAccount, ArrayList<RubinoProfileObject> profiles);
}
