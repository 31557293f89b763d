/*
 * Wraps a nullable array of impression data objects in one object.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.ImpressionDataObject

class AddImpressionIdsInput(
    var impression_data_list: Array<ImpressionDataObject>?
) {
}
