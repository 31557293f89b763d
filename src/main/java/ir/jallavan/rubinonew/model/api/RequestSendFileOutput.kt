/*
 * Holds the file_id, hash_file_request and upload_url, each nullable and mutable.
 */
package ir.jallavan.rubinonew.model.api

class RequestSendFileOutput(
    var file_id: String? = null,
    var hash_file_request: String? = null,
    var upload_url: String? = null
)
{

}
