/*
 * Builds a fixed-width card for an "Add Yours" sticker, laid out top to bottom as a centred prompt
 * field, a row of overlapping avatars, a one-pixel divider, a camera icon with a label, and an
 * info line. onSizeChanged computes the rounded white rectangle and onDraw paints it behind the
 * children. The mode given to the constructor decides whether a text watcher holds the prompt to
 * three laid-out lines. setAddYoursMode and lockAddStoryMode switch the prompt between editable
 * and read-only and show or hide the info line. titleEditTextVisibility does this by stashing and
 * restoring the field's key listener and movement method.
 */
package ir.velsavan.iptv.story.addYours;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.UserConfig;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.Components.AvatarsImageView;
import org.melriria.ui.Components.LayoutHelper;

public class AddYoursView extends LinearLayout {
    /**
     * This is static, so every instance shares it. onMeasure forces it as the width and
     * getViewWidth returns it.
     */
    private static final int width = AndroidUtilities.dp(280);
    private final int paddingHeight = AndroidUtilities.dp(16);
    private final int paddingTVWidth = AndroidUtilities.dp(16);
    private final int cornerSize = AndroidUtilities.dp(15);
    public enum AddYoursMode {
        ADD_STORY, STORY
    }

    private final AddYoursMode addYoursMode;

    private EditText titleEditText;
    private MovementMethod movementMethod;
    private KeyListener keyListener;
    private TextView addYoursTextView;
    private TextView infoTextView;
    private RectF backgroundRect;
    private final Paint backgroundPaint;
    private boolean isLock;

    public AddYoursView(Context context, AddYoursMode mode) {
        super(context);
        // LinearLayout skips onDraw unless this flag is cleared, and the card background is
        // painted only in onDraw.
        setWillNotDraw(false);
        setOrientation(VERTICAL);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.WHITE);

