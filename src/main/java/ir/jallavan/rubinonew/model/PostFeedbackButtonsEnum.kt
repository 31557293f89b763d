/*
 * Two feedback choices a post can receive: interested or not interested.
 */
package ir.jallavan.rubinonew.model

enum class PostFeedbackButtonsEnum {
    Interested,NotInterested
}
