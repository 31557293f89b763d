package org.melriria.ui.Components;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Holds the text view that opens the links in its text.
 */
public class LinkSpanDrawable {

    /**
     * A text view whose clickable spans react to taps: the span under the finger on press is
     * clicked when the finger lifts over the same span.
     */
    public static class LinksTextView extends TextView {

        private boolean disablePaddingsOffset;
        private ClickableSpan pressedLink;

        public LinksTextView(Context context) {
            super(context);
        }

        /**
         * When set, touch points are matched against the text layout without taking the view's
         * paddings off first, for views that draw their layout at the origin.
         */
        public void setDisablePaddingsOffset(boolean value) {
            disablePaddingsOffset = value;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                pressedLink = findLink(event.getX(), event.getY());
                if (pressedLink != null) {
                    return true;
                }
            } else if (pressedLink != null) {
                if (action == MotionEvent.ACTION_UP) {
                    ClickableSpan link = pressedLink;
                    pressedLink = null;
                    if (link == findLink(event.getX(), event.getY())) {
                        link.onClick(this);
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    pressedLink = null;
                    return true;
                }
                return true;
            }
            return super.onTouchEvent(event);
        }

        private ClickableSpan findLink(float x, float y) {
            Layout layout = getLayout();
            CharSequence text = getText();
            if (layout == null || !(text instanceof Spanned)) {
                return null;
            }
            if (!disablePaddingsOffset) {
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();
            }
            x += getScrollX();
            y += getScrollY();
            int line = layout.getLineForVertical((int) y);
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
                return null;
            }
            int offset = layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] links = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
            return links.length > 0 ? links[0] : null;
        }
    }
}
