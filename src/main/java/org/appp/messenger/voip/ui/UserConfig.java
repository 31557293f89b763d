package org.appp.messenger.voip.ui;

/**
 * Account slots as seen by push handling; hands on to org.melriria.messenger.UserConfig (the slot
 * in use is copied when this class is first used).
 */
public class UserConfig {

    public static int selectedAccount = org.melriria.messenger.UserConfig.selectedAccount;

    /** A slot is valid when its stored settings hold an auth string. */
    public static boolean isValidAccount(int account) {
        return org.melriria.messenger.UserConfig.isValidAccount(account);
    }
}