        // This must be assigned before setupEditText runs, because that method reads it to decide
        // whether to attach the line-limit watcher.
        addYoursMode = mode;
        setPadding(0,paddingHeight,0,paddingHeight);
        setClipChildren(false);
        setClipToPadding(false);
        setupEditText();
        addView(titleEditText, LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The divider is created here but added after the avatar row, so it sits between the
        // avatars and the camera row.
        View view = new View(getContext());
        view.setBackgroundColor(0xFFDBDBDB);

        addView(addAvatarsImageView(), LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 16, 0, 16));
        addView(view, LayoutHelper.createLinear(LayoutParams.MATCH_PARENT, 1, 0,0,0,0));
        addView(addCameraView(), LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER, 0, 16, 0, 8));

        infoTextView = new TextView(getContext());
        infoTextView.setGravity(Gravity.CENTER);
        infoTextView.setTextColor(Color.WHITE);
        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        infoTextView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        infoTextView.setText("People can see stories added to this sticker. Your story will only be visible to your followers");
        addView(infoTextView,LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL,0,24,0,0));
        // This runs last because it changes infoTextView and the prompt field, and both must
        // already exist.
        setAddYoursMode(mode);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is always exactly 280 dp, whatever the parent offers. The height is
        // unspecified, with the parent's size kept only as a hint, so the card grows to fit its
        // children.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),MeasureSpec.UNSPECIFIED));

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        backgroundRect = new RectF();
        backgroundRect.top = 0;
        backgroundRect.left = 0;
        backgroundRect.right = w;
        // The card ends above infoTextView and its 24 dp top margin, so the info text is drawn
        // outside the white shape. This runs after measuring, so the measured height of a shown
        // info view is current. A GONE info view takes no space, so the card then reaches h.
        // An INVISIBLE info view keeps its height, and the card does not change size when locked.
        backgroundRect.bottom = infoTextView.getVisibility() == GONE ? h : h - infoTextView.getMeasuredHeight() - AndroidUtilities.dp(8f * 3);
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // backgroundRect is first set in onSizeChanged, which the layout pass runs before the
        // first draw.
        canvas.drawRoundRect(backgroundRect, cornerSize, cornerSize, backgroundPaint);
    }

    private void setupEditText(){
        titleEditText = new EditText(getContext());
        titleEditText.setHint("Write a prompt");
        titleEditText.setGravity(Gravity.CENTER);
        titleEditText.setHintTextColor(0x4D3F3F3F);
        titleEditText.setTextColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            titleEditText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
        }
        titleEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23f);
        titleEditText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titleEditText.setPadding(paddingTVWidth, 0, paddingTVWidth, 0);
        // setMaxLines limits only the visible height. In ADD_STORY mode the watcher below is what
        // keeps the text itself to three lines.
        titleEditText.setMaxLines(3);
        titleEditText.setBackgroundColor(Color.TRANSPARENT);
        if (addYoursMode == AddYoursMode.ADD_STORY){
            // The watcher field's initializer runs before the constructor body, so the field is
            // already set here. In STORY mode no limit is attached.
            titleEditText.addTextChangedListener(textWatcher);
        }
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        // This holds the last text that fit in three lines. It is null until an edit is accepted.
        String lastString;
        int selectionStart;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The cursor is saved before each edit so that a rejected edit can put it back where
            // it was.
            selectionStart = titleEditText.getSelectionStart();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The watcher is detached while it may call setText, because setText would otherwise
            // call this method again from inside itself.
            titleEditText.removeTextChangedListener(textWatcher);
            // Before the first layout pass getLayout is null, so any text is accepted then. Once
            // the field is laid out, an edit that wraps onto a fourth line is reverted to
            // lastString and the saved cursor. If nothing was accepted before, setText(null)
            // empties the field.
            if (titleEditText.getLayout() != null && titleEditText.getLayout().getLineCount() > 3) {
                titleEditText.setText(lastString);
                titleEditText.setSelection(selectionStart);
            }
            else {
                lastString = s.toString();
            }
            titleEditText.addTextChangedListener(textWatcher);
        }
    };

    private LinearLayout addCameraView(){
        LinearLayout cameraView = new LinearLayout(getContext());
        cameraView.setOrientation(LinearLayout.HORIZONTAL);
        cameraView.setGravity(Gravity.CENTER);

        addYoursTextView = new TextView(getContext());
        addYoursTextView.setGravity(Gravity.CENTER);
        addYoursTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        addYoursTextView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        addYoursTextView.setText("Add Yours");

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.rubino_camera_action_bar);

        // The icon is 24 by 24, and the label sits 8 to its right.
        cameraView.addView(imageView,LayoutHelper.createLinear(24,24));
        cameraView.addView(addYoursTextView,LayoutHelper.createLinear(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 8, 0,0,0));

        return cameraView;
    }

    private FrameLayout addAvatarsImageView(){
        FrameLayout frameLayout = new FrameLayout(getContext());

        // The adapter sends each TLRPC.User element of the list through UserDeserializer.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(TLRPC.User.class, new UserDeserializer());
        Gson gson = gsonBuilder.create();

        final String jsonResponse = "[{\"access_hash\":3786,\"apply_min_photo\":false,\"askSpamAction\":false,\"bot\":false,\"bot_chat_history\":false,\"bot_info_version\":0,\"bot_inline_geo\":false,\"bot_nochats\":false,\"contact\":false,\"deleted\":false,\"explicit_content\":false,\"fake\":false,\"first_name\":\"\u200c\",\"flags\":0,\"id\":979319103,\"inactive\":false,\"lastUpdatedLastOnlineTime\":0,\"min\":false,\"mutual_contact\":false,\"photo\":{\"dc_id\":3783,\"flags\":0,\"has_video\":false,\"personal\":false,\"photo_big\":{\"dc_id\":0,\"local_id\":2,\"secret\":0,\"volume_id\":18463463915376,\"disableFree\":false,\"networkType\":0},\"photo_id\":18463463915376,\"photo_small\":{\"dc_id\":0,\"local_id\":3,\"secret\":0,\"volume_id\":18463463915376,\"disableFree\":false,\"networkType\":0},\"disableFree\":false,\"networkType\":0},\"premium\":false,\"restricted\":false,\"restriction_reason\":[],\"scam\":false,\"self\":false,\"status\":{\"expires\":0,\"disableFree\":false,\"networkType\":0},\"support\":false,\"userInfotimeStamp\":1731840362,\"username\":\"sample_user_a\",\"verified\":false,\"disableFree\":false,\"networkType\":0},{\"access_hash\":0,\"apply_min_photo\":false,\"askSpamAction\":false,\"bot\":false,\"bot_chat_history\":false,\"bot_info_version\":0,\"bot_inline_geo\":false,\"bot_nochats\":false,\"contact\":false,\"deleted\":false,\"explicit_content\":false,\"fake\":false,\"first_name\":\"\u200cSample\",\"flags\":0,\"id\":1829825908,\"inactive\":false,\"lastUpdatedLastOnlineTime\":0,\"min\":false,\"mutual_contact\":false,\"premium\":false,\"restricted\":false,\"restriction_reason\":[],\"scam\":false,\"self\":false,\"status\":{\"expires\":0,\"disableFree\":false,\"networkType\":0},\"support\":false,\"userInfotimeStamp\":1731840362,\"username\":\"sample_user_b\",\"verified\":false,\"disableFree\":false,\"networkType\":0},{\"access_hash\":0,\"apply_min_photo\":false,\"askSpamAction\":false,\"bot\":false,\"bot_chat_history\":false,\"bot_info_version\":0,\"bot_inline_geo\":false,\"bot_nochats\":false,\"contact\":false,\"deleted\":false,\"explicit_content\":false,\"fake\":false,\"first_name\":\"\u200c\",\"flags\":0,\"id\":1263535174,\"inactive\":false,\"lastUpdatedLastOnlineTime\":0,\"min\":false,\"mutual_contact\":false,\"premium\":false,\"restricted\":false,\"restriction_reason\":[],\"scam\":false,\"self\":false,\"status\":{\"expires\":0,\"disableFree\":false,\"networkType\":0},\"support\":false,\"userInfotimeStamp\":1731840362,\"username\":\"sample_user_c\",\"verified\":false,\"disableFree\":false,\"networkType\":0},{\"access_hash\":0,\"apply_min_photo\":false,\"askSpamAction\":false,\"bot\":false,\"bot_chat_history\":false,\"bot_info_version\":0,\"bot_inline_geo\":false,\"bot_nochats\":false,\"contact\":false,\"deleted\":false,\"explicit_content\":false,\"fake\":false,\"first_name\":\"Sample User\",\"flags\":0,\"id\":754483262,\"inactive\":false,\"lastUpdatedLastOnlineTime\":0,\"min\":false,\"mutual_contact\":false,\"premium\":false,\"restricted\":false,\"restriction_reason\":[],\"scam\":false,\"self\":false,\"status\":{\"expires\":0,\"disableFree\":false,\"networkType\":0},\"support\":false,\"userInfotimeStamp\":1731840362,\"verified\":false,\"disableFree\":false,\"networkType\":0},{\"access_hash\":3787,\"apply_min_photo\":false,\"askSpamAction\":false,\"bot\":false,\"bot_chat_history\":false,\"bot_info_version\":0,\"bot_inline_geo\":false,\"bot_nochats\":false,\"contact\":false,\"deleted\":false,\"explicit_content\":false,\"fake\":false,\"first_name\":\"Sample\",\"flags\":0,\"id\":1883379814,\"inactive\":false,\"lastUpdatedLastOnlineTime\":0,\"min\":false,\"mutual_contact\":false,\"photo\":{\"dc_id\":3784,\"flags\":0,\"has_video\":false,\"personal\":false,\"photo_big\":{\"dc_id\":0,\"local_id\":2,\"secret\":0,\"volume_id\":34165175578759,\"disableFree\":false,\"networkType\":0},\"photo_id\":34165175578759,\"photo_small\":{\"dc_id\":0,\"local_id\":3,\"secret\":0,\"volume_id\":34165175578759,\"disableFree\":false,\"networkType\":0},\"disableFree\":false,\"networkType\":0},\"premium\":false,\"restricted\":false,\"restriction_reason\":[],\"scam\":false,\"self\":false,\"status\":{\"expires\":0,\"disableFree\":false,\"networkType\":0},\"support\":false,\"userInfotimeStamp\":1731840362,\"username\":\"sample_user_d\",\"verified\":false,\"disableFree\":false,\"networkType\":0}]";

        // Deserialize JSON to List<TLRPC.User>
        Type userListType = new TypeToken<List<TLRPC.User>>() {
        }.getType();
        // The deserializer turns each array element into a new UserImpl and does not read the
        // element's fields.
        List<TLRPC.User> users = gson.fromJson(jsonResponse, userListType);

        if (!users.isEmpty()) {
            // At most three avatars are shown, however many users were parsed.
            int count = Math.min(users.size(), 3);
            AvatarsImageView avatarsImageView = new AvatarsImageView(getContext(), false);
            avatarsImageView.setAvatarsTextSize(AndroidUtilities.dp(20f));
            float size = 38;
            avatarsImageView.setSize(AndroidUtilities.dp(size));
            avatarsImageView.setCount(count);
            float stepFactor = .65f;
            avatarsImageView.setStepFactor(stepFactor);
            for (int i = 0; i < count; i++) {
                // Each slot is filled with the user at the same index, under the currently
                // selected account.
                avatarsImageView.setObject(i, UserConfig.selectedAccount, users.get(i));
            }
            avatarsImageView.commitTransition(false);
            // The width is one full avatar plus (size × 0.65 + 1) for each further overlapping
            // one. With 3 avatars that is 38 + 2 × (24.7 + 1) = 89.4, which the int cast turns
            // into 89. If the list is empty, the frame is returned with no children.
            frameLayout.addView(avatarsImageView, LayoutHelper.createFrame((int) (size + (count - 1) * (size * stepFactor + 1)), 44, Gravity.CENTER, 0, 2, 0, 4));
        }
        return frameLayout;
    }

    public class UserDeserializer implements JsonDeserializer<TLRPC.User> {

        @Override
        public TLRPC.User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // The element is read as a JSON object, and Gson throws IllegalStateException if it is
            // not one. Its contents are not used, and each element yields a fresh UserImpl.
            json.getAsJsonObject();
            return new UserImpl();
        }
    }


    /**
     * This empty subclass is the concrete type that UserDeserializer creates for each list
     * element.
     */
    public class UserImpl extends TLRPC.User {

    }

    /**
     * Only the child views change here. The final addYoursMode field and the watcher that the
     * constructor chose stay as they were. STORY makes the prompt read-only and sets the info line
     * to GONE, so the card then reaches the bottom of the view.
     */
    public void setAddYoursMode(AddYoursMode addYoursMode) {
        switch (addYoursMode) {
            case ADD_STORY -> {
                titleEditTextVisibility(View.VISIBLE,true);
                infoTextView.setVisibility(VISIBLE);
            }
            case STORY -> {
                titleEditTextVisibility(View.VISIBLE,false);
                infoTextView.setVisibility(GONE);
            }
        }
    }

    public void setTitle(String addYoursTitle) {
        // A null title is ignored. A non-null title also makes the prompt editable in either mode,
        // and in ADD_STORY mode the line-limit watcher checks this setText as well.
        if (addYoursTitle != null) {
            titleEditText.setText(addYoursTitle);
            titleEditTextVisibility(View.VISIBLE, true);
        }
    }

    public AddYoursMode getAddYoursMode() {
        return addYoursMode;
    }


    /**
     * enabled decides whether the field is editable. Read-only is made by clearing the key
     * listener and movement method, not just by setEnabled.
     */
    private void titleEditTextVisibility(int visibility, boolean enabled) {
        titleEditText.setVisibility(visibility);
        titleEditText.setEnabled(enabled);
        if (enabled) {
            // If nothing has been stashed yet, the field keeps whatever listener and movement
            // method it has now.
            if (movementMethod != null)
                titleEditText.setMovementMethod(movementMethod);
            if (keyListener != null)
                titleEditText.setKeyListener(keyListener);
        } else {
            // The current objects are stashed before being cleared. The null checks stop a second
            // disable from overwriting the stash with null.
            if (titleEditText.getMovementMethod() != null)
                movementMethod = titleEditText.getMovementMethod();
            if (titleEditText.getKeyListener() != null)
                keyListener = titleEditText.getKeyListener();
            titleEditText.setKeyListener(null);
            titleEditText.setMovementMethod(null);
        }
    }


    /**
     * This returns the same 280 dp value that onMeasure forces on every instance.
     */
    public static int getViewWidth(){
        return width;
    }

    public String getTitle() {
        return titleEditText.getText().toString();
    }


    public EditText getFocusEditText() {
        return titleEditText;
    }

    /**
     * Only the card background changes. invalidate is needed because the colour is used only in
     * onDraw.
     */
    public void setBackGroundColor(int color) {
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void lockAddStoryMode(boolean lock){
        // Locking has no effect on a STORY-mode view.
        if (addYoursMode == AddYoursMode.ADD_STORY){
            isLock = lock;
            if (lock){
                titleEditTextVisibility(View.VISIBLE, false);
                infoTextView.setVisibility(View.INVISIBLE);
            }
            else {
                titleEditTextVisibility(View.VISIBLE, true);
                infoTextView.setVisibility(VISIBLE);
            }

        }
    }

    /**
     * Only the typed text colour changes. The hint keeps the colour set in setupEditText.
     */
    public void setTextColor(int color){titleEditText.setTextColor(color);}
}
