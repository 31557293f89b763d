package ir.jallavan.rubinonew.model.api

// Suggested

enum class SuggestedUsageEnum {
    // ---> مربوط به صفحه ارائه به شبیه ها
    Similar,

    // ---> مربوط به صفحه کاوش
    Discovery
}
