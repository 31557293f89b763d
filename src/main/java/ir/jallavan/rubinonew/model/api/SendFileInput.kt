/*
 * Describes one part of a file sent in parts, with its fields private and exposed only through the
 * base URL and a header map.
 */
package ir.jallavan.rubinonew.model.api

class SendFileInput(
    private val partNumber: Int,
    private val totalPart: Int,
    private val accessHashSend: String,
    private val fileId: String,
    private val baseUrl: String,
) {

    fun getBaseUrl(): String = baseUrl

    /**
     * Numbers become decimal strings, so part 3 of 10 sends part-number "3" and total-part "10".
     */
    fun getInputHeader(): HashMap<String, String> {
        val headerHash = HashMap<String, String>()
        headerHash["part-number"] = partNumber.toString()
        headerHash["total-part"] = totalPart.toString()
        headerHash["file-id"] = fileId
        headerHash["hash-file-request"] = accessHashSend
        return headerHash
    }
}
