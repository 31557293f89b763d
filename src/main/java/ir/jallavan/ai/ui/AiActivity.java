/*
 * Runs a full-screen assistant chat made of a reverse-ordered message list, an input bar, a side
 * drawer of saved sessions, and a welcome view with swipeable prompt suggestions that shows while
 * the default session is empty. Sending adds a local outgoing message at index 0 of messages, sets
 * isLoadingForStream and isStreaming, and asks the AI controller to stream a reply.
 * didReceivedNotification then inserts the first reply message, relays out its cell on each
 * update, and clears the flags on end or error. ChatListAdapter turns messages plus those flags
 * into rows, so each state change is followed by updateRowsSafe. Long presses open popups whose
 * dim and highlighted view are painted by the container's dispatchDraw, and sessions are paged,
 * renamed, pinned and deleted through the same controller.
 */
package ir.jallavan.ai.ui;

import static org.melriria.messenger.AndroidUtilities.dp;
import static org.melriria.ui.Components.LayoutHelper.MATCH_PARENT;
import static org.melriria.ui.Components.LayoutHelper.WRAP_CONTENT;
import static org.melriria.ui.Components.LayoutHelper.createFrame;
import static org.melriria.ui.Components.LayoutHelper.createLinear;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import syviRel.proxy.IdStorage;
import syviRel.utilites.AppFavorUtils;
import syviRel.utilites.MessageConverter;
import syviRel.utilites.MessengerLinkHandler;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.AiListItemAnimator;
import androidx.recyclerview.widget.ChatListItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.aaap.messengercore.model.ChannelOpenSource;
import ir.aaap.messengercore.model.ChatType;
import ir.jallavan.LoadListener;
import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.GetWelcomeOutput;
import ir.jallavan.ai.model.ImageContent;
import ir.jallavan.ai.model.LoadMessageResult;
import ir.jallavan.ai.model.Location;
import ir.jallavan.ai.model.Reference;
import ir.jallavan.ai.model.SessionObject;
import ir.jallavan.ai.model.Suggestion;
import ir.jallavan.ai.ui.components.AiActionBarMenuSubItem;
import ir.jallavan.ai.ui.components.AiContextView;
import ir.jallavan.ai.ui.components.AiSelectStylePopupWindow;
import ir.jallavan.ai.ui.components.AiStylesPopupLayout;
import ir.jallavan.ai.ui.components.AinEnterTopView;
import ir.jallavan.ai.ui.components.DislikeFeedbackBottomSheet;
import ir.jallavan.ai.ui.components.RadialGradientBackgroundDrawable;
import ir.jallavan.ai.ui.components.RefrencesBottomSheet;
import ir.jallavan.ai.ui.components.SearchView;
import ir.jallavan.ai.ui.components.StreamingTextView;
import ir.jallavan.ai.ui.components.TextWithShimmerView;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import ir.velsavan.iptv.helper.SpanHelper;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.net.IDN;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.BuildVars;
import org.melriria.messenger.ChatObject;
import org.melriria.messenger.CodeHighlighting;
import org.melriria.messenger.DialogObject;
import org.melriria.messenger.Emoji;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaController;
import org.melriria.messenger.MediaDataController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.SharedConfig;
import org.melriria.messenger.UserObject;
import org.melriria.messenger.Utilities;
import org.melriria.messenger.browser.Browser;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarAnimationType;
import org.melriria.ui.ActionBar.ActionBarMenuSubItem;
import org.melriria.ui.ActionBar.ActionBarPopupWindow;
import org.melriria.ui.ActionBar.AlertDialog;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.SimpleTextView;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Cells.AiTextSelectionHelper;
import org.melriria.ui.Cells.ChatActionCell;
import org.melriria.ui.Cells.ChatMessageCell;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.AlertsCreator;
import org.melriria.ui.Components.AnimatedEmojiSpan;
import org.melriria.ui.Components.BackupImageView;
import org.melriria.ui.Components.Bulletin;
import org.melriria.ui.Components.ChatScrimPopupContainerLayout;
import org.melriria.ui.Components.CombinedDrawable;
import org.melriria.ui.Components.CubicBezierInterpolator;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.LinkSpanDrawable;
import org.melriria.ui.Components.RadialProgressView;
import org.melriria.ui.Components.RecyclerAnimationScrollHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.Components.URLSpanMono;
import org.melriria.ui.Components.URLSpanNoUnderline;
import org.melriria.ui.Components.URLSpanReplacement;
import org.melriria.ui.Components.URLSpanUserMention;
import org.melriria.ui.Components.ViewHelper;
import org.melriria.ui.Components.chat.ChatListViewPaddingsAnimator;
import org.melriria.ui.LaunchActivity;
import org.melriria.ui.PhotoViewer;

/**
 * Observers are added in onFragmentCreate and removed in onFragmentDestroy, so
 * didReceivedNotification only runs between those two calls. The views it touches, such as
 * chatListView and chatListAdapter, exist only after createView.
 */
