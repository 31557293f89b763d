/*
 * Gathers the per-account services for one account slot, with one AccountInstance per slot created
 * lazily in getInstance. Most getters simply forward to other per-account singletons keyed by the
 * same slot number. The file proxy and the assistant controller are built here once and kept,
 * under this object's lock.
 */
package org.melriria.messenger;

import ir.aaap.messengercore.CoreMainClass;
import ir.aaap.messengercore.JsonHelper;
import ir.jallavan.ai.AiAppPreferences;
import ir.jallavan.ai.AiController;
import ir.jallavan.ai.datasource.AiNetworkHelper;
import ir.jallavan.ai.datasource.AiNetworkImpl;
import ir.jallavan.rubinonew.RubinoCore;
import syviRel.ServiceLocator;
import syviRel.network.ApiRequestMessangerRx;
import syviRel.network.FileRequestMessangerRx;
import syviRel.proxy.DialogsProxy;

/** The parts of one account slot, each made on first use. */
public class AccountInstance {

    /**
     * One entry per account slot, up to UserConfig.MAX_ACCOUNT_COUNT; num outside that range
     * throws.
     */
    private static final AccountInstance[] Instance = new AccountInstance[UserConfig.MAX_ACCOUNT_COUNT];

    private final int currentAccount;
    private AiController aiController;
    private FileProxy fileProxy;

    /**
     * Double-checked: the lock is taken only when the slot is still empty, and the second read
     * inside it stops two threads from each building an instance for the same slot.
     */
    public static AccountInstance getInstance(int num) {
        AccountInstance localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (AccountInstance.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new AccountInstance(num);
                }
            }
        }
        return localInstance;
    }

    public AccountInstance(int instance) {
        currentAccount = instance;
    }

    /**
     * Looked up through ServiceLocator on every call rather than stored, so the result is whatever
     * that locator currently holds for this slot.
     */
    public RubinoCore getRubinoCore() {
        return ServiceLocator.getInstance(currentAccount).getRubinoCore();
    }

    public CoreMainClass getCoreMainClass() {
        return ServiceLocator.getInstance(currentAccount).getCoreMainClass();
    }

    public DialogsProxy getDialogsProxy() {
        return DialogsProxy.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    /**
     * Synchronized on this instance, so concurrent first calls still make a single FileProxy per
     * account.
     */
    public synchronized FileProxy getFileProxy() {
        if (fileProxy == null) {
            fileProxy = new FileProxy(currentAccount);
        }
        return fileProxy;
    }

    /** The chat assistant's controller, talking to the assistant API url of the data-center settings. */
    public synchronized AiController getAiController() {
        if (aiController == null) {
            // Built in dependency order: a network layer on the slot's API and file request
            // clients, a data source that parses with the app's shared Gson, and then the
            // controller with the slot's assistant preferences.
            AiNetworkImpl network = new AiNetworkImpl(currentAccount,
                    ApiRequestMessangerRx.getInstance(currentAccount),
                    FileRequestMessangerRx.getInstance(currentAccount));
            AiNetworkHelper dataSource = new AiNetworkHelper(currentAccount, network, new JsonHelper(ApplicationLoader.getGson()));
            aiController = new AiController(currentAccount, dataSource, AiAppPreferences.getInstance(currentAccount));
        }
        return aiController;
    }
}
