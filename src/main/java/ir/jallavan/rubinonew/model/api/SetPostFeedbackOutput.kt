/*
 * Response type for post feedback that has no fields at all.
 */
package ir.jallavan.rubinonew.model.api

class SetPostFeedbackOutput
