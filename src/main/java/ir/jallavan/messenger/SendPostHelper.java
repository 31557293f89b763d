package ir.jallavan.messenger;

import ir.jallavan.rubinonew.SendPostHelperNew;
import ir.velsavan.iptv.insta.RubinoDraftManager;

/**
 * Post sending for the older create-post screens; hands on to the account's SendPostHelperNew.
 */
public class SendPostHelper {

    private static final SendPostHelper[] instances = new SendPostHelper[3];

    public static synchronized SendPostHelper getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new SendPostHelper(account);
        }
        return instances[account];
    }

    private final int currentAccount;

    private SendPostHelper(int account) {
        currentAccount = account;
    }

    public void prepareSendPostRubino(RubinoDraftManager.RubinoSendingPost sendingPost) {
        SendPostHelperNew.getInstance(currentAccount).prepareSendPostRubino(sendingPost);
    }
}
