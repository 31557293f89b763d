/*
 * Builds a share row with a 44dp post thumbnail at the right and a single-line, right-aligned
 * comment field filling the rest. Hint, cursor and text colors come from the optional resources
 * provider. setData fills both the field and the thumbnail, and getText reads back whatever the
 * user has typed.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.rbmain.a.R;

import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.helper.InputFilterHelper;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;

public class PostCommentInSharePostCell extends FrameLayout {
    public Context mContext;
    public ImageView imageViewPost;
    private EditTextBoldCursor commentTextView;

    public PostCommentInSharePostCell(Context context) {
        this(context, null);
    }

    public PostCommentInSharePostCell(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        mContext = context;

        imageViewPost = new ImageView(mContext);
        // The 2dp right margin plus the 44dp width explain the comment field's 54dp right margin
        // below: the field stops 8dp short of the thumbnail.
        addView(imageViewPost, LayoutHelper.createFrame(44, 44, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 4, 2, 4));


        commentTextView = new EditTextBoldCursor(mContext);
        commentTextView.setHint(LocaleController.getString("ShareComment", R.string.ShareComment));
        commentTextView.setMaxLines(1);
        commentTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        commentTextView.setSingleLine(true);
        commentTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        commentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        commentTextView.setBackgroundDrawable(null);
        commentTextView.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint,resourcesProvider));
        commentTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        commentTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        commentTextView.setCursorColor(Theme.getColor(Theme.key_dialogTextBlack,resourcesProvider));
        commentTextView.setCursorSize(AndroidUtilities.dp(20));
        commentTextView.setCursorWidth(1.5f);
        commentTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack,resourcesProvider));
        // The length limit comes from the selected account's messages controller, read once when
        // the cell is built.
        commentTextView.setFilters(InputFilterHelper.getFilter(AccountInstance.getInstance(UserConfig.selectedAccount).getMessagesController().maxMessageLength, 128, commentTextView));
        addView(commentTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 8, 1, 54, 0));

        setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
    }

    public void setData(String imageUrl, String text){
        // A null text clears the field instead of keeping the previous comment.
        commentTextView.setText(text == null ? "" : text);
        GlideHelper.loadRoundedCorner(mContext, imageViewPost, imageUrl, R.drawable.shape_grey_rectangle);
    }

    public String getText(){
        return commentTextView.getText().toString();
    }
}
