package org.melriria.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import org.melriria.messenger.AndroidUtilities;

/**
 * A round check box view of the given size in dp, drawn centred by a {@link CheckBoxBase}.
 */
public class CheckBox2 extends View {

    private final CheckBoxBase checkBoxBase;
    private final int sizeDp;

    public CheckBox2(Context context, int sizeDp) {
        super(context);
        this.sizeDp = sizeDp;
        checkBoxBase = new CheckBoxBase(this, sizeDp, null);
    }

    /**
     * The three values are theme keys (or colours, when negative); see {@link CheckBoxBase}.
     */
    public void setColor(int backgroundKey, int background2Key, int checkKey) {
        checkBoxBase.setColor(backgroundKey, background2Key, checkKey);
    }

    public void setDrawUnchecked(boolean drawUnchecked) {
        checkBoxBase.setDrawUnchecked(drawUnchecked);
    }

    /**
     * Draws the box with a ring of the given background type around it.
     */
    public void setDrawBackgroundAsArc(int type) {
        checkBoxBase.setBackgroundType(type);
    }

    public void setChecked(boolean checked, boolean animated) {
        checkBoxBase.setChecked(checked, animated);
    }

    public boolean isChecked() {
        return checkBoxBase.isChecked();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        checkBoxBase.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        checkBoxBase.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int size = Math.min(AndroidUtilities.dp(sizeDp), Math.min(getMeasuredWidth(), getMeasuredHeight()));
        int x = (getMeasuredWidth() - size) / 2;
        int y = (getMeasuredHeight() - size) / 2;
        checkBoxBase.setBounds(x, y, size, size);
        checkBoxBase.draw(canvas);
    }
}
