/*
 * Names the two payload kinds that a ClientMetricObject can carry.
 */
package ir.jallavan.rubinonew.model.api;

public enum ClientMetricTypeEnum {
    LoadingFile,
    UploadingFile
}
