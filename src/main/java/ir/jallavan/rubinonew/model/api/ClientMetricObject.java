/*
 * Wraps one client metric as a tagged record. Each static factory sets the type tag and fills only
 * the matching payload field, leaving the other payload null.
 */
package ir.jallavan.rubinonew.model.api;

/**
 * An instance built directly has type and both payloads null.
 */
public class ClientMetricObject {
    public ClientMetricTypeEnum type;
    public LoadingFileMetric loading_file_data;
    public UploadingFileMetric uploading_file_data;

    public static ClientMetricObject loading(LoadingFileMetric metric) {
        ClientMetricObject obj = new ClientMetricObject();
        obj.type = ClientMetricTypeEnum.LoadingFile;
        obj.loading_file_data = metric;
        return obj;
    }

    public static ClientMetricObject uploading(UploadingFileMetric metric) {
        ClientMetricObject obj = new ClientMetricObject();
        obj.type = ClientMetricTypeEnum.UploadingFile;
        obj.uploading_file_data = metric;
        return obj;
    }

}
