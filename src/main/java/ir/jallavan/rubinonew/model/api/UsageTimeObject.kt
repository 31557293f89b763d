package ir.jallavan.rubinonew.model.api

class UsageTimeObject {

    // ---> کاربر چقدر در آن صفحه کرده است
    var duration: Int? = null

    /**
     * Nullable, so a usage record can leave out the post, profile and live ids.
     */
    var extra_data: UsageTimeExtraData? = null

    // ---> اسم صفحه
    var page: String? = null
}
