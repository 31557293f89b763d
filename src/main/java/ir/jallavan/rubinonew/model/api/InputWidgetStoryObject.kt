/*
 * Describes one story widget for Gson serialization: a type tag, a position, and one payload slot
 * per widget kind. Callers can't build it directly; each companion factory sets the matching type,
 * stores the position and fills only its own payload, leaving the other five slots null. With
 * Gson's default of skipping null fields, the JSON then holds type, position and a single payload
 * key.
 */
package ir.jallavan.rubinonew.model.api

import com.google.gson.annotations.SerializedName

import ir.jallavan.rubinonew.model.PostToStoryObject
import ir.jallavan.rubinonew.model.StoryPositionObject
import ir.jallavan.rubinonew.model.WidgetStoryTypeEnum

/**
 * Private, so the type tag and the filled payload always come from one factory together; type and
 * position have no default, while every payload defaults to null.
 */
class InputWidgetStoryObject private constructor(
    @SerializedName("type")
    val type: WidgetStoryTypeEnum?,
    @SerializedName("position")
    val position: StoryPositionObject?,
    @SerializedName("poll")
    val poll: InputPollStoryObject? = null,
    @SerializedName("hashtag")
    val hashtag: HashtagStoryObject? = null,
    @SerializedName("mention")
    val mention: InputMentionStoryObject? = null,
    @SerializedName("emoji_slider")
    val emojiSlider: InputEmojiSliderStoryObject? = null,
    @SerializedName("post_to_story")
    val postToStory: PostToStoryObject? = null,
    @SerializedName("story_link")
    val storyLink: StoryLinkObject? = null
){
    companion object {
        @JvmStatic
        fun poll(position: StoryPositionObject,poll: InputPollStoryObject)= InputWidgetStoryObject(
            type = WidgetStoryTypeEnum.Poll,
            position = position,
            poll = poll
        )
        @JvmStatic
        fun hashtag(position: StoryPositionObject,hashtag: HashtagStoryObject)= InputWidgetStoryObject(
            type = WidgetStoryTypeEnum.Hashtag,
            position = position,
            hashtag = hashtag
        )
        @JvmStatic
        fun mention(position: StoryPositionObject,mention: InputMentionStoryObject)= InputWidgetStoryObject(
            type = WidgetStoryTypeEnum.Mention,
            position = position,
            mention = mention
        )
        @JvmStatic
        fun emojiSlider(position: StoryPositionObject,emojiSlider: InputEmojiSliderStoryObject)= InputWidgetStoryObject(
            type = WidgetStoryTypeEnum.EmojiSlider,
            position = position,
            emojiSlider = emojiSlider
        )
        @JvmStatic
        fun postToStory(position: StoryPositionObject,postToStory: PostToStoryObject)= InputWidgetStoryObject(
            type = WidgetStoryTypeEnum.PostToStory,
            position = position,
            postToStory = postToStory
        )
        /**
         * For example, storyLink(pos, link) gives type StoryLink, position pos and storyLink set,
         * with poll, hashtag, mention, emojiSlider and postToStory all null.
         */
        @JvmStatic
        fun storyLink(position: StoryPositionObject,storyLink: StoryLinkObject)= InputWidgetStoryObject(
            type = WidgetStoryTypeEnum.StoryLink,
            position = position,
            storyLink = storyLink
        )
    }
}
