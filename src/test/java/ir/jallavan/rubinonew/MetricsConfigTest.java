/*
 * Checks that a server metrics config with tracking off stops the client from sending any metric.
 * After the app has fetched that config, collection is disallowed and the chance is zero. A
 * loading metric recorded at that point never reaches the server's trackClientMetrics endpoint.
 */
package ir.jallavan.rubinonew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static testing.TestViews.waitFor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.api.LoadingFileMetric;
import ir.jallavan.rubinonew.model.api.UsageTimeObject;
import standin.SocialApiServer;

/** With tracking turned off by the server's metrics config, no client metric is sent. */
@RunWith(RobolectricTestRunner.class)
public class MetricsConfigTest {

    private static SocialApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SocialApiServer();
        // Tracking is turned off here, before the app boots and fetches the config.
        server.setMetricsConfig(false, 1f, 1f);
        System.setProperty("rubino.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void trackingOffSendsNoMetrics() throws Exception {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        RubinoCore core = SocialData.profile(0, "config-user", "config");
        // A nonzero last-fetch time shows the config has been received, so the assertions below
        // read the server's values and not the defaults.
        waitFor(() -> RubinoAppPreferences.getInstance(0).getLastMetricsConfigTime() > 0);
        assertFalse(RubinoMetricsConfig.collectionAllowed());
        assertEquals(0f, RubinoMetricsConfig.chanceFor(true), 0f);

        LoadingFileMetric metric = new LoadingFileMetric();
        metric.watch_ms = 1000L;
        RubinoClientMetrics.recordLoading(0, metric);
        // a later request is answered after the metric would have been
        AtomicReference<Object> answered = new AtomicReference<>();
        core.addUsageTime(new ArrayList<UsageTimeObject>(), new LoadListener<ArrayList<UsageTimeObject>>() {
            @Override
            public void onDidLoad(ArrayList<UsageTimeObject> object) {
                answered.set(object);
            }

            @Override
            public void onError(Exception e) {
                answered.set(e);
            }
        });
        // Either outcome fills answered, so the wait ends even when the request fails.
        waitFor(() -> answered.get() != null);
        assertEquals(0, server.getCallCount("trackClientMetrics"));
    }
}