public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {


    /**
     * Static pool shared by every instance. createView takes the first helper from it when it is
     * non-empty and otherwise builds a new one. It then rebinds the helper with setAiActivity,
     * which clears any selection and overlay left by a previous owner.
     */
    private static ArrayList<ChatActivityTextSelectionHelper> textSelectionHelpersCache;

    /**
     * Title chosen in the styles popup. sendMessage appends it as " - title" only for sends typed
     * in the input bar, and setSupportMode clears it when leaving mode 2.
     */
    private String selectedStyle;

    /**
     * Shared with scrollToLastMessage, which writes the target position, offset and direction
     * before starting the animated scroll that this callback finishes.
     */
    private final ChatScrollCallback chatScrollHelperCallback = new ChatScrollCallback();
    /**
     * Filled by getWelcomeData and read by PromptAdapter. It is cleared before every request, so a
     * failed request leaves the prompt list empty.
     */
    private final ArrayList<Suggestion> suggestions=new ArrayList<>();
    public ArrayList<MessageObject> animatingMessageObjects = new ArrayList<>();
    /**
     * Runs the dim fade. Each dimBehindView call removes this set's listeners and cancels it, so
     * an interrupted fade-out never clears the scrim view.
     */
    private AnimatorSet scrimAnimatorSet;
    private boolean scrimProgressDirection;
    private ValueAnimator changeBoundAnimator;
    /**
     * Painted over the whole container in dispatchDraw, with an alpha derived from
     * scrimPaintAlpha; this is the dim behind menus and popups.
     */
    private Paint scrimPaint;
    /**
     * Message context menu, non-null exactly while it is up, because its dismiss override sets it
     * back to null. createMenu treats a non-null value as a request to close the menu rather than
     * open a second one.
     */
    public ActionBarPopupWindow scrimPopupWindow;
    private ActionBarMenuSubItem[] scrimPopupWindowItems;
    /**
     * Empty view of chatListView while the default session is open. openSession clears it, so
     * saved sessions never show the welcome screen.
     */
    private View welcomeView;
    /**
     * Empty whitelist: while a list or scroll animation has marked notifications as in progress,
     * none of them is exempt from being held back.
     */
    private final int[] allowedNotificationsDuringChatListAnimations = new int[0];


    /**
     * Adapter of the horizontal suggestion carousel. It stays null until createWelcomeView runs,
     * which is why getWelcomeData checks it before notifying.
     */
    private PromptAdapter promptAdapter;
    private Rect popupRect;
    private TextView warningTextView;
    /**
     * Streams the welcome greeting. createWelcomeView starts it the first time the welcome view
     * becomes visible in the default session.
     */
    private StreamingTextView streamingWelcomeTextView;
    /**
     * Shared by the rename and delete sheets for their button-to-spinner fade; starting one
     * cancels any fade still running.
     */
    private AnimatorSet animatorSet;
    private TextView addNewSessionButton;
    /**
     * Set once the greeting has been streamed, so later visibility changes of the welcome view do
     * not replay it.
     */
    private boolean welcomeAnimationDone;
    /**
     * Offset animation of the input text during line-count changes; a new one cancels the previous
     * one.
     */
    private Animator messageEditTextAnimator;

    private ChatListViewPaddingsAnimator chatListViewPaddingsAnimator;
    private AiListItemAnimator chatListItemAnimator;
    private ImageView replyIconImageView;
    private ImageView replyCloseImageView;
    private SimpleTextView replyNameTextView;
    private SimpleTextView replyObjectTextView;
    /**
     * Conversation, newest first. processNewMessage inserts at index 0 and processLoadedMessages
     * appends older pages at the end. With the reversed layout manager, index 0 sits at the bottom
     * of the screen, and the adapter shows index i at row messagesStartRow + i.
     */
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    /**
     * Message whose context menu is open. processSelectedOption reads it and clears it after
     * starting an edit.
     */
    private MessageObject selectedObject;
    /**
     * Non-null while the input bar edits a message; showFieldPanel sets and clears it together
     * with the edit panel.
     */
    private MessageObject editingMessageObject;
    /**
     * Built on the first stream error by showErrorMessage and reused for every later error row.
     */
    private MessageObject errorMessageObject;
    /**
     * Holds "Default" for a new, unsaved chat, and isDefaultSession tests for that value. A
     * streamSessionCreated notification replaces it with the id of the created session.
     */
    private String sessionId;
    /**
     * Paging cursor passed to the controller. null asks for the newest page, and each response
     * stores the cursor for the next older page.
     */
    private String messagesNextStartId;
    private RecyclerListView chatListView;
    private LinearLayoutManager chatLayoutManager;
    private ChatListAdapter chatListAdapter;
    private RecyclerAnimationScrollHelper chatScrollHelper;
    private AiEnterView aiEnterView;
    private AinEnterTopView ainEnterTopView;
    /**
     * While true, checkAnimation prepares the list bounds animation but does not start it.
     * showFieldPanel also leaves the top view visible when hiding the edit panel.
     */
    private boolean waitingForSendingMessageLoad;
    /**
     * True from sendMessage until the stream ends, errors, or is stopped from the input bar.
     * Stream updates are ignored while it is false.
     */
    private boolean isStreaming;
    /**
     * True from sendMessage until the first reply message arrives. It adds the shimmering loading
     * row and blocks a second send in the meantime.
     */
    private boolean isLoadingForStream;
    /**
     * Adds the error row at the bottom. Only a stream error sets it, and the next send or session
     * load clears it.
     */
    private boolean showSseErrorMessage;
    private RecyclerListView sideMenu;
    private LinearLayoutManager sideMenuLayoutManager;
    private FrameLayout pagedownButton;
    private ValueAnimator pagedownButtonAnimation;
    private ImageView pagedownButtonArrow;
    private ImageView pagedownButtonImage;
    /**
     * Marks that the page-down button appeared because of the scroll threshold. That is the only
     * case in which scrolling back hides it again.
     */
    private boolean pagedownButtonShowedByScroll;
    /**
     * 0 means hidden and 1 fully shown. updatePagedownButtonsPosition pushes the button dp(100) ×
     * (1 − progress) below its place.
     */
    private float pagedownButtonEnterProgress;
    /**
     * Request to show the page-down button. updatePagedownButtonVisibility also requires that no
     * text is selected and nothing is being recorded.
     */
    private boolean canShowPagedownButton;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    private ActionBarPopupWindow popupWindow;
    private AiStylesPopupLayout stylesPopupLayout;
    private AiSelectStylePopupWindow stylesPopupWindow;
    private FrameLayout progressView;
    private View progressView2;
    /**
     * Target state of the last showProgressView call, kept so repeated calls with the same value
     * do not restart the animation.
     */
    private boolean animateProgressViewTo;
    /**
     * Dirty flag. invalidateChatListViewTopPadding sets it and requests a draw, and
     * updateChatListViewTopPadding does the work once from the container's dispatchDraw.
     */
    private boolean invalidateChatListViewTopPadding;
    /**
     * Current bottom edge of the mode strip under the action bar, 0 while the strip is hidden. It
     * is used both as the list's top padding and in the list's layout offset.
     */
    private int chatListViewPaddingTop;
    /**
     * Background top of the input, captured when its line count changes; 0 means no bounds
     * animation is pending.
     */
    private int chatActivityEnterViewAnimateFromTop;
    /**
     * 1 while the edit panel is shown, 0 otherwise. The close button only acts for values other
     * than 2, 3 and 4.
     */
    private int fieldPanelShown;
    /**
     * Measured height of the input bar, taken before the list is measured so the list height can
     * subtract it.
     */
    private int inputFieldHeight;
    /**
     * Last height given to the container; the keyboard height is measured again only when this
     * changes.
     */
    private int lastHeight;
    /**
     * Whether the list stays on the newest message while a reply streams. Dragging during a stream
     * clears it; reaching the bottom while idle, or sending a message, sets it again.
     */
    private boolean isFollowingBottom = true;
    private RadialProgressView progressBar;
    private AiContextView fragmentContextView;
    /**
     * Set at the first opening transition. Before that, showProgressView switches visibility
     * without animating, and full reloads never enable the item animator.
     */
    private boolean fragmentOpened;
    /**
     * Bubble drawables, created lazily by MessageColorsProvider.getDrawable and reused for every
     * cell.
     */
    private Theme.MessageDrawable msgInDrawable;
    private Theme.MessageDrawable msgMediaInDrawable;
    private Theme.MessageDrawable msgMediaOutDrawable;
    private Theme.MessageDrawable msgOutDrawable;
    /**
     * NotificationCenter animation index of the item animator, -1 while no animation is holding
     * notifications.
     */
    private int scrollAnimationIndex;
    private int scrollCallbackAnimationIndex;
    /**
     * Selection helper bound to this fragment. It may come from the static pool, and createView
     * adds the overlay view it owns to the container.
     */
    private ChatActivityTextSelectionHelper textSelectionHelper;

    /**
     * Adapter of the session list in the drawer. It also tracks the selected position used by
     * openSession and checkCurrentSessionObjectOnDelete.
     */
    private AiChatAdapter sideMenuAdapter;
    private FrameLayout sideMenuContainer;
    private SearchView searchview;

    /**
     * Colours for the bottom sheets of this screen. Dialog and gray window backgrounds get a fixed
     * dark blue, the two dialog text keys become white, and every other key falls back to the
     * current theme.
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

    /**
     * Callbacks from message cells. Taps on images, references, links, copy, download, feedback
     * and the edit button are routed to methods of the fragment.
     */
    private final AiChatMessageCell.ChatMessageCellDelegate messageCellDelegate = new AiChatMessageCell.ChatMessageCellDelegate() {

        // Opens the photo viewer only for generated-image messages that already hold a photo size;
        // taps on other images are ignored.
        @Override
        public void didPressImage(AiChatMessageCell cell, float x, float y) {
            MessageObject message = cell.getMessageObject();
            PhotoViewer.getInstance().setParentActivity(getParentActivity());

            if (MessageObject.getAiMessage(message) instanceof Ai_messages.Ai_imageGeneratedMessage && ((Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(message)).generatedPhotoSize != null) {
                PhotoViewer.getInstance().openPhoto(message, 0L, 0L, 0, photoViewerProvider, false);
            }
        }

        @Override
        public void didPressReferences(ArrayList<Reference> references) {
            // A single reference opens its channel message directly, and two or more show the
            // references sheet. A null or empty list does nothing.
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
            // The cell argument is not read. The text that is resent comes from the newest
            // outgoing entry in messages, and nothing is sent when that entry has no text.
            for (int i = 0; i < messages.size(); i++) {
                MessageObject message = messages.get(i);
                if (message != null && message.isOut()) {
                    if (!TextUtils.isEmpty(message.messageText)) {
                        sendMessage(message.messageText.toString());
                    }
                    break;
                }
            }
        }

        @Override
        public void didPressCopyButton(AiChatMessageCell cell) {
            copyMessageText(cell.getMessageObject());
        }

        // Wraps the block's whole text in one code-highlighting span that carries the block
        // language, so the copied text keeps its language marking. A block without a layout or
        // text copies nothing.
        @Override
        public void didPressCodeCopy(AiChatMessageCell cell, MessageObject.TextLayoutBlock codeBlock) {
            if (codeBlock != null && codeBlock.textLayout != null && codeBlock.textLayout.getText() != null) {
                String text = codeBlock.textLayout.getText().toString();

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

        // Sends feedback only for messages flagged as AI replies. The server id is looked up from
        // the local message id through IdStorage, and the session id comes from the message rather
        // than from the current session.
        @Override
        public void didPressFeedbackButton(AiChatMessageCell cell, Boolean feedbackStars) {
            if(cell!=null&&cell.getMessageObject()!=null&&cell.getMessageObject().messageOwner.isForAi){
                String sessionId=cell.getMessageObject().messageOwner.aiSessionId;
                String messageId = IdStorage.getInstance().getAiMessageId(cell.getMessageObject().getId());
                getAiController().sendFeedback(sessionId, messageId, feedbackStars);

                // A false value is a dislike. It also opens the sheet for picking a reason,
                // provided the issue list was loaded in onFragmentCreate; null and true only send
                // the value.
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

        // Puts the prompt behind the pressed image back into the input; see
        // editSelectedPhotoPrompt.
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

    /**
     * closeMenu(false) sets this to false so the next dismiss keeps the dim; the dismiss override
     * then resets it to true.
     */
    private boolean scrimPopupWindowHideDimOnDismiss = true;
    /**
     * Popup position chosen by createMenu after clamping, stored for the current menu.
     */
    private int scrimPopupX;
    private int scrimPopupY;
    private ValueAnimator scrimViewAlphaAnimator;
    /**
     * Multiplier for the scrim view drawn above the dim. closeMenu(false) fades it from 1 to 0, so
     * the highlighted view sinks back into the dim.
     */
    private float scrimViewAlpha = 1f;
    /**
     * Current dim strength, from 0 up to the target alpha. dimBehindView animates it and every
     * container draw reads it.
     */
    private float scrimPaintAlpha = 0f;
    /**
     * scrimPaintAlpha divided by the largest alpha of the running fade: 1 at full dim, 0 when
     * clear.
     */
    private float scrimViewProgress = 0f;
    /**
     * Blurred snapshot and its painting tools. They are built only when dimBehindView is asked for
     * a background blur, and recycled when the dim fades out.
     */
    private BitmapShader scrimBlurBitmapShader;
    private Paint scrimBlurBitmapPaint;
    private Bitmap scrimBlurBitmap;
    private Matrix scrimBlurMatrix;
    /**
     * Session shown in the list. For the default session it is whatever the controller returns for
     * "Default", until a created session replaces it.
     */
    private SessionObject sessionObject;
    private View scrimView;
    /**
     * Id of the running message-page request; 0 or less means none. loadMessages cancels only
     * positive ids, and loadMoreMessages waits while the value is positive.
     */
    private int lastLoadMessageId;
    private Integer scrimViewTask;
    private int scrollPosition=-1;
    /**
     * Set to 0 by the pin action, so the next session-list update scrolls the drawer to its first
     * item instead of keeping the current anchor.
     */
    private int savedScrollPosition=-1;
    /**
     * Ids of the running delete and rename requests, -1 when none; each sheet cancels its request
     * when hidden.
     */
    private int lastDeleteSessionReqId=-1;
    private int lastEditSessionReqId=-1;
    /**
     * Blocks a second page request. updateRowsInternal reads it to add the loading row at the top
     * of the list.
     */
    private boolean loadingMoreMessages=false;
    /**
     * False once the server reports no older page. The default session starts with false, so it
     * never pages.
     */
    private boolean messagesHasContinue=true;
    /**
     * True until onResume. While paused, checkScrollForLoad does nothing and new messages are not
     * scrolled into view.
     */
    private boolean paused = true;
    /**
     * Id of the welcome-data request, -1 before the first one; it is cancelled only when positive.
     */
    private int welcomeDataReqId = -1;
    /**
     * Colour and drawable provider shared by the cells, the popups, the progress view and the
     * selection helper.
     */
    private final MessageColorsProvider resourcesProvider = new MessageColorsProvider();
    private int lineHeight = AndroidUtilities.dp(1);
    /**
     * Pool of ready cells. createView fills it with ten, onCreateViewHolder takes from the front,
     * and ChatScrollCallback.recycleView returns cells removed by scroll animations.
     */
    private final ArrayList<AiChatMessageCell> chatMessageCellsCache = new ArrayList<>();
    /**
     * 0 is plain chat, 1 the support mode and 2 the image-generation mode. sendMessage passes the
     * last two as flags, and the mode strip is shown for any non-zero value.
     */
    private int toolsMode = 0;
    /**
     * Slide animation of the mode strip; setSupportMode cancels it before starting another.
     */
    private Animator topViewAnimatorSet = null;
    /**
     * Start page sent with each request. getStartPage resolves it once and then keeps it.
     */
    private Location location = null;
    private SizeNotifierFrameLayout frameLayoutContainer;
    private AiDrawerLayout drawerLayoutContainer;

    /**
     * Lets the photo viewer find the on-screen image for a message. needPreview is passed on as
     * isAvatar, which decides whether a thumbnail bitmap is handed over.
     */
    private final PhotoViewer.PhotoViewerProvider photoViewerProvider = new PhotoViewer.EmptyPhotoViewerProvider() {
        @Override
        public PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, int index, boolean needPreview) {
            return AiActivity.this.getPlaceForPhoto(messageObject, fileLocation, needPreview, false);
        }
    };

    /**
     * Last card the carousel settled on; haptic feedback fires only when a different card settles.
     */
    private int lastSelectedPromptPosition = -1;

    // Restores the saved side menu position, or re-anchors the topmost visible item at its current offset.
    Runnable saveScrollPositionRunnable = () -> {
        // Only adjusts a laid-out list that is not scrolling, so a reload during a fling or drag
        // does not make the list jump.
        if (this.sideMenu != null && this.sideMenu.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && this.sideMenu.getChildCount() > 0
                && this.sideMenu.getLayoutManager() != null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) this.sideMenu.getLayoutManager();
            // A saved position wins and is consumed at once; the pin action sets it to 0.
            if (this.savedScrollPosition >= 0) {
                layoutManager.scrollToPositionWithOffset(this.savedScrollPosition, 0);
                this.savedScrollPosition = -1;
            } else {
                // Otherwise finds the attached child with the smallest top and scrolls back to it
                // at the same offset. Replacing the items then keeps the topmost visible session
                // where it was.
                View topView = null;
                int topViewTop = Integer.MAX_VALUE;
                int topPosition = -1;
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
                    // The offset is measured from the padding edge, as scrollToPositionWithOffset
                    // expects. For example, a top of 30 px with 10 px padding re-anchors the item
                    // 20 px below the padding.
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
            // One-shot listener that removes itself. didReceivedNotification adds it again, on
            // each stream update, to the row being changed.
            v.removeOnLayoutChangeListener(this);
            // Negative height change of the row. For example, a row growing from 100 to 140 px
            // gives −40, which is passed to scrollBy when the list is not following the bottom.
            int heightDiff = -(bottom - top - (oldBottom - oldTop));
            if (!isFollowingBottom) {
                chatListView.scrollBy(0, heightDiff);
            }
        }
    };

    public AiActivity(Bundle args) {
        super(args);
    }

    /**
     * Puts the prompt behind a generated image back into the input field. Because messages is
     * newest first, index + 1 is the message sent just before the image: for messages [image,
     * prompt], pressing the image copies messages[1]. Nothing happens if the message is missing,
     * is the oldest one, or the next entry has no text.
     */
    private void editSelectedPhotoPrompt(MessageObject messageObject) {
        if (messageObject == null) {
            return;
        }
        int messageIndex = -1;
        // The loop keeps the last index with a matching id rather than stopping at the first.
        for (int i = 0; i < messages.size(); ++i) {
            if (messages.get(i) != null && messages.get(i).getId() == messageObject.getId()) {
                messageIndex = i;
            }
        }
        if (messageIndex >= 0) {
            int promptIndex = messageIndex + 1;
            if (promptIndex < messages.size()) {
                CharSequence text = messages.get(promptIndex).messageText;
                if (text != null) {
                    aiEnterView.setFieldText(text);
                }
            }
        }
    }

    /**
     * Dispatches a tapped or long-pressed link by span type. Monospace spans are copied, mentions
     * open the user, and no-underline links go to openClickableLink. Other URL spans either open
     * or show an Open/Copy sheet. Nothing happens without a span or a parent activity.
     */
    private void didPressMessageUrl(final CharacterStyle span, boolean longPress, MessageObject messageObject, AiChatMessageCell cell) {
        if (span == null || getParentActivity() == null) {
            return;
        }
        if (span instanceof URLSpanMono) {
            ((URLSpanMono) span).copyToClipboard();
            showToastMessage(LocaleController.getString("TextCopied", R.string.TextCopied));
            if (longPress && cell != null) {
                cell.resetPressedLink(-1);
            }
        } else if (span instanceof URLSpanUserMention) {
            // The mention URL carries the numeric user id; if that user is not in the cache, the
            // tap has no effect.
            TLRPC.User user = getMessagesController().getUser(Utilities.parseLong(((URLSpanUserMention) span).getURL()));
            if (user != null) {
                MessagesController.openChatOrProfileWith(user, null, this, 0, false);
            }
            if (longPress && cell != null) {
                cell.resetPressedLink(-1);
            }
        } else if (span instanceof URLSpanNoUnderline) {
            String url = ((URLSpanNoUnderline) span).getURL();
            // Slash-prefixed links inside a message are not opened; a long press only clears the
            // pressed highlight.
            if (messageObject != null && url.startsWith("/")) {
                if (longPress && cell != null) {
                    cell.resetPressedLink(-1);
                }
            } else {
                openClickableLink(span, url, longPress, cell, messageObject);
            }
        } else {
            // All remaining spans are handled as URLSpan from here on.
            String url = ((URLSpan) span).getURL();
            if (longPress) {
                BottomSheet.Builder builder = new BottomSheet.Builder(getParentActivity(), false, bottomSheetProvider);
                // urlFinal keeps the raw link for the Open and Copy actions. finalUrl becomes the
                // sheet title: the hostname is converted to Unicode and the result is then
                // percent-decoded.
                String urlFinal = url;
                String finalUrl = url;
                try {
                    Uri uri = Uri.parse(finalUrl);
                    String host = IDN.toUnicode(uri.getHost(), IDN.ALLOW_UNASSIGNED);
                    finalUrl = Browser.replaceHostname(uri, host);
                } catch (Exception e) {
                    FileLog.e(e, false);
                }
                try {
                    // '+' becomes %2b before decoding so a literal plus survives: "a+b" turns into
                    // "a%2bb" and decodes back to "a+b" instead of "a b". A failed step is logged,
                    // and the title keeps its previous value.
                    finalUrl = URLDecoder.decode(finalUrl.replaceAll("\\+", "%2b"), "UTF-8");
                } catch (Exception e) {
                    FileLog.e(e);
                }
                builder.setTitle(finalUrl);
                builder.setTitleMultipleLines(true);

                // Item 0 opens the link and item 1 copies it.
                builder.setItems(new CharSequence[]{LocaleController.getString("Open", R.string.Open), LocaleController.getString("Copy", R.string.Copy)}, (dialog, which) -> {
                    if (which == 0) {
                        // "mailto:" is seven characters and "tel:" four, so substring drops the
                        // scheme: "tel:123" passes "123" on.
                        if (urlFinal.startsWith("mailto:")) {
                            String substring = urlFinal.substring(7);
                            new MainClickHandler().sendEmail(substring);
                        } else if (urlFinal.startsWith("tel:")) {
                            String substring = urlFinal.substring(4);
                            new MainClickHandler().callNumber(substring);
                        } else {
                            getMessengerLinkHandler().openUrlFromMessenger(urlFinal, null, 0L);
                        }
                    } else if (which == 1) {
                        String copyText = urlFinal;
                        boolean isEmail = false;
                        boolean isPhone = false;

                        // The copied text also loses its scheme, and the toast tells whether an
                        // email, a phone number or a link was copied.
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
                // Clears the pressed-link highlight as the sheet starts closing, whichever item
                // was chosen.
                builder.setOnPreDismissListener(dialog -> {
                    if (cell != null) cell.resetPressedLink(-1);
                });
                showDialog(builder.create());
            } else {
                // A short press acts at once, with the same scheme rules as the sheet's Open item.
                if (url.startsWith("mailto:")) {
                    String substring = url.substring(7);
                    new MainClickHandler().sendEmail(substring);
                } else if (url.startsWith("tel:")) {
                    String substring = url.substring(4);
                    new MainClickHandler().callNumber(substring);
                } else {
                    // Replacement spans that store a link object are resolved by the link handler
                    // and skip the URL path.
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
     * Horizontal suggestion cards under the welcome greeting. Items come straight from suggestions
     * and are reported as not enabled.
     */
    private class PromptAdapter extends RecyclerListView.SelectionAdapter {
        private Context context;

        public PromptAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = new PromptView(context);
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Guards against a position that no longer fits after suggestions shrank but before
            // the adapter was notified.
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

        @Override
        public boolean isEnabled(@NonNull RecyclerView.ViewHolder holder) {
            return false;
        }
    }

    /**
     * Handles links that are not plain URL spans. A long press shows an Open/Copy sheet, titled
     * with a duration for "video?" links and with the decoded URL otherwise. A short press opens
     * usernames and external links and ignores hashtags and cashtags.
     */
    private void openClickableLink(CharacterStyle span, String url, boolean longPress, AiChatMessageCell cell, final MessageObject message) {
        if (longPress) {
            BottomSheet.Builder builder = new BottomSheet.Builder(getParentActivity(), false, bottomSheetProvider);
            // Only "video?" links are parsed for a number of seconds; other links use −1 and fall
            // through to the URL title.
            int seconds = url.startsWith("video?") ? Utilities.parseInt(url) : -1;
            if (seconds >= 0) {
                builder.setTitle(AndroidUtilities.formatDuration(seconds, false));
            } else {
                String urlFinal = url;
                try {
                    Uri uri = Uri.parse(url);
                    // The hostname is shown in Unicode and the URL percent-decoded, with '+' kept
                    // as %2b for the same reason as in didPressMessageUrl.
                    urlFinal = Browser.replaceHostname(uri, IDN.toUnicode(uri.getHost(), IDN.ALLOW_UNASSIGNED));
                } catch (Exception e) {
                    FileLog.e(e, false);
                }
                try {
                    urlFinal = URLDecoder.decode(urlFinal.replaceAll("\\+", "%2b"), "UTF-8");
                } catch (Exception e) {
                    FileLog.e(e);
                }
                builder.setTitle(urlFinal);
                builder.setTitleMultipleLines(true);
            }

            builder.setItems(new CharSequence[]{LocaleController.getString("Open", R.string.Open), LocaleController.getString("Copy", R.string.Copy)}, (dialog, which) -> {
                if (which == 0) {
                    // Open re-enters with longPress false, so the short-press branch of the
                    // matching method does the work.
                    if (url.startsWith("video?")) {
                        didPressMessageUrl(span, false, message, cell);
                    } else {
                        openClickableLink(span, url, false, cell, message);
                    }
                } else if (which == 1) {
                    if (url.startsWith("video?") && message != null && !message.scheduled) {
                        // Video, round video, voice and music messages are seeked themselves;
                        // other messages fall back as the comment below says.
                        boolean isVideo = message.isVideo() || message.isRoundVideo() || message.isVoice() || message.isMusic();
                        // Non-media messages fall back to the replied message, if there is one
                        MessageObject objectToSeek = message;
                        if (!isVideo && message.replyMessageObject != null) {
                            objectToSeek = message.replyMessageObject;
                        }
                        long dialogId = objectToSeek.getDialogId();
                        long messageId = objectToSeek.getId();
                        // Forwarded messages point to their source, and a saved-from peer takes
                        // precedence over the channel post of from_id.
                        if (objectToSeek.messageOwner.fwd_from != null) {
                            if (objectToSeek.messageOwner.fwd_from.saved_from_peer != null) {
                                dialogId = MessageObject.getPeerId(objectToSeek.messageOwner.fwd_from.saved_from_peer);
                                messageId = objectToSeek.messageOwner.fwd_from.saved_from_msg_id;
                            } else if (objectToSeek.messageOwner.fwd_from.from_id != null) {
                                dialogId = MessageObject.getPeerId(objectToSeek.messageOwner.fwd_from.from_id);
                                messageId = objectToSeek.messageOwner.fwd_from.channel_post;
                            }
                        }
                        String path;
                        if (DialogObject.isChatDialog(dialogId)) {
                            TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
                            path = ChatObject.getPublicUsername(chat);
                        } else {
                            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(dialogId);
                            path = UserObject.getPublicUsername(user);
                        }
                        return;
                    }
                    // Copy puts the raw link on the clipboard. The toast depends on the first
                    // character: '@' for usernames, '#' or '$' for tags, anything else for a link.
                    AndroidUtilities.addToClipboard(url);
                    if (url.startsWith("@")) {
                        showToastMessage(LocaleController.getString("UsernameCopied", R.string.UsernameCopied));
                    } else if (url.startsWith("#") || url.startsWith("$")) {
                        showToastMessage(LocaleController.getString("HashtagCopied", R.string.HashtagCopied));
                    } else {
                        showToastMessage(LocaleController.getString("LinkCopied", R.string.LinkCopied));
                    }
                }
            });
            builder.setOnPreDismissListener(dialog -> {
                if (cell != null) {
                    cell.resetPressedLink(-1);
                }
            });
            showDialog(builder.create());
        } else {
            // A short press resolves a username first. '@' links open that username in lower case,
            // and other links with a username go to processExternalUrl. Links without one open
            // externally unless they start with '#' or '$', which are ignored.
            String lowerCaseUrl = Browser.extractUsername(url);
            if (lowerCaseUrl != null) {
                lowerCaseUrl = lowerCaseUrl.toLowerCase();
                if (url.startsWith("@")) {
                    getMessagesController().openByUserName(lowerCaseUrl, this, 0);
                } else {
                    processExternalUrl(0, url, span, cell, false);
                }
            } else if (!url.startsWith("#") && !url.startsWith("$")) {
                processExternalUrl(0, url, span, cell, false);
            }
        }
    }

    /**
     * Opens a URL directly when multiple is false and the URL needs no alert; state then picks the
     * Browser.openUrl overload (0, 1 or 2). Otherwise a confirmation alert is shown, whose last
     * flag is true for states 0 and 2. Every call in this class passes state 0 and multiple false.
     */
    private void processExternalUrl(int state, String url, CharacterStyle span, AiChatMessageCell cell, boolean multiple) {
        if (!multiple && !AndroidUtilities.shouldShowUrlInAlert(url)) {
            if (state == 0) {
                Browser.openUrl(getParentActivity(), url);
            } else if (state == 1) {
                Browser.openUrl(getParentActivity(), url, false, false);
            } else if (state == 2) {
                Browser.openUrl(getParentActivity(), url, false);
            }
        } else {
            if (state == 0 || state == 2) {
                if (span instanceof URLSpanReplacement) {
                    int flags = ((URLSpanReplacement) span).getTextStyleRun().flags;
                }
                AlertsCreator.showOpenUrlAlert(AiActivity.this, url, true, true, true);
            } else if (state == 1) {
                AlertsCreator.showOpenUrlAlert(AiActivity.this, url, true, true, false);
            }
        }
    }

    /**
     * Saves a generated image as "<message id>.jpg" with the JPEG type and shows a toast when the
     * save reports completion. Other messages, and images without a photo size, are ignored.
     */
    private void downloadMessageFile(MessageObject message) {
        if(message != null && MessageObject.getAiMessage(message) instanceof Ai_messages.Ai_imageGeneratedMessage)
        {
            Ai_messages.Ai_imageGeneratedMessage aiImage=(Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(message);
            TLRPC.PhotoSize photoSize=aiImage.generatedPhotoSize;
            if(photoSize == null) return;
            String filename=message.getId()+".jpg";
            MediaController.saveBytesToFile(photoSize.bytes, getParentActivity(), filename, "JPEG",() -> {

                showToastMessage(LocaleController.getString(R.string.PhotoSavedHint));
            });
        }
    }

    /**
     * Searches the visible cells for the image of a message, matching by message id; when no
     * message is given, action cells can also match by file location. Returns the cell's window
     * coordinates, image receiver and radius, or null when no visible cell holds the image.
     */
    private PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, boolean isAvatar, boolean closing) {
        int count = chatListView.getChildCount();

        for (int a = 0; a < count; a++) {
            ImageReceiver imageReceiverFinal = null;
            View view = chatListView.getChildAt(a);
            if (view instanceof AiChatMessageCell) {
                if (messageObject != null) {
                    AiChatMessageCell cell = (AiChatMessageCell) view;
                    MessageObject message = cell.getMessageObject();
                    if (message != null && message.getId() == messageObject.getId()) {
                        imageReceiverFinal = cell.getPhotoImage();
                    }
                }

            }
            else if (view instanceof ChatActionCell) {
                ChatActionCell cell = (ChatActionCell) view;
                MessageObject message = cell.getMessageObject();
                if (message != null) {
                    if (messageObject != null) {
                        if (message.getId() == messageObject.getId()) {
                            imageReceiverFinal = cell.getPhotoImage();
                        }
                    } else if (fileLocation != null && message.photoThumbs != null) {
                        for (int i = 0; i < message.photoThumbs.size(); i++) {
                            TLRPC.PhotoSize photoSize = message.photoThumbs.get(i);
                            // A thumbnail matches only when both volume_id and local_id equal
                            // those of the requested location.
                            if (photoSize.location == null || photoSize.location.volume_id != fileLocation.volume_id || photoSize.location.local_id != fileLocation.local_id) {
                                continue;
                            }
                            imageReceiverFinal = cell.getPhotoImage();
                            break;
                        }
                        // If no thumbnail matched, the first video size of an action photo is
                        // tried the same way.
                        if (imageReceiverFinal == null && message.messageOwner != null && message.messageOwner.action != null && message.messageOwner.action.photo != null && message.messageOwner.action.photo.video_sizes != null && !message.messageOwner.action.photo.video_sizes.isEmpty()) {
                            TLRPC.VideoSize videoSize = message.messageOwner.action.photo.video_sizes.get(0);
                            if (videoSize.location != null && videoSize.location.volume_id == fileLocation.volume_id && videoSize.location.local_id == fileLocation.local_id) {
                                imageReceiverFinal = cell.getPhotoImage();
                            }
                        }
                    }
                }
            }
            if (imageReceiverFinal != null) {
                // When the viewer is closing and the image is scrolled above the top 4 dp, null is
                // returned so the viewer does not animate back into a hidden spot.
                if (closing && view.getY() + imageReceiverFinal.getImageY2() < AndroidUtilities.dp(4)) {
                    return null;
                }
                int[] coords = new int[2];
                view.getLocationInWindow(coords);
                PhotoViewer.PlaceProviderObject object = new PhotoViewer.PlaceProviderObject();
                object.viewX = coords[0];
                // Before API 21, window coordinates include the status bar, so its height is
                // subtracted.
                object.viewY = coords[1] - (Build.VERSION.SDK_INT >= 21 ? 0 : AndroidUtilities.statusBarHeight);
                object.parentView = chatListView;
                object.animatingImageView = null;
                object.imageReceiver = imageReceiverFinal;
                object.thumb = isAvatar ? imageReceiverFinal.getBitmapSafe() : null;
                object.radius = imageReceiverFinal.getRoundRadius();
                object.clipTopAddition = -AndroidUtilities.dp(4);
                return object;
            }
        }
        return null;
    }
    /**
     * Runs before createView, so openDefaultSession takes the default branch while the adapter is
     * still null, and resetSessionState returns early. Each observer added here is removed in
     * onFragmentDestroy.
     */
    @Override
    public boolean onFragmentCreate() {
        openDefaultSession();
        // the dislike sheet lists these issues
        getAiController().checkFeedBackIssuesItems();
        getNotificationCenter().addObserver(this, NotificationCenter.newStreamMsgReceived);
        getNotificationCenter().addObserver(this, NotificationCenter.onStreamMsgUpdate);
        getNotificationCenter().addObserver(this, NotificationCenter.onStreamMsgEnd);
        getNotificationCenter().addObserver(this, NotificationCenter.onStreamMsgError);
        getNotificationCenter().addObserver(this, NotificationCenter.sessionListNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.streamSessionCreated);
        getNotificationCenter().addObserver(this, NotificationCenter.aiGeneratedImageLoaded);
        // Bulletins rise above the input bar by its height plus dp(12), or sit at the bottom
        // before the input exists.
        Bulletin.addDelegate(this, new Bulletin.Delegate() {
            @Override
            public int getBottomOffset(int tag) {
                return aiEnterView != null ? aiEnterView.getMeasuredHeight() + AndroidUtilities.dp(12) : 0;
            }
        });
        return super.onFragmentCreate();
    }


    /**
     * Builds the view tree: the drawer root and a container that measures and draws everything by
     * hand. Inside it go the chat list, welcome view, mode strip, warning line, input bar,
     * page-down button, progress view and action bar, followed by the drawer contents. It ends by
     * requesting the welcome suggestions and the first page of sessions.
     */
    @Override
    public View createView(Context context) {
        transparentBackground = true;
        setOpenAndDismissAnimation();

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Id −1 is the back action; the close image in the action bar also calls this
                // handler with −1.
                if (id == -1) {
                    swipeDownEnabled = true;
                    finishFragment();
                }
            }
        });

        // A helper kept from an earlier creation of the view is reused; otherwise one is taken
        // from the static pool or built.
        if (textSelectionHelper == null) {
            if (textSelectionHelpersCache != null && !textSelectionHelpersCache.isEmpty()) {
                textSelectionHelper = textSelectionHelpersCache.remove(0);
            } else {
                textSelectionHelper = new ChatActivityTextSelectionHelper();
            }

            textSelectionHelper.setAiActivity(this);
        }

        chatListAdapter = new ChatListAdapter(context);

        // The drawer is the fragment root; the chat container and, later, the side menu become its
        // children.
        drawerLayoutContainer = new AiDrawerLayout(context);
        drawerLayoutContainer.setParentActionBarLayout(getParentLayout());
        drawerLayoutContainer.setWillNotDraw(false);
        fragmentView = drawerLayoutContainer;

        scrimPaint = new Paint();

        // Background shared by the container: a dark base with three translucent radial colours at
        // 60, 20 and 50 percent alpha.
        RadialGradientBackgroundDrawable customDrawable = new RadialGradientBackgroundDrawable(
                Color.parseColor("#0C112A"),
                new int[] {
                        ColorUtils.setAlphaComponent(Color.parseColor("#1A108A"), (int) (0.6 * 255)),
                        ColorUtils.setAlphaComponent(Color.parseColor("#6C43C3"), (int) (0.2 * 255)),
                        ColorUtils.setAlphaComponent(Color.parseColor("#2C50AA"), (int) (0.5 * 255))
                });

        // Container that lays out the screen itself. The list height is derived from the other
        // bars, the input is lifted above the warning line, and the scrim with its highlighted
        // view is drawn over everything.
        frameLayoutContainer = new SizeNotifierFrameLayout(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);

                // Top padding is removed from the measured height; with a padding of 0 the
                // container takes the full height offered.
                int measuredHeight = heightSize - getPaddingTop();

                setMeasuredDimension(widthSize, measuredHeight);
                if (lastHeight != heightSize) {
                    measureKeyboardHeight();
                }

                int keyboardSize = getKeyboardHeight();

                if (actionBar != null) {
                    measureChildWithMargins(actionBar, widthMeasureSpec, 0, heightMeasureSpec, 0);
                }
                int childCount = getChildCount();
                // The input is measured before the loop so its height is known when the list is
                // sized.
                measureChildWithMargins(aiEnterView, widthMeasureSpec, 0, heightMeasureSpec, 0);
                inputFieldHeight = aiEnterView.getMeasuredHeight();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (child == null || child.getVisibility() == GONE || child == aiEnterView || child == actionBar) {
                        continue;
                    }
                    if (child == chatListView) {
                        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                        // The list fills the space left between the action bar and the input. At
                        // density 3, 2000 − 150 (input) − 36 (dp(12)) − 168 (bar) − 0 (padding) −
                        // (40 + 24) for the warning gives 1582 px. The height never drops below
                        // dp(10).
                        int maxHeight = measuredHeight - inputFieldHeight - dp(12) - actionBar.getMeasuredHeight() - chatListViewPaddingTop - (warningTextView.getMeasuredHeight() + dp(8));
                        int h = Math.max(dp(10), maxHeight);
                        child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                    } else if (child == textSelectionHelper.getOverlayView(getContext())) {
                        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                        int childHeightMeasureSpec = measuredHeight - inputFieldHeight - dp(12) - actionBar.getMeasuredHeight() - chatListViewPaddingTop - (warningTextView.getMeasuredHeight() + dp(8));
                        // The selection overlay gets the same height, plus the keyboard height
                        // when a keyboard taller than dp(20) is up and the container's height is
                        // not a fixed size.
                        if (keyboardSize > AndroidUtilities.dp(20) && getLayoutParams().height < 0) {
                            childHeightMeasureSpec += keyboardSize;
                            textSelectionHelper.setKeyboardSize(keyboardSize);
                        } else {
                            textSelectionHelper.setKeyboardSize(0);
                        }
                        child.measure(childWidthMeasureSpec, MeasureSpec.makeMeasureSpec(childHeightMeasureSpec, MeasureSpec.EXACTLY));
                    } else {
                        measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                    }
                }
                lastHeight = heightSize;
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                aiEnterView.checkAnimation();
                super.dispatchDraw(canvas);

                // A dirty top padding is applied here, after the children are drawn, and the
                // page-down button then follows the input.
                updateChatListViewTopPadding();
                updatePagedownButtonsPosition();

                // The dim alpha is scrimPaintAlpha × 255, scaled by scrimViewAlpha while a scrim
                // view exists; 0.2 at full view alpha gives 51.
                scrimPaint.setAlpha((int) (scrimPaintAlpha * 255 * (scrimView != null ? scrimViewAlpha : 1f)));
                canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), scrimPaint);

                if (scrimView != null) {
                    float welcomeViewTop = chatListView.getY() - dp(4);
                    MessageObject.GroupedMessages group = null;
                    if (scrimView instanceof AiChatMessageCell) {
                        AiChatMessageCell cell = ((AiChatMessageCell) scrimView);
                        group = cell.getCurrentMessagesGroup();
                    }
                    // Message cells are redrawn from the list together with their group. Any other
                    // scrim view, such as the one passed by showStylesMenu, goes through the plain
                    // branch below.
                    boolean drawSingleMessage = scrimView instanceof AiChatMessageCell;

                    if (drawSingleMessage) {
                        int count = chatListView.getChildCount();

                        boolean groupBackgroundDrawn = false;
                        for (int a = 0; a < count; a++) {
                            View child = chatListView.getChildAt(a);
                            MessageObject.GroupedMessages messageGroup = null;
                            AiChatMessageCell messageCell = null;
                            if (child instanceof AiChatMessageCell) {
                                messageCell = (AiChatMessageCell) child;
                                messageGroup = messageCell.getCurrentMessagesGroup();
                                messageCell.getCurrentPosition();
                            }

                            // Only the scrim cell and the cells of its group are redrawn, and only
                            // when they are not fully transparent.
                            if ((child == scrimView || group != null && group == messageGroup) && child.getAlpha() != 0) {
                                // the group background is drawn once, before its first visible cell
                                if (!groupBackgroundDrawn && messageCell != null && group != null) {
                                    ChatMessageCell cell2 = group.transitionParams.cell;
                                    if (cell2 != null) {
                                        float originalTranslationX = cell2.getNonAnimationTranslationX(true);
                                        float l = group.transitionParams.left + originalTranslationX + group.transitionParams.offsetLeft;
                                        float t = group.transitionParams.top + group.transitionParams.offsetTop;
                                        float r = group.transitionParams.right + originalTranslationX + group.transitionParams.offsetRight;
                                        float b = group.transitionParams.bottom + group.transitionParams.offsetBottom;

                                        if (!group.transitionParams.backgroundChangeBounds) {
                                            t += group.transitionParams.cell.getTranslationY();
                                            b += group.transitionParams.cell.getTranslationY();
                                        }

                                        // The group background is cut off dp(20) below the list so
                                        // it does not stretch over the input.
                                        if (b > chatListView.getMeasuredHeight() + dp(20)) {
                                            b = chatListView.getMeasuredHeight() + dp(20);
                                        }

                                        canvas.save();
                                        float welcomeViewBottom = (getMeasuredHeight() - dp(9));
                                        canvas.clipRect(0, welcomeViewTop, getMeasuredWidth(), welcomeViewBottom);
                                        canvas.translate(0, chatListView.getY());
                                        group.transitionParams.cell.drawBackground(canvas, (int) l, (int) t, (int) r, (int) b, group.transitionParams.pinnedTop, group.transitionParams.pinnedBotton, true, 0);
                                        canvas.restore();
                                        groupBackgroundDrawn = true;
                                    }
                                }

                                // An animating photo keeps invalidating the container; otherwise
                                // the copy drawn here would freeze.
                                if (messageCell != null && messageCell.getPhotoImage().isAnimationRunning()) {
                                    invalidate();
                                }

                                float l = chatListView.getLeft();
                                float r = chatListView.getRight();
                                float b = getMeasuredHeight() - aiEnterView.getMeasuredHeight() - dp(12);
                                float t;
                                // While the cell animates its background bounds, the clip starts
                                // at the list top so the moving background is not cut.
                                if (messageCell != null && messageCell.getTransitionParams().animateBackgroundBoundsInner) {
                                    t = welcomeViewTop;
                                } else {
                                    l = Math.max(l, chatListView.getLeft() + child.getX());
                                    t = Math.max(welcomeViewTop, chatListView.getY() + child.getY());
                                    r = Math.min(r, chatListView.getLeft() + child.getX() + child.getMeasuredWidth());
                                    b = Math.min(b, chatListView.getY() + child.getY() + child.getMeasuredHeight());
                                }

                                // Draws only when the clipped area is non-empty, so cells scrolled
                                // fully behind the input are skipped.
                                if (t < b) {
                                    int restoreToCount = -1;
                                    // A translucent child is drawn through a layer at its alpha so
                                    // the copy matches what the list shows.
                                    if (child.getAlpha() != 1.0f) {
                                        restoreToCount = canvas.saveLayerAlpha(l, t, r, b, (int) (255 * child.getAlpha()), Canvas.ALL_SAVE_FLAG);
                                    } else {
                                        restoreToCount = canvas.save();
                                    }
                                    if (messageCell != null) {
                                        // Lets the cell's invalidations reach this container while
                                        // it is drawn here; the flag is reset right after drawing.
                                        messageCell.setInvalidatesParent(true);
                                    }
                                    canvas.clipRect(l, t, r, b);
                                    canvas.translate((chatListView.getLeft() + child.getX()), chatListView.getY() + child.getY());
                                    if (messageCell != null && group == null && messageCell.drawBackgroundInParent()) {
                                        messageCell.drawBackgroundInternal(canvas, true);
                                    }
                                    child.draw(canvas);

                                    if (messageCell != null) {
                                        if (messageCell.hasOutboundsContent()) {
                                            messageCell.drawOutboundsContent(canvas);
                                        }
                                    }

                                    if (restoreToCount >= 0) {
                                        canvas.restoreToCount(restoreToCount);
                                    }
                                    if (messageCell != null) {
                                        messageCell.setInvalidatesParent(false);
                                        messageCell.setScrimReaction(null);
                                    }
                                }

                            }
                        }

                    } else {
                        // Other scrim views are drawn at their own position, shifted down by the
                        // action bar height.
                        int l = (int) (scrimView.getLeft());
                        int t = (int) (actionBar.getMeasuredHeight() + scrimView.getTop());
                        int r = (int) (scrimView.getRight());
                        int b = (int) (actionBar.getMeasuredHeight() + scrimView.getBottom());

                        if (t < b) {
                            int restoreToCount = -1;
                            if (scrimView.getAlpha() != 1.0f) {
                                restoreToCount = canvas.saveLayerAlpha(l, t, r, b, (int) (255 * scrimView.getAlpha()), Canvas.ALL_SAVE_FLAG);
                            } else {
                                restoreToCount = canvas.save();
                            }

                            canvas.clipRect(l, t, r, b);
                            canvas.translate(scrimView.getX(), actionBar.getMeasuredHeight() + scrimView.getY());
                            scrimView.draw(canvas);

                            if (restoreToCount >= 0) {
                                canvas.restoreToCount(restoreToCount);
                            }
                        }
                    }

                    // While the scrim view fades (closeMenu(false)), a second rectangle covers it
                    // with alpha scrimPaintAlpha × 255 × (1 − scrimViewAlpha). At a view alpha of
                    // 0.5 and a dim of 0.2, both rectangles use 25.
                    if (scrimViewAlpha < 1f) {
                        scrimPaint.setAlpha((int) (scrimPaintAlpha * 255 * (1f - scrimViewAlpha)));
                        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), scrimPaint);
                    }
                }
            }

            // Places children like a FrameLayout, by gravity and margins. It then applies
            // per-child offsets for the background, page-down button, input, welcome view, mode
            // strip, list and selection overlay.
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                final int count = getChildCount();

                int actionBarHeight = actionBar.getMeasuredHeight();
                if (actionBar != null) {
                    actionBar.layout(0, 0, actionBar.getMeasuredWidth(), actionBar.getMeasuredHeight());
                }

                for (int i = 0; i < count; i++) {
                    final View child = getChildAt(i);
                    if (child == null || child.getVisibility() == GONE || child == actionBar) {
                        continue;
                    }
                    final LayoutParams lp = (LayoutParams) child.getLayoutParams();

                    final int width = child.getMeasuredWidth();
                    final int height = child.getMeasuredHeight();

                    int childLeft;
                    int childTop;

                    int gravity = lp.gravity;
                    // A gravity of −1 means unset and is treated as top-left.
                    if (gravity == -1) {
                        gravity = Gravity.TOP | Gravity.LEFT;
                    }

                    final int absoluteGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                    final int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

                    switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                        case Gravity.CENTER_HORIZONTAL:
                            childLeft = (r - l - width) / 2 + lp.leftMargin - lp.rightMargin;
                            break;
                        case Gravity.RIGHT:
                            childLeft = r - width - lp.rightMargin;
                            break;
                        case Gravity.LEFT:
                        default:
                            childLeft = lp.leftMargin;
                    }

                    switch (verticalGravity) {
                        case Gravity.TOP:
                            // Only top-aligned children add the container's top padding.
                            childTop = lp.topMargin + getPaddingTop();
                            break;
                        case Gravity.CENTER_VERTICAL:
                            childTop = (b - t - height) / 2 + lp.topMargin - lp.bottomMargin;
                            break;
                        case Gravity.BOTTOM:
                            childTop = (b - t) - height - lp.bottomMargin;
                            break;
                        default:
                            childTop = lp.topMargin;
                    }

                    if (child == backgroundView) {
                        childTop = 0;
                    } else if (child == pagedownButton) {
                        // Outside preview mode the button is lifted by the input height minus
                        // dp(28), so it floats above the input.
                        if (!inPreviewMode) {
                            childTop -= (aiEnterView.getMeasuredHeight() - dp(28));
                        }
                    } else if (aiEnterView != null && (child == aiEnterView || child == aiEnterView.getRecordCircle() || child == aiEnterView.recordedAudioPanel)) {
                        // The input and its record views are lifted by dp(12) plus the warning
                        // line and its dp(8) margin, so the warning text sits below them.
                        childTop -= (dp(12) + warningTextView.getMeasuredHeight() + dp(8));
                    } else if (child == welcomeView || child == fragmentContextView) {
                        // The welcome view and the mode strip start below the action bar.
                        childTop += actionBarHeight;
                    } else if (child == chatListView) {
                        // The list starts below the action bar and the strip padding, minus any
                        // extra height the padding animator is still applying.
                        childTop += actionBarHeight - chatListViewPaddingsAnimator.getCurrentAdditionalHeight() + chatListViewPaddingTop;
                    } else if (child == textSelectionHelper.getOverlayView(getContext())) {
                        childTop += actionBarHeight;
                    }

                    child.layout(childLeft, childTop, childLeft + width, childTop + height);
                }
                // A new layout can move the strip, so the padding is marked dirty before
                // notifyHeightChanged runs.
                invalidateChatListViewTopPadding();

                notifyHeightChanged();
            }

            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                if (child == chatListView) {
                    canvas.save();
                    int bottom = getMeasuredHeight() - (aiEnterView.getMeasuredHeight() + dp(12));
                    int top = actionBar != null ? actionBar.getMeasuredHeight() : 0;
                    top += getFragmentContextViewBottom();
                    canvas.clipRect(0, top, getMeasuredWidth(), bottom);
                    boolean result = super.drawChild(canvas, child, drawingTime);
                    canvas.restore();
                    return result;
                }
                if (child == fragmentContextView) {
                    canvas.save();
                    int top = actionBar != null ? actionBar.getMeasuredHeight() : 0;
                    int size = top + getFragmentContextViewBottom();
                    canvas.clipRect(0, top, getMeasuredWidth(), size);
                    boolean result = super.drawChild(canvas, child, drawingTime);
                    canvas.restore();
                    return result;
                }
                if (child == welcomeView) {
                    canvas.save();
                    int top = actionBar != null ? actionBar.getMeasuredHeight() : 0;
                    top += getFragmentContextViewBottom();
                    int bottom = top + welcomeView.getMeasuredHeight();
                    canvas.clipRect(0, top, getMeasuredWidth(), bottom);
                    boolean result = super.drawChild(canvas, child, drawingTime);
                    canvas.restore();
                    return result;
                }

                return super.drawChild(canvas, child, drawingTime);
            }

            @Override
            protected Drawable getNewDrawable() {
                return customDrawable;
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                AiTextSelectionHelper.TextSelectionOverlay overlayView = textSelectionHelper.getOverlayView(getContext());
                ev.offsetLocation(-overlayView.getX(), -overlayView.getY());
                if (textSelectionHelper.isInSelectionMode()) {
                    if (overlayView.onTouchEvent(ev)) {
                        return true;
                    }
                }
                ev.offsetLocation(overlayView.getX(), overlayView.getY());
                // A tap the overlay takes for itself is turned into a cancel for the other
                // children.
                if (overlayView.checkOnTap(ev)) {
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }

                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    // In selection mode, a down event above or below the list goes to the overlay;
                    // if the overlay does not handle it, the event is swallowed.
                    if (textSelectionHelper.isInSelectionMode() && (ev.getY() < chatListView.getTop() || ev.getY() > (chatListView.getBottom()))) {
                        ev.offsetLocation(-overlayView.getX(), -overlayView.getY());
                        if (textSelectionHelper.getOverlayView(getContext()).onTouchEvent(ev)) {
                            ev.offsetLocation(overlayView.getX(), overlayView.getY());
                            return super.dispatchTouchEvent(ev);
                        } else {
                            return true;
                        }
                    }
                }

                return super.dispatchTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return true;
            }
        };
        frameLayoutContainer.setBackgroundImage(customDrawable, false);
        frameLayoutContainer.setClipChildren(false);
        drawerLayoutContainer.addView(frameLayoutContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        chatListView = new RecyclerListView(context) {

            @Override
            public void setTranslationY(float translationY) {
                if (translationY != getTranslationY()) {
                    super.setTranslationY(translationY);
                    invalidateChatListViewTopPadding();
                }
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // Cell backgrounds are painted before the cells, and foreground extras after them.
                drawChatBackgroundElements(canvas);
                super.dispatchDraw(canvas);
                drawChatForegroundElements(canvas);
            }

            protected void drawChatBackgroundElements(Canvas canvas) {
                int count = getChildCount();
                MessageObject.GroupedMessages lastDrawnGroup = null;
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    if (child.getVisibility() == View.INVISIBLE || child.getVisibility() == View.GONE) {
                        continue;
                    }
                    if (child instanceof AiChatMessageCell) {
                        AiChatMessageCell cell = (AiChatMessageCell) child;
                        MessageObject.GroupedMessages group = cell.getCurrentMessagesGroup();
                        if (group == null || group != lastDrawnGroup) {
                            cell.getCurrentPosition();
                            cell.getBackgroundDrawable();
                            lastDrawnGroup = group;
                        }
                        // Ungrouped cells that draw their background in the parent get it here, at
                        // the cell's position. A scaled cell's background is scaled around its
                        // vertical centre (height >> 1).
                        if (group == null && cell.drawBackgroundInParent()) {
                            canvas.save();
                            canvas.translate(cell.getX(), cell.getY());
                            if (cell.getScaleX() != 1.0f) {
                                canvas.scale(cell.getScaleX(), cell.getScaleY(), cell.getPivotX(), cell.getHeight() >> 1);
                            }
                            cell.drawBackgroundInternal(canvas, true);
                            canvas.restore();
                        }
                    } else if (child instanceof ChatActionCell) {
                        ChatActionCell cell = (ChatActionCell) child;
                        // Action cells with a gradient service background are drawn scaled around
                        // their centre.
                        if (cell.hasGradientService()) {
                            canvas.save();
                            canvas.translate(cell.getX(), cell.getY());
                            canvas.scale(cell.getScaleX(), cell.getScaleY(), cell.getMeasuredWidth() / 2f, cell.getMeasuredHeight() / 2f);
                            cell.drawBackground(canvas, true);
                            canvas.restore();
                        }
                    }
                }
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // Selection handles follow the new child positions after each layout.
                if (textSelectionHelper != null && textSelectionHelper.isInSelectionMode()) {
                    textSelectionHelper.invalidate();
                }
            }

            protected void drawChatForegroundElements(Canvas canvas) {

            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent e) {
                // Every touch gives the helper a chance to cancel a pending selection before the
                // list handles it.
                textSelectionHelper.checkSelectionCancel(e);
                return super.onInterceptTouchEvent(e);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                textSelectionHelper.checkSelectionCancel(e);
                return super.onTouchEvent(e);
            }
        };
        chatListView.setVerticalScrollBarEnabled(false);
        chatListView.setAccessibilityEnabled(false);
        chatListView.setNestedScrollingEnabled(false);
        chatListView.setInstantClick(true);
        chatListView.setDisableHighlightState(true);
        chatListView.setTag(1);
        chatListView.setAdapter(chatListAdapter);

        // This call replaces the earlier setting: the scroll bar is on only when chat blur is off.
        chatListView.setVerticalScrollBarEnabled(!SharedConfig.chatBlurEnabled());
        chatListView.setClipToPadding(false);
        chatListView.setAnimateEmptyView(true, 1);
        chatListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // Animates the top and bottom paddings set by checkUi_chatListViewPaddings; the list's
        // layout subtracts its extra height.
        chatListViewPaddingsAnimator = new ChatListViewPaddingsAnimator(chatListView);
        chatListViewPaddingTop = 0;

        chatListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // totalDy adds up scroll in one direction; crossing scrollValue (dp(100)) shows or
            // hides the page-down button.
            private float totalDy = 0;
            private int scrollValue = dp(100);

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops, heavy work and spoilers resume (heavy work only on the
                // lowest performance class) and rows refresh. The list follows the bottom again if
                // the newest item is visible and nothing is left below it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (SharedConfig.getDevicePerformanceClass() == 0) {
                        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.startAllHeavyOperations, 512);
                    }
                    NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.startSpoilers);
                    chatListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                    textSelectionHelper.stopScrolling();
                    updateVisibleRows();
                    // With the reversed layout, position 0 is the newest message at the bottom,
                    // and canScrollVertically(1) returning false means the bottom end is reached.
                    if (chatLayoutManager.findFirstVisibleItemPosition() == 0 && !recyclerView.canScrollVertically(1)) {
                        isFollowingBottom = true;
                    }
                } else {
                    // Any drag or fling during a stream stops auto-following, so streamed growth
                    // no longer pulls the list.
                    if (isStreaming) {
                        isFollowingBottom = false;
                    }
                    if (SharedConfig.getDevicePerformanceClass() == 0) {
                        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.stopAllHeavyOperations, 512);
                    }
                    NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.stopSpoilers);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                chatListView.invalidate();
                int firstVisibleItem = chatLayoutManager.findFirstVisibleItemPosition();

                if (firstVisibleItem != RecyclerView.NO_POSITION) {
                    chatListAdapter.getItemCount();
                    // With the newest item visible and dy ≥ 0, the button is hidden.
                    if (firstVisibleItem == 0) {
                        if (dy >= 0) {
                            canShowPagedownButton = false;
                            updatePagedownButtonVisibility(true);
                        }
                    } else {
                        // Positive dy adds up while the button is hidden: at density 3 the
                        // threshold is 300 px, so four 80 px steps (320 px) show it. Negative dy
                        // only hides a button that scrolling showed, once the total falls below
                        // −300 px.
                        if (dy > 0) {
                            if (pagedownButton.getTag() == null) {
                                totalDy += dy;
                                if (totalDy > scrollValue) {
                                    totalDy = 0;
                                    canShowPagedownButton = true;
                                    updatePagedownButtonVisibility(true);
                                    pagedownButtonShowedByScroll = true;
                                }
                            }
                        } else {
                            if (pagedownButtonShowedByScroll && pagedownButton.getTag() != null) {
                                totalDy += dy;
                                if (totalDy < -scrollValue) {
                                    canShowPagedownButton = false;
                                    updatePagedownButtonVisibility(true);
                                    totalDy = 0;
                                }
                            }
                        }
                    }
                }
                textSelectionHelper.onParentScrolled();
                // Each scroll may fetch an older page; see checkScrollForLoad.
                checkScrollForLoad(true);
            }
        });

        // Swipe-back is off while text is selected, and the page-down button hides during
        // selection.
        textSelectionHelper.setCallback(new AiTextSelectionHelper.Callback() {
            @Override
            public void onStateChanged(boolean isSelected) {
                swipeBackEnabled = !isSelected;
                updatePagedownButtonVisibility(true);
            }

            @Override
            public void onTextCopied() {
                showToastMessage(LocaleController.getString("TextCopied", R.string.TextCopied));
            }
        });

        // The overlay may still be attached to a container from an earlier view, so it is detached
        // before being added here.
        View overlayView = textSelectionHelper.getOverlayView(context);
        if (overlayView != null) {
            if (overlayView.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            }
            frameLayoutContainer.addView(overlayView);
        }

        textSelectionHelper.setParentView(chatListView);

        // Reversed vertical layout: adapter position 0, the newest message, is drawn at the
        // bottom.
        chatLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true) {

            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                int n = chatListView.getChildCount();

                // ایتنجا در صفحه شاخی رو پیدا میکنه که آخرین ایتم هست
                boolean found = false;
                // When the last adapter row (the oldest) is on screen, the scroll is limited so
                // that row's top stops at dp(4). At density 3 (min 12), with the top at 10 and dy
                // −20 the new top would be 30. The list therefore scrolls by 10 − 12 = −2 and the
                // top ends at 12. When the row is not on screen, the scroll passes through
                // unchanged.
                int za = 0;
                for (int i = 0; i < n; i++) {
                    View child = chatListView.getChildAt(i);
                    float min = dp(4);
                    int adapterPosition = chatListView.getChildAdapterPosition(child);
                    if (adapterPosition == chatListAdapter.getItemCount() - 1) {
                        found = true;
                        if (child.getTop() - dy > min) {
                            za = super.scrollVerticallyBy((int) (child.getTop() - min), recycler, state);
                        } else {
                            za = super.scrollVerticallyBy(dy, recycler, state);
                        }
                        break;
                    }
                }
                if (!found) {
                    za = super.scrollVerticallyBy(dy, recycler, state);
                }
                // Over-scroll effects are turned back on after each scroll step.
                chatListView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

                return za;
            }

        };
        chatListView.setLayoutManager(chatLayoutManager);

        // Animated jumps to a position go through this helper; its callback finishes the jump and
        // recycles cells.
        chatScrollHelper = new RecyclerAnimationScrollHelper(chatListView, chatLayoutManager);
        chatScrollHelper.setAnimationCallback(chatScrollHelperCallback);

        frameLayoutContainer.addView(chatListView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 2, 0, 0));
        // A tap on a message opens its context menu at the touch point.
        chatListView.setOnItemClickListener((view, position, x, y) -> {
            createMenu(view, x, y);
        });

        createWelcomeView();

        // Strip under the action bar for the support and image-style modes. Its callbacks open the
        // style menu or return to mode 0.
        fragmentContextView = new AiContextView(context);
        fragmentContextView.setDelegate(new AiContextView.StylesDelegate() {
            @Override
            public void openStylesMenu(View v) {
                showStylesMenu(v);
            }

            @Override
            public void onCloseSupportMode() {
                setSupportMode(0, true);
            }

            @Override
            public void onCloseStyleImageMode() {
                setSupportMode(0, true);
            }
        });

        frameLayoutContainer.addView(fragmentContextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.TOP | Gravity.LEFT));
        // toolsMode is already 0, so this call returns at once; the next line hides the strip
        // above its place by hand.
        setSupportMode(0, false);
        fragmentContextView.setTranslationY(-dp(56));

        // Fixed disclaimer line under the input; the container counts its height in the list
        // height and in the input offset.
        warningTextView = new TextView(getContext());
        warningTextView.setTextColor(Color.parseColor("#505A72"));
        warningTextView.setText("روبی ممکن است اشتباه کند؛ صحت اطلاعات را بررسی کنید.");
        warningTextView.setTypeface(Theme.getAiTypeFaceRegular());
        warningTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        warningTextView.setGravity(Gravity.CENTER);
        frameLayoutContainer.addView(warningTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 16, 0, 16, 8));

        // Input bar whose checkAnimation, called on every container draw, slides the list when the
        // input grows or shrinks.
        aiEnterView = new AiEnterView(getParentActivity(), frameLayoutContainer, null, false, resourcesProvider) {
            private int messageEditTextPredrawHeigth;
            private int messageEditTextPredrawScrollY;
            private int lastContentViewHeight;

            @Override
            public void checkAnimation() {
                // While an action mode is shown, pending bounds and text animations are dropped.
                if (actionBar.isActionModeShowed()) {
                    if (messageEditTextAnimator != null) {
                        messageEditTextAnimator.cancel();
                    }
                    if (changeBoundAnimator != null) {
                        changeBoundAnimator.cancel();
                    }
                    chatActivityEnterViewAnimateFromTop = 0;
                    shouldAnimateEditTextWithBounds = false;
                } else {
                    int fromTop = getBackgroundTop();
                    // If the input's top moved since the line-count change and the container
                    // height is unchanged, the list is shifted by the difference and eased back to
                    // 0 over 250 ms. For example, a top captured at 1500 that is now 1450, with
                    // animatedTop 0, gives 50.
                    if (chatActivityEnterViewAnimateFromTop != 0 && fromTop != chatActivityEnterViewAnimateFromTop && lastContentViewHeight == frameLayoutContainer.getMeasuredHeight()) {
                        animatedTop = chatActivityEnterViewAnimateFromTop - fromTop + animatedTop;
                        if (changeBoundAnimator != null) {
                            changeBoundAnimator.removeAllListeners();
                            changeBoundAnimator.cancel();
                        }
                        chatListView.setTranslationY(animatedTop);
                        changeBoundAnimator = ValueAnimator.ofFloat(animatedTop, 0);
                        changeBoundAnimator.addUpdateListener(valueAnimator -> {
                            float value = (Float) valueAnimator.getAnimatedValue();
                            animatedTop = (int) value;
                            chatListView.setTranslationY(value);
                            invalidateChatListViewTopPadding();
                            invalidate();
                        });
                        changeBoundAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                animatedTop = 0;
                                chatListView.setTranslationY(0);
                                changeBoundAnimator = null;
                            }
                        });
                        changeBoundAnimator.setDuration(250);
                        changeBoundAnimator.setInterpolator(ChatListItemAnimator.DEFAULT_INTERPOLATOR);
                        // Held back while waitingForSendingMessageLoad is set, which leaves the
                        // list at the shifted offset.
                        if (!waitingForSendingMessageLoad) {
                            changeBoundAnimator.start();
                        }

                        invalidateChatListViewTopPadding();
                        chatActivityEnterViewAnimateFromTop = 0;
                    } else {
                        // A changed container height, such as a keyboard opening, drops the
                        // captured top instead of animating.
                        if (lastContentViewHeight != frameLayoutContainer.getMeasuredHeight()) {
                            chatActivityEnterViewAnimateFromTop = 0;
                        }
                    }

                    // The text is offset by its change in height and scroll and animated back to
                    // 0, so new lines slide in rather than jump.
                    if (shouldAnimateEditTextWithBounds) {
                        float dy = (messageEditTextPredrawHeigth - messageEditText.getMeasuredHeight()) + (messageEditTextPredrawScrollY - messageEditText.getScrollY());
                        messageEditText.setOffsetY(messageEditText.getOffsetY() - dy);
                        ValueAnimator messageEditTextAnimator = ValueAnimator.ofFloat(messageEditText.getOffsetY(), 0);
                        messageEditTextAnimator.addUpdateListener(valueAnimator -> messageEditText.setOffsetY((Float) valueAnimator.getAnimatedValue()));
                        if (AiActivity.this.messageEditTextAnimator != null) {
                            AiActivity.this.messageEditTextAnimator.cancel();
                        }
                        AiActivity.this.messageEditTextAnimator = messageEditTextAnimator;
                        messageEditTextAnimator.setDuration(250);
                        messageEditTextAnimator.setInterpolator(ChatListItemAnimator.DEFAULT_INTERPOLATOR);
                        messageEditTextAnimator.start();
                        shouldAnimateEditTextWithBounds = false;
                    }
                    lastContentViewHeight = frameLayoutContainer.getMeasuredHeight();
                }
            }

            @Override
            protected void onLineCountChanged(int oldLineCount, int newLineCount) {
                if (aiEnterView != null) {
                    shouldAnimateEditTextWithBounds = true;
                    messageEditTextPredrawHeigth = messageEditText.getMeasuredHeight();
                    messageEditTextPredrawScrollY = messageEditText.getScrollY();
                    frameLayoutContainer.invalidate();

                    chatActivityEnterViewAnimateFromTop = aiEnterView.getBackgroundTop();
                }
            }
        };

        // Most input callbacks are not needed on this screen and are left empty.
        aiEnterView.setDelegate(new AiEnterView.ChatActivityEnterViewDelegate() {
            @Override
            public void onMessageSend(CharSequence message, boolean notify, int scheduleDate) {

            }

            @Override
            public void onSwitchRecordMode(boolean video) {

            }

            @Override
            public void onPreAudioVideoRecord() {

            }

            @Override
            public void onWindowSizeChanged(int size) {

            }

            @Override
            public void onStickersTab(boolean opened) {

            }

            @Override
            public void didPressAttachButton() {
                // The attach button opens the tools sheet with the image and support modes.
                openAttachMenu();
            }

            @Override
            public void needStartRecordVideo(int state, boolean notify, int scheduleDate, int ttl) {

            }

            @Override
            public void needChangeVideoPreviewState(int state, float seekProgress) {

            }

            @Override
            public void onSendMessage(String message) {
                // Sends typed text; true allows a selected style to be appended.
                sendMessage(message, true);
            }

            @Override
            public void onTextChanged(CharSequence text, boolean bigChange, boolean fromDraft) {

            }

            @Override
            public void needSendTyping() {

            }

            @Override
            public void onAttachButtonHidden() {

            }

            @Override
            public void onAttachButtonShow() {

            }

            @Override
            public void onAudioVideoInterfaceUpdated() {

            }

            @Override
            public void onUpdateSlowModeButton(View button, boolean show, CharSequence time) {

            }

            @Override
            public void onStickersExpandedChange() {

            }

            @Override
            public void onTextSelectionChanged(int start, int end) {

            }

            @Override
            public void onTextSpansChanged(CharSequence text) {

            }

            @Override
            public void needStartRecordAudio(int state) {

            }

            @Override
            public void needShowMediaBanHint() {

            }

            @Override
            public void onMessageEditEnd(boolean loading) {
                if (chatListItemAnimator != null) {
                    chatActivityEnterViewAnimateFromTop = aiEnterView.getBackgroundTop();
                }
                if (!loading) {
                    if (editingMessageObject != null) {
                        AndroidUtilities.runOnUIThread(() -> showFieldPanel(false, null, true), 30);
                    }
                    boolean keyboardVisible = aiEnterView.isPopupShowing();
                    if (keyboardVisible) {
                        aiEnterView.setFieldFocused();
                    }
                    aiEnterView.setAllowStickersAndGifs(true, true, true, keyboardVisible);
                    updateVisibleRows();
                }
            }

            @Override
            public void toggleVideoRecordingPause() {

            }

            @Override
            public boolean isStreaming() {
                return isStreaming;
            }

            @Override
            public void stopStreaming() {
                if (isLoadingForStream) {
                    isLoadingForStream = false;
                    chatListAdapter.updateRowsSafe();
                }
                isStreaming = false;
                getAiController().stopStreaming();
                getAiController().stopSessionStream(getCurrentSessionId());
            }

            @Override
            public void onKeyboardRequested() {
                checkAdjustResize();
            }

            @Override
            public TLRPC.TL_channels_sendAsPeers getSendAsPeers() {
                // No send-as peers exist here.
                AiEnterView.ChatActivityEnterViewDelegate.super.getSendAsPeers();
                return null;
            }
        });

        frameLayoutContainer.addView(aiEnterView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 12, 0, 12, 0));
        // Top view of the input, holding the edit panel. Its translation is mirrored on the
        // progress view and marks the list padding dirty.
        ainEnterTopView = new AinEnterTopView(context) {
            @Override
            public void setTranslationY(float translationY) {
                super.setTranslationY(translationY);
                if (aiEnterView != null) {
                    aiEnterView.invalidate();
                }
                if (getVisibility() != GONE) {
                    RecyclerListView listView = chatListView;
                    if (progressView != null) {
                        progressView.setTranslationY(translationY);
                    }

                    invalidateChatListViewTopPadding();

                    if (fragmentView != null) {
                        fragmentView.invalidate();
                    }
                }
            }

            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                // Hiding the top view resets the progress view's translation.
                if (visibility == GONE) {
                    RecyclerListView listView = chatListView;
                    if (progressView != null) {
                        progressView.setTranslationY(0);
                    }

                }
            }

            @Override
            public boolean hasOverlappingRendering() {
                return false;
            }
        };

        // 48 is the top view's height inside the input.
        aiEnterView.addTopView(ainEnterTopView, 48);
        FrameLayout replyLayout = new FrameLayout(context);
        ainEnterTopView.addReplyView(replyLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, 0, 52, 0, 0, 0));
        replyIconImageView = new ImageView(context);
        replyIconImageView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
        replyIconImageView.setScaleType(ImageView.ScaleType.CENTER);
        replyLayout.addView(replyIconImageView, LayoutHelper.createFrame(52, 46, Gravity.TOP | Gravity.RIGHT));

        replyCloseImageView = new ImageView(context);
        replyCloseImageView.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY));
        replyCloseImageView.setImageResource(R.drawable.input_clear);
        replyCloseImageView.setScaleType(ImageView.ScaleType.CENTER);
        if (Build.VERSION.SDK_INT >= 21) {
            replyCloseImageView.setBackgroundDrawable(Theme.createSelectorDrawable(getThemedColor(Theme.key_inappPlayerClose) & 0x19ffffff, 1, dp(18)));
        }
        ainEnterTopView.addView(replyCloseImageView, LayoutHelper.createFrame(52, 46, Gravity.TOP | Gravity.LEFT, 0, 0.5f, 0, 0));
        replyCloseImageView.setOnClickListener(v -> {
            // The close button hides the edit panel, unless fieldPanelShown is 2, 3 or 4.
            if (fieldPanelShown != 2 && fieldPanelShown != 3 && fieldPanelShown != 4) {
                editingMessageObject = null;
                showFieldPanel(false, null, true);
            }
        });

        replyNameTextView = new SimpleTextView(context);
        replyNameTextView.setTextSize(14);
        replyNameTextView.setTextColor(ColorUtils.setAlphaComponent(Color.WHITE, 127));
        replyNameTextView.setGravity(Gravity.RIGHT);
        replyNameTextView.setTypeface(Theme.getAiTypeFaceRegular());
        replyLayout.addView(replyNameTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.TOP | Gravity.RIGHT, 0, 6, 52, 0));

        replyObjectTextView = new SimpleTextView(context);
        replyObjectTextView.setTextSize(14);
        replyObjectTextView.setTypeface(Theme.getAiTypeFaceRegular());
        replyObjectTextView.setTextColor(Color.WHITE);
        replyObjectTextView.setGravity(Gravity.RIGHT);
        replyLayout.addView(replyObjectTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.TOP | Gravity.RIGHT, 0, 24, 52, 0));

        // Starts invisible with a null tag; updatePagedownButtonVisibility uses the tag as the
        // shown state.
        pagedownButton = new FrameLayout(context);
        pagedownButton.setVisibility(View.INVISIBLE);
        pagedownButton.setOnClickListener(view1 -> onPageDownClicked());

        pagedownButtonImage = new ImageView(context);
        pagedownButtonImage.setPadding(0, dp(2), 0, 0);
        Drawable drawable1;
        if (Build.VERSION.SDK_INT >= 21) {
            // Oval outline so the shadow and clipping follow the 42 dp circle.
            pagedownButtonImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, dp(42), dp(42));
                }
            });
            drawable1 = Theme.createSimpleSelectorCircleDrawable(dp(42), getThemedColor(Theme.key_chat_goDownButton), getThemedColor(Theme.key_listSelector));
        } else {
            drawable1 = Theme.createCircleDrawable(dp(42), getThemedColor(Theme.key_chat_goDownButton));
        }
        Drawable drawable2 = context.getResources().getDrawable(R.drawable.pagedown_shadow).mutate();
        drawable2.setColorFilter(new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY));
        CombinedDrawable combinedDrawable = new CombinedDrawable(drawable2, drawable1, 0, 0);
        combinedDrawable.setIconSize(dp(42), dp(42));
        pagedownButtonImage.setBackground(combinedDrawable);
        pagedownButton.addView(pagedownButtonImage, LayoutHelper.createFrame(46, 46, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
        pagedownButton.setContentDescription(LocaleController.getString("AccDescrPageDown", R.string.AccDescrPageDown));

        pagedownButtonArrow = new ImageView(context);
        pagedownButtonArrow.setImageResource(R.drawable.pagedown);
        pagedownButtonArrow.setScaleType(ImageView.ScaleType.CENTER);
        pagedownButtonArrow.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_chat_goDownButtonIcon), PorterDuff.Mode.MULTIPLY));
        pagedownButtonArrow.setPadding(0, dp(2), 0, 0);
        pagedownButtonArrow.setPivotX(dp(23));
        pagedownButtonArrow.setPivotY(dp(33));
        pagedownButton.addView(pagedownButtonArrow, LayoutHelper.createFrame(46, 46, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));

        // The item animator exists only when view animations are enabled; otherwise
        // chatListItemAnimator stays null and the adapter sets no animator.
        if (MessagesController.getGlobalMainSettings().getBoolean("view_animations", true)) {
            chatListItemAnimator = new AiListItemAnimator(this, chatListView, null) {

                Runnable finishRunnable;

                @Override
                public void checkIsRunning() {
                    // Registers the animation with NotificationCenter only when no index is held
                    // yet.
                    if (scrollAnimationIndex == -1) {
                        scrollAnimationIndex = getNotificationCenter().setAnimationInProgress(scrollAnimationIndex, allowedNotificationsDuringChatListAnimations, false);
                    }
                }

                @Override
                protected void onAllAnimationsDone() {
                    super.onAllAnimationsDone();
                    if (finishRunnable != null) {
                        AndroidUtilities.cancelRunOnUIThread(finishRunnable);
                        finishRunnable = null;
                    }
                    AndroidUtilities.runOnUIThread(finishRunnable = () -> {
                        finishRunnable = null;
                        if (scrollAnimationIndex != -1) {
                            getNotificationCenter().onAnimationFinish(scrollAnimationIndex);
                            scrollAnimationIndex = -1;
                        }
                        if (BuildVars.LOGS_ENABLED)
                            FileLog.d("chatItemAnimator enable notifications");
                    });
                }

                @Override
                public void onAnimationStart() {
                    // Each start holds notifications and cancels a pending release, so they stay
                    // held until the last animation ends.
                    scrollAnimationIndex = getNotificationCenter().setAnimationInProgress(scrollAnimationIndex, allowedNotificationsDuringChatListAnimations, false);
                    if (finishRunnable != null) {
                        AndroidUtilities.cancelRunOnUIThread(finishRunnable);
                        finishRunnable = null;
                    }
                    if (BuildVars.LOGS_ENABLED) {
                        FileLog.d("chatItemAnimator disable notifications");
                    }
                }

                @Override
                public void endAnimations() {
                    super.endAnimations();
                    if (finishRunnable != null) {
                        AndroidUtilities.cancelRunOnUIThread(finishRunnable);
                    }
                    AndroidUtilities.runOnUIThread(finishRunnable = () -> {
                        finishRunnable = null;
                        if (scrollAnimationIndex != -1) {
                            getNotificationCenter().onAnimationFinish(scrollAnimationIndex);
                            scrollAnimationIndex = -1;
                        }
                        if (BuildVars.LOGS_ENABLED) {
                            FileLog.d("chatItemAnimator enable notifications");
                        }
                    });
                }
            };
        }

        // Centred spinner shown while a saved session's messages load.
        progressView = new FrameLayout(context);
        progressView.setVisibility(View.INVISIBLE);
        frameLayoutContainer.addView(progressView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));

        progressView2 = new View(context);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x96373737);
        progressView2.setBackground(Theme.createServiceDrawable(dp(18), progressView2, frameLayoutContainer, paint));
        progressView.addView(progressView2, LayoutHelper.createFrame(36, 36, Gravity.CENTER));

        progressBar = new RadialProgressView(context, resourcesProvider);
        progressBar.setSize(dp(28));
        progressBar.setProgressColor(getThemedColor(Theme.key_chat_serviceText));
        progressView.addView(progressBar, LayoutHelper.createFrame(32, 32, Gravity.CENTER));

        // Ten cells are built up front so the first screen of messages needs no cell creation.
        if (chatMessageCellsCache.isEmpty()) {
            for (int a = 0; a < 10; a++) {
                chatMessageCellsCache.add(new AiChatMessageCell(context, true, null, resourcesProvider));
            }
        }

        // The action bar is added last, so it is drawn over the list and the welcome view.
        frameLayoutContainer.addView(actionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP));

        RadialGradientBackgroundDrawable backDrawable = new RadialGradientBackgroundDrawable(
                Color.parseColor("#0C112A"),
                new int[]{
                        ColorUtils.setAlphaComponent(Color.parseColor("#388BCA"), (int) (0.3 * 255)),
                        ColorUtils.setAlphaComponent(Color.parseColor("#523A79"), (int) (0.3 * 255)),
                });

        // Drawer contents: search at the top, the session list, and the new-chat button and rules
        // link at the bottom.
        sideMenuContainer = new FrameLayout(context);
        sideMenuContainer.setBackground(backDrawable);

        searchview = new SearchView(context);
        // Each change to the search text filters the sessions in the adapter.
        searchview.setDelegate(text -> {
            sideMenuAdapter.searchInSessions(text);
        });
        sideMenuContainer.addView(searchview, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 16, 12, 16, 0));

        sideMenu = new RecyclerListView(context);
        sideMenu.setAdapter(sideMenuAdapter = new AiChatAdapter(context));

        sideMenu.setOnItemClickListener((view1, position) -> {
            openSession(position);
        });

        // A long press on a session opens its pin, rename and delete popup.
        sideMenu.setOnItemLongClickListener(new RecyclerListView.OnItemLongClickListenerExtended() {
            @Override
            public boolean onItemClick(View view, int position, float x, float y) {
                if (view instanceof AiChatAdapter.AiSessionView) {
                    SessionObject session = ((AiChatAdapter.AiSessionView) view).getSessionObject();
                    showPopup(session, sideMenu, view, Gravity.TOP | Gravity.LEFT);
                    return true;
                }

                return false;
            }
        });

        sideMenuLayoutManager = new LinearLayoutManager(context);
        sideMenu.setLayoutManager(sideMenuLayoutManager);
        sideMenu.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@androidx.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // When the last visible row is within five rows of the end, another page of
                // sessions is requested. With 30 items, a last visible index of 26 (> 25) loads
                // more. An empty list reports no position, which is treated as 0 and never loads.
                int lastFullyVisibleItemPosition = sideMenuLayoutManager.findLastVisibleItemPosition();
                if (lastFullyVisibleItemPosition == RecyclerView.NO_POSITION) {
                    lastFullyVisibleItemPosition = 0;
                }

                if (lastFullyVisibleItemPosition > 0 && lastFullyVisibleItemPosition > sideMenuLayoutManager.getItemCount() - 5) {
                    loadSessions(false);
                }
            }
        });
        // A bottom padding of dp(98) lets the last sessions scroll above the new-chat button and
        // the rules strip.
        sideMenu.setPadding(0, 0, 0, AndroidUtilities.dp(98));
        sideMenuContainer.addView(sideMenu, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 64, 0, 0));

        FrameLayout addSessionFrame = new FrameLayout(context);
        addSessionFrame.setBackground(context.getResources().getDrawable(R.drawable.ai_bg_gradient_rect_buttons));
        addSessionFrame.setPadding(dp(16), dp(9), dp(16), dp(11));

        addNewSessionButton = new TextView(context);
        addNewSessionButton.setTextColor(Color.WHITE);
        addNewSessionButton.setText("شروع گفتگوی جدید");
        addNewSessionButton.setTypeface(Theme.getAiTypeFaceRegular());
        addNewSessionButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        addNewSessionButton.setGravity(Gravity.CENTER_VERTICAL);
        addSessionFrame.addView(addNewSessionButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 8, 0, 36, 0));

        ImageView plusIcon = new ImageView(context);
        plusIcon.setImageResource(R.drawable.msg_add);
        addSessionFrame.addView(plusIcon, LayoutHelper.createFrame(20, 20, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 8, 2, 8, 0));

        // The new-chat button switches back to the default session.
        addSessionFrame.setOnClickListener(v -> {
            openDefaultSession();
        });

        sideMenuContainer.addView(addSessionFrame, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 16, 0, 16, 48));

        FrameLayout privacyLayout = new FrameLayout(context);
        privacyLayout.setPadding(0, dp(6), 0, dp(6));
        privacyLayout.setBackgroundColor(Color.parseColor("#0DFFFFFF"));

        TextView rulesTextView = new TextView(context);
        rulesTextView.setText("قوانین و مقررات استفاده از روبی");
        rulesTextView.setTypeface(Theme.getAiTypeFaceRegular());
        rulesTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        rulesTextView.setTextColor(Color.parseColor("#99FFFFFF"));
        privacyLayout.addView(rulesTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));

        privacyLayout.setOnClickListener(v -> {
            MessengerLinkHandler.getInstance(currentAccount).openUrl(AppFavorUtils.AI_RULES_URL);
        });

        ImageView arrowImage = new ImageView(context);
        arrowImage.setColorFilter(new PorterDuffColorFilter(Color.parseColor("#99FFFFFF"), PorterDuff.Mode.MULTIPLY));
        arrowImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ai_arrow_left));
        privacyLayout.addView(arrowImage, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER, 0, 2, 0, 0));

        // places the arrow next to the centered rules text once it has been measured
        arrowImage.post(() -> {
            int textWidth = rulesTextView.getMeasuredWidth();
            FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) arrowImage.getLayoutParams();
            // With centred gravity, a right margin moves the arrow left by that amount. Half the
            // text width plus dp(16) puts it just left of the centred text: a 300 px text at
            // density 3 gives 150 + 48 = 198 px.
            imageParams.rightMargin = textWidth / 2 + AndroidUtilities.dp(16);
            arrowImage.requestLayout();
        });
        sideMenuContainer.addView(privacyLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM));

        drawerLayoutContainer.setDrawerLayout(sideMenuContainer, sideMenu);
        Point point = AndroidUtilities.getRealScreenSize();
        int w;
        // The drawer is dp(320) wide on tablets. On phones it is the shorter screen side minus
        // dp(56), capped at dp(320): at density 3 with a 1080 px side, 1080 − 168 = 912 is below
        // 960, so 912.
        if (AndroidUtilities.isTablet()) {
            w = dp(320);
        } else {
            w = Math.min(dp(320), Math.min(point.x, point.y) - dp(56));
        }
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(w, FrameLayout.LayoutParams.MATCH_PARENT);
        sideMenuContainer.setLayoutParams(layoutParams1);
        // Suggestions and the first page of sessions are requested only when the view is built.
        getWelcomeData();
        loadSessions(true);

        return fragmentView;
    }

    /**
     * Bottom sheet with two items: image generation switches to mode 2 and support to mode 1, each
     * closing the sheet first.
     */
    private void openAttachMenu() {
        dismissCurrentDialog();
        Context context = getContext();
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8));

        ActionBarMenuSubItem createIMageSubItem = new ActionBarMenuSubItem(context, false, false);
        createIMageSubItem.setTextAndIcon("تولید تصویر", R.drawable.ic_ai_image_edit);
        createIMageSubItem.setTextColor(Color.WHITE);
        createIMageSubItem.setIconColor(Color.WHITE);
        createIMageSubItem.getTextView().setTypeface(Theme.getAiTypeFaceRegular());
        createIMageSubItem.setOnClickListener(v -> {
            dismissCurrentDialog();
            setSupportMode(2, true);
        });
        linearLayout.addView(createIMageSubItem, LayoutHelper.createLinear(-1, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0));

        ActionBarMenuSubItem headPlaneSubItem = new ActionBarMenuSubItem(context, false, false);
        headPlaneSubItem.setTextAndIcon("پشتیبانی", R.drawable.msg_voice_headphones);
        headPlaneSubItem.setTextColor(Color.WHITE);
        headPlaneSubItem.setIconColor(Color.WHITE);
        headPlaneSubItem.getTextView().setTypeface(Theme.getAiTypeFaceRegular());
        headPlaneSubItem.setOnClickListener(v -> {
            dismissCurrentDialog();
            setSupportMode(1, true);
        });
        linearLayout.addView(headPlaneSubItem, LayoutHelper.createLinear(-1, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 0, 0));

        BottomSheet.Builder builder = new BottomSheet.Builder(context, true, bottomSheetProvider);
        builder.setCustomView(linearLayout);
        builder.setDimBehind(true);
        BottomSheet sheet = builder.create();
        // Hiding the sheet cancels a pending rename request, if one exists.
        sheet.setOnHideListener(dialog -> {
            if (lastEditSessionReqId >= 0) {
                getAiController().cancelRequest(lastEditSessionReqId);
                lastEditSessionReqId = -1;
            }
        });
        showDialog(sheet);
    }

    /**
     * Switches the tools mode and its strip. The strip slides only when leaving mode 0 (down to 0)
     * or entering mode 0 (up to −dp(56)); moving between modes 1 and 2 only swaps its content.
     * With w false the position is set at once, and asking for the current mode does nothing.
     */
    private void setSupportMode(int mode, boolean w) {
        if (this.toolsMode == mode)
            return;
        if (this.topViewAnimatorSet != null) {
            this.topViewAnimatorSet.cancel();
            this.topViewAnimatorSet = null;
        }

        fragmentContextView.showSupportMode(mode == 1);
        fragmentContextView.showImageStyleMode(mode == 2);

        // Leaving image mode drops the chosen style, so it is not appended to later messages.
        if (mode != 2 && selectedStyle != null) {
            fragmentContextView.setSelectedStyleTitle(null);
            selectedStyle = null;
        }
        boolean fromOpened = this.toolsMode == 0;
        boolean flag = mode == 0;
        this.toolsMode = mode;
        if (fromOpened || flag) {
            final int newTopY = fromOpened ? 0 : -AndroidUtilities.dp(56);
            if (w) {
                this.topViewAnimatorSet = ObjectAnimator.ofFloat(fragmentContextView, View.TRANSLATION_Y, newTopY);
                ((ObjectAnimator)topViewAnimatorSet).addUpdateListener(valueAnimator -> invalidateChatListViewTopPadding());
                topViewAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    // Cancel and end both snap to the final position, so an interrupted slide
                    // never leaves the strip half way.
                    public void onAnimationCancel(Animator animation) {
                        fragmentContextView.setTranslationY(newTopY);
                        invalidateChatListViewTopPadding();
                    }

                    public void onAnimationEnd(Animator animation) {
                        fragmentContextView.setTranslationY(newTopY);
                        invalidateChatListViewTopPadding();
                    }
                });
                this.topViewAnimatorSet.setDuration(200);
                this.topViewAnimatorSet.start();
            } else {
                fragmentContextView.setTranslationY(newTopY);
                invalidateChatListViewTopPadding();
            }
        }
    }


    /**
     * Requests welcome suggestions for the start page. A positive pending id is cancelled first
     * and the list cleared, so stale cards vanish at once. A response with suggestions appends
     * them and refreshes the carousel; an error leaves it empty.
     */
    private void getWelcomeData() {
        if (welcomeDataReqId > 0) {
            getAiController().cancelRequest(welcomeDataReqId);
        }
        suggestions.clear();
        if (promptAdapter != null) promptAdapter.notifyDataSetChanged();
        welcomeDataReqId = getAiController().getWelcomeData(getStartPage(), new LoadListener<GetWelcomeOutput>() {
            @Override
            public void onResponse(GetWelcomeOutput data) {
                if (data != null && data.suggestions != null && !data.suggestions.isEmpty()) {
                    suggestions.addAll(data.suggestions);
                    if (promptAdapter != null)
                        promptAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }


    /**
     * Returns the cached location. On the first call it asks the last main tab fragment for its
     * location, falls back to Location.Home, and caches the result.
     */
    private Location getStartPage() {
        Location currLoc = location;
        if (location != null) currLoc = location;
        else {
            if (LaunchActivity.getLastFragment2() instanceof MainTabFragment) {
                MainTabFragment mainFragment = (MainTabFragment) LaunchActivity.getLastFragment2();
                currLoc = mainFragment.getAiWelcomeLocation();
            }
            if (currLoc == null) currLoc = Location.Home;
            location = currLoc;
        }
        return currLoc;
    }

    public void checkAdjustResize() {
        AndroidUtilities.requestAdjustResize(getParentActivity(), classGuid);
    }

    /**
     * Switches to the unsaved default session. The welcome view becomes the list's empty view, the
     * drawer selection is cleared, and loadMessages empties the list without a server request.
     */
    private void openDefaultSession() {
        if (chatListView != null) {
            chatListView.setEmptyView(welcomeView);
        }

        sessionId = "Default";
        sessionObject = getAiController().getSessionObject(sessionId);
        if (sideMenuAdapter != null) {
            sideMenuAdapter.setSelectedItem(-1);
        }
        loadMessages();
    }

    private void openSession(int position) {
        // Tapping the session that is already selected only closes the drawer.
        if (sideMenuAdapter == null || sideMenuAdapter.getSelectedItemPosition() == position) {
            drawerLayoutContainer.closeDrawer(false);
            return;
        }
        // Saved sessions never show the welcome view as their empty view.
        chatListView.setEmptyView(null);
        SessionObject session = sideMenuAdapter.getItem(position);
        if (session == null) return;
        sideMenuAdapter.setSelectedItem(position);
        sessionId = session.session_id;
        sessionObject = session;
        loadMessages();
        drawerLayoutContainer.closeDrawer(false);
    }

    /**
     * Fetches an older page when few rows remain above the visible ones. Remaining = total −
     * smallest visible position − visible count, with a threshold of 10 for scrolls and 5 for
     * other callers. With 40 rows, first visible 25 and 8 visible, 7 ≤ 10 remain and a page loads;
     * at first visible 0, 32 remain and none loads. Nothing runs while paused, frozen or in the
     * default session.
     */
    private void checkScrollForLoad(boolean scroll) {
        if (chatLayoutManager == null || paused
                || chatListAdapter.isFrozen || isDefaultSession()
        ) {
            return;
        }
        int first = RecyclerView.NO_POSITION;
        int visibleItemCount = 0;

        for (int i = 0; i < chatListView.getChildCount(); i++) {
            View child = chatListView.getChildAt(i);
            int position = chatListView.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                if (first == RecyclerView.NO_POSITION || position < first) {
                    first = position;
                }
                visibleItemCount++;
            }
        }

        int totalItemCount = chatListAdapter.getItemCount();

        final int firstPos = first;
        final int visibleCount = visibleItemCount;
        final int loadTriggerThreshold = scroll ? 10 : 5;

        // The check runs on the next UI loop with the values captured now, and loads only when no
        // page request is running.
        AndroidUtilities.runOnUIThread(() -> {
            if (totalItemCount - firstPos - visibleCount <= loadTriggerThreshold) {
                if (lastLoadMessageId <= 0) {
                    loadMoreMessages();
                }
            }
        });
    }

    /**
     * Reloads the list for the current session. It stops any stream, clears messages, cancels a
     * running page request, resets paging and error state, leaves edit mode and closes the context
     * menu. The default session only refreshes the empty list; a saved session shows the spinner
     * and requests its newest page.
     */
    private void loadMessages() {
        getAiController().stopStreaming();
        messages.clear();
        if (drawerLayoutContainer != null && drawerLayoutContainer.isDrawerOpened()) {
            drawerLayoutContainer.closeDrawer(!fragmentOpened);
        }
        if (lastLoadMessageId > 0) {
            getAiController().cancelRequest(lastLoadMessageId);
        }
        resetLoadMessageParams();
        showSseErrorMessage = false;
        if (aiEnterView != null && editingMessageObject != null) {
            editingMessageObject = null;
            showFieldPanel(false, null, true);
        }
        closeMenu();

        if (isDefaultSession()) {
            resetSessionState();
        } else {
            showProgressView(true);
            // Rows are updated right away, so the cleared list shows while the request runs.
            chatListAdapter.updateRowsSafe();
            lastLoadMessageId = getAiController().loadMessages(sessionObject.session_id, messagesNextStartId, new LoadListener<LoadMessageResult>() {
                @Override
                public void onResponse(LoadMessageResult data) {
                    lastLoadMessageId = -1;
                    // The first page replaces the cursor and the continuation flag and is shown
                    // scrolled to the newest message.
                    messagesNextStartId = data.nextStartId;
                    messagesHasContinue = data.hasContinue;
                    processLoadedMessages(data.messageObjects, true);
                }

                @Override
                public void onError(Exception e) {
                    lastLoadMessageId = -1;
                    // On failure only the spinner goes away, and the list stays empty.
                    showProgressView(false);
                }
            });
        }
    }

    /**
     * Requests the next older page. It is skipped while a request runs, after the server reported
     * no more pages, or during another load.
     */
    private void loadMoreMessages() {
        if (lastLoadMessageId > 0 || !messagesHasContinue || loadingMoreMessages)
            return;
        loadingMoreMessages = true;
        lastLoadMessageId = getAiController().loadMessages(sessionObject.session_id, messagesNextStartId, new LoadListener<LoadMessageResult>() {
            @Override
            public void onResponse(LoadMessageResult data) {
                loadingMoreMessages = false;
                lastLoadMessageId = -1;
                messagesNextStartId = data.nextStartId;
                messagesHasContinue = data.hasContinue;
                processLoadedMessages(data.messageObjects, false);
            }

            @Override
            public void onError(Exception e) {
                loadingMoreMessages = false;
                // On failure, rows are refreshed so the loading row disappears.
                if (chatListAdapter != null) chatListAdapter.updateRowsSafe();
                lastLoadMessageId = -1;
            }
        });
    }

    /**
     * Appends a page after the messages already held, since older messages go at higher indexes; a
     * null page counts as empty. reset scrolls to the newest message after the first page.
     */
    private void processLoadedMessages(ArrayList<MessageObject> loadedMessages, boolean reset) {
        if (loadedMessages == null)
            loadedMessages = new ArrayList<>();
        showProgressView(false);
        messages.addAll(loadedMessages);
        chatListAdapter.updateRowsSafe();
        if (reset) scrollToLastMessage(false);
    }

    private void resetLoadMessageParams() {
        // The default session has no server history, so paging starts disabled there.
        messagesHasContinue = !isDefaultSession();
        lastLoadMessageId = -1;
        messagesNextStartId = null;
    }

    private void resetSessionState() {
        if (chatListAdapter == null) return;
        chatListAdapter.notifyDataSetChanged();
    }

    private void loadSessions(boolean move) {

        getAiController().loadSessionsList(move);
    }

    /**
     * Builds the welcome screen once: logo, streamed greeting and the prompt carousel. It becomes
     * the list's empty view and starts hidden.
     */
    private void createWelcomeView() {
        if (welcomeView != null) return;
        Context context = getContext();
        LinearLayout welcomeLayout = new LinearLayout(context) {
            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                // the welcome text streams in the first time the view becomes visible
                if (visibility == View.VISIBLE && streamingWelcomeTextView != null && isDefaultSession()
                        && !streamingWelcomeTextView.isAnimating() && !welcomeAnimationDone) {
                    welcomeAnimationDone = true;
                    streamingWelcomeTextView.startStreamAnimation();
                }
            }
        };
        welcomeLayout.setOrientation(LinearLayout.VERTICAL);
        welcomeLayout.setGravity(Gravity.CENTER);

        ImageView logoView = new ImageView(context);
        logoView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_ai_assistant));
        welcomeLayout.addView(logoView, LayoutHelper.createLinear(100, 100, Gravity.CENTER));

        String welcomeText = "سلام" + '\n' + "من روبی هستم" + '\n' + "تو تمامی بخش های روبیکا بهت کمک میکنم";
        SpannableString welcomeSpan = new SpannableString(welcomeText);
        // The first four characters are bold and 1.4 times larger.
        SpanHelper.makeBoldAndRelativeSize(welcomeSpan, 0, 4, 1.4f);
        streamingWelcomeTextView = new StreamingTextView(context);
        streamingWelcomeTextView.setTextSize(AndroidUtilities.dp(15));
        streamingWelcomeTextView.setTypeface(Theme.getAiTypeFaceRegular());
        streamingWelcomeTextView.setTextColor(Color.WHITE);
        streamingWelcomeTextView.setAnimatedText(welcomeSpan);
        welcomeLayout.addView(streamingWelcomeTextView, LayoutHelper.createLinear(-2, -2, Gravity.CENTER, 0, 24, 0, 0));

        RecyclerListView promptListView = new RecyclerListView(getContext());
        // Reversed horizontal layout, so the first suggestion sits at the right end.
        promptListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));
        promptListView.setAdapter(promptAdapter = new PromptAdapter(getContext()));
        // Snaps the centred card using a slower scroller: 150 / densityDpi ms per pixel, about
        // 0.31 ms at 480 dpi.
        LinearSnapHelper snapHelper = new LinearSnapHelper() {
            @Override
            protected RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
                if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
                    return null;
                }
                return new LinearSmoothScroller(context) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        return 150f / displayMetrics.densityDpi;
                    }
                };
            }
        };
        snapHelper.attachToRecyclerView(promptListView);
        // Padding of dp(100) on both sides, without clipping, lets the first and last cards reach
        // the centre.
        promptListView.setPadding(AndroidUtilities.dp(100), 0, AndroidUtilities.dp(100), 0);
        promptListView.setClipChildren(false);
        promptListView.setClipToPadding(false);
        // Tapping a card centres it and copies its prompt into the input.
        promptListView.setOnItemClickListener((itemView, position) -> {
            if (itemView instanceof PromptView) {
                promptListView.smoothScrollToPosition(position);
                aiEnterView.setFieldText(((PromptView) itemView).prompt);
            }
        });
        promptListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // tilt, shrink and fade the cards by their distance from the center
                int centerX = recyclerView.getWidth() / 2;
                for (int i = 0; i < recyclerView.getChildCount(); i++) {
                    View child = recyclerView.getChildAt(i);
                    // offset is the distance of the child's centre from the list centre, as a
                    // share of half the width, clamped to [−1, 1]. With a width of 1000 and a
                    // child centred at 750, offset is 0.5, giving rotation 4°, scale 0.925 and
                    // alpha 0.7.
                    float offset = Math.max(-1f,
                            Math.min(1f, (float) ((child.getLeft() + child.getRight()) / 2 - centerX) / centerX));
                    // Cards within 5 percent of the centre stay straight.
                    if (Math.abs(offset) < 0.05f) {
                        child.setRotation(0f);
                    } else {
                        child.setRotation(8f * offset);
                    }
                    float scale = 1f - Math.abs(offset) * 0.15f;
                    float alpha = 1f - Math.abs(offset) * 0.6f;
                    child.setPivotX(child.getWidth() / 2f);
                    // The pivot lies below the card, so the rotation swings the card along an arc.
                    child.setPivotY(child.getHeight() * 1.35f);
                    child.setScaleX(scale);
                    child.setScaleY(scale);
                    child.setAlpha(alpha);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (recyclerView.getLayoutManager() == null) {
                    return;
                }
                // After a fling settles, the snapped card gives a key-tap haptic if it differs
                // from the last one; failures are ignored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snapView = snapHelper.findSnapView(recyclerView.getLayoutManager());
                    if (snapView == null) {
                        return;
                    }
                    int position = recyclerView.getLayoutManager().getPosition(snapView);
                    if (position != lastSelectedPromptPosition) {
                        lastSelectedPromptPosition = position;
                        try {
                            promptListView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                        } catch (Exception e) {

                        }
                    }
                }
            }
        });
        // After the first layout, a list of more than two cards scrolls to the middle card.
        promptListView.post(() -> {
            if (promptAdapter.getItemCount() > 2) {
                int itemCount = promptAdapter.getItemCount();
                if (promptListView.getLayoutManager() instanceof LinearLayoutManager) {
                    promptListView.smoothScrollToPosition(itemCount / 2);
                }
            }
        });
        welcomeLayout.addView(promptListView, LayoutHelper.createFrame(-1, 400, Gravity.CENTER, 0, 44, 0, 0));
        welcomeLayout.setVisibility(View.GONE);
        welcomeView = welcomeLayout;
        frameLayoutContainer.addView(welcomeLayout, LayoutHelper.createFrame(-1, -2, Gravity.CENTER));
        chatListView.setAnimateEmptyView(true, 1);
        chatListView.setEmptyView(welcomeView);
    }


    /**
     * Resend path, so no style is appended.
     */
    private void sendMessage(String msg) {
        sendMessage(msg, false);
    }

    /**
     * Sends a prompt and starts waiting for the streamed reply; empty text, or a reply still
     * pending, does nothing. The flags are set and rows updated first so the loading row shows,
     * and the outgoing message is inserted at index 0. The controller then gets the session id
     * (null for the default session), the mode flags and the start page.
     */
    private void sendMessage(String msg, boolean hasStyle) {
        if (isLoadingForStream || TextUtils.isEmpty(msg)) return;
        isLoadingForStream = true;
        showSseErrorMessage = false;
        isStreaming = true;
        aiEnterView.setForceShowSendButton(true, true);
        chatListAdapter.updateRowsSafe();
        // A style is appended only for typed sends: "cat" with style "oil" is sent as "cat - oil".
        // The suffixed text is also what appears in the local message.
        if (hasStyle && !TextUtils.isEmpty(selectedStyle)) {
            msg += " - " + selectedStyle;
        }
        processNewMessage(MessageConverter.createAiMessage(currentAccount, msg, false, true));
        isFollowingBottom = true;
        getAiController().sendMessage(classGuid, getCurrentSessionId(), msg, toolsMode == 1, toolsMode == 2, getStartPage());
    }

    /**
     * The default session is sent as null; once streamSessionCreated arrives, its id takes over.
     */
    private String getCurrentSessionId() {
        return isDefaultSession() ? null : sessionId;
    }

    /**
     * Starts editing a message: the input is made visible, the edit panel is filled, sticker and
     * gif options are set for editing, and rows are rebound.
     */
    private void startEditingMessageObject(MessageObject messageObject) {
        if (messageObject == null || getParentActivity() == null) {
            return;
        }
        aiEnterView.setVisibility(View.VISIBLE);
        showFieldPanelForEdit(true, messageObject);
        aiEnterView.setAllowStickersAndGifs(true, false, false, true);

        updateVisibleRows();
    }

    public void showFieldPanelForEdit(boolean show, MessageObject messageObject) {
        showFieldPanel(show, messageObject, true);
    }

    /**
     * Shows or hides the edit panel above the input. Showing needs a message, sets fieldPanelShown
     * to 1, and fills in the panel title and a one-line preview. Hiding resets it to 0 and clears
     * the edit state only if something was shown.
     */
    public void showFieldPanel(boolean show, MessageObject messageObject, boolean animated) {
        if (aiEnterView == null) {
            return;
        }

        if (show) {
            if (messageObject == null) {
                return;
            }
            fieldPanelShown = 1;
            editingMessageObject = messageObject;
            aiEnterView.setEditingMessageObject(editingMessageObject, false);
            aiEnterView.setForceShowSendButton(false, false);
            replyCloseImageView.setContentDescription(LocaleController.getString("AccDescrCancelEdit", R.string.AccDescrCancelEdit));
            replyIconImageView.setImageResource(R.drawable.group_edit);
            replyIconImageView.setContentDescription(LocaleController.getString("AccDescrEditing", R.string.AccDescrEditing));
            replyNameTextView.setText(LocaleController.getString("EditMessage", R.string.EditMessage));
            // The preview prefers the caption. It is cut to 150 characters and line breaks become
            // spaces before emoji and text styles are applied.
            if (messageObject.messageText != null || messageObject.caption != null) {
                String name;
                if (messageObject.caption != null) {
                    name = messageObject.caption.toString();
                } else {
                    name = messageObject.messageText.toString();
                }
                if (name.length() > 150) {
                    name = name.substring(0, 150);
                }
                name = name.replace('\n', ' ');
                Spannable text = new SpannableStringBuilder(Emoji.replaceEmoji(name, replyObjectTextView.getPaint().getFontMetricsInt(), AndroidUtilities.dp(14), false));
                MediaDataController.addTextStyleRuns(messageObject.messageOwner.entities, (messageObject.caption != null ? messageObject.caption : messageObject.messageText).toString(), text, -1);
                if (messageObject.messageOwner != null)
                    text = MessageObject.replaceAnimatedEmoji(text, messageObject.messageOwner.entities, replyObjectTextView.getPaint().getFontMetricsInt());
                replyObjectTextView.setText(AnimatedEmojiSpan.cloneSpans(text));
            }

            FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) replyNameTextView.getLayoutParams();
            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) replyObjectTextView.getLayoutParams();
            // Both lines keep dp(52) free on the right for the edit icon.
            layoutParams2.rightMargin = layoutParams1.rightMargin = AndroidUtilities.dp(52);
            replyNameTextView.setLayoutParams(layoutParams1);
            replyObjectTextView.setLayoutParams(layoutParams2);

            aiEnterView.showTopView(true, true);
        } else {
            fieldPanelShown = 0;
            if (editingMessageObject != null || aiEnterView.isTopViewVisible()) {
                // The send button stays forced while a reply is still streaming.
                aiEnterView.setForceShowSendButton(isStreaming, animated);
                if (!waitingForSendingMessageLoad) {
                    aiEnterView.hideTopView(animated);
                }

                aiEnterView.setEditingMessageObject(null, false);
                editingMessageObject = null;
            }
        }
    }

    /**
     * Shows or hides the centred spinner; showing also hides the welcome view. Before the fragment
     * has opened, or with animations off, it switches visibility directly. Otherwise it fades and
     * scales between 0.3 and 1 over 150 ms and ignores a repeat of the current target.
     */
    private void showProgressView(boolean show) {
        if (progressView == null) {
            return;
        }
        if (show) {
            welcomeView.setVisibility(View.GONE);
        }
        if (!fragmentOpened || !SharedConfig.animationsEnabled()) {
            animateProgressViewTo = show;
            progressView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        if (show == animateProgressViewTo) {
            return;
        }
        animateProgressViewTo = show;
        if (show) {
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
                progressView.setAlpha(0f);
                progressView.setScaleX(0.3f);
                progressView.setScaleY(0.3f);
            }
            progressView.animate().setListener(null).cancel();
            progressView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
        } else {
            progressView.animate().setListener(null).cancel();
            progressView.animate().alpha(0f).scaleX(0.3f).scaleY(0.3f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    /**
     * Opens the session popup with rename, pin and delete items next to the pressed row. The popup
     * layout and window are created once and reused; the items are rebuilt every time and removed
     * on dismiss.
     */
    private void showPopup(SessionObject session, View parent, View view, int gravity) {
        if (session == null) {
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (popupLayout == null) {
            popupRect = new Rect();
            popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getContext(), resourcesProvider);
            popupLayout.setAnimationEnabled(true);
            popupLayout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Color.parseColor("#2B3769")));
            // A down event outside the popup's hit rect dismisses it.
            popupLayout.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        v.getHitRect(popupRect);
                        if (!popupRect.contains((int) event.getX(), (int) event.getY())) {
                            popupWindow.dismiss();
                        }
                    }
                }
                return false;
            });
            popupLayout.setDispatchKeyEventListener(keyEvent -> {
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0 && popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
            });
            popupLayout.setFitItems(true);
        }
        popupLayout.removeInnerViews();

        // edit name
        AiActionBarMenuSubItem editNameSubItem = new AiActionBarMenuSubItem(getContext());
        editNameSubItem.setTextAndIcon("ویرایش نام", R.drawable.ic_ai_edit);
        editNameSubItem.setTextColor(Color.WHITE);
        editNameSubItem.setIconColor(Color.WHITE);
        popupLayout.addView(editNameSubItem, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editNameSubItem.setOnClickListener(v->{
            showEditNameBottomSheet(session);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        });

        // pin
        AiActionBarMenuSubItem togglePinSubItem = new AiActionBarMenuSubItem(getContext());
        if (session.is_pinned) {
            togglePinSubItem.setTextAndIcon("خارج از سنجاق", R.drawable.ic_ai_unpin);
        } else {
            togglePinSubItem.setTextAndIcon("سنجاق کردن", R.drawable.ic_ai_pin);
        }
        togglePinSubItem.setTextColor(Color.WHITE);
        togglePinSubItem.setIconColor(Color.WHITE);
        popupLayout.addView(togglePinSubItem, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        togglePinSubItem.setOnClickListener(v->{
            // The next session-list update scrolls the drawer back to its first item.
            savedScrollPosition = 0;
            // A true result means the pin limit was reached, and a toast says so.
            final boolean err = getAiController().setPinActionOnSession(session.session_id, !session.is_pinned);
            if (err) {
                showToastMessage("نمی توانید بیشتر از ۱۰ چت را پین کنید.");
            }
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        });

        // delete
        AiActionBarMenuSubItem deleteSubItem = new AiActionBarMenuSubItem(getContext());
        deleteSubItem.setTextAndIcon("حذف", R.drawable.ic_ai_delete);
        deleteSubItem.setTextColor(Color.parseColor("#FF5E6E"));
        deleteSubItem.setIconColor(Color.parseColor("#FF5E6E"));
        deleteSubItem.setOnClickListener(v->{
            showDeleteSessionBottomSheet(session);
            if (popupWindow != null) {
                popupWindow.dismiss();
            }
        });
        popupLayout.addView(deleteSubItem, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (popupWindow == null) {
            popupWindow = new ActionBarPopupWindow(popupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setAnimationEnabled(true);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setClippingEnabled(true);
            popupWindow.setInputMethodMode(ActionBarPopupWindow.INPUT_METHOD_NOT_NEEDED);
            popupWindow.setSoftInputMode(0);
            popupWindow.getContentView().setFocusableInTouchMode(true);
            popupWindow.setOnDismissListener(
                () -> popupLayout.removeInnerViews()
            );
        }
        // The popup is at most dp(300) wide and dp(1000) tall.
        popupLayout.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(300), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(1000), View.MeasureSpec.AT_MOST));
        popupWindow.setFocusable(true);
        int popupX = (int) (view.getLeft() + sideMenuContainer.getX());
        int popupY = 0;
        int finalHeight = drawerLayoutContainer.getHeight();
        // The room needed is the popup height plus dp(48); a keyboard taller than dp(20) adds its
        // height to the space available.
        int totalHeight = popupLayout.getMeasuredHeight() + AndroidUtilities.dp(48);
        int keyboardHeight = drawerLayoutContainer.measureKeyboardHeight();
        if (keyboardHeight > AndroidUtilities.dp(20)) {
            finalHeight += keyboardHeight;
        }
        if (totalHeight < finalHeight) {
            // keep the popup next to the item, clamped between the menu top and the screen bottom
            popupY = (int) (sideMenu.getY() + view.getTop());
            // The popup sits level with the row, but no higher than dp(12) below the list top and
            // no closer than dp(8) to the bottom. With 2000 px available, 600 px needed and dp(8)
            // = 24, a row at 1500 is moved up to 1376.
            if (popupY < sideMenu.getY() + AndroidUtilities.dp(12)) {
                popupY = (int) (sideMenu.getY() + AndroidUtilities.dp(12));
            } else if (popupY > (finalHeight - totalHeight - AndroidUtilities.dp(8))) {
                popupY = finalHeight - totalHeight - AndroidUtilities.dp(8);
            }
        } else {
            // A popup taller than the available space starts right below the status bar, or at 0
            // in bubble mode.
            if (!inBubbleMode) popupY = AndroidUtilities.statusBarHeight;
        }

        popupWindow.showAtLocation(parent, gravity, popupX, popupY);
        ActionBarPopupWindow.startAnimation(popupLayout);
    }

    /**
     * Opens the style picker below the mode strip and dims everything except the pressed view.
     * Other popups are closed first; the layout and window are created once and reused.
     */
    private void showStylesMenu(View attachTo) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (stylesPopupWindow != null && stylesPopupWindow.isShowing()) {
            stylesPopupWindow.dismiss();
        }
        if (stylesPopupLayout == null) {
            popupRect = new Rect();
            stylesPopupLayout = new AiStylesPopupLayout(getContext());
            stylesPopupLayout.setOnTouchListener((v, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (stylesPopupWindow != null && stylesPopupWindow.isShowing()) {
                        v.getHitRect(popupRect);
                        if (!popupRect.contains((int) event.getX(), (int) event.getY())) {
                            stylesPopupWindow.dismiss();
                        }
                    }
                }
                return false;
            });
            // Picking a non-empty style shows its title in the strip and stores it for
            // sendMessage.
            stylesPopupLayout.setDelegate(styleTitle -> {
                if (TextUtils.isEmpty(styleTitle)) {
                    return;
                }
                fragmentContextView.setSelectedStyleTitle(styleTitle);
                selectedStyle = styleTitle;
                if (stylesPopupWindow != null) {
                    stylesPopupWindow.dismiss();
                }
            });
        }
        if (stylesPopupWindow == null) {
            stylesPopupWindow = new AiSelectStylePopupWindow(stylesPopupLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            stylesPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            stylesPopupWindow.setOutsideTouchable(true);
            stylesPopupWindow.setClippingEnabled(true);
            stylesPopupWindow.setInputMethodMode(ActionBarPopupWindow.INPUT_METHOD_NOT_NEEDED);
            stylesPopupWindow.setSoftInputMode(0);
            stylesPopupWindow.getContentView().setFocusableInTouchMode(true);
            // Dismissing the window removes the dim.
            stylesPopupWindow.setOnDismissListener(
                    () -> dimBehindView(attachTo, false)
            );
        }
        stylesPopupLayout.measure(View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(1000), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(1000), View.MeasureSpec.AT_MOST));
        stylesPopupWindow.setFocusable(true);
        int popupX = attachTo.getLeft();
        // The picker opens dp(4) below the strip, aligned with the pressed view's left edge.
        int popupY = fragmentContextView.getBottom() + AndroidUtilities.dp(4);

        stylesPopupWindow.showAtLocation(frameLayoutContainer, Gravity.TOP | Gravity.LEFT, popupX, popupY);
        dimBehindView(attachTo, 0.5F);
    }

    private void showReferencesBottomSheet(ArrayList<Reference> mydata) {
        showDialog(new RefrencesBottomSheet(this, currentAccount, mydata));
    }

    /**
     * Rename sheet: a field prefilled with the current title, and a confirm button that turns into
     * a spinner and then sends the new name.
     */
    private void showEditNameBottomSheet(SessionObject session) {
        if (session == null) {
            return;
        }
        final Context context = getContext();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(
                AndroidUtilities.dp(16), AndroidUtilities.dp(16),
                AndroidUtilities.dp(16), AndroidUtilities.dp(8)
        );

        final EditTextBoldCursor editText = new EditTextBoldCursor(context);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        editText.setTextColor(Color.WHITE);
        editText.setBackgroundDrawable(Theme.createRoundRectDrawableWithBorder(AndroidUtilities.dp(8), 0, Color.parseColor("#4DFFFFFF"), AndroidUtilities.dp(1)));
        editText.setTypeface(Theme.getAiTypeFaceRegular());
        editText.setGravity(LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT);
        editText.setCursorColor(Color.WHITE);
        editText.setCursorSize(AndroidUtilities.dp(20));
        editText.setCursorWidth(1.5f);
        editText.setText(session.title);
        editText.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));
        // The keyboard and cursor are set after the field is attached, with the cursor at the end
        // of the text.
        editText.post(() -> {
            AndroidUtilities.showKeyboard(editText);
            if (editText.getText() != null && !TextUtils.isEmpty(editText.getText())) {
                editText.setSelection(editText.getText().length());
            }
        });
        layout.addView(editText, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout btnTextViewContainer = new FrameLayout(context);

        RadialProgressView progressView = new RadialProgressView(context);
        progressView.setAlpha(0);
        progressView.setSize(AndroidUtilities.dp(20));
        progressView.setProgressColor(Color.WHITE);
        btnTextViewContainer.addView(progressView, LayoutHelper.createFrame(24, 24, Gravity.CENTER));

        TextView btnTextView = ViewHelper.createAiTextView(context, 16, Color.parseColor("#0A0D1F"));
        btnTextView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Color.parseColor("#81B3FF")));
        btnTextView.setGravity(Gravity.CENTER);
        btnTextView.setText("تایید");
        btnTextView.setOnClickListener(v->{dismissCurrentDialog();});
        btnTextView.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        btnTextView.setOnClickListener(v->{
            // An empty or unchanged name only closes the sheet.
            if (editText.getText() == null || TextUtils.isEmpty(editText.getText()) || editText.getText().toString().equals(session.title)) {
                dismissCurrentDialog();
                return;
            }
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            // The button fades out while the spinner fades in over 200 ms. The rename starts when
            // the fade ends, and the sheet closes on success or failure.
            animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(btnTextView, View.ALPHA, 0),
                    ObjectAnimator.ofFloat(progressView, View.ALPHA, 1)
            );
            animatorSet.setDuration(200);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    editNameSession(session, editText.getText().toString(), ()->{
                       dismissCurrentDialog();
                    });
                }
            });
            animatorSet.start();
        });
        btnTextViewContainer.addView(btnTextView, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(btnTextViewContainer, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f, 16f, 0f, 0f));

        BottomSheet.Builder builder = new BottomSheet.Builder(context, true, bottomSheetProvider);
        builder.setCustomView(layout);
        builder.setDimBehind(true);
        BottomSheet dialog = builder.create();

        dialog.setOnHideListener(dialog1 -> {
            if (lastEditSessionReqId >= 0) {
                getAiController().cancelRequest(lastEditSessionReqId);
                lastEditSessionReqId = -1;
            }
        });

        showDialog(dialog);
    }

