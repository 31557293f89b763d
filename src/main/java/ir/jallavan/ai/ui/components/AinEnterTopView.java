package ir.jallavan.ai.ui.components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The panel shown above the AI input field (for example while a message is edited). It holds the
 * reply view, which shows what the panel is about, under any other controls added to it.
 */
public class AinEnterTopView extends FrameLayout {

    public AinEnterTopView(Context context) {
        super(context);
    }

    /**
     * Adds the reply view as the bottom-most child, so views added before or after it (such as a
     * close button) stay on top.
     */
    public void addReplyView(View replyView, LayoutParams params) {
        addView(replyView, 0, params);
    }
}
