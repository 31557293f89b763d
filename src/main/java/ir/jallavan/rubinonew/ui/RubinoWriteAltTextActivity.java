/*
 * Full-screen editor for a media item's alt text, showing a square preview above a multi-line
 * field. The constructor chosen fixes the source. A PhotoEntry is used for media being prepared,
 * and a PostFileObject when editing an existing post, which sets isEditPost. createView builds the
 * action bar, then createMainContainerLayout, which calls setData and createEditText; both branch
 * on isEditPost. The done button passes non-empty text to the callback and closes; the back button
 * closes without calling it.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import syviRel.helper.GlideHelper;

import app.rbmain.a.R;

import ir.jallavan.rghapp.RGHMediaHelper.PhotoEntry;
import ir.jallavan.rubinonew.model.PostFileObject;
import ir.velsavan.iptv.model.FragmentType;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenu;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;

public class RubinoWriteAltTextActivity extends BaseFragment {
    /**
     * Computed once when the class loads: the container width in pixels ÷ 1.25 ÷ density. Example:
     * 1080 px at density 3 gives 864 / 3 = 288. It is used for both sides of the preview.
     */
    public static int width = (int) ((MediaController.getRubinoContainerViewWidth() / 1.25f) / AndroidUtilities.density);
    private final RubinoWriteAltTextActivity.MediaAltTextCallback mediaAltTextCallback;
    private EditText editText;
    private ImageView imageView;
    private PhotoEntry currentMedia;
    private PostFileObject currentFile;
    private boolean isEditPost;

    /**
     * Media not yet posted: currentFile stays null and isEditPost false, so setData and
     * createEditText read currentMedia.
     */
    public RubinoWriteAltTextActivity(PhotoEntry currentMedia, MediaAltTextCallback mediaAltTextCallback) {
        this.currentMedia = currentMedia;
        this.mediaAltTextCallback = mediaAltTextCallback;
        swipeBackEnabled = false;
        fragmentType = FragmentType.Rubino;
        fragmentName = "RubinoWriteAltTextActivity";
    }

    /**
     * Editing a posted file: currentMedia stays null and the preview is loaded from the file's
     * image URL.
     */
    public RubinoWriteAltTextActivity(PostFileObject currentFile, MediaAltTextCallback mediaAltTextCallback) {
        this.currentFile = currentFile;
        this.isEditPost = true;
        this.mediaAltTextCallback = mediaAltTextCallback;
        swipeBackEnabled = false;
        fragmentType = FragmentType.Rubino;
        fragmentName = "RubinoWriteAltTextActivity";
    }

    @Override
    public View createView(Context context) {

        actionBar.setRtlLayout(true);
        actionBar.setBackButtonImage(R.drawable.ic_arrow_back_white);
        actionBar.setTitle(LocaleController.getString(R.string.alt_text));
        ActionBarMenu menu = actionBar.createMenu();
        // Item id 2 is the done button that the click handler below checks for.
        menu.addItemWithWidth(2, R.drawable.ic_done_blue, AndroidUtilities.dp(56)).getImageView().setVisibility(View.VISIBLE);


        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // -1 comes from the back button. Both this and id 1 close without touching the alt
                // text.
                if (id == -1 || id == 1) {
                    finishFragment();
                } else if (id == 2) {
                    // Empty text skips the callback, so clearing the field never removes an
                    // existing alt text. Whitespace-only text is not empty and is passed on.
                    if (!editText.getText().toString().isEmpty()) {
                        mediaAltTextCallback.setAltTextForPhoto(editText.getText().toString());
                    }
                    finishFragment();
                }
            }
        });

        FrameLayout mainContainerLayout = new FrameLayout(context);
        mainContainerLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        fragmentView = mainContainerLayout;
        createMainContainerLayout(context, mainContainerLayout);

        return fragmentView;
    }

    /**
     * imageView must exist before setData loads into it; the field is built afterwards so it can
     * be prefilled from the same source.
     */
    private void createMainContainerLayout(Context context, FrameLayout mainContainerLayout) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        imageView = new ImageView(context);
        setData();

        editText = createEditText();

        linearLayout.addView(imageView, LayoutHelper.createLinear(width, width, Gravity.CENTER_HORIZONTAL));
        linearLayout.addView(editText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 16, 8, 16, 16));

        mainContainerLayout.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

    }

    /**
     * When editing, nothing is shown if currentFile is null. Otherwise the full bitmap is
     * preferred and the thumbnail is the fallback; if both are null the preview stays blank. In
     * non-edit mode currentMedia is dereferenced without a check.
     */
    public void setData() {
        if (isEditPost) {
            if (currentFile != null) {
                String field = currentFile.getImageUrl();
                GlideHelper.loadRoundedCorner(getContext(), imageView, field, 1, 0);
            }
        } else {
            Bitmap b = currentMedia.bitmap != null ? currentMedia.bitmap : currentMedia.thumbBitmap;
            if (b != null)
                GlideHelper.loadRoundBitmap(getContext(), b, 1, imageView);
        }
    }


    /**
     * Prefills the field with the existing alt text from whichever source isEditPost selects, but
     * only when that text is non-empty.
     */
    public EditTextBoldCursor createEditText() {
        EditTextBoldCursor editText = new EditTextBoldCursor(getContext());
        editText.setHint(LocaleController.getString(R.string.write_alt_text_hint));
        if (isEditPost) {
            if (currentFile != null && currentFile.getAlt_text() != null && !currentFile.getAlt_text().isEmpty())
                editText.setText(currentFile.getAlt_text());
        } else if (currentMedia.altText != null && !currentMedia.altText.isEmpty())
            editText.setText(currentMedia.altText);
        editText.setSingleLine(false);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        editText.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint));
        // Prevents the keyboard's full-screen extract editor, so the field stays in the layout
        // while typing.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setCursorColor(Theme.getColor(Theme.key_dialogTextBlack));
        editText.setCursorSize(AndroidUtilities.dp(12));
        editText.setCursorWidth(1.5f);
        editText.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));
        editText.setTypeface(Theme.getRubinoTypeFaceRegular());
        editText.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
        editText.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        // Clearing the background removes the platform's default underline and its padding
        // drawable; the 8 padding set above is what remains.
        editText.setBackgroundResource(0);
        return editText;
    }

    /**
     * Receives the entered text only when the done button is pressed with a non-empty field.
     */
    public interface MediaAltTextCallback {
        void setAltTextForPhoto(String altText);

    }
}
