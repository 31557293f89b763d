/*
 * Wraps a mutable, nullable list of usage time entries in one object.
 */
package ir.jallavan.rubinonew.model.api

import java.util.ArrayList

class AddUsageTimeInput(
    var usage_time_list: ArrayList<UsageTimeObject>?
)
