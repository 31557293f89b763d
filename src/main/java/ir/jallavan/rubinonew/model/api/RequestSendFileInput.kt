/*
 * Describes a file to upload for a profile by its size, name, mime and file type.
 */
package ir.jallavan.rubinonew.model.api

import ir.velsavan.iptv.model.RubinoRequestUploadFileInput

/**
 * Unless set, mime is jpg and file_type is Picture.
 */
class RequestSendFileInput(
    var profile_id: String? = null,
    var file_size: Long? = null,
    var file_name: String? = null,
    var mime: String? = "jpg",
    var file_type:RubinoRequestUploadFileInput.FileType? = RubinoRequestUploadFileInput.FileType.Picture
)
