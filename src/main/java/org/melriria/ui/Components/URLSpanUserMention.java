package org.melriria.ui.Components;

/**
 * A mention of a user; its URL is the user id as text.
 */
public class URLSpanUserMention extends URLSpanNoUnderline {

    public URLSpanUserMention(String userId) {
        super(userId);
    }
}
