/*
 * Pairs a file_id with its hash_file_receive value under the same JSON keys.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

class InputFileObject(
    @SerializedName("file_id")
    val file_id: String?,
    @SerializedName("hash_file_receive")
    val hash_file_receive: String?
)
