/*
 * Holds the tags, products and alt text for one file index.
 */
package ir.jallavan.rubinonew.model.api

import ir.jallavan.rubinonew.model.InputPostTag
import ir.jallavan.rubinonew.model.PostProduct

class UpdatePostFile(
    val file_index: Int = 0,

    var tag_list: ArrayList<InputPostTag>?,

    var product_list: ArrayList<PostProduct>?,

    var alt_text: String?
)
