package ir.velsavan.iptv.model;

/**
 * A widget placed on a story: its kind, its position, and the payload of that kind (a poll, an
 * emoji slider, a hashtag, a mention, a link or a shared post).
 */
public class WidgetStoryObject {

    public enum WidgetTypeEnum {
        Poll,
        EmojiSlider,
        Hashtag,
        Mention,
        Link,
        Post
    }

    /** Whether an interactive widget still takes answers. */
    public enum StateEnum {
        Open,
        Closed
    }

    public WidgetTypeEnum type;
    public StoryPositionObject position;
    public StoryPollObject poll;
    public EmojiSliderObject emoji_slider;
    public HashtagStoryObject hashtag;
    public MentionStoryObject mention;
    public StoryLinkObject story_link;
    public StoryPostObject story_post;
    /** The post itself, for a Post widget made on this device. */
    public RubinoNewPostObject rubinoPostObject;
}
