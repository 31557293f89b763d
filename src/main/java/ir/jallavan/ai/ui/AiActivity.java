package ir.jallavan.ai.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import syviRel.proxy.IdStorage;
import syviRel.utilites.MessengerLinkHandler;
import androidx.recyclerview.widget.AiListItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.aaap.messengercore.model.ChannelOpenSource;
import ir.aaap.messengercore.model.ChatType;
import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.Location;
import ir.jallavan.ai.model.Reference;
import ir.jallavan.ai.model.SessionObject;
import ir.jallavan.ai.model.Suggestion;
import ir.jallavan.ai.ui.components.AiContextView;
import ir.jallavan.ai.ui.components.AiSelectStylePopupWindow;
import ir.jallavan.ai.ui.components.AiStylesPopupLayout;
import ir.jallavan.ai.ui.components.AinEnterTopView;
import ir.jallavan.ai.ui.components.DislikeFeedbackBottomSheet;
import ir.jallavan.ai.ui.components.SearchView;
import ir.jallavan.ai.ui.components.StreamingTextView;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.net.IDN;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.CodeHighlighting;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.Utilities;
import org.melriria.messenger.browser.Browser;
import org.melriria.tgnet.TLRPC$FileLocation;
import org.melriria.tgnet.TLRPC$User;
import org.melriria.ui.ActionBar.ActionBarMenuSubItem;
import org.melriria.ui.ActionBar.ActionBarPopupWindow;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.SimpleTextView;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Cells.AiTextSelectionHelper;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.RadialProgressView;
import org.melriria.ui.Components.RecyclerAnimationScrollHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.Components.URLSpanMono;
import org.melriria.ui.Components.URLSpanNoUnderline;
import org.melriria.ui.Components.URLSpanReplacement;
import org.melriria.ui.Components.URLSpanUserMention;
import org.melriria.ui.Components.chat.ChatListViewPaddingsAnimator;
import org.melriria.ui.PhotoViewer;

/**
 * Chat screen for the AI assistant. It registers as a NotificationCenter delegate, so it receives
 * notification events as well as user input.
 */
