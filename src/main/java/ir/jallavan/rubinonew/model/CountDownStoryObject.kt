package ir.jallavan.rubinonew.model

/**
 * Payload of a count-down story widget. The app reads none of its fields; it is kept so the
 * widget parses.
 */
class CountDownStoryObject
