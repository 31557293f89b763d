/*
 * Upload result holding one nullable hash_file_receive field, which is null by default.
 */
package ir.jallavan.rubinonew.model.api

class SendFileOutput(
    var hash_file_receive: String? = null
)
