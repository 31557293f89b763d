/*
 * Three kinds of feed part; FeedPart.type holds one of them or null.
 */
package ir.jallavan.rubinonew.model.api

enum class FeedPartTypeEnum {

    Post,
    SuggestedProfile,
    SuggestedReelsPost

}