public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {


    private static ArrayList<ChatActivityTextSelectionHelper> textSelectionHelpersCache;

    private String selectedStyle;

    private final ChatScrollCallback chatScrollHelperCallback = new ChatScrollCallback();
    private final ArrayList<Suggestion> suggestions=new ArrayList<>();
    public ArrayList<MessageObject> animatingMessageObjects = new ArrayList<>();
    private AnimatorSet scrimAnimatorSet;
    private boolean scrimProgressDirection;
    private ValueAnimator changeBoundAnimator;
    private Paint scrimPaint;
    public ActionBarPopupWindow scrimPopupWindow;
    private ActionBarMenuSubItem[] scrimPopupWindowItems;
    private View welcomeView;
    private final int[] allowedNotificationsDuringChatListAnimations = new int[0];


    private PromptAdapter promptAdapter;
    private Rect popupRect;
    private TextView warningTextView;
    private StreamingTextView streamingWelcomeTextView;
    private AnimatorSet animatorSet;
    private TextView addNewSessionButton;
    private boolean welcomeAnimationDone;
    private Animator messageEditTextAnimator;

    private ChatListViewPaddingsAnimator chatListViewPaddingsAnimator;
    private AiListItemAnimator chatListItemAnimator;
    private ImageView replyIconImageView;
    private ImageView replyCloseImageView;
    private SimpleTextView replyNameTextView;
    private SimpleTextView replyObjectTextView;
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private MessageObject selectedObject;
    private MessageObject editingMessageObject;
    private MessageObject errorMessageObject;
    private String sessionId;
    private String messagesNextStartId;
    private RecyclerListView chatListView;
    private LinearLayoutManager chatLayoutManager;
    private ChatListAdapter chatListAdapter;
    private RecyclerAnimationScrollHelper chatScrollHelper;
    private AiEnterView aiEnterView;
    private AinEnterTopView ainEnterTopView;
    private boolean waitingForSendingMessageLoad;
    private boolean isStreaming;
    private boolean isLoadingForStream;
    private boolean showSseErrorMessage;
    private RecyclerListView sideMenu;
    private LinearLayoutManager sideMenuLayoutManager;
    private FrameLayout pagedownButton;
    private ValueAnimator pagedownButtonAnimation;
    private ImageView pagedownButtonArrow;
    private ImageView pagedownButtonImage;
    private boolean pagedownButtonShowedByScroll;
    private float pagedownButtonEnterProgress;
    private boolean canShowPagedownButton;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    private ActionBarPopupWindow popupWindow;
    private AiStylesPopupLayout stylesPopupLayout;
    private AiSelectStylePopupWindow stylesPopupWindow;
    private FrameLayout progressView;
    private View progressView2;
    private boolean animateProgressViewTo;
    private boolean invalidateChatListViewTopPadding;
    private int chatListViewPaddingTop;
    private int chatActivityEnterViewAnimateFromTop;
    private int fieldPanelShown;
    private int inputFieldHeight;
    private int lastHeight;
    private boolean isFollowingBottom = true;
    private RadialProgressView progressBar;
    private AiContextView fragmentContextView;
    private boolean fragmentOpened;
    private Theme.MessageDrawable msgInDrawable;
    private Theme.MessageDrawable msgMediaInDrawable;
    private Theme.MessageDrawable msgMediaOutDrawable;
    private Theme.MessageDrawable msgOutDrawable;
    private int scrollAnimationIndex;
    private int scrollCallbackAnimationIndex;
    private ChatActivityTextSelectionHelper textSelectionHelper;

    private AiChatAdapter sideMenuAdapter;
    private FrameLayout sideMenuContainer;
    private SearchView searchview;

    /**
     * Colour provider for the URL bottom sheet. It replaces the dialog background and text
     * colours, and every other key falls through to the current theme.
     */
    private class BottomSheetProvider implements Theme.ResourcesProvider {
        @Override
        public int getColor(int key) {
            if (key == Theme.key_dialogBackground || key == Theme.key_windowBackgroundGray) {
                return Color.parseColor("#2B3769");
            } else if (key == Theme.key_dialogTextGray2 || key == Theme.key_dialogTextBlack) {
                return Color.WHITE;
            } else {
                return Theme.getColor(key);
            }
        }
    }
    private BottomSheetProvider bottomSheetProvider = new BottomSheetProvider();

    private final AiChatMessageCell.ChatMessageCellDelegate messageCellDelegate = new AiChatMessageCell.ChatMessageCellDelegate() {

        @Override
        public void didPressImage(AiChatMessageCell cell, float x, float y) {
            MessageObject message = cell.getMessageObject();
            PhotoViewer.getInstance().setParentActivity(getParentActivity());

            // Only generated-image messages that carry a photo size open the viewer. The viewer's
            // parent activity is set before this check, so it is set even when nothing opens.
            if (MessageObject.getAiMessage(message) instanceof Ai_messages.Ai_imageGeneratedMessage && ((Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(message)).generatedPhotoSize != null) {
                PhotoViewer.getInstance().openPhoto(message, 0L, 0L, 0, photoViewerProvider, false);
            }
        }

        @Override
        public void didPressReferences(ArrayList<Reference> references) {
            // A null or empty list does nothing. A single reference opens its channel straight at
            // the referenced message, and several references are offered in a bottom sheet
            // instead.
            if (references!=null&&!references.isEmpty()) {
                if(references.size()==1) {
                    Reference selected = references.get(0);
                    if (selected != null) {
                        MessengerLinkHandler.getInstance(currentAccount).openChat(AiActivity.this, selected.channel_guid, ChatType.Channel, selected.getMessageId(), true, false, ChannelOpenSource.RUBI);
                    }
                }else{
                    showReferencesBottomSheet(references);
                }
            }
        }


        @Override
        public void retrySendMessage(AiChatMessageCell cell) {
            // The cell argument is not read. The text that is resent comes from messages.get(0),
            // and nothing is sent when that entry has no text.
            if (!messages.isEmpty()) {
                MessageObject message = messages.get(0);
                if (message != null && !TextUtils.isEmpty(message.messageText)) {
                    sendMessage(message.messageText.toString());
                }
            }
        }

        @Override
        public void didPressCopyButton(AiChatMessageCell cell) {
            copyMessageText(cell.getMessageObject());
        }

        @Override
        public void didPressCodeCopy(AiChatMessageCell cell, MessageObject.TextLayoutBlock codeBlock) {
            if (codeBlock != null && codeBlock.textLayout != null && codeBlock.textLayout.getText() != null) {
                String text = codeBlock.textLayout.getText().toString();

                // The whole copied text is wrapped in one CodeHighlighting span carrying the
                // block's language, so copyMessageText receives the language along with the plain
                // text.
                SpannableString spanned = new SpannableString(text);
                spanned.setSpan(new CodeHighlighting.Span(false, 0, null, codeBlock.language, text), 0, spanned.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                copyMessageText(spanned);
            }
        }

        @Override
        public void didPressDownloadButton(AiChatMessageCell cell) {
            downloadMessageFile(cell.getMessageObject());
        }

        @Override
        public void didPressUrl(AiChatMessageCell cell, final CharacterStyle span, boolean longPress) {
            didPressMessageUrl(span, longPress, cell.getMessageObject(), cell);
        }

        @Override
        public void didPressFeedbackButton(AiChatMessageCell cell, Boolean feedbackStars) {
            // Feedback is sent only for messages flagged isForAi. feedbackStars has three states
            // (null, true, false), and sendFeedback is called for all three, null included.
            if(cell!=null&&cell.getMessageObject()!=null&&cell.getMessageObject().messageOwner.isForAi){
                String sessionId=cell.getMessageObject().messageOwner.aiSessionId;
                // The local integer message id is mapped through IdStorage to the AI-side message
                // id before it is sent.
                String messageId = IdStorage.getInstance().getAiMessageId(cell.getMessageObject().getId());
                getAiController().sendFeedback(sessionId, messageId, feedbackStars);

                // Only an explicit false (a dislike) asks for details. The sheet is skipped when
                // no feedback issue list is available.
                if(feedbackStars!=null&&!feedbackStars) {
                    if(getAiController().getFeedbackIssues()!=null) {
                        DislikeFeedbackBottomSheet feedbackBottomSheet = new DislikeFeedbackBottomSheet(getContext(), resourcesProvider, getAiController().getFeedbackIssues(), (selectedFeedbackId, explanation) -> {
                            getAiController().sendDislikeFeedbackDetail(sessionId, messageId, selectedFeedbackId, explanation);
                        });
                        feedbackBottomSheet.show();
                    }
                }
            }
        }

        @Override
        public void didPressEditSafeButton(AiChatMessageCell cell, float x, float y) {
            editSelectedPhotoPrompt(cell.getMessageObject());
        }

        @Override
        public AiTextSelectionHelper.ChatListTextSelectionHelper getTextSelectionHelper() {
            return textSelectionHelper;
        }

        @Override
        public boolean canPerformActions() {
            return true;
        }
    };

    private boolean scrimPopupWindowHideDimOnDismiss = true;
    private int scrimPopupX;
    private int scrimPopupY;
    private ValueAnimator scrimViewAlphaAnimator;
    private float scrimViewAlpha = 1f;
    private float scrimPaintAlpha = 0f;
    private float scrimViewProgress = 0f;
    private BitmapShader scrimBlurBitmapShader;
    private Paint scrimBlurBitmapPaint;
    private Bitmap scrimBlurBitmap;
    private Matrix scrimBlurMatrix;
    private SessionObject sessionObject;
    private View scrimView;
    private int lastLoadMessageId;
    private Integer scrimViewTask;
    /**
     * Here and below, -1 marks "no position saved" or "no pending request".
     */
    private int scrollPosition=-1;
    private int savedScrollPosition=-1;
    private int lastDeleteSessionReqId=-1;
    private int lastEditSessionReqId=-1;
    private boolean loadingMoreMessages=false;
    private boolean messagesHasContinue=true;
    private boolean paused = true;
    private int welcomeDataReqId = -1;
    private final MessageColorsProvider resourcesProvider = new MessageColorsProvider();
    private int lineHeight = AndroidUtilities.dp(1);
    private final ArrayList<AiChatMessageCell> chatMessageCellsCache = new ArrayList<>();
    private int toolsMode = 0;
    private Animator topViewAnimatorSet = null;
    private Location location = null;
    private SizeNotifierFrameLayout frameLayoutContainer;
    private AiDrawerLayout drawerLayoutContainer;

    private final PhotoViewer.PhotoViewerProvider photoViewerProvider = new PhotoViewer.EmptyPhotoViewerProvider() {
        @Override
        public PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC$FileLocation fileLocation, int index, boolean needPreview) {
            return AiActivity.this.getPlaceForPhoto(messageObject, fileLocation, needPreview, false);
        }
    };

    private int lastSelectedPromptPosition = -1;

    // Restores the saved side menu position, or re-anchors the topmost visible item at its current offset.
    Runnable saveScrollPositionRunnable = () -> {
        if (this.sideMenu != null && this.sideMenu.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && this.sideMenu.getChildCount() > 0
                && this.sideMenu.getLayoutManager() != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.sideMenu.getLayoutManager();
            // The saved position is used once and then cleared to -1. Later runs fall back to
            // re-anchoring the top item.
            if (this.savedScrollPosition >= 0) {
                layoutManager.scrollToPositionWithOffset(this.savedScrollPosition, 0);
                this.savedScrollPosition = -1;
            } else {
                View topView = null;
                int topViewTop = Integer.MAX_VALUE;
                int topPosition = -1;
                // Children with NO_POSITION, such as views being removed, are skipped. The child
                // with the smallest top becomes the anchor.
                for (int i = 0; i < this.sideMenu.getChildCount(); i++) {
                    int position = this.sideMenu.getChildAdapterPosition(this.sideMenu.getChildAt(i));
                    View child = this.sideMenu.getChildAt(i);
                    if (position != RecyclerView.NO_POSITION && child != null && child.getTop() < topViewTop) {
                        topViewTop = child.getTop();
                        topPosition = position;
                        topView = child;
                    }
                }
                if (topView != null) {
                    // The offset is measured from the padded edge. For example, a child at top 40
                    // with paddingTop 16 is restored at offset 24.
                    float offset = topView.getTop() - this.sideMenu.getPaddingTop();
                    if (this.sideMenu.getScrollState() != RecyclerView.SCROLL_STATE_DRAGGING) {
                        layoutManager.scrollToPositionWithOffset(topPosition, (int) offset);
                    }
                }
            }
        }
    };

    // Keeps the visible content in place while a streamed message changes height, unless the list follows the bottom.
    private final View.OnLayoutChangeListener streammingLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The listener removes itself on its first callback, so it corrects exactly one layout
            // pass and has to be added again for each change.
            v.removeOnLayoutChangeListener(this);
            // The sign is the reverse of the growth. A view growing from 200 to 260 px gives
            // heightDiff -60, which is passed to scrollBy when the list is not following the
            // bottom.
            int heightDiff = -(bottom - top - (oldBottom - oldTop));
            if (!isFollowingBottom) {
                chatListView.scrollBy(0, heightDiff);
            }
        }
    };

    public AiActivity(Bundle args) {
        super(args);
    }

    private void editSelectedPhotoPrompt(MessageObject messageObject) {
        if (messageObject == null) {
            return;
        }
        int messageIndex = -1;
        // The loop does not break, so if ids repeat, the last matching index wins.
        for (int i = 0; i < messages.size(); ++i) {
            if (messages.get(i) != null && messages.get(i).getId() == messageObject.getId()) {
                messageIndex = i;
            }
        }
        if (messageIndex >= 0) {
            // The prompt is taken from the entry just after the pressed message. Nothing happens
            // when the message is the last entry or the prompt text is null.
            int promptIndex = messageIndex + 1;
            if (promptIndex < messages.size()) {
                CharSequence text = messages.get(promptIndex).messageText;
                if (text != null) {
                    aiEnterView.setFieldText(text);
                }
            }
        }
    }

    private void didPressMessageUrl(final CharacterStyle span, boolean longPress, MessageObject messageObject, AiChatMessageCell cell) {
        // Nothing happens without a span or an attached activity, because the dialogs and toasts
        // below need the activity.
        if (span == null || getParentActivity() == null) {
            return;
        }
        // Mono spans are copied instead of opened.
        if (span instanceof URLSpanMono) {
            ((URLSpanMono) span).copyToClipboard();
            showToastMessage(LocaleController.getString("TextCopied", R.string.TextCopied));
            if (longPress && cell != null) {
                cell.resetPressedLink(-1);
            }
        } else if (span instanceof URLSpanUserMention) {
            // The mention URL is parsed as a user id. An unknown user opens nothing, but the
            // pressed link is still reset on long press.
            TLRPC$User user = getMessagesController().getUser(Utilities.parseLong(((URLSpanUserMention) span).getURL()));
            if (user != null) {
                MessagesController.openChatOrProfileWith(user, null, this, 0, false);
            }
            if (longPress && cell != null) {
                cell.resetPressedLink(-1);
            }
        } else if (span instanceof URLSpanNoUnderline) {
            String url = ((URLSpanNoUnderline) span).getURL();
            // Slash-prefixed links inside a message are not opened here. Only the pressed state is
            // reset on long press.
            if (messageObject != null && url.startsWith("/")) {
                if (longPress && cell != null) {
                    cell.resetPressedLink(-1);
                }
            } else {
                openClickableLink(span, url, longPress, cell, messageObject);
            }
        } else {
            // Any span reaching this branch is cast to URLSpan, so it must be one.
            String url = ((URLSpan) span).getURL();
            if (longPress) {
                BottomSheet.Builder builder = new BottomSheet.Builder(getParentActivity(), false, bottomSheetProvider);
                // urlFinal keeps the raw URL for opening and copying. finalUrl is rewritten only
                // for the sheet title.
                String urlFinal = url;
                String finalUrl = url;
                try {
                    Uri uri = Uri.parse(finalUrl);
                    // The host is shown in Unicode rather than punycode. If the conversion fails,
                    // the error is logged and the title keeps the unconverted host.
                    String host = IDN.toUnicode(uri.getHost(), IDN.ALLOW_UNASSIGNED);
                    finalUrl = Browser.replaceHostname(uri, host);
                } catch (Exception e) {
                    FileLog.e(e, false);
                }
                try {
                    // '+' is escaped to %2b first, because URLDecoder turns '+' into a space. With
                    // the escape, "a+b" is shown as "a+b" rather than "a b". A decoding failure
                    // keeps the undecoded text.
                    finalUrl = URLDecoder.decode(finalUrl.replaceAll("\\+", "%2b"), "UTF-8");
                } catch (Exception e) {
                    FileLog.e(e);
                }
                builder.setTitle(finalUrl);
                builder.setTitleMultipleLines(true);

                // Item 0 opens the link and item 1 copies it.
                builder.setItems(new CharSequence[]{LocaleController.getString("Open", R.string.Open), LocaleController.getString("Copy", R.string.Copy)}, (dialog, which) -> {
                    if (which == 0) {
                        if (urlFinal.startsWith("mailto:")) {
                            // 7 is the length of "mailto:", so only the address is passed on.
                            String substring = urlFinal.substring(7);
                            new MainClickHandler().sendEmail(substring);
                        } else if (urlFinal.startsWith("tel:")) {
                            // 4 is the length of "tel:", so only the number is passed on.
                            String substring = urlFinal.substring(4);
                            new MainClickHandler().callNumber(substring);
                        } else {
                            getMessengerLinkHandler().openUrlFromMessenger(urlFinal, null, 0L);
                        }
                    } else if (which == 1) {
                        String copyText = urlFinal;
                        boolean isEmail = false;
                        boolean isPhone = false;

                        // The scheme prefix is stripped before copying, and the toast says whether
                        // an email, a phone number or a link was copied.
                        if (copyText.startsWith("mailto:")) {
                            isEmail = true;
                            copyText = copyText.substring(7);
                        } else if (copyText.startsWith("tel:")) {
                            isPhone = true;
                            copyText = copyText.substring(4);
                        }

                        AndroidUtilities.addToClipboard(copyText);
                        if (isEmail) {
                            showToastMessage(LocaleController.getString("EmailCopied", R.string.EmailCopied));
                        } else if (isPhone) {
                            showToastMessage(LocaleController.getString("PhoneCopied", R.string.PhoneCopied));
                        } else {
                            showToastMessage(LocaleController.getString("LinkCopied", R.string.LinkCopied));
                        }
                    }
                });
                // The pressed link is reset whenever the sheet is dismissed, whether an item was
                // chosen or the sheet was cancelled.
                builder.setOnPreDismissListener(dialog -> {
                    if (cell != null) cell.resetPressedLink(-1);
                });
                showDialog(builder.create());
            } else {
                if (url.startsWith("mailto:")) {
                    String substring = url.substring(7);
                    new MainClickHandler().sendEmail(substring);
                } else if (url.startsWith("tel:")) {
                    String substring = url.substring(4);
                    new MainClickHandler().callNumber(substring);
                } else {
                    // A replacement span with a link is handled by onLinkClick and returns early,
                    // so the raw URL is not opened as well.
                    if (span instanceof URLSpanReplacement) {
                        URLSpanReplacement replacement = (URLSpanReplacement) span;
                        if (replacement.link != null) {
                            getMessengerLinkHandler().onLinkClick(replacement.link);
                            return;
                        }
                    }
                    // Links inside Rubino posts and stories are not opened from here
                    if (messageObject != null &&(messageObject.isRubinoPost()||messageObject.isRubinoStory())) {
                        return;
                    }
                    getMessengerLinkHandler().openUrlFromMessenger(url, null, 0L);
                }
            }
        }
    }

    /**
     * Adapter for the suggestion prompts. It reads the outer suggestions list directly, so that
     * list must be changed before the adapter is notified.
     */
    private class PromptAdapter extends RecyclerListView.SelectionAdapter {
        private Context context;

        public PromptAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = new PromptView(context);
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Out-of-range positions and null suggestions leave the recycled view with its
            // previous data.
            if (position < 0 || position >= suggestions.size()) {
                return;
            }
            Suggestion item = suggestions.get(position);
            if (item != null) {
                ((PromptView) holder.itemView).setData(item.text, item.icon_url);
            }

        }

        @Override
        public int getItemCount() {
            return suggestions.size();
        }

        /**
         * Every row reports itself as not enabled to RecyclerListView.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }
    }
}
