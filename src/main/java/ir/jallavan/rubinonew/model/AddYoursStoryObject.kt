package ir.jallavan.rubinonew.model

/**
 * Payload of an "add yours" story widget. The app reads none of its fields; it is kept so the
 * widget parses.
 */
class AddYoursStoryObject
