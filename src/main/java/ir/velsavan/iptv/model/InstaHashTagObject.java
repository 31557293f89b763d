package ir.velsavan.iptv.model;

import org.melriria.messenger.ApplicationLoader;

import app.rbmain.a.R;

/**
 * A hashtag found by the search: its text without '#' and the number of posts that use it.
 */
public class InstaHashTagObject {

    public String content;
    public long post_count;

    /** The hashtag as written in a caption, with its '#'. */
    public String getContentWithHashtag() {
        return "#" + content;
    }

    /** The post count as shown beside the hashtag. */
    public CharSequence getText() {
        return ApplicationLoader.applicationContext.getString(R.string.rubino_hashtag_post_count, post_count);
    }
}