// <editor-fold defaultstate="collapsed" desc="Edit Name">
    private void editNameSession(final SessionObject session, String newName, final Runnable onDone) {
        // Only one rename request runs at a time; a call while one is pending, or without a
        // session, is ignored.
        if (session == null || lastEditSessionReqId >= 0) return;

        lastEditSessionReqId = getAiController().editName(session, newName, new LoadListener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                lastEditSessionReqId = -1;
                onDone.run();
            }

            @Override
            public void onError(Exception error) {
                lastEditSessionReqId = -1;
                onDone.run();
            }
        });
    }


    /**
     * Confirmation sheet for deleting a session, with the session title in the message. Confirming
     * swaps the button for a spinner and deletes; cancel closes the sheet.
     */
    private void showDeleteSessionBottomSheet(final SessionObject sessionObject) {
        if (sessionObject == null) return;

        Context context = getContext();

        LinearLayout contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setPadding(dp(16), dp(16), dp(16), dp(8));

        //title
        TextView titleTextView = ViewHelper.createAiTextView(context, 20, Color.WHITE);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setText("حذف گفتگو");
        contentView.addView(titleTextView, createLinear(MATCH_PARENT, WRAP_CONTENT));

        //text
        TextView textView = ViewHelper.createAiTextView(context, 14, Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setText(String.format("آیا گفتگوی “%s” حذف شود؟\nدر صورت حذف دیگر قادر به بازیابی آن نخواهید بود.", sessionObject.title));
        contentView.addView(textView, createLinear(MATCH_PARENT, WRAP_CONTENT, 8, 24, 8, 0));

        //options layout
        LinearLayout optionsLayout = new LinearLayout(context);
        optionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentView.addView(optionsLayout, createLinear(MATCH_PARENT, WRAP_CONTENT, 0, 26, 0, 0));


        //delete
        final FrameLayout deleteLayout = new FrameLayout(context);

        deleteLayout.setBackground(Theme.createRoundRectDrawable(dp(8), Color.parseColor("#FF5E6E")));
        final TextView deleteTextView = ViewHelper.createAiTextView(context, 16, Color.parseColor("#0A0D1F"));
        deleteTextView.setGravity(Gravity.CENTER);
        deleteTextView.setText("حذف");
        deleteTextView.setPadding(0, dp(8), 0, dp(8));
        deleteLayout.addView(deleteTextView, createFrame(MATCH_PARENT, WRAP_CONTENT));

        final RadialProgressView progressView = new RadialProgressView(context);
        progressView.setAlpha(0f);
        progressView.setSize(dp(20));
        progressView.setProgressColor(Color.WHITE);
        deleteLayout.addView(progressView, createFrame(24, 24, Gravity.CENTER));

        deleteTextView.setOnClickListener(v -> {
            if (animatorSet != null) {
                animatorSet.cancel();
            }

            animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(deleteTextView, View.ALPHA, 0f),
                    ObjectAnimator.ofFloat(progressView, View.ALPHA, 1f)
            );
            animatorSet.setDuration(200);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    deleteSession(sessionObject, () -> {
                        dismissCurrentDialog();
                    });
                }
            });
            animatorSet.start();

        });
        optionsLayout.addView(deleteLayout, createLinear(0, WRAP_CONTENT, 1f, 0, 0, 4, 0));



        //cancel
        final TextView cancelTextView = ViewHelper.createAiTextView(context, 16, Color.parseColor("#0A0D1F"));
        cancelTextView.setBackground(Theme.createRoundRectDrawable(dp(8), Color.parseColor("#81B3FF")));
        cancelTextView.setGravity(Gravity.CENTER);
        cancelTextView.setText("انصراف");
        cancelTextView.setOnClickListener(v -> {
            dismissCurrentDialog();
        });
        cancelTextView.setPadding(0, dp(8), 0, dp(8));
        optionsLayout.addView(cancelTextView, createLinear(0, WRAP_CONTENT, 1f, 4, 0, 0, 0));



        //bottomSheet
        final BottomSheet.Builder builder = new BottomSheet.Builder(context, false, bottomSheetProvider);
        builder.setCustomView(contentView);
        builder.setDimBehind(true);
        final BottomSheet dialog = builder.create();
        // Hiding the sheet cancels a delete still in flight.
        dialog.setOnHideListener(dialogInterface -> {
            if (lastDeleteSessionReqId >= 0) {
                getAiController().cancelRequest(lastDeleteSessionReqId);
                lastDeleteSessionReqId = -1;
            }
        });
        showDialog(dialog);
    }

    private void deleteSession(SessionObject sessionObject, final Runnable onDone) {
        // One delete at a time, as with renaming.
        if (sessionObject == null || lastDeleteSessionReqId >= 0) return;

        lastDeleteSessionReqId = getAiController().deleteSession(sessionObject, new LoadListener<Integer>() {
            @Override
            public void onResponse(Integer response) {
                lastDeleteSessionReqId = -1;

                // The sheet closes before the current-session check, so the switch to the default
                // chat happens after it is gone.
                onDone.run();
                checkCurrentSessionObjectOnDelete(sessionObject);
            }

            @Override
            public void onError(Exception error) {
                lastDeleteSessionReqId = -1;
                onDone.run();
            }
        });
    }

    private void checkCurrentSessionObjectOnDelete(SessionObject sessionObject) {
        // If the deleted session is the one selected in the drawer, the chat falls back to the
        // default session; other deletions leave the open chat alone.
        if (sessionObject == null || TextUtils.isEmpty(sessionObject.session_id)) return;

        int currentSessionIndex = sideMenuAdapter.getSelectedItemPosition();
        if (currentSessionIndex < 0) return;

        SessionObject currentSessionObject = sideMenuAdapter.getItem(currentSessionIndex);
        if (currentSessionObject == null || !sessionObject.session_id.equals(currentSessionObject.session_id)) return;

        openDefaultSession();
    }
