/*
 * Fieldless response for story deletion; no reply data is mapped into it.
 */
package ir.jallavan.rubinonew.model.api.story

class DeleteStoryOutput
