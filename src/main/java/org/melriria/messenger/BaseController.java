/*
 * Base for controllers tied to one account: it stores the account number and turns it into that
 * account's objects, each fetched through its class's getInstance by the same number on every call
 * rather than held in a field. Subclasses pass their account to the constructor and then reach
 * notifications, messages, cores, stories and preferences for that account alone.
 */
package org.melriria.messenger;

import ir.aaap.messengercore.CoreMainClass;
import ir.jallavan.rubinonew.RubinoCore;
import ir.velsavan.iptv.fragment.rubino.RubinoController;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.helper.StoryController;

/** Base of the per-account controllers: the account number and the account's other parts. */
public class BaseController {

    /**
     * Index of the account; every getter below looks up its object by this number.
     */
    protected int currentAccount;

    public BaseController(int num) {
        currentAccount = num;
    }

    private AccountInstance getAccountInstance() {
        return AccountInstance.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public CoreMainClass getCoreMainClass() {
        return getAccountInstance().getCoreMainClass();
    }

    public RubinoCore getRubinoCore() {
        return getAccountInstance().getRubinoCore();
    }

    public RubinoController getRubinoController() {
        return RubinoController.getInstance(currentAccount);
    }

    public StoryController getStoryController() {
        return StoryController.getInstance(currentAccount);
    }

    public AppPreferences getAppPreferences() {
        return AppPreferences.getInstance(currentAccount);
    }
}
