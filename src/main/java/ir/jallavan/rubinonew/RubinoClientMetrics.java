package ir.jallavan.rubinonew;

import org.melriria.messenger.AccountInstance;

import java.util.ArrayList;
import java.util.UUID;

import ir.jallavan.rubinonew.model.api.ClientMetricObject;
import ir.jallavan.rubinonew.model.api.LoadingFileMetric;
import ir.jallavan.rubinonew.model.api.UploadingFileMetric;

/**
 * Sends single client metrics to the server. Each metric is sent only when the server config's
 * chance for its kind wins a random roll (see {@link RubinoMetricsConfig#rollSend}); each batch
 * carries a fresh request id.
 */
public final class RubinoClientMetrics {

    private RubinoClientMetrics() {
    }

    public static void recordLoading(int account, LoadingFileMetric metric) {
        if (metric == null || !RubinoMetricsConfig.rollSend(true)) {
            return;
        }
        send(account, ClientMetricObject.loading(metric));
    }

    public static void recordUploading(int account, UploadingFileMetric metric) {
        if (metric == null || !RubinoMetricsConfig.rollSend(false)) {
            return;
        }
        send(account, ClientMetricObject.uploading(metric));
    }

    private static void send(int account, ClientMetricObject object) {
        RubinoCore core = AccountInstance.getInstance(account).getRubinoCore();
        if (core == null) {
            return;
        }
        ArrayList<ClientMetricObject> list = new ArrayList<>();
        list.add(object);
        core.trackClientMetrics(list, UUID.randomUUID().toString());
    }
}
