/*
 * Holds two nullable Float values, one for loading files and one for uploading files.
 */
package ir.jallavan.rubinonew.model.api;

public class ClientMetricConfig {
    public Float loading_file_chance;
    public Float uploading_file_chance;
}
