package ir.velsavan.iptv.model;

/**
 * An emoji slider widget of a story: the question, the emoji, the average answer and the user's
 * own (-1 for none, answers 0..1), the number of answers, whether it still takes answers, and
 * its colours.
 */
public class EmojiSliderObject {

    public String content;
    public String emoji_char;
    public float average_float_answer;
    public float my_float_answer = -1f;
    public int answer_count;
    public WidgetStoryObject.StateEnum state;
    public ThemeEmojiSlider theme;

    /** The colours of the slider; the seekbar is one colour (Simple) or a Gradient. */
    public static class ThemeEmojiSlider {

        public enum SeekbarTypeEnum {
            Simple,
            Gradient
        }

        public ColorObject background_color;
        public ColorObject text_color;
        public ColorObject seekbar_background_color;
        public ColorObject seekbar_progress_color;
        public SeekbarTypeEnum seekbar_type;
    }
}
