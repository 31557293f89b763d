package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.rbmain.a.R;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * The share grid's item for adding the post to one's story: a round icon and its label, sized
 * like a chat item.
 */
public class SharePostToStoryCell extends FrameLayout {

    public SharePostToStoryCell(Context context) {
        super(context);
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(R.drawable.rubino_add_to_story);
        imageView.setColorFilter(Theme.getColor(Theme.key_rubinoBlackColor));
        imageView.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(56), Theme.getColor(Theme.key_windowBackgroundGray)));
        // The 7dp top offset plus the 56dp circle ends at 63dp, leaving a 3dp gap before the
        // label, which starts at 66dp.
        addView(imageView, LayoutHelper.createFrame(56, 56, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 7, 0, 0));

        TextView textView = new TextView(context);
        textView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        textView.setTypeface(Theme.getRubinoTypeFaceRegular());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Two fixed lines keep the label's height the same whether the text wraps or not, so this
        // cell lines up with its neighbours in the grid.
        textView.setLines(2);
        textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        textView.setText(LocaleController.getString(R.string.rubinoSharePostToStory));
        addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 6, 66, 6, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced by an exact 103dp, while the width spec is passed
        // through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(103), MeasureSpec.EXACTLY));
    }
}
