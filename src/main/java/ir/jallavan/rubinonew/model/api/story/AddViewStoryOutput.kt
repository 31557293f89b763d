/*
 * Empty response type with no fields, so Gson maps nothing from the reply.
 */
package ir.jallavan.rubinonew.model.api.story

class AddViewStoryOutput
