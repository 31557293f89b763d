package ir.jallavan.rubinonew.model

/**
 * Kinds of contact a profile can show.
 */
enum class ContactTypeEnum {
    Call,
    Channel,
    Email,
    Message,
    Store,
    Website
}
