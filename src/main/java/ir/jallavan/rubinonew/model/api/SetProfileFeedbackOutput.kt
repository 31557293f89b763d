/*
 * An empty class with no fields, so it carries no data.
 */
package ir.jallavan.rubinonew.model.api

class SetProfileFeedbackOutput
