/*
 * Holds a nullable tracking flag and a ClientMetricConfig with the loading and uploading values.
 */
package ir.jallavan.rubinonew.model.api;

public class GetMetricsConfigOutput {
    public Boolean enable_tracking;
    public ClientMetricConfig chances;
}