// </editor-fold>


    @Override
    protected org.melriria.ui.ActionBar.ActionBar createActionBar(Context context) {
        // Message resources for this screen are created before the action bar.
        // setAddToContainer(false) leaves placing the bar to createView, which adds it to the
        // container. The bar holds the title, a close button that sends id −1, and a drawer
        // toggle.
        Theme.createAiMessageResources(context);

        org.melriria.ui.ActionBar.ActionBar actionBar = super.createActionBar(context);
        actionBar.setAddToContainer(false);
        if (AndroidUtilities.isTablet()) {
            actionBar.setOccupyStatusBar(false);
        }
        actionBar.setItemsColor(Color.WHITE, false);
        actionBar.setBackgroundColor(Color.parseColor("#0DFFFFFF"));
        actionBar.addViewWithTopMargin(createLogoActionBar(), createFrame(WRAP_CONTENT, 54, Gravity.CENTER_HORIZONTAL | Gravity.TOP));


        ImageView imageViewClose = new ImageView(getContext());
        imageViewClose.setImageResource(R.drawable.ic_ai_close_with_bg);
        actionBar.addViewWithTopMargin(imageViewClose, createFrame(54, 54, Gravity.LEFT | Gravity.TOP, 12, 0, 0, 0));
        imageViewClose.setPadding(dp(6), dp(6), dp(6), dp(6));
        imageViewClose.setOnClickListener(view -> actionBar.getActionBarMenuOnItemClick().onItemClick(-1));
        imageViewClose.setContentDescription(LocaleController.getString("AccDescrGoBack", R.string.AccDescrGoBack));

        ImageView imageView = new ImageView(getContext());
        imageView.setImageResource(R.drawable.ic_ai_other_with_bg);
        imageView.setOnClickListener(view -> {
            if (drawerLayoutContainer.isDrawerOpened()) {
                drawerLayoutContainer.closeDrawer(false);
            } else {
                drawerLayoutContainer.openDrawer(false);
            }
        });
        imageView.setPadding(dp(6), dp(6), dp(6), dp(6));
        actionBar.addViewWithTopMargin(imageView, createFrame(54, 54, Gravity.RIGHT | Gravity.TOP, 0, 0, 12, 0));
        imageView.setContentDescription(LocaleController.getString("AccDescrGoBack", R.string.AccDescrGoBack));

        return actionBar;
    }


    private View createLogoActionBar() {
        TextView logo = new TextView(getContext());
        logo.setText(LocaleController.getString("AiAssistant", R.string.AiAssistant));
        logo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        logo.setPadding(0, dp(8), 0, 0);
        logo.setTypeface(Theme.getAiTypeFaceBold());
        logo.setTextColor(Color.WHITE);
        return logo;
    }

    /**
     * Opens the context menu for an outgoing message that is not an error and is not still
     * streaming text. Copy is always offered; Edit only when no reply is streaming. If a menu is
     * already open, this call just closes it.
     */
    private void createMenu(View view, float x, float y) {
        if (!(view instanceof AiChatMessageCell)) return;

        AiChatMessageCell messageCell = (AiChatMessageCell) view;
        MessageObject message = messageCell.getMessageObject();
        if (message == null || message.streamTextStarted || message.isAiErrorMessage() || !message.isOut()) return;

        selectedObject = message;


        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<CharSequence> items = new ArrayList<>();
        ArrayList<Integer> options = new ArrayList<>();

        items.add(LocaleController.getString("Copy", R.string.Copy));
        options.add(1);
        icons.add(R.drawable.msg_copy);


        if (message.isOut() && !isStreaming) {
            items.add(LocaleController.getString("Edit", R.string.Edit));
            options.add(2);
            icons.add(R.drawable.msg_edit);
        }


        if (scrimPopupWindow != null) {
            closeMenu();
            scrimPopupWindowItems = null;
            return;
        }


        Rect backgroundPaddings = new Rect();
        ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getParentActivity(), R.drawable.popup_fixed_alert, resourcesProvider);
        final Rect popupRect = backgroundPaddings;
        Drawable shadowDrawable = getParentActivity().getResources().getDrawable(R.drawable.popup_fixed_alert).mutate();
        shadowDrawable.getPadding(popupRect);
        popupLayout.setBackground(Theme.createRoundRectDrawable(dp(16), Color.parseColor("#2B3769")));
        scrimPopupWindowItems = new ActionBarMenuSubItem[items.size()];
        // Each item keeps its own option code, and a click processes it only while a message is
        // selected.
        for (int a = 0, N = items.size(); a < N; a++) {
            ActionBarMenuSubItem cell = new ActionBarMenuSubItem(getParentActivity(), a == 0, a == N - 1, resourcesProvider);
            cell.setTextAndIcon(items.get(a), icons.get(a));
            Integer option = options.get(a);
            scrimPopupWindowItems[a] = cell;
            cell.setTextColor(Color.WHITE);
            cell.setIconColor(Color.WHITE);
            cell.getTextView().setTypeface(Theme.getAiTypeFaceRegular());
            cell.getTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            popupLayout.addView(cell);
            int i = a;
            cell.setOnClickListener(v -> {
                if (selectedObject != null && i < options.size()) {
                    processSelectedOption(options.get(i));
                }
            });
        }


        // Back closes the menu, and a down event that no child handles counts as a tap outside it.
        ChatScrimPopupContainerLayout scrimPopupContainerLayout = new ChatScrimPopupContainerLayout(fragmentView.getContext()) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    closeMenu();
                }
                return super.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                boolean result = super.dispatchTouchEvent(ev);
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!result) {
                        closeMenu();
                    }
                }

                return result;
            }
        };
        scrimPopupContainerLayout.setOnTouchListener(new View.OnTouchListener() {

            private int[] pos = new int[2];

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A down event outside the popup's content rect, or an outside touch, closes the
                // menu.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    if (scrimPopupWindow != null && scrimPopupWindow.isShowing()) {
                        View contentView = scrimPopupWindow.getContentView();
                        contentView.getLocationInWindow(pos);
                        Rect rect = new Rect(pos[0], pos[1], pos[0] + contentView.getMeasuredWidth(), pos[1] + contentView.getMeasuredHeight());
                        if (!rect.contains((int) event.getX(), (int) event.getY())) {
                            closeMenu();
                        }
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                    closeMenu();
                }
                return false;
            }
        });
        scrimPopupContainerLayout.addView(popupLayout, LayoutHelper.createLinearRelatively(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT));
        scrimPopupContainerLayout.setPopupWindowLayout(popupLayout);


        // Dismiss acts only for the window still held in scrimPopupWindow, so an older window that
        // closes late does not clear the new one's state.
        scrimPopupWindow = new ActionBarPopupWindow(scrimPopupContainerLayout, LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT) {
            @Override
            public void dismiss() {
                super.dismiss();
                if (scrimPopupWindow != this) {
                    return;
                }

                scrimPopupWindow = null;

                if (scrimPopupWindowHideDimOnDismiss) {
                    dimBehindView(false);
                } else {
                    scrimPopupWindowHideDimOnDismiss = true;
                }

                if (aiEnterView != null && aiEnterView.getEditField() != null) {
                    aiEnterView.getEditField().setAllowDrawCursor(true);
                }
            }
        };
        scrimPopupWindow.setPauseNotifications(true);
        scrimPopupWindow.setDismissAnimationDuration(220);
        scrimPopupWindow.setOutsideTouchable(true);
        scrimPopupWindow.setClippingEnabled(true);
        scrimPopupWindow.setAnimationStyle(R.style.PopupContextAnimation);
        scrimPopupWindow.setFocusable(true);
        scrimPopupContainerLayout.measure(View.MeasureSpec.makeMeasureSpec(dp(1000), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(dp(1000), View.MeasureSpec.AT_MOST));
        scrimPopupWindow.setInputMethodMode(ActionBarPopupWindow.INPUT_METHOD_NOT_NEEDED);
        scrimPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        scrimPopupWindow.getContentView().setFocusableInTouchMode(true);
        popupLayout.setFitItems(true);


        // x starts at the touch point minus the popup width and dp(28) and is kept dp(6) inside
        // the list. At density 3, with view left 0, a touch at 900 and a width of 500, that gives
        // 900 − 500 + 0 − 84 = 316.
        int popupX = view.getLeft() + (int) x - scrimPopupContainerLayout.getMeasuredWidth() + backgroundPaddings.left - dp(28);
        if (popupX < dp(6)) {
            popupX = dp(6);
        } else if (popupX > chatListView.getMeasuredWidth() - dp(6) - scrimPopupContainerLayout.getMeasuredWidth()) {
            popupX = chatListView.getMeasuredWidth() - dp(6) - scrimPopupContainerLayout.getMeasuredWidth();
        }
        // On tablets the fragment may not start at the window's left edge, so its offset is added.
        if (AndroidUtilities.isTablet()) {
            int[] location = new int[2];
            fragmentView.getLocationInWindow(location);
            popupX += location[0];
        }


        int totalHeight = frameLayoutContainer.getHeight();
        int menuHeight = scrimPopupContainerLayout.getMeasuredHeight() + dp(48);
        int popupY;
        int keyboardHeight = frameLayoutContainer.measureKeyboardHeight();
        if (keyboardHeight > dp(20)) {
            totalHeight += keyboardHeight;
        }
        if (menuHeight < totalHeight) {
            // y starts at the touch point. A menu whose content is taller than dp(240) is moved up
            // by its height minus dp(240). The result is then kept between dp(24) below the list
            // top and dp(8) above the bottom.
            popupY = (int) (chatListView.getY() + view.getTop() + y);
            if (menuHeight - popupRect.top - popupRect.bottom > dp(240)) {
                popupY += dp(240) - menuHeight;
            }
            if (popupY < chatListView.getY() + dp(24)) {
                popupY = (int) (chatListView.getY() + dp(24));
            } else if (popupY > totalHeight - menuHeight - dp(8)) {
                popupY = totalHeight - menuHeight - dp(8);
            }
        } else {
            popupY = inBubbleMode ? 0 : AndroidUtilities.statusBarHeight;
        }


        scrimPopupX = popupX;
        scrimPopupY = popupY;
        // The popup may grow at most to the bottom of the container.
        scrimPopupContainerLayout.setMaxHeight(totalHeight - scrimPopupY);
        final int finalPopupX = popupX;
        final int finalPopupY = popupY;
        final Runnable showScrimAction = () -> {
            if (scrimPopupWindow != null && fragmentView != null && !scrimPopupWindow.isShowing()) {
                if (AndroidUtilities.isActivityRunning(getParentActivity())) {
                    scrimPopupWindow.showAtLocation(frameLayoutContainer, Gravity.LEFT | Gravity.TOP, finalPopupX, finalPopupY);
                    // 420 ms after showing, the first item gets input focus and accessibility
                    // focus.
                    AndroidUtilities.runOnUIThread(() -> {
                        if (scrimPopupWindowItems != null && scrimPopupWindowItems.length > 0) {
                            View view1 = scrimPopupWindowItems[0];
                            if (view1 != null) {
                                view1.requestFocus();
                                scrimPopupWindowItems[0].performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                                scrimPopupWindowItems[0].sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        }
                    }, 420);
                }
            }
        };
        showScrimAction.run();
        // The list stops scrolling so the highlighted cell stays under the menu, and the dim
        // starts with the pressed view as the scrim view.
        chatListView.stopScroll();
        dimBehindView(view, true);

        if (aiEnterView != null && aiEnterView.getEditField() != null) {
            // The input cursor is hidden while the menu is open; dismiss shows it again.
            aiEnterView.getEditField().setAllowDrawCursor(false);
        }
    }


    /**
     * Runs a menu choice: 1 copies the message and 2 starts editing it. The menu then closes along
     * with its dim.
     */
    private void processSelectedOption(int option) {

        if (selectedObject == null || getParentActivity() == null) {
            return;
        }


        switch (option) {
            case 1:// Copy
                copyMessageText(selectedObject);
                break;
            case 2:// Edit
                startEditingMessageObject(selectedObject);
                selectedObject = null;
                break;
        }

        closeMenu(true);
    }

    /**
     * Copies the caption when there is one, otherwise the message text, and shows a fixed toast.
     */
    private void copyMessageText(MessageObject message) {
        if (message == null) return;

        if (message.caption != null) {
            AndroidUtilities.addToClipboard(message.caption);
        } else {
            AndroidUtilities.addToClipboard(message.messageText);
        }
        showToastMessage("پیام کپی شد");
    }

    private void copyMessageText(CharSequence messageText) {
        if (messageText == null || TextUtils.isEmpty(messageText)) return;

        AndroidUtilities.addToClipboard(messageText);
        showToastMessage("پیام کپی شد");
    }

    /**
     * Shows a text toast for 1500 ms as a bulletin above the input; empty text shows nothing.
     */
    private void showToastMessage(String message) {
        if (TextUtils.isEmpty(message)) return;

        AiBulletinLayout messageBulletin = new AiBulletinLayout(getContext(), resourcesProvider);
        messageBulletin.textView.setText(message);
        messageBulletin.forceWideScreenWidth();
        Bulletin.make(this, messageBulletin, 1500).show();
    }


    private void closeMenu() {
        closeMenu(true);
    }

    /**
     * Dismisses the context menu. With dismissDim true the dim fades away; with false it stays,
     * and only the highlighted view fades into it over 150 ms.
     */
    private void closeMenu(boolean dismissDim) {
        scrimPopupWindowHideDimOnDismiss = dismissDim;
        if (scrimPopupWindow != null) {
            scrimPopupWindow.dismiss();
        }
        if (!dismissDim) {
            if (scrimViewAlphaAnimator != null) {
                scrimViewAlphaAnimator.removeAllListeners();
                scrimViewAlphaAnimator.cancel();
            }
            scrimViewAlphaAnimator = ValueAnimator.ofFloat(1f, 0f);
            scrimViewAlphaAnimator.addUpdateListener(animation -> {
                scrimViewAlpha = (float) animation.getAnimatedValue();
                if (frameLayoutContainer != null) {
                    frameLayoutContainer.invalidate();
                    chatListView.invalidate();
                }
            });
            scrimViewAlphaAnimator.setDuration(150);
            scrimViewAlphaAnimator.start();
        }
    }

    /**
     * Dims at 0.2 or clears, keeping the current scrim view.
     */
    public void dimBehindView(boolean enable) {
        dimBehindView(enable ? 0.2f : 0.0f, false, true);
    }

    private void dimBehindView(View view, float alpha) {
        setScrimView(view);
        dimBehindView(alpha, false, true);
    }

    private void dimBehindView(View view, boolean enable) {
        dimBehindView(view, false, enable);
    }

    private void dimBehindView(View view, boolean alpha, boolean enable) {
        setScrimView(view);
        dimBehindView(enable ? 0.2f : 0.0f, alpha, true);

    }

    private void setScrimView(View view) {
        if (scrimView == view) {
            return;
        }
        scrimView = view;
    }

    /**
     * Animates the dim to alpha, or from its current value to 0 when alpha is 0, over 320 ms.
     * scrimViewProgress follows as current / max(current, target), so a fade-out from 0.2 runs
     * from 1 to 0. When a fade-out ends, the blur bitmap is recycled and the scrim view dropped.
     */
    private void dimBehindView(float alpha, boolean enableBackgroundBlur, boolean needAnimation) {
        final boolean enable = alpha > 0;
        frameLayoutContainer.invalidate();
        chatListView.invalidate();
        if (scrimAnimatorSet != null) {
            scrimAnimatorSet.removeAllListeners();
            scrimAnimatorSet.cancel();
        }
        scrimAnimatorSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        float scrimAlphaMax = Math.max(scrimPaintAlpha, alpha);
        ValueAnimator alphaAnimator;
        // Fading in resets the scrim view to fully opaque and stops that view's own fade.
        if (enable) {
            scrimViewAlpha = 1f;
            scrimViewProgress = 0f;
            if (scrimViewAlphaAnimator != null) {
                scrimViewAlphaAnimator.cancel();
            }
            scrimProgressDirection = true;
            alphaAnimator = ValueAnimator.ofFloat(0, alpha);
            animators.add(alphaAnimator);

            if (enableBackgroundBlur) {
                AndroidUtilities.makeGlobalBlurBitmap(b -> {
                    scrimBlurBitmap = b;
                    scrimBlurBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    scrimBlurBitmapShader = new BitmapShader(scrimBlurBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    scrimBlurBitmapPaint.setShader(scrimBlurBitmapShader);
                    ColorMatrix colorMatrix = new ColorMatrix();
                    AndroidUtilities.adjustSaturationColorMatrix(colorMatrix, Theme.isCurrentThemeDark() ? 0.08f : 0.25f);
                    AndroidUtilities.adjustBrightnessColorMatrix(colorMatrix, Theme.isCurrentThemeDark() ? -0.02f : -0.07f);
                    scrimBlurBitmapPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                    scrimBlurMatrix = new Matrix();
                }, 14);
            }
        } else {
            scrimViewProgress = scrimPaintAlpha / scrimAlphaMax;
            scrimProgressDirection = false;
            alphaAnimator = ValueAnimator.ofFloat(scrimPaintAlpha, 0);
            animators.add(alphaAnimator);
        }
        alphaAnimator.addUpdateListener(animator -> {
            scrimPaintAlpha = (float) animator.getAnimatedValue();
            scrimViewProgress = scrimPaintAlpha / scrimAlphaMax;
            if (frameLayoutContainer != null) {
                frameLayoutContainer.invalidate();
            }
        });
        scrimAnimatorSet.playTogether(animators);
        scrimAnimatorSet.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        scrimAnimatorSet.setDuration(320);

        final AiChatMessageCell cell = (scrimView instanceof AiChatMessageCell) ? (AiChatMessageCell) scrimView : null;
        scrimAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (!enable) {
                    if (scrimBlurBitmap != null) {
                        scrimBlurBitmapShader = null;
                        scrimBlurBitmapPaint = null;
                        scrimBlurBitmap.recycle();
                        scrimBlurBitmap = null;
                    }
                    if (cell != null) {
                        cell.invalidate();
                    }
                    setScrimView(null);
                    scrimViewTask = null;
                    frameLayoutContainer.invalidate();
                    chatListView.invalidate();
                }
            }
        });
        // A scrim view that has already faded to 0 is dropped right away.
        if (scrimView != null && scrimViewAlpha <= 0) {
            setScrimView(null);
        }
        scrimAnimatorSet.start();
    }

    /**
     * Adds a message at index 0, the bottom, with the enter-from-bottom animation, and jumps to it
     * unless the fragment is paused.
     */
    private void processNewMessage(MessageObject newMessage) {
        if (chatListItemAnimator != null) {
            chatListItemAnimator.setShouldAnimateEnterFromBottom(true);
        }
        messages.add(0, newMessage);
        chatListAdapter.updateRowsSafe();

        if (!paused) {
            moveScrollToLastMessage();
        }
    }

    /**
     * Jumps to the newest row without animation and stops any fling.
     */
    private void moveScrollToLastMessage() {
        if (chatListView == null || messages.isEmpty()) {
            return;
        }
        chatLayoutManager.scrollToPositionWithOffset(0, 0);
        chatListView.stopScroll();
    }

    public void onPageDownClicked() {
        textSelectionHelper.cancelTextSelectionRunnable();
        scrollToLastMessage(true);
    }

    /**
     * Animated scroll to the newest row, unless a fast scroll is running; if that row is already
     * fully visible, only the page-down button is hidden. pagedown false marks the jump as a
     * bottom scroll for the helper and the callback.
     */
    public void scrollToLastMessage(boolean pagedown) {
        if (chatListView.isFastScrollAnimationRunning()) {
            return;
        }

        chatScrollHelper.setScrollDirection(0);
        int firstVisibleItem = chatLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleItem == 0) {
            canShowPagedownButton = false;
            updatePagedownButtonVisibility(true);
        } else {
            int position = 0;
            chatListAdapter.updateRowsSafe();

            chatScrollHelperCallback.scrollTo = null;
            chatScrollHelperCallback.position = position;
            chatScrollHelperCallback.offset = 0;
            chatScrollHelperCallback.bottom = !pagedown;
            chatScrollHelper.scrollToPosition(position, 0, !pagedown, true);
        }
    }

    /**
     * Opens with an expand animation. On dismissal it collapses back to the presenting origin when
     * one is known, and uses the UTD type otherwise.
     */
    private void setOpenAndDismissAnimation() {
        swipeDownEnabled = true;
        swipeBackEnabled = false;
        fragmentAnimationDuration = 300;
        presentAnimationType = ActionBarAnimationType.EXPAND;
        isCustomAnimation = true;
        if (fragmentPresentOriginX != 0 && fragmentPresentOriginY != 0) {
            dismissAnimationType = ActionBarAnimationType.COLLAPSE;
        } else {
            dismissAnimationType = ActionBarAnimationType.UTD;
        }
    }

    /**
     * Back is consumed, in order, by the story viewer, the context menu, a locked recording and a
     * text selection. Only when none of these applies does the fragment close.
     */
    @Override
    public boolean onBackPressed() {
        if (closeStoryViewer()) {
            return false;
        }
        if (scrimPopupWindow != null) {
            closeMenu();
            return false;
        }

        if (checkRecordLocked(false)) {
            return false;
        }

        if (textSelectionHelper.isInSelectionMode()) {
            textSelectionHelper.clear();
            return false;
        }
        swipeDownEnabled = true;
        return super.onBackPressed();
    }

    /**
     * When a recording is locked, asks before discarding it. Confirming either closes the fragment
     * (closeMessage) or cancels the recording. Returns true when the dialog was shown.
     */
    public boolean checkRecordLocked(boolean closeMessage) {
        if (aiEnterView != null && aiEnterView.isRecordLocked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), resourcesProvider);
            if (aiEnterView.isInVideoMode()) {
                builder.setTitle(LocaleController.getString("DiscardVideoMessageTitle", R.string.DiscardVideoMessageTitle));
                builder.setMessage(LocaleController.getString("DiscardVideoMessageDescription", R.string.DiscardVideoMessageDescription));
            } else {
                builder.setTitle(LocaleController.getString("DiscardVoiceMessageTitle", R.string.DiscardVoiceMessageTitle));
                builder.setMessage(LocaleController.getString("DiscardVoiceMessageDescription", R.string.DiscardVoiceMessageDescription));
            }
            builder.setPositiveButton(LocaleController.getString("DiscardVoiceMessageAction", R.string.DiscardVoiceMessageAction), (dialogInterface, i) -> {
                if (aiEnterView != null) {
                    if (closeMessage) {
                        finishFragment();
                    } else {
                        aiEnterView.cancelRecordingAudioVideo();
                    }
                }
            });
            builder.setNegativeButton(LocaleController.getString("Continue", R.string.Continue), null);
            showDialog(builder.create());
            return true;
        }
        return false;
    }

    @Override
    public boolean isSwipeDownEnabled() {
        return swipeDownEnabled;
    }

    /**
     * Hides the app's floating AI layout while this screen is up; a failure to reach it is
     * ignored. Unpausing here enables loading on scroll and auto-scrolling to new messages.
     */
    @Override
    public void onResume() {
        try {
            ApplicationLoader.applicationActivity.aiFloatingViewsLayout.hideAILayout();
        } catch (Exception ignored) {

        }
        PhotoViewer.getInstance().invalidateParentActivity();
        paused = false;
        super.onResume();
        checkAdjustResize();
        aiEnterView.setFieldFocused(true);

        if (aiEnterView != null) {
            aiEnterView.setFieldFocused(true);
            aiEnterView.onResume();

        }


    }

    /**
     * While the screen is away, the floating layout is shown again and window resizing is reset.
     */
    @Override
    public void onPause() {
        LaunchActivity.showAiLayout(true);
        paused = true;
        AndroidUtilities.setAdjustResizeToNothing(getParentActivity(), classGuid);
        PhotoViewer.getInstance().invalidateParentActivity();
        super.onPause();
        aiEnterView.onPause();
        aiEnterView.setFieldFocused(false);
    }

    /**
     * Swipe-down is only needed for the opening and closing transitions; back and close turn it on
     * again before finishing.
     */
    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        swipeDownEnabled = false;
    }

    @Override
    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
        super.onTransitionAnimationStart(isOpen, backward);
        if (isOpen && !fragmentOpened) {
            fragmentOpened = true;
        }

    }

    /**
     * Runs once per dirty flag, from dispatchDraw. The top padding follows the strip's bottom;
     * when the list paddings change, the first message cell is kept at its offset. When the top
     * padding value changed, the oldest row, if visible below the padding, is scrolled up to it: a
     * top of 200 with padding 168 scrolls by 32.
     */
    private void updateChatListViewTopPadding() {
        if (!invalidateChatListViewTopPadding || chatListView == null) {
            return;
        }
        float previousPadding = chatListViewPaddingTop;
        chatListViewPaddingTop = getFragmentContextViewBottom();
        if (chatListView != null && chatLayoutManager != null && chatListAdapter != null) {
            int finalTop = 0;
            int find = 0;
            int paddingTop = chatListView.getPaddingTop();
            int paddingBottom = chatListView.getPaddingBottom();
            checkUi_chatListViewPaddings();
            if (chatListView.getPaddingTop() != paddingTop || chatListView.getPaddingBottom() != paddingBottom) {
                int n = chatListView.getChildCount();
                MessageObject minObject = null;
                // keep the first message-bearing child in place after the padding change
                for (int a = 0; a < n; a++) {
                    // The first attached message or action cell becomes the anchor; other children
                    // are skipped.
                    View child = chatListView.getChildAt(a);
                    if (child instanceof AiChatMessageCell) {
                        minObject = ((AiChatMessageCell) child).getMessageObject();
                    } else if (child instanceof ChatActionCell) {
                        minObject = ((ChatActionCell) child).getMessageObject();
                    } else {
                        continue;
                    }
                    // The offset is measured from the bottom because the layout is reversed.
                    finalTop = getScrollingOffsetForView(child);
                    break;
                }
                if (minObject != null) {
                    chatListAdapter.updateRowsSafe();
                    find = messages.indexOf(minObject);
                    if (find >= 0) {
                        chatLayoutManager.scrollToPositionWithOffset(chatListAdapter.messagesStartRow + find, finalTop);
                    }
                }
            }
            if (previousPadding != chatListViewPaddingTop) {
                int n = chatListView.getChildCount();
                for (int a = 0; a < n; a++) {
                    View child = chatListView.getChildAt(a);
                    int position = chatListView.getChildAdapterPosition(child);
                    if (position == chatListAdapter.getItemCount() - 1) {
                        if (child.getTop() > chatListViewPaddingTop) {
                            chatListView.scrollBy(0, (int) (child.getTop() - chatListViewPaddingTop));
                        }
                        break;
                    }
                }
            }
        }
        invalidateChatListViewTopPadding = false;
        Bulletin.updateCurrentPosition();
        checkUi_chatListViewPaddings();
    }

    /**
     * Strip height plus its translation. A 56 dp strip shifted by −56 dp gives 0 when hidden, and
     * 168 px at density 3 when shown.
     */
    private int getFragmentContextViewBottom() {
        View firstView = fragmentContextView;
        return (int) (firstView.getMeasuredHeight() + firstView.getTranslationY());
    }

    /**
     * Distance from the view's bottom to the list's bottom padding edge, which is the offset
     * scrollToPositionWithOffset uses in a reversed layout.
     */
    private int getScrollingOffsetForView(View view) {
        return chatListView.getMeasuredHeight() - view.getBottom() - chatListView.getPaddingBottom();
    }

    /**
     * Shows or hides the page-down button, using its tag as the current state so repeated calls do
     * nothing. Showing needs canShowPagedownButton, no text selection and no recording. Both
     * directions animate pagedownButtonEnterProgress over 200 ms from its current value, and the
     * button becomes invisible only after hiding ends.
     */
    private void updatePagedownButtonVisibility(boolean animated) {
        if (pagedownButton == null) {
            return;
        }
        boolean show = canShowPagedownButton && !textSelectionHelper.isInSelectionMode() && !aiEnterView.isRecordingAudioVideo();
        if (show) {
            // A button shown through this path no longer counts as shown by scrolling.
            pagedownButtonShowedByScroll = false;
            if (pagedownButton.getTag() != null) {
                return;
            }
            if (pagedownButtonAnimation != null) {
                pagedownButtonAnimation.removeAllListeners();
                pagedownButtonAnimation.cancel();
                pagedownButtonAnimation = null;
            }

            pagedownButton.setTag(1);
            if (animated) {
                pagedownButton.setVisibility(View.VISIBLE);
                pagedownButtonAnimation = ValueAnimator.ofFloat(pagedownButtonEnterProgress, 1f);
                pagedownButtonAnimation.addUpdateListener(valueAnimator -> {
                    pagedownButtonEnterProgress = (float) valueAnimator.getAnimatedValue();
                    fragmentView.invalidate();
                });
                pagedownButtonAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pagedownButtonEnterProgress = 1f;
                        fragmentView.invalidate();
                    }
                });
                pagedownButtonAnimation.setDuration(200);
                pagedownButtonAnimation.start();
            } else {
                pagedownButtonEnterProgress = 1f;
                fragmentView.invalidate();
                pagedownButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (pagedownButton.getTag() == null) {
                return;
            }
            pagedownButton.setTag(null);

            if (pagedownButtonAnimation != null) {
                pagedownButtonAnimation.removeAllListeners();
                pagedownButtonAnimation.cancel();
                pagedownButtonAnimation = null;
            }
            if (animated) {
                pagedownButton.setVisibility(View.VISIBLE);
                pagedownButtonAnimation = ValueAnimator.ofFloat(pagedownButtonEnterProgress, 0f);
                pagedownButtonAnimation.addUpdateListener(valueAnimator -> {
                    pagedownButtonEnterProgress = (float) valueAnimator.getAnimatedValue();
                    fragmentView.invalidate();
                });
                pagedownButtonAnimation.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        pagedownButtonEnterProgress = 0f;
                        pagedownButton.setVisibility(View.INVISIBLE);
                        fragmentView.invalidate();
                    }
                });
                pagedownButtonAnimation.setDuration(200);
                pagedownButtonAnimation.start();
            } else {
                pagedownButtonEnterProgress = 0f;
                pagedownButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updatePagedownButtonsPosition() {
        // The button follows the input's vertical translation and slides dp(100) × (1 − progress)
        // down, so half-way through the enter animation it sits dp(50) lower.
        final float top = aiEnterView.getTranslationY() + (aiEnterView.getVisibility() == View.VISIBLE ? aiEnterView.getTranslationY() : 0);

        if (pagedownButton != null) {
            pagedownButton.setTranslationY(top + AndroidUtilities.dp(100) * (1f - pagedownButtonEnterProgress));
        }
    }


    /**
     * Tears down what onFragmentCreate and the view set up: the input, every observer registered
     * there, the stream, any pending welcome request, any selection, and the bulletin delegate.
     */
    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        if (aiEnterView!=null) {
            aiEnterView.onDestroy();
        }
        getNotificationCenter().removeObserver(this, NotificationCenter.newStreamMsgReceived);
        getNotificationCenter().removeObserver(this, NotificationCenter.onStreamMsgUpdate);
        getNotificationCenter().removeObserver(this, NotificationCenter.onStreamMsgEnd);
        getNotificationCenter().removeObserver(this, NotificationCenter.onStreamMsgError);
        getNotificationCenter().removeObserver(this, NotificationCenter.sessionListNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.streamSessionCreated);
        getNotificationCenter().removeObserver(this, NotificationCenter.aiGeneratedImageLoaded);

        getAiController().stopStreaming();
        if (welcomeDataReqId>0){
            getAiController().cancelRequest(welcomeDataReqId);
        }

        if (textSelectionHelper!=null){
            textSelectionHelper.clear();
        }
        Bulletin.removeDelegate(this);
    }

    /**
     * Marks the top padding dirty and requests one redraw; further calls before the next draw do
     * nothing.
     */
    private void invalidateChatListViewTopPadding() {
        if (!invalidateChatListViewTopPadding) {
            invalidateChatListViewTopPadding = true;
            if (frameLayoutContainer != null) {
                frameLayoutContainer.invalidate();
            }
            if (chatListView != null) {
                chatListView.invalidate();
            }
        }
    }


    /**
     * Sets the list paddings through the animator: the top equals the strip's bottom and the
     * bottom is dp(16).
     */
    private void checkUi_chatListViewPaddings() {
        if (chatListView == null) {
            return;
        }
        int minPadding = chatListViewPaddingTop;
        int paddingBottom = AndroidUtilities.dp(16);
        chatListViewPaddingsAnimator.setPaddings(minPadding, paddingBottom, 0, true);
    }

    @Override
    public int getNavigationBarColor() {
        return Color.parseColor("#0C112A");
    }

    /**
     * Null-safe check for the "Default" session id.
     */
    private boolean isDefaultSession() {
        return sessionId != null && sessionId.equals("Default");
    }

    private void updateVisibleRows() {
        updateVisibleRows(false);
    }

    // suppressUpdate: keep the cells' current message objects instead of rebinding them
    private void updateVisibleRows(boolean suppressUpdate) {
        // Resets selection and check state on every visible message cell, and refreshes each cell
        // from its own message unless suppressUpdate is set. Deleted messages are not rebound, and
        // spoilers are suppressed while the list moves.
        if (chatListView == null) {
            return;
        }
        int count = chatListView.getChildCount();
        for (int a = 0; a < count; a++) {
            View view = chatListView.getChildAt(a);
            // the "loading older messages" row is a message cell without a message
            if (view instanceof AiChatMessageCell && ((AiChatMessageCell) view).getMessageObject() != null) {
                AiChatMessageCell cell = (AiChatMessageCell) view;
                cell.setDrawSelectionBackground(false);
                cell.setCheckBoxVisible(false, true);
                cell.setChecked(false, false, true);
                if (!cell.getMessageObject().deleted && !suppressUpdate) {
                    // The updating flag brackets the rebind, so the cell treats it as a refresh of
                    // the same message.
                    cell.setIsUpdating(true);
                    cell.setMessageObject(cell.getMessageObject(), cell.getCurrentMessagesGroup(), cell.isPinnedBottom(), cell.isPinnedTop());
                    cell.setIsUpdating(false);
                }
                // The highlighted scrim cell keeps its pressed state.
                if (cell != scrimView) {
                    cell.setCheckPressed(true, false);
                }
                cell.setSpoilersSuppressed(chatListView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
            } else if (view instanceof ChatActionCell) {
                ChatActionCell cell = (ChatActionCell) view;
                if (!suppressUpdate) {
                    cell.setMessageObject(cell.getMessageObject());
                }
                MessageObject messageObject = cell.getMessageObject();
                if (messageObject != null) {
                    messageObject.updateMessageText(null, null, null, null);
                }
                cell.setSpoilersSuppressed(chatListView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
            }
        }
    }

    /**
     * Maps state to rows. Row 0, the bottom, is the loading row while a reply is awaited, or else
     * the error row. Then come one row per message and, at the top, the loading row for older
     * pages. Unused rows hold −1 after the first update.
     */
    public class ChatListAdapter extends RecyclerAnimationScrollHelper.AnimatableAdapter {

        private Context mContext;
        private int loadingUpRow=-5;
        private int loadingDownRow=-5;
        public int messagesStartRow;
        private int messagesEndRow;
        private int loadingStreamRow=-5;
        private int rowCount=0;
        public boolean isFrozen;
        private int errorMessageRow=-5;

        public ChatListAdapter(Context context){
            this.mContext=context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view=null;
            if (viewType == 1) {
                TextWithShimmerView loadingStreamView = new TextWithShimmerView(mContext, ColorUtils.setAlphaComponent(Color.WHITE, 127), Color.WHITE);
                view = loadingStreamView;
                loadingStreamView.setTypeface(Theme.getAiTypeFaceRegular());
                loadingStreamView.setTextSize(1, 14);
                loadingStreamView.setText(LocaleController.getString(R.string.StreamResponse));
                view.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(15), AndroidUtilities.dp(16), AndroidUtilities.dp(16));
                loadingStreamView.setTextColor(Color.WHITE);
                view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            } else {
                AiChatMessageCell cell;
                if (chatMessageCellsCache.isEmpty()) {
                    cell = new AiChatMessageCell(mContext, true, null, resourcesProvider);
                    view = cell;
                } else {
                    view = cell = chatMessageCellsCache.get(0);
                    chatMessageCellsCache.remove(0);
                }
                cell.setDelegate(messageCellDelegate);
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Message rows bind messages[position − messagesStartRow], and the error row binds the
            // shared error message. The loading-older row stays an empty cell.
            if (position >= messagesStartRow && position < messagesEndRow) {
                MessageObject message = messages.get(position- messagesStartRow);
                View view = holder.itemView;
                if (view instanceof AiChatMessageCell) {
                    ((AiChatMessageCell) view).setMessageObject(message, null, false, false);
                }
            }else if (position==errorMessageRow){
               View view = holder.itemView;
                if (view instanceof AiChatMessageCell) {
                    ((AiChatMessageCell) view).setMessageObject(errorMessageObject, null, false, false);
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            View v=holder.itemView;
            if (v instanceof TextWithShimmerView) {
                ((TextWithShimmerView)v).startShimmer(true);
            }
        }

        @Override
        public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
            View v=holder.itemView;
            if (v instanceof TextWithShimmerView) {
                ((TextWithShimmerView)v).startShimmer(false);
            }
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        /**
         * Recomputes rows and calls a full reload only when a count or a row index changed.
         * Changing a message without changing the count, such as streaming text, does not notify;
         * invalidateRowWithMessageObject relays out those cells instead.
         */
        public void updateRowsSafe() {
            int oldRowCount = rowCount;
            int oldLoadingUpRow = loadingUpRow;
            int oldLoadingDownRow = loadingDownRow;
            int oldMessagesStartRow = messagesStartRow;
            int oldMessagesEndRow = messagesEndRow;
            int oldLoadingStreamRow = loadingStreamRow;
            int oldErrorMessageRow = errorMessageRow;
            updateRowsInternal();
            if (!(oldRowCount == rowCount && oldLoadingUpRow == loadingUpRow && oldLoadingDownRow == loadingDownRow && oldMessagesStartRow == messagesStartRow && oldMessagesEndRow == messagesEndRow && oldLoadingStreamRow == loadingStreamRow && oldErrorMessageRow == errorMessageRow)) {
                notifyDataSetChanged(false);
            }
        }

        /**
         * Example: awaiting a reply, with three messages and an older page loading, gives loading
         * row 0, messages 1 to 3 (start 1, end 4), loading-older row 4 and a count of 5. The
         * stream loading row takes precedence over the error row.
         */
        private void updateRowsInternal() {
            rowCount = 0;

            messagesStartRow = -1;
            messagesEndRow = -1;

            loadingStreamRow = -1;

            errorMessageRow=-1;
            loadingUpRow = -1;
            if (isLoadingForStream) {
                loadingStreamRow = rowCount++;
            }else if (showSseErrorMessage){
                errorMessageRow=rowCount++;
            }
            if (!messages.isEmpty()) {
                messagesStartRow = rowCount;
                rowCount += messages.size();
                messagesEndRow = rowCount;
            }

            if (loadingMoreMessages) {
                loadingUpRow = rowCount++;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            notifyDataSetChanged(false);
        }

        /**
         * Full reloads animate only when check is true and the fragment has opened; updateRowsSafe
         * passes false, so its reloads never animate. Row indices are recomputed before notifying,
         * and exceptions from the list are logged instead of thrown.
         */
        public void notifyDataSetChanged(boolean check) {
            if (check && fragmentOpened) {
                if (chatListView.getItemAnimator() != chatListItemAnimator) {
                    chatListView.setItemAnimator(chatListItemAnimator);
                }
            } else {
                chatListView.setItemAnimator(null);
            }
            updateRowsInternal();
            try {
                super.notifyDataSetChanged();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        @Override
        public void notifyItemChanged(int position) {
            if (!fragmentBeginToShow) {
                chatListView.setItemAnimator(null);
            } else if (chatListView.getItemAnimator() != chatListItemAnimator) {
                chatListView.setItemAnimator(chatListItemAnimator);
            }
            updateRowsInternal();
            try {
                super.notifyItemChanged(position);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        @Override
        public void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("notify item range changed "+positionStart+":"+itemCount);
            }
            if (!fragmentBeginToShow) {
                chatListView.setItemAnimator(null);
            } else if (chatListView.getItemAnimator() != chatListItemAnimator) {
                chatListView.setItemAnimator(chatListItemAnimator);
            }
            updateRowsInternal();
            try {
                super.notifyItemRangeChanged(positionStart, itemCount);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        @Override
        public void notifyItemMoved(int fromPosition, int toPosition) {
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("notify item moved"+fromPosition+":"+toPosition);
            }
            if (!fragmentBeginToShow) {
                chatListView.setItemAnimator(null);
            } else if (chatListView.getItemAnimator() != chatListItemAnimator) {
                chatListView.setItemAnimator(chatListItemAnimator);
            }
            updateRowsInternal();
            try {
                super.notifyItemMoved(fromPosition, toPosition);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        @Override
        public void notifyItemRangeInserted(int positionStart, int itemCount) {
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("notify item range inserted"+positionStart+":"+itemCount);
            }
            if (!fragmentBeginToShow) {
                chatListView.setItemAnimator(null);
            } else if (chatListView.getItemAnimator() != chatListItemAnimator) {
                chatListView.setItemAnimator(chatListItemAnimator);
            }
            updateRowsInternal();
            try {
                super.notifyItemRangeInserted(positionStart, itemCount);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        @Override
        public void notifyItemRemoved(int position) {

            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("notify item removed "+position);
            }

            if (!fragmentBeginToShow) {
                chatListView.setItemAnimator(null);
            } else if (chatListView.getItemAnimator() != chatListItemAnimator) {
                chatListView.setItemAnimator(chatListItemAnimator);
            }
            updateRowsInternal();
            try {
                super.notifyItemRemoved(position);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        @Override
        public void notifyItemRangeRemoved(int positionStart, int itemCount) {
            if (BuildVars.LOGS_ENABLED) {
                FileLog.d("notify item range removed"+positionStart+":"+itemCount);
            }
            if (!fragmentBeginToShow) {
                chatListView.setItemAnimator(null);
            } else if (chatListView.getItemAnimator() != chatListItemAnimator) {
                chatListView.setItemAnimator(chatListItemAnimator);
            }
            updateRowsInternal();
            try {
                super.notifyItemRangeRemoved(positionStart, itemCount);
            } catch (Exception e) {
                FileLog.e(e);
            }
        }

        /**
         * Finds the visible cell bound to this exact message object, compared by identity, and
         * requests its layout. Returns null when that cell is off screen.
         */
        public AiChatMessageCell invalidateRowWithMessageObject(MessageObject messageObject) {
            int count = chatListView.getChildCount();
            AiChatMessageCell result = null;
            for (int a = 0; a < count; a++) {
                View childView = chatListView.getChildAt(a);
                if (childView instanceof AiChatMessageCell){
                    if (((AiChatMessageCell) childView).getMessageObject() == messageObject) {
                        ((AiChatMessageCell) childView).requestLayout();
                        result = (AiChatMessageCell) childView;
                        break;
                    }
                }
            }
            return result;
        }

        @Override
        public int getItemViewType(int position) {
            if (position==loadingStreamRow){
                return 1;
            }else if (position==errorMessageRow){
                return 3;
            }
            return  0;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.newStreamMsgReceived) {
            MessageObject msg=(MessageObject) args[0];
            // Only the first reply per send is inserted; messages arriving when no reply is
            // awaited are ignored.
            if (msg !=null && isLoadingForStream) {
                isLoadingForStream=false;
                processNewMessage( msg);
            }
        }else if (id == NotificationCenter.onStreamMsgUpdate) {
            // Updates after a stop or an end are ignored.
            if (!isStreaming) {
                return;
            }
            Object arg =args[0];
            if (arg instanceof MessageObject){
                MessageObject msg = (MessageObject) arg;
                View view = chatListAdapter.invalidateRowWithMessageObject(msg);
                if (view != null) {
                    // The one-shot listener adjusts the scroll for this relayout only.
                    view.addOnLayoutChangeListener(streammingLayoutChangeListener);
                }
            }
        }else if (id == NotificationCenter.onStreamMsgEnd || id == NotificationCenter.onStreamMsgError) {
            if (!isStreaming){
                return;
            }
            isStreaming= false;
            // An end leaves the loading flag as it is, while an error also removes the loading row
            // and adds the error row.
            if (id == NotificationCenter.onStreamMsgError){
                isLoadingForStream=false;
                showErrorMessage();
                chatListAdapter.updateRowsSafe();
            }
            getAiController().onStreamAnimationEnded();
            aiEnterView.setForceShowSendButton(false, true);

            AndroidUtilities.updateVisibleRows(chatListView);
        }else if (id==NotificationCenter.sessionListNeedReload){
            if (sideMenuAdapter !=null){
                ArrayList<SessionObject> sessionsList = getAiController().getSessionObjects();
                // The saved-position runnable runs with the update, keeping the drawer's scroll
                // position or applying the pin reset.
                sideMenuAdapter.updateItems(sessionsList, saveScrollPositionRunnable);
            }

        }else if (id == NotificationCenter.streamSessionCreated){
            SessionObject session = (SessionObject) args[0];
            // A session created by the first send in the default chat becomes the current session,
            // so later sends go to it. If the user has already switched away, it is ignored.
            if (session!=null && isDefaultSession()){
                sessionObject=session;
                sessionId=session.session_id;
            }

        }else if (id == NotificationCenter.aiGeneratedImageLoaded) {
            // Every visible generated-image cell whose task id matches is forced to reset, then
            // relaid out and notified as changed. An empty id does nothing.
            String imageTaskId = (String) args[0];
            if (TextUtils.isEmpty(imageTaskId)) {
                return;
            }
            for (int i = 0; i < chatListView.getChildCount(); i++) {
                View child = chatListView.getChildAt(i);
                if (!(child instanceof AiChatMessageCell)) {
                    continue;
                }

                AiChatMessageCell cell = (AiChatMessageCell) child;
                MessageObject obj = cell.getMessageObject();
                if (obj == null) {
                    continue;
                }

                Ai_messages.AiMediaMessage aiMessage = MessageObject.getAiMessage(obj);
                if (! (aiMessage instanceof Ai_messages.Ai_imageGeneratedMessage)) {
                    continue;
                }

                ImageContent imageContent = ((Ai_messages.Ai_imageGeneratedMessage) aiMessage).imageContent;
                if (imageContent == null || !imageTaskId.equals(imageContent.task_id)) {
                    continue;
                }

                cell.getMessageObject().forceUpdate = true;
                // Resets the messageObject (recalculates layout) to finalize the new image size
                cell.forceResetMessageObject();
                cell.requestLayout();

                int position = chatListView.getChildAdapterPosition(child);
                if (position >= 0) {
                    chatListAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * Sets the error flag and builds the error message once; the caller updates the rows.
     */
    private void showErrorMessage() {
        showSseErrorMessage=true;
        if (errorMessageObject ==null){
            String mes="مشکلی پیش آمده است لطفا دوباره تلاش کنید";
            TLRPC.Message errorMessage = MessageConverter.createAiErrorMessage(currentAccount,mes);
            errorMessageObject =new MessageObject(currentAccount,errorMessage,(SparseArray<TLRPC.User>) null,true,false);
        }
    }

    @Override
    public String getName() {
        return "AiChat";
    }

    @Override
    public boolean hasForceLightStatusBar() {
        return true;
    }

    @Override
    public boolean isLightStatusBar() {
        return false;
    }

    /**
     * Colours for the cells on this screen. Both bubble colours are the same translucent white,
     * the text, time and name keys are white, and the voice backgrounds use fixed values. All
     * other keys come from the theme.
     */
    private class MessageColorsProvider implements Theme.ResourcesProvider {
        @Override
        public int getColor(int key) {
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

            return Theme.getThemeDrawable(name);
        }
    }

    /**
     * Selection helper kept in the static pool. setAiActivity cancels animations, clears the
     * selection and drops the overlay, so a new overlay is built for the next fragment.
     */
    private static class ChatActivityTextSelectionHelper extends AiTextSelectionHelper.ChatListTextSelectionHelper {
        AiActivity aiActivity;

        public void setAiActivity(AiActivity aiActivity) {
            cancelAllAnimators();
            clear();
            textSelectionOverlay = null;
            this.aiActivity = aiActivity;
        }

        @Override
        public int getParentTopPadding() {
            // Selection bounds start below the strip padding, or at 0 when no fragment is bound.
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
            // A quote needs a bound fragment and a non-description selection in a cell that holds
            // a message. That message must neither show a voice transcription nor be an invoice.
            return aiActivity != null &&
                    !aiActivity.textSelectionHelper.isDescription &&
                    selectedView != null &&
                    ((AiChatMessageCell) selectedView).getMessageObject() != null &&
                    !((AiChatMessageCell) selectedView).getMessageObject().isVoiceTranscriptionOpen() &&
                    !((AiChatMessageCell) selectedView).getMessageObject().isInvoice();
        }

        @Override
        protected int getThemedColor(int key) {
            return Theme.getColor(key, aiActivity.resourcesProvider);
        }

        @Override
        protected Theme.ResourcesProvider getResourcesProvider() {
            return aiActivity != null ? aiActivity.resourcesProvider : null;
        }

    }

    /**
     * Finishes the animated jumps started by scrollToLastMessage and holds notifications while
     * they run.
     */
    public class ChatScrollCallback extends RecyclerAnimationScrollHelper.AnimationCallback {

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
            // Holds notifications for the duration of the scroll animation.
            scrollCallbackAnimationIndex = getNotificationCenter().setAnimationInProgress(scrollCallbackAnimationIndex, allowedNotificationsDuringChatListAnimations);
        }

        @Override
        public void onEndAnimation() {
            // At the end the list is placed exactly: at the row of scrollTo with the saved offset
            // and padding, or else at position and offset. The notification hold is released on
            // the next loop.
            if (scrollTo != null) {
                chatListAdapter.updateRowsSafe();
                int id = chatListAdapter.messagesStartRow + messages.indexOf(scrollTo);
                if (id >= 0) {
                    chatLayoutManager.scrollToPositionWithOffset(id, lastItemOffset + lastPadding);
                }
            } else {
                chatListAdapter.updateRowsSafe();
                chatLayoutManager.scrollToPositionWithOffset(position, offset);
            }
            scrollTo = null;
            AndroidUtilities.runOnUIThread(() -> getNotificationCenter().onAnimationFinish(scrollCallbackAnimationIndex));
        }

        @Override
        public void recycleView(View view) {
            if (view instanceof AiChatMessageCell) {
                chatMessageCellsCache.add((AiChatMessageCell) view);
            }
        }
    }

    /**
     * Bulletin layout with a single line of ellipsized text on the dark popup colour; emoji in the
     * text are replaced with images.
     */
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
                    super.setText(Emoji.replaceEmoji(text, getPaint().getFontMetricsInt(), false), type);
                }
            };
            NotificationCenter.listenEmojiLoading(textView);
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

    /**
     * Suggestion card with the icon on top and up to three centred lines of prompt below. It has a
     * fixed dp(200) width and a minimum height of dp(150). prompt keeps the text for the tap
     * handler.
     */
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
            addView(promptTextView, LayoutHelper.createFrame(-1, -2, Gravity.TOP, 0, 66, 0, 0));

            setMinimumHeight(AndroidUtilities.dp(150));
        }

        /**
         * Stores and shows the prompt. The icon is loaded at 32×32 only for a non-empty path, so
         * an empty path leaves the view's current image.
         */
        public void setData(String prompt, String imagePath) {
            this.prompt = prompt;
        promptTextView.setText(prompt);
            if (!TextUtils.isEmpty(imagePath)) {
                iconImageView.setImage(imagePath, "32_32", null);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is always dp(200), whatever the parent offers; the height follows the
            // parent's spec.
            super.onMeasure(MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(200), MeasureSpec.EXACTLY), heightMeasureSpec);
        }

    }
}
