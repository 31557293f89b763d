package ir.jallavan.ai.ui;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.rbmain.a.R;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.Emoji;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Cells.AiTextSelectionHelper;
import org.melriria.ui.Components.BackupImageView;
import org.melriria.ui.Components.Bulletin;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.LinkSpanDrawable;
import org.melriria.ui.Components.RecyclerAnimationScrollHelper;
import org.melriria.ui.Components.ViewHelper;

public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {


    private LinearLayoutManager chatLayoutManager;
    private ChatListAdapter chatListAdapter;
    private Theme.MessageDrawable msgInDrawable;
    private Theme.MessageDrawable msgOutDrawable;
    private Theme.MessageDrawable msgMediaInDrawable;
    private Theme.MessageDrawable msgMediaOutDrawable;

    private final int[] allowedNotificationsDuringChatListAnimations = new int[]{
    };
    private final MessageColorsProvider resourcesProvider = new MessageColorsProvider();

    private final ArrayList<AiChatMessageCell> chatMessageCellsCache = new ArrayList<>();
    private final ArrayList<MessageObject> messages = new ArrayList<>();

    private ChatActivityTextSelectionHelper textSelectionHelper;

    private int scrollCallbackAnimationIndex;
    private int chatListViewPaddingTop;

    private class BottomSheetProvider implements Theme.ResourcesProvider {
        @Override
        public int getColor(int key) {
            // Dialog backgrounds and text get fixed colors; every other key uses the global theme.
            if (key == Theme.key_dialogBackground || key == Theme.key_windowBackgroundGray)
                return Color.parseColor("#2B3769");
            if (key == Theme.key_dialogTextGray2 || key == Theme.key_dialogTextBlack)
                return Color.WHITE;
            return Theme.getColor(key);
        }
    }

    private class MessageColorsProvider implements Theme.ResourcesProvider {
        @Override
        public int getColor(int key) {
            // 0x0D alpha is about 5% opacity (13/255), so both bubbles are a faint white wash over
            // the background.
            if (key == Theme.key_chat_outBubble) return Color.parseColor("#0DFFFFFF");
            if (key == Theme.key_chat_inBubble) return Color.parseColor("#0DFFFFFF");
            if (key == Theme.key_chat_messageTextIn ||
                    key == Theme.key_chat_inForwardedNameText ||
                    key == Theme.key_chat_outTimeSelectedText ||
                    key == Theme.key_chat_inTimeSelectedText ||
                    key == Theme.key_chat_outTimeText ||
                    key == Theme.key_chat_inTimeText ||
                    key == Theme.key_chat_serviceText ||
                    key == Theme.key_chat_mediaTimeText ||
                    key == Theme.key_chat_messageTextOut ||
                    key == Theme.key_chat_outForwardedNameText
            )
                return Color.WHITE;
            if (key == Theme.key_chat_recordedVoiceBackground) return Color.parseColor("#0C112A");
            if (key == Theme.key_chat_recordedVoiceDarkerBackground) return Theme.getAiGradientStartColor();
            // Keys not overridden above come from the global theme.
            return Theme.getColor(key);
        }

        int[] keysToSave = new int[]{
                Theme.key_chat_outBubble,
                Theme.key_chat_outBubbleGradient1,
                Theme.key_chat_outBubbleGradient2,
                Theme.key_chat_outBubbleGradient3,
                Theme.key_chat_outBubbleGradientAnimated,
                Theme.key_chat_outBubbleShadow,
                Theme.key_chat_inBubble
        };

        @Override
        public Drawable getDrawable(String name) {
            if (name.equals("drawableMsgIn")) {
                if (msgInDrawable == null) {
                    msgInDrawable = new Theme.MessageDrawable(Theme.MessageDrawable.TYPE_TEXT, false, false, resourcesProvider, true);
                    msgInDrawable.setRoundRadius(AndroidUtilities.dp(24));
                }
                // Stroke is applied on every call, not only when the drawable is first created.
                msgInDrawable.setDrawStroke();
                return msgInDrawable;
            }

            if (name.equals("drawableMsgOut")) {
                if (msgOutDrawable == null) {
                    msgOutDrawable = new Theme.MessageDrawable(Theme.MessageDrawable.TYPE_TEXT, true, false, resourcesProvider, true);
                    msgOutDrawable.setRoundRadius(AndroidUtilities.dp(24));
                }
                msgOutDrawable.setDrawStroke();
                return msgOutDrawable;
            }

            if (name.equals("drawableMsgInMedia")) {
                if (msgMediaInDrawable == null) {
                    msgMediaInDrawable = new Theme.MessageDrawable(Theme.MessageDrawable.TYPE_MEDIA, false, false, resourcesProvider);
                }
                msgMediaInDrawable.invalidateSelf();
                return msgMediaInDrawable;
            }
            if (name.equals("drawableMsgOutMedia")) {
                if (msgMediaOutDrawable == null) {
                    msgMediaOutDrawable = new Theme.MessageDrawable(Theme.MessageDrawable.TYPE_MEDIA, true, false, resourcesProvider);
                }
                return msgMediaOutDrawable;
            }

            // Names not handled here come from the shared theme drawables.
            return Theme.getThemeDrawable(name);
        }
    }

    private static class ChatActivityTextSelectionHelper extends AiTextSelectionHelper.ChatListTextSelectionHelper {
        AiActivity aiActivity;

        /**
         * Animators, the selection and the overlay are reset before rebinding, so nothing from a
         * previous activity stays on screen.
         */
        public void setAiActivity(AiActivity aiActivity) {
            cancelAllAnimators();
            clear();
            textSelectionOverlay = null;
            this.aiActivity = aiActivity;
        }

        @Override
        public int getParentTopPadding() {
            // Falls back to 0 while no activity is bound.
            return aiActivity == null ? 0 : aiActivity.chatListViewPaddingTop;
        }

        @Override
        public int getParentBottomPadding() {
            return 0;
        }

        @Override
        protected void onQuoteClick(MessageObject message, int mStart, int mEnd, CharSequence quote) {

        }

        @Override
        protected boolean canShowQuote() {
            // The selected view is cast to AiChatMessageCell, so selections are expected only on
            // those cells.
            return aiActivity != null &&
                    !aiActivity.textSelectionHelper.isDescription &&
                    selectedView != null &&
                    ((AiChatMessageCell) selectedView).getMessageObject() != null &&
                    !((AiChatMessageCell) selectedView).getMessageObject().isVoiceTranscriptionOpen() &&
                    !((AiChatMessageCell) selectedView).getMessageObject().isInvoice();
        }

        @Override
        protected int getThemedColor(int key) {
            // Needs aiActivity to be bound, since it is used without a null check.
            return Theme.getColor(key, aiActivity.resourcesProvider);
        }

        @Override
        protected Theme.ResourcesProvider getResourcesProvider() {
            return aiActivity != null ? aiActivity.resourcesProvider : null;
        }

    }

    public class ChatScrollCallback extends RecyclerAnimationScrollHelper.AnimationCallback {

        /**
         * With these defaults and no scrollTo, the end of an animation scrolls to row 0 with no
         * offset, aligned from the bottom.
         */
        private int position = 0;
        private boolean bottom = true;
        private int offset = 0;

        private MessageObject scrollTo;
        private int lastPadding;
        private int lastItemOffset;
        private boolean lastBottom;

        @Override
        public void onStartAnimation() {
            super.onStartAnimation();
            // The allowed array is empty, so no notification ids are listed as allowed while the
            // list animates.
            scrollCallbackAnimationIndex = getNotificationCenter().setAnimationInProgress(scrollCallbackAnimationIndex, allowedNotificationsDuringChatListAnimations);
        }

        @Override
        public void onEndAnimation() {
            if (scrollTo != null) {
                chatListAdapter.updateRowsSafe();
                // Rows are refreshed before messagesStartRow is read, so the adapter position
                // matches the current message list. The position is the start row plus the
                // message's index in messages.
                int id = chatListAdapter.messagesStartRow + messages.indexOf(scrollTo);
                // indexOf gives -1 when scrollTo is no longer in messages, and only a non-negative
                // position is scrolled to.
                if (id >= 0) {
                    // The saved item offset plus padding restores the item to where it sat before
                    // the animation.
                    chatLayoutManager.scrollToPositionWithOffset(id, lastItemOffset + lastPadding, lastBottom);
                }
            } else {
                chatListAdapter.updateRowsSafe();
                chatLayoutManager.scrollToPositionWithOffset(position, offset, bottom);
            }
            // Cleared so the next animation falls back to position, offset and bottom unless a
            // message is set again.
            scrollTo = null;
            // Posted to the UI thread and uses the index returned by setAnimationInProgress in
            // onStartAnimation, so the two calls must stay paired.
            AndroidUtilities.runOnUIThread(() -> getNotificationCenter().onAnimationFinish(scrollCallbackAnimationIndex));
        }

        @Override
        public void recycleView(View view) {
            if (view instanceof AiChatMessageCell) {
                // Only message cells are kept for reuse; other recycled views are dropped.
                chatMessageCellsCache.add((AiChatMessageCell) view);
            }
        }
    }

    private static class AiBulletinLayout extends Bulletin.Layout {

        private final TextView textView;

        public AiBulletinLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            super(context, resourcesProvider);
            textView = new LinkSpanDrawable.LinksTextView(context) {
                {
                    setDisablePaddingsOffset(true);
                }

                @Override
                public void setText(CharSequence text, BufferType type) {
                    // Emoji are sized from the current paint's font metrics so they match the text
                    // height.
                    super.setText(Emoji.replaceEmoji(text, getPaint().getFontMetricsInt(), false), type);
                }
            };
            // Lets the text view redraw once emoji finish loading.
            NotificationCenter.listenEmojiLoading(textView);
            // A single line, cut with an ellipsis at the end when too long.
            textView.setSingleLine();
            textView.setTypeface(Typeface.SANS_SERIF);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
            textView.setTypeface(Theme.getAiTypeFaceRegular());
            addView(textView, LayoutHelper.createFrameRelatively(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 16, 0, 16, 0));
            textView.setLinkTextColor(getThemedColor(Theme.key_undo_cancelColor));
            textView.setTextColor(Color.WHITE);

            setBackground(Color.parseColor("#2B3769"));
        }
    }

    private static class PromptView extends FrameLayout {
        private final BackupImageView iconImageView;
        private final TextView promptTextView;
        private String prompt;

        public PromptView(Context context) {
            super(context);
            setBackground(Theme.createRoundRectDrawableWithBorder(AndroidUtilities.dp(16), Color.parseColor("#0C112A"), Color.parseColor("#1AFFFFFF"), AndroidUtilities.dp(1)));
            setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12), AndroidUtilities.dp(16));
            iconImageView = new BackupImageView(context);
            iconImageView.getImageReceiver().setSideClip(AndroidUtilities.dp(16));
            iconImageView.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_ai_prompt));
            addView(iconImageView, LayoutHelper.createFrame(50, 50, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
            promptTextView = ViewHelper.createAiTextView(context, 14, Color.WHITE);
            promptTextView.setMaxLines(3);
            promptTextView.setGravity(Gravity.CENTER);
            // The 66dp top margin is the 50dp icon plus a 16dp gap, so the text starts below the
            // icon.
            addView(promptTextView, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 0, 66, 0, 0));

            setMinimumHeight(AndroidUtilities.dp(150));
        }

        public void setData(String prompt, String imagePath) {
            this.prompt = prompt;
        promptTextView.setText(prompt);
            // With an empty path the image is left unchanged, so the background drawable shows.
            if (!TextUtils.isEmpty(imagePath)) {
                iconImageView.setImage(imagePath, "32_32", null);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is always exactly 200dp whatever the parent offers; height still follows the
            // parent's spec.
            super.onMeasure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(200), MeasureSpec.EXACTLY), heightMeasureSpec);
        }

    }
}
