package org.melriria.ui.Components;

import android.text.style.URLSpan;

import ir.velsavan.iptv.model.Link;

/**
 * A link whose shown text differs from its URL. It may carry an in-app link, which is opened
 * instead of the URL, and the text style flags of the text it covers.
 */
public class URLSpanReplacement extends URLSpan {

    public Link link;
    private final TextStyleRun style;

    public URLSpanReplacement(String url, TextStyleRun style) {
        super(url);
        this.style = style != null ? style : new TextStyleRun();
    }

    public TextStyleRun getTextStyleRun() {
        return style;
    }

    /**
     * Style bits (bold, italic, …) of the covered text.
     */
    public static class TextStyleRun {
        public int flags;
    }
}
