/*
 * Models a story widget read by Gson: a type tag plus one nullable payload field per widget kind,
 * most of them left null. toLegacy turns it into the legacy widget model. It copies the position
 * whenever one is present, then uses the type to choose a single payload to carry across. The
 * other payload fields are ignored, so only the payload that matches the type reaches the legacy
 * object.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

import ir.jallavan.rubinonew.model.api.HashtagStoryObject
import ir.jallavan.rubinonew.model.api.StoryLinkObject

class WidgetStoryObject(
    @SerializedName("type")
    val type: WidgetStoryTypeEnum? = null,
    @SerializedName("position")
    val position: StoryPositionObject? = null,
    @SerializedName("poll")
    val poll: PollStoryObject? = null,
    @SerializedName("location")
    val location: LocationStoryObject? = null,
    @SerializedName("hashtag")
    val hashtag: HashtagStoryObject? = null,
    @SerializedName("mention")
    val mention: MentionStoryObject? = null,
    @SerializedName("emoji_slider")
    val emojiSlider: EmojiSliderStoryObject? = null,
    @SerializedName("post_to_story")
    val postToStory: PostToStoryObject? = null,
    @SerializedName("story_link")
    val storyLink: StoryLinkObject? = null,
    @SerializedName("quiz")
    val quiz: QuizStoryObject? = null,
    @SerializedName("count_down")
    val countDown: CountDownStoryObject? = null,
    @SerializedName("question")
    val question: QuestionStoryObject? = null,
    @SerializedName("story_to_story")
    val storyToStory: StoryToStoryObject? = null,
    @SerializedName("add_yours")
    val addYours: AddYoursStoryObject? = null,
) {
    /**
     * Builds a fresh legacy object on each call. For example, type Poll with both poll and hashtag
     * set yields a legacy Poll carrying only the converted poll; the hashtag is dropped.
     */
    fun toLegacy(): ir.velsavan.iptv.model.WidgetStoryObject =
        ir.velsavan.iptv.model.WidgetStoryObject().apply {
            position = this@WidgetStoryObject.position?.toLegacy()
            // A null type, or Location, Quiz, CountDown, Question, StoryToStory or AddYours, falls
            // to the else branch. It leaves the legacy type and payload unset; only the position
            // is copied.
            when (this@WidgetStoryObject.type) {
                WidgetStoryTypeEnum.Poll -> {
                    this.type = ir.velsavan.iptv.model.WidgetStoryObject.WidgetTypeEnum.Poll
                    poll = this@WidgetStoryObject.poll?.toLegacy()
                }
                WidgetStoryTypeEnum.EmojiSlider -> {
                    this.type = ir.velsavan.iptv.model.WidgetStoryObject.WidgetTypeEnum.EmojiSlider
                    emoji_slider = this@WidgetStoryObject.emojiSlider?.toLegacy()
                }

                WidgetStoryTypeEnum.Hashtag -> {
                    this.type = ir.velsavan.iptv.model.WidgetStoryObject.WidgetTypeEnum.Hashtag
                    // Only the inner hashtag value is passed on. If either the hashtag object or
                    // its inner value is null, the legacy hashtag is never assigned.
                    hashtag = this@WidgetStoryObject.hashtag?.hashtag?.let {
                        ir.velsavan.iptv.model.HashtagStoryObject(it)
                    }
                }

                WidgetStoryTypeEnum.Mention -> {
                    this.type = ir.velsavan.iptv.model.WidgetStoryObject.WidgetTypeEnum.Mention
                    mention = this@WidgetStoryObject.mention?.toLegacy()
                }

                // Link and StoryLink both read storyLink and become the legacy Link. Only link and
                // text are copied into the new legacy link object.
                WidgetStoryTypeEnum.Link,
                WidgetStoryTypeEnum.StoryLink -> {
                    this.type = ir.velsavan.iptv.model.WidgetStoryObject.WidgetTypeEnum.Link
                    story_link = this@WidgetStoryObject.storyLink?.let {
                        ir.velsavan.iptv.model.StoryLinkObject().apply {
                            link = it.link
                            text = it.text
                        }
                    }
                }

                WidgetStoryTypeEnum.PostToStory -> {
                    // PostToStory maps to the differently named legacy Post type.
                    this.type = ir.velsavan.iptv.model.WidgetStoryObject.WidgetTypeEnum.Post
                    story_post = this@WidgetStoryObject.postToStory?.toLegacy()
                }

                else -> {}
            }
        }
}
