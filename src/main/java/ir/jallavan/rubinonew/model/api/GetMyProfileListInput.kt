package ir.jallavan.rubinonew.model.api

/**
 * getMyProfileList takes no arguments; the acting account comes from the envelope.
 */
class GetMyProfileListInput
