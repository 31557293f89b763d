package ir.jallavan.ai.ui.components;

import org.melriria.ui.ActionBar.ActionBarPopupWindow;

/**
 * The popup window that shows the image styles list ({@link AiStylesPopupLayout}).
 */
public class AiSelectStylePopupWindow extends ActionBarPopupWindow {

    public AiSelectStylePopupWindow(AiStylesPopupLayout stylesLayout, int width, int height) {
        super(stylesLayout, width, height);
    }
}
