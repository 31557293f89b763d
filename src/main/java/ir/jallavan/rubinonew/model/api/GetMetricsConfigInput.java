/*
 * Empty class with no fields or methods, so instances carry no data.
 */
package ir.jallavan.rubinonew.model.api;

public class GetMetricsConfigInput {
}
