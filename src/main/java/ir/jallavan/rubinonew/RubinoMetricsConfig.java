package ir.jallavan.rubinonew;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.api.ClientMetricConfig;
import ir.jallavan.rubinonew.model.api.GetMetricsConfigOutput;
import ir.velsavan.iptv.logger.MyLog;

import java.util.Random;

import org.melriria.messenger.AccountInstance;

/**
 * Local mirror of the Rubino GetMetricsConfig response. Fetched lazily the
 * first time {@link #ensureFetched} is called, then kept in memory and in
 * {@link RubinoAppPreferences}; the stored copy is reused for
 * {@link #GET_METRICS_CONFIG_INTERVAL} before the server is asked again.
 *
 * {@link #rollSend} decides, with a random roll against the server-configured
 * chance for the operation, whether a metric should be sent.
 */
public final class RubinoMetricsConfig {

    /**
     * Debug builds refetch after one minute (60,000 ms); release builds refetch after three hours
     * (10,800,000 ms).
     */
    private static final long GET_METRICS_CONFIG_INTERVAL = MyLog.isDebugAble ? 60 * 1000L : 3 * 60 * 60 * 1000L;
    private static final int MAX_FETCH_ATTEMPTS = 3;

    private static final Random random = new Random();

    private static volatile GetMetricsConfigOutput config;
    private static volatile boolean fetching;
    private static volatile int fetchAttempts;

    private RubinoMetricsConfig() {
    }

    public static boolean collectionAllowed() {
        GetMetricsConfigOutput cfg = config;
        return cfg != null && Boolean.TRUE.equals(cfg.enable_tracking);
    }

    public static float chanceFor(boolean loading) {
        GetMetricsConfigOutput cfg = config;
        if (cfg == null) {
            return 0f;
        }
        if (!Boolean.TRUE.equals(cfg.enable_tracking)) {
            return 0f;
        }
        ClientMetricConfig chances = cfg.chances;
        if (chances == null) {
            return 0f;
        }
        Float value = loading ? chances.loading_file_chance : chances.uploading_file_chance;
        if (value == null) {
            return 0f;
        }
        // Clamps the server value into [0, 1], so 1.5 acts as always-send and -0.2 as never-send.
        return Math.max(0f, Math.min(1f, value));
    }

    public static boolean rollSend(boolean loading) {
        float chance = chanceFor(loading);
        // A zero chance returns before using the random source; nextFloat is in [0, 1), so a
        // chance of 1 always sends.
        if (chance <= 0f) {
            return false;
        }
        return random.nextFloat() < chance;
    }

    /**
     * Warms up the config cache. No-op once fetched, while a fetch is already
     * in flight, or after the attempt budget is used up.
     */
    public static void ensureFetched(int currentAccount) {
        // Unlocked check first; the same test is repeated under the lock so only one caller can
        // set the in-flight flag.
        if (config != null || fetching || fetchAttempts >= MAX_FETCH_ATTEMPTS) {
            return;
        }
        synchronized (RubinoMetricsConfig.class) {
            if (config != null || fetching || fetchAttempts >= MAX_FETCH_ATTEMPTS) {
                return;
            }
            fetching = true;
        }

        RubinoAppPreferences preferences = RubinoAppPreferences.getInstance(currentAccount);
        // The stored copy is used only while it is younger than the interval and present;
        // otherwise a request is made.
        if (System.currentTimeMillis() - preferences.getLastMetricsConfigTime() < GET_METRICS_CONFIG_INTERVAL) {
            GetMetricsConfigOutput cached = preferences.getMetricsConfig();
            if (cached != null) {
                config = cached;
                fetching = false;
                if (MyLog.isDebugAble) {
                    MyLog.e("RubinoMetricsConfig", "using cached config, enable_tracking=" + cached.enable_tracking);
                }
                return;
            }
        }

        AccountInstance accountInstance = AccountInstance.getInstance(currentAccount);
        RubinoCore rubinoCore = accountInstance.getRubinoCore();
        // started is false when there is no core or getMetricsConfig returns false; the flag is
        // then cleared below.
        boolean started = rubinoCore != null && rubinoCore.getMetricsConfig(new LoadListener<GetMetricsConfigOutput>() {
            @Override
            public void onDidLoad(GetMetricsConfigOutput object) {
                // A null object still records the fetch time but leaves config null, so later
                // calls may fetch again.
                preferences.saveLastMetricsConfigTime(System.currentTimeMillis());
                preferences.saveMetricsConfig(object);
                config = object;
                fetching = false;
                if (MyLog.isDebugAble) {
                    MyLog.e("RubinoMetricsConfig", "loaded enable_tracking=" + (object == null ? null : object.enable_tracking)
                            + " loading_chance=" + chanceFor(true) + " uploading_chance=" + chanceFor(false));
                }
            }

            @Override
            public void onError(Exception e) {
                // A failure leaves config null, so later calls retry until three started attempts
                // have been counted.
                fetching = false;
                if (MyLog.isDebugAble) {
                    MyLog.e("RubinoMetricsConfig", "fetch failed (attempt " + fetchAttempts + "): " + e);
                }
            }
        });
        // Only a request that was actually started counts against the budget;
        // otherwise the in-flight flag is released right away.
        if (started) {
            fetchAttempts++;
        } else {
            fetching = false;
        }
    }
}
