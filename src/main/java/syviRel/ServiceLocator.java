/*
 * Gives each of three account slots one ServiceLocator, which builds that account's Rubino core
 * and messenger core on first request and then returns the cached object. The messenger core is
 * wired to a NetworkImpl made from the account's request objects and pointed at the data-center
 * API url, plus a supplier for the stored auth and the Rubino getter. getInstance and both getters
 * are synchronized, so concurrent first calls create only one object.
 */
package syviRel;

import ir.aaap.messengercore.CoreMainClass;
import ir.jallavan.rubinonew.RubinoCore;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.messanger.DataCenterManager;

import syviRel.network.FileRequestMessangerRx;
import syviRel.network.NetworkImpl;

/**
 * Holds the per-account cores (three account slots), each created on first use.
 */
public class ServiceLocator {

    /**
     * Indexed by account number, so an account outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    private static final ServiceLocator[] instances = new ServiceLocator[3];

    public static synchronized ServiceLocator getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new ServiceLocator(account);
        }
        return instances[account];
    }

    private final int currentAccount;
    private RubinoCore rubinoCore;
    private CoreMainClass coreMainClass;

    private ServiceLocator(int account) {
        currentAccount = account;
    }

    public synchronized RubinoCore getRubinoCore() {
        if (rubinoCore == null) {
            rubinoCore = new RubinoCore(currentAccount);
        }
        return rubinoCore;
    }

    /**
     * The messenger core, talking to the messenger API url of the data-center settings with the
     * auth stored for the account.
     */
    public synchronized CoreMainClass getCoreMainClass() {
        if (coreMainClass == null) {
            NetworkImpl network = new NetworkImpl(currentAccount,
                    syviRel.network.ApiRequestMessangerRx.getInstance(currentAccount),
                    FileRequestMessangerRx.getInstance(currentAccount));
            // The url is read once, when the core is first built; later calls return the cached
            // core without reading it again.
            network.init(DataCenterManager.getInstance().getApiUrl());
            // The auth lambda reads AppPreferences each time it is called, not once here, and the
            // Rubino core is handed over as a getter.
            coreMainClass = new CoreMainClass(currentAccount, network,
                    () -> AppPreferences.getInstance(currentAccount).getAuth(),
                    this::getRubinoCore);
        }
        return coreMainClass;
    }
}
