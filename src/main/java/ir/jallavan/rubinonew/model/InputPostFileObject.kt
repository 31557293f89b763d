/*
 * Describes one post file by its type, its picture or video content, profile tags, products and
 * alt text; only file_type has no default.
 */
package ir.jallavan.rubinonew.model

import java.util.ArrayList

class InputPostFileObject(
    var file_type: RubinoFileTypeEnum?,
    var picture_file: InputPictureFileObject? = null,
    var video_file: InputVideoFileObject? = null,
    var tag_list: ArrayList<InputPostTag>? = null,
    var product_list: ArrayList<PostProduct>? = null, var alt_text: String? = null
)
