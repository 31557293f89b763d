/*
 * Widget kinds whose wire names equal the constant names. Gson leaves an unrecognised name as
 * null, which toLegacy treats like an unmapped kind.
 */
package ir.jallavan.rubinonew.model

import com.google.gson.annotations.SerializedName

enum class WidgetStoryTypeEnum {
    @SerializedName("Mention")
    Mention,
    @SerializedName("Hashtag")
    Hashtag,
    @SerializedName("Location")
    Location,
    @SerializedName("Poll")
    Poll,
    @SerializedName("EmojiSlider")
    EmojiSlider,
    @SerializedName("PostToStory")
    PostToStory,
    @SerializedName("Link")
    Link,
    @SerializedName("StoryLink")
    StoryLink,
    @SerializedName("Quiz")
    Quiz,
    @SerializedName("CountDown")
    CountDown,
    @SerializedName("Question")
    Question,
    @SerializedName("StoryToStory")
    StoryToStory,
    @SerializedName("AddYours")
    AddYours
}
