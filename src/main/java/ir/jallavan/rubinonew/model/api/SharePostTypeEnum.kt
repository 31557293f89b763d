package ir.jallavan.rubinonew.model.api

// Types

enum class SharePostTypeEnum {
    // ---> برای اشتراک گزاری از طریق پیام
    Message
}
