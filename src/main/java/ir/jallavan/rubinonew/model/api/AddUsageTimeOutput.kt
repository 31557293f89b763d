/*
 * Declares an empty result type with no properties, so it carries no data.
 */
package ir.jallavan.rubinonew.model.api

class AddUsageTimeOutput()
