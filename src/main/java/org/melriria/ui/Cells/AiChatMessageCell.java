/*
 * Lays out, draws and routes touches for one assistant-chat message in a custom view. A bind
 * through setMessageObject drops the cached text and content parts and asks for layout. onMeasure
 * then rebuilds what changed and stacks the parts top to bottom: text with code-block copy
 * buttons, media part, sources part, action buttons. It stores their positions in fields that
 * onDraw and the touch handlers read, so drawing and hit tests always use the rectangles from the
 * last measure. Attach, detach, scroll and the delegate are forwarded to the content parts. Like
 * and dislike choices live in a static map shared by every cell.
 */
package org.melriria.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import app.rbmain.a.R;

import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.Reference;
import ir.jallavan.ai.ui.components.AiCastDetailLayout;
import ir.jallavan.ai.ui.components.AiCellLayout;
import ir.jallavan.ai.ui.components.AiChatLayoutCell;
import ir.jallavan.ai.ui.components.AiContactsListLayout;
import ir.jallavan.ai.ui.components.AiPhotoCellLayout;
import ir.jallavan.ai.ui.components.AiReferencesLayout;
import ir.jallavan.ai.ui.components.AiScrollableList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.CodeHighlighting;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.UserConfig;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.URLSpanMono;

/**
 * One message of the assistant chat. The user's messages are bubbles at the end side; the
 * assistant's answers span the row: their text, then the rich content of the answer (a generated
 * image, a strip of cards, a list of contacts, a card), the sources it names, and a row of actions
 * (copy, like, dislike, save image); each code block has its own copy button. An error answer
 * offers Retry. Links and inline code in the text are tappable,
 * and a long press on the text selects it.
 */
public class AiChatMessageCell extends ChatMessageCell {

    /** What the chat screen does when the cell's parts are pressed. */
    public interface ChatMessageCellDelegate {
        /**
         * Like every method of this interface, this has an empty or null/false default, so a
         * screen overrides only the callbacks it handles.
         */
        default void didPressImage(AiChatMessageCell cell, float x, float y) {
        }

        default void didPressEditSafeButton(AiChatMessageCell cell, float x, float y) {
        }

        default void didPressReferences(ArrayList<Reference> references) {
        }

        /**
         * Called with longPress true from the long-press runnable and false from a plain tap on
         * release; the span is either a ClickableSpan or a URLSpanMono found by findLinkAt.
         */
        default void didPressUrl(AiChatMessageCell cell, CharacterStyle span, boolean longPress) {
        }

        /**
         * Fired by the Copy action button, after canPerformActions has allowed it.
         */
        default void didPressCopyButton(AiChatMessageCell cell) {
        }

        /**
         * The block passed is the one built in onMeasure for that code span: its own StaticLayout
         * of the code text plus the span's language.
         */
        default void didPressCodeCopy(AiChatMessageCell cell, MessageObject.TextLayoutBlock codeBlock) {
        }

        /**
         * Reached through the Save action, which updateButtons offers only when the photo part has
         * loaded its image and reports it as safe.
         */
        default void didPressDownloadButton(AiChatMessageCell cell) {
        }

        /** {@code feedback} is true for a like, false for a dislike and null when taken back. */
        default void didPressFeedbackButton(AiChatMessageCell cell, Boolean feedback) {
        }

        /**
         * Reached through the Retry button, the only action an error answer gets.
         */
        default void retrySendMessage(AiChatMessageCell cell) {
        }

        /**
         * With the null default, nothing is highlighted as selected and a press on plain text
         * schedules no selection.
         */
        default AiTextSelectionHelper.ChatListTextSelectionHelper getTextSelectionHelper() {
            return null;
        }

        /**
         * Every press that acts (action buttons, code copy, link tap or long press) checks this
         * first, so with the false default no press reaches the delegate.
         */
        default boolean canPerformActions() {
            return false;
        }
    }

    /** State of running list animations that the list reads while drawing the cell. */
    public static class TransitionParams {
        /** True while the bubble's bounds animate inside the cell, so the parent must not clip it. */
        public boolean animateBackgroundBoundsInner;
    }

    /**
     * Button ids start at 1 because pressedButton uses 0 for "nothing pressed"; getButtonText
     * treats every id it doesn't match as Retry.
     */
    private static final int BUTTON_COPY = 1;
    private static final int BUTTON_LIKE = 2;
    private static final int BUTTON_DISLIKE = 3;
    private static final int BUTTON_SAVE = 4;
    private static final int BUTTON_RETRY = 5;

    /** The feedback given per message id, so a rebound cell shows it again. */
    private static final HashMap<Integer, Boolean> feedbackByMessageId = new HashMap<>();

    /**
     * The account given to the constructor, or the selected account when that was null.
     */
    public final int currentAccount;
    /**
     * Only a request: drawBackgroundInParent also needs the cell to have a parent before the list
     * draws the bubble.
     */
    private final boolean canDrawBackgroundInParent;
    private final TransitionParams transitionParams = new TransitionParams();
    /**
     * Fallback returned by getPhotoImage when the media part is not a photo layout; attached and
     * detached together with the cell.
     */
    private final ImageReceiver photoImage = new ImageReceiver(this);

    private MessageObject currentMessageObject;
    private MessageObject.GroupedMessages currentMessagesGroup;
    private boolean pinnedTop;
    private boolean pinnedBottom;
    private ChatMessageCellDelegate delegate;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint buttonTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path selectionPath = new Path();
    /**
     * Bubble bounds in cell coordinates, set at the end of onMeasure; also gives the vertical
     * center of the selection circle.
     */
    private final RectF bubbleRect = new RectF();
    
    /**
     * Null when the message text is empty, so every use below checks it.
     */
    private StaticLayout textLayout;
    /**
     * Cache key for textLayout together with the length and width: the text is compared by
     * identity, and the length check catches text that changed inside the same object.
     */
    private CharSequence layoutText;
    private int layoutTextLength;
    /**
     * Width the content parts were last built for; 0 after a new bind forces updateContentLayouts
     * to rebuild them.
     */
    private int layoutWidth;
    /**
     * Origin of textLayout inside the cell; text touches and the selection path are converted by
     * subtracting it.
     */
    private int textX;
    private int textY;
    /**
     * Left edge of the media and sources parts, the same for incoming and outgoing messages.
     */
    private int contentX;
    private int contentWidth;

    /**
     * Media object the media part was built for, compared by identity to notice a new media.
     */
    private TLRPC.MessageMedia layoutMedia;
    private ArrayList<Reference> layoutReferences;
    /**
     * Null when the message has no media or one of a type createMediaLayout does not handle.
     */
    private AiCellLayout mediaLayout;
    private AiReferencesLayout referencesLayout;
    /**
     * Tops of the media and sources parts; both draw and touch translate by these and contentX.
     */
    private int mediaY;
    private int referencesY;
    /**
     * The content part that took ACTION_DOWN; every later event of the gesture goes to it until UP
     * or CANCEL.
     */
    private AiCellLayout touchLayout;

    /** The code blocks of the text, each with a copy button at the end of its first line. */
    private final ArrayList<MessageObject.TextLayoutBlock> codeBlocks = new ArrayList<>();
    /**
     * For each code block, the line of textLayout where its span starts; kept parallel to
     * codeBlocks by index.
     */
    private final ArrayList<Integer> codeBlockLines = new ArrayList<>();
    /**
     * Copy-button rectangles in cell coordinates, one per entry of codeBlockLines, rebuilt on
     * every measure.
     */
    private final ArrayList<RectF> codeCopyRects = new ArrayList<>();
    /**
     * Index into codeCopyRects of the pressed copy button, -1 when none.
     */
    private int pressedCodeCopy = -1;

    /**
     * Ids of the action buttons in drawing order; buttonRects holds their rectangles at the same
     * indexes.
     */
    private final ArrayList<Integer> buttons = new ArrayList<>();
    private final ArrayList<RectF> buttonRects = new ArrayList<>();
    private int buttonsY;
    /**
     * Id of the action button under the finger since ACTION_DOWN, 0 when none.
     */
    private int pressedButton;

    private CharacterStyle pressedLink;
    /**
     * Set when the long-press runnable fires, so the following release does not also count as a
     * tap.
     */
    private boolean linkLongPressed;
    /**
     * Posted on ACTION_DOWN over a link with the long-press timeout and cancelled by
     * resetPressedLink, so it runs only if the finger stays down and in place.
     */
    private final Runnable linkLongPressRunnable = () -> {
        if (pressedLink != null && delegate != null && delegate.canPerformActions()) {
            linkLongPressed = true;
            delegate.didPressUrl(this, pressedLink, true);
        }
    };
    /**
     * True while a gesture that began inside the text is still in progress; cleared once the
     * finger moves past the touch slop.
     */
    private boolean textPressed;
    /**
     * Down position used to measure how far the finger has moved against the touch slop.
     */
    private float downX;
    private float downY;
    /**
     * Updated on every event this cell gets, even ones a content part consumes.
     */
    private float lastTouchX;
    private float lastTouchY;

    /**
     * Mirrors the window state so a content part created later is attached only when the cell
     * already is, and detached only if it was attached.
     */
    private boolean attachedToWindow;
    /**
     * While true, the parent draws the content parts itself and every invalidate also reaches the
     * parent.
     */
    private boolean invalidatesParent;
    private boolean isUpdating;
    private boolean drawSelectionBackground;
    private boolean checkBoxVisible;
    private boolean checked;
    /**
     * Starts true, so the circle is drawn at its larger size until told otherwise.
     */
    private boolean checkPressed = true;
    private boolean spoilersSuppressed;
    private String scrimReaction;

    /**
     * Sizes are in dp through AndroidUtilities.dp; the selection color is read once here, so a
     * later theme change does not reach it.
     */
    public AiChatMessageCell(Context context, boolean canDrawBackgroundInParent, Integer account, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        this.currentAccount = account != null ? account : UserConfig.selectedAccount;
        this.canDrawBackgroundInParent = canDrawBackgroundInParent;
        textPaint.setTextSize(AndroidUtilities.dp(15));
        textPaint.setTypeface(Theme.getAiTypeFaceRegular());
        buttonTextPaint.setTextSize(AndroidUtilities.dp(13));
        buttonTextPaint.setTypeface(Theme.getAiTypeFaceRegular());
        selectionPaint.setColor(getThemedColor(Theme.key_chat_inTextSelectionHighlight));
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeWidth(AndroidUtilities.dp(2));
    }

    /**
     * Content parts that already exist get the new delegate here; ones created later get it in
     * updateContentLayouts.
     */
    public void setDelegate(ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
        if (mediaLayout != null) {
            mediaLayout.setDelegate(delegate);
        }
        if (referencesLayout != null) {
            referencesLayout.setDelegate(delegate);
        }
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    /**
     * Rebinding another message, or the same one while not updating, drops the pressed states and
     * the text cache; only another message also drops the content-part cache. Example: the same
     * message rebound while isUpdating is true keeps its pressed link and cached layouts, and the
     * new measure decides by the text identity and length whether to rebuild anything.
     */
    public void setMessageObject(MessageObject messageObject, MessageObject.GroupedMessages groupedMessages, boolean bottomNear, boolean topNear) {
        boolean sameMessage = currentMessageObject == messageObject;
        currentMessageObject = messageObject;
        currentMessagesGroup = groupedMessages;
        pinnedBottom = bottomNear;
        pinnedTop = topNear;
        // Clearing layoutText makes the identity check in onMeasure fail, so the text is laid out
        // again.
        if (!sameMessage || !isUpdating) {
            resetPressedLink(-1);
            pressedButton = 0;
            touchLayout = null;
            layoutText = null;
        }
        // layoutMedia, layoutReferences and layoutWidth at null and 0 make both branches of
        // updateContentLayouts run on the next measure.
        if (!sameMessage) {
            layoutMedia = null;
            layoutReferences = null;
            layoutWidth = 0;
        }
        // Layout has to come before drawing because every drawn position is computed in onMeasure.
        requestLayout();
        invalidate();
    }

    /** Binds the current message again from scratch, e.g. after its image has loaded. */
    public void forceResetMessageObject() {
        // Clearing currentMessageObject first makes setMessageObject see another message and take
        // the full reset path.
        MessageObject messageObject = currentMessageObject;
        currentMessageObject = null;
        layoutMedia = null;
        layoutReferences = null;
        layoutWidth = 0;
        setMessageObject(messageObject, currentMessagesGroup, pinnedBottom, pinnedTop);
    }

    public MessageObject getMessageObject() {
        return currentMessageObject;
    }

    public MessageObject.GroupedMessages getCurrentMessagesGroup() {
        return currentMessagesGroup;
    }

    /** The index of this cell's message in its group, or -1 when it stands alone. */
    public int getCurrentPosition() {
        // Any grouped message reports position 0.
        return currentMessagesGroup == null ? -1 : 0;
    }

    public boolean isPinnedTop() {
        return pinnedTop;
    }

    public boolean isPinnedBottom() {
        return pinnedBottom;
    }

    public TransitionParams getTransitionParams() {
        return transitionParams;
    }

    /** The photo of the message: the generated image when there is one. */
    public ImageReceiver getPhotoImage() {
        // The generated image's receiver comes from the photo part; any other case gets the cell's
        // own receiver.
        if (mediaLayout instanceof AiPhotoCellLayout) {
            return ((AiPhotoCellLayout) mediaLayout).getImageReceiver();
        }
        return photoImage;
    }

    public float getLastTouchX() {
        return lastTouchX;
    }

    public float getLastTouchY() {
        return lastTouchY;
    }

    /** The width of the list the cell is in (the screen width before it is attached). */
    public int getParentWidth() {
        // A parent that has not been measured yet reports 0, which would give no usable width, so
        // the display width stands in.
        if (getParent() instanceof View && ((View) getParent()).getMeasuredWidth() > 0) {
            return ((View) getParent()).getMeasuredWidth();
        }
        return AndroidUtilities.displaySize.x;
    }

    public boolean isCellAttachedToWindow() {
        return attachedToWindow;
    }

    /** Top of the text inside the cell, where the selection menu is placed above. */
    int getTextTop() {
        return textY;
    }

    @Override
    protected boolean isOutgoing() {
        return currentMessageObject != null && currentMessageObject.isOut();
    }

    private boolean isStreaming() {
        // While this flag is set, updateButtons shows no action buttons.
        return currentMessageObject != null && currentMessageObject.messageOwner != null && currentMessageObject.messageOwner.isStreamMessage;
    }

    // ---- layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Stacks each part top to bottom, keeping a running y, and stores every position that draw
        // and touch code later read.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (currentMessageObject == null) {
            setMeasuredDimension(width, 0);
            return;
        }
        boolean out = isOutgoing();
        int margin = AndroidUtilities.dp(12);
        int padding = AndroidUtilities.dp(12);
        // Outgoing text may use 80% of the width, incoming the whole width minus margins, both
        // minus padding, never under 40dp. At density 3 and width 1080: outgoing 864 - 72 = 792,
        // incoming 1080 - 72 - 72 = 936.
        int maxTextWidth = Math.max(AndroidUtilities.dp(40), (out ? (int) (width * 0.8f) : width - margin * 2) - padding * 2);

        CharSequence text = currentMessageObject.messageText;
        // Empty text leaves textLayout null, so the bubble holds only the content and buttons.
        if (text == null) {
            text = "";
        }
        // Rebuilds only on a new text object, a changed length or a new wrap width; otherwise the
        // previous layout and code blocks stay.
        if (textLayout == null || text != layoutText || text.length() != layoutTextLength || maxTextWidth != textLayout.getWidth()) {
            // The colors are set before the build because StaticLayout draws with the paint it was
            // given.
            textPaint.setColor(getThemedColor(out ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn));
            textPaint.linkColor = getThemedColor(Theme.key_color_blue);
            textLayout = text.length() == 0 ? null : StaticLayout.Builder.obtain(text, 0, text.length(), textPaint, maxTextWidth)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .build();
            layoutText = text;
            layoutTextLength = text.length();
            // Code blocks are derived from the text, so they are rebuilt only together with it.
            codeBlocks.clear();
            codeBlockLines.clear();
            if (textLayout != null && text instanceof Spanned) {
                // Each CodeHighlighting.Span gets a layout of its own code text at the text width,
                // for copying, plus the line where the span starts, where its copy button is
                // placed.
                for (CodeHighlighting.Span code : ((Spanned) text).getSpans(0, text.length(), CodeHighlighting.Span.class)) {
                    MessageObject.TextLayoutBlock block = new MessageObject.TextLayoutBlock();
                    block.language = code.lng;
                    block.textLayout = StaticLayout.Builder.obtain(code.code, 0, code.code.length(), textPaint, maxTextWidth).build();
                    codeBlocks.add(block);
                    codeBlockLines.add(textLayout.getLineForOffset(((Spanned) text).getSpanStart(code)));
                }
            }
        }
        int textWidth = 0;
        int textHeight = 0;
        if (textLayout != null) {
            // The widest line, not the layout width, sizes an outgoing bubble, so a short message
            // gets a narrow bubble.
            for (int a = 0; a < textLayout.getLineCount(); a++) {
                textWidth = Math.max(textWidth, (int) Math.ceil(textLayout.getLineWidth(a)));
            }
            textHeight = textLayout.getHeight();
        }

        // The content parts get the full inner width whatever the message direction.
        contentWidth = width - margin * 2 - padding * 2;
        // Has to run before updateButtons, which checks the type of mediaLayout, and before the
        // heights of the parts are added below.
        updateContentLayouts(width);

        // Outgoing: widest line plus padding, at least 24dp of text. At density 3, a 300px line
        // gives 300 + 72 = 372px. Incoming bubbles span the width minus margins.
        int bubbleWidth = out ? Math.max(textWidth, AndroidUtilities.dp(24)) + padding * 2 : width - margin * 2;
        int bubbleLeft = out ? width - margin - bubbleWidth : margin;
        // A message joined to the one above gets a 2dp top gap instead of 6dp.
        int y = pinnedTop ? AndroidUtilities.dp(2) : AndroidUtilities.dp(6);
        int bubbleTop = y;
        y += AndroidUtilities.dp(10);
        textX = bubbleLeft + padding;
        // An RTL paragraph sits at the right edge of a layout maxTextWidth wide; shifting left by
        // the unused width puts it inside the bubble. Example: 792 - 300 = 492px to the left.
        if (out && textLayout != null) {
            textX -= textLayout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT ? maxTextWidth - textWidth : 0;
        }
        textY = y;
        codeCopyRects.clear();
        // codeBlockLines only fills when textLayout exists, so textLayout is non-null here. Each
        // button is 24dp tall, ends at the layout's right edge and starts at the top of the code's
        // first line.
        for (int line : codeBlockLines) {
            // The button is the width of the Copy label plus 16dp of padding.
            float copyWidth = buttonTextPaint.measureText(LocaleController.getString(R.string.Copy)) + AndroidUtilities.dp(16);
            float right = textX + textLayout.getWidth();
            codeCopyRects.add(new RectF(right - copyWidth, textY + textLayout.getLineTop(line), right, textY + textLayout.getLineTop(line) + AndroidUtilities.dp(24)));
        }
        y += textHeight;
        contentX = margin + padding;
        // Each content part is preceded by an 8dp gap and adds its full height.
        if (mediaLayout != null) {
            y += AndroidUtilities.dp(8);
            mediaY = y;
            y += mediaLayout.getTotalHeight();
        }
        if (referencesLayout != null) {
            y += AndroidUtilities.dp(8);
            referencesY = y;
            y += referencesLayout.getTotalHeight();
        }
        // The button set can change with the media part, so it is rebuilt on every measure before
        // its rectangles.
        updateButtons();
        buttonsY = y + AndroidUtilities.dp(8);
        buttonRects.clear();
        // Buttons run left to right from contentX, each its label width plus 24dp, 30dp tall, 8dp
        // apart.
        if (!buttons.isEmpty()) {
            float x = contentX;
            for (int button : buttons) {
                float buttonWidth = buttonTextPaint.measureText(getButtonText(button)) + AndroidUtilities.dp(24);
                buttonRects.add(new RectF(x, buttonsY, x + buttonWidth, buttonsY + AndroidUtilities.dp(30)));
                x += buttonWidth + AndroidUtilities.dp(8);
            }
            y = buttonsY + AndroidUtilities.dp(30);
        }
        // A 10dp bottom padding closes the bubble; the outer gap below depends on pinnedBottom
        // like the top one.
        y += AndroidUtilities.dp(10);
        bubbleRect.set(bubbleLeft, bubbleTop, bubbleLeft + bubbleWidth, y);
        y += pinnedBottom ? AndroidUtilities.dp(2) : AndroidUtilities.dp(6);
        setMeasuredDimension(width, y);
    }

    /** Builds the content parts for the message's media and sources when they changed. */
    private void updateContentLayouts(int width) {
        // A null result means no media part, and an existing one is dropped below.
        TLRPC.MessageMedia media = MessageObject.getAiMessage(currentMessageObject);
        if (media != layoutMedia || width != layoutWidth) {
            // An existing part survives only a width change with the same media object; a new
            // media object, even of the same type, gets a new part.
            if (mediaLayout != null && (media == null || media != layoutMedia || !isLayoutFor(mediaLayout, media))) {
                // Detached only when the cell is attached, so every part's attach and detach calls
                // stay paired.
                if (attachedToWindow) {
                    mediaLayout.onDetachedFromWindow();
                }
                mediaLayout = null;
            }
            if (mediaLayout == null) {
                // May return null for an image answer without image content or a media type not
                // handled here.
                mediaLayout = createMediaLayout(media);
                if (mediaLayout != null) {
                    mediaLayout.setDelegate(delegate);
                    if (attachedToWindow) {
                        mediaLayout.onAttachedToWindow();
                    }
                }
            }
            if (mediaLayout != null) {
                // Runs on every rebuild, so a kept part also gets the new width.
                mediaLayout.setMessageObject(currentMessageObject, contentWidth);
            }
            layoutMedia = media;
        }
        // The sources list is compared by identity, so a list changed in place is not noticed
        // until the width changes or the message is rebound.
        ArrayList<Reference> references = currentMessageObject.messageOwner != null ? currentMessageObject.messageOwner.references : null;
        if (references != layoutReferences || width != layoutWidth) {
            // A null or empty list removes the sources part instead of showing an empty one.
            if (references == null || references.isEmpty()) {
                if (referencesLayout != null && attachedToWindow) {
                    referencesLayout.onDetachedFromWindow();
                }
                referencesLayout = null;
            } else {
                if (referencesLayout == null) {
                    referencesLayout = new AiReferencesLayout(this);
                    referencesLayout.setDelegate(delegate);
                    if (attachedToWindow) {
                        referencesLayout.onAttachedToWindow();
                    }
                }
                referencesLayout.setMessageObject(currentMessageObject, contentWidth);
            }
            layoutReferences = references;
        }
        // Set after both parts are updated, so a width change rebuilds each of them once.
        layoutWidth = width;
    }

    /**
     * Maps each media type to its part; only the generated image also needs content to be present.
     */
    private AiCellLayout createMediaLayout(TLRPC.MessageMedia media) {
        if (media instanceof Ai_messages.Ai_imageGeneratedMessage) {
            return ((Ai_messages.Ai_imageGeneratedMessage) media).imageContent != null ? new AiPhotoCellLayout(this) : null;
        } else if (media instanceof Ai_messages.Ai_messageMediaVodList) {
            return new AiScrollableList(this);
        } else if (media instanceof Ai_messages.Ai_messageMediaVodVerticalList) {
            return new AiContactsListLayout(this);
        } else if (media instanceof Ai_messages.Ai_messageMediaVodCastDetail) {
            return new AiCastDetailLayout(this);
        } else if (media instanceof Ai_messages.Ai_messageMediaChat) {
            return new AiChatLayoutCell(this);
        }
        return null;
    }

    /**
     * Lists the same type pairs as createMediaLayout, so a kept part always matches its media
     * type.
     */
    private static boolean isLayoutFor(AiCellLayout layout, TLRPC.MessageMedia media) {
        return layout instanceof AiPhotoCellLayout && media instanceof Ai_messages.Ai_imageGeneratedMessage
                || layout instanceof AiScrollableList && media instanceof Ai_messages.Ai_messageMediaVodList
                || layout instanceof AiContactsListLayout && media instanceof Ai_messages.Ai_messageMediaVodVerticalList
                || layout instanceof AiCastDetailLayout && media instanceof Ai_messages.Ai_messageMediaVodCastDetail
                || layout instanceof AiChatLayoutCell && media instanceof Ai_messages.Ai_messageMediaChat;
    }

    /** The actions under an answer: none while it streams, Retry for an error, else copy and feedback. */
    private void updateButtons() {
        // Order when all apply: Copy, Like, Dislike, Save.
        buttons.clear();
        if (currentMessageObject == null || isOutgoing() || isStreaming()) {
            return;
        }
        if (currentMessageObject.isAiErrorMessage()) {
            buttons.add(BUTTON_RETRY);
            return;
        }
        buttons.add(BUTTON_COPY);
        // Like and dislike are offered only for messages whose isForAi flag is set.
        if (currentMessageObject.messageOwner != null && currentMessageObject.messageOwner.isForAi) {
            buttons.add(BUTTON_LIKE);
            buttons.add(BUTTON_DISLIKE);
        }
        // The buttons are rebuilt only while measuring, so Save appears at the first measure after
        // the image has loaded and is reported safe.
        if (mediaLayout instanceof AiPhotoCellLayout && ((AiPhotoCellLayout) mediaLayout).hasImageLoaded() && ((AiPhotoCellLayout) mediaLayout).imageIsSafe()) {
            buttons.add(BUTTON_SAVE);
        }
    }

    /**
     * Any id other than the four named ones falls to the Retry label.
     */
    private String getButtonText(int button) {
        switch (button) {
            case BUTTON_COPY:
                return LocaleController.getString(R.string.Copy);
            case BUTTON_LIKE:
                return LocaleController.getString(R.string.AiMessageLike);
            case BUTTON_DISLIKE:
                return LocaleController.getString(R.string.AiMessageDislike);
            case BUTTON_SAVE:
                return LocaleController.getString(R.string.AiMessageSave);
            default:
                return LocaleController.getString(R.string.AiMessageRetry);
        }
    }

    // ---- drawing ----

    /** True when the list draws this cell's bubble under it (see {@link #drawBackgroundInternal}). */
    public boolean drawBackgroundInParent() {
        // A cell that is not in a parent always draws its own bubble in onDraw.
        return canDrawBackgroundInParent && getParent() != null;
    }

    /** Draws the bubble; the list calls this with {@code fromParent} before drawing its children. */
    public void drawBackgroundInternal(Canvas canvas, boolean fromParent) {
        if (currentMessageObject == null) {
            return;
        }
        // The bubble is drawn as highlighted while the row is selected or checked.
        drawBubble(canvas, isOutgoing(), bubbleRect.left, bubbleRect.top, bubbleRect.right, bubbleRect.bottom, drawSelectionBackground || checked);
    }

    /** The bubble drawable of this message. */
    public Drawable getBackgroundDrawable() {
        return getBubbleDrawable(isOutgoing());
    }

    /**
     * The rich content of the answer (image, cards, lists, sources). When the list draws the cell
     * itself (over a dim scrim) it draws this part separately, after the cell.
     */
    public boolean hasOutboundsContent() {
        // When this is false, drawOutboundsContent draws nothing.
        return mediaLayout != null || referencesLayout != null;
    }

    /**
     * Each part draws in its own coordinates from the same origin that checkLayoutTouch uses for
     * touches, so drawing and hit tests line up.
     */
    public void drawOutboundsContent(Canvas canvas) {
        if (mediaLayout != null) {
            canvas.save();
            canvas.translate(contentX, mediaY);
            mediaLayout.draw(canvas);
            canvas.restore();
        }
        if (referencesLayout != null) {
            canvas.save();
            canvas.translate(contentX, referencesY);
            referencesLayout.draw(canvas);
            canvas.restore();
        }
    }

    /** Redraws the rich content, also where the list draws it. */
    public void invalidateOutbounds() {
        // Goes through the overridden invalidate, so the parent is redrawn as well while
        // invalidatesParent is set.
        invalidate();
    }

    /** While set, every redraw of the cell also redraws its parent, which then draws the cell. */
    public void setInvalidatesParent(boolean value) {
        invalidatesParent = value;
    }

    @Override
    public void invalidate() {
        super.invalidate();
        if (invalidatesParent && getParent() instanceof View) {
            ((View) getParent()).invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentMessageObject == null) {
            return;
        }
        if (drawSelectionBackground || checked) {
            // A faint whole-row tint for a selected or checked message, under everything else.
            canvas.drawColor(0x14ffffff);
        }
        // When the list draws the bubble under the cell, drawing it here too would paint it twice.
        if (!drawBackgroundInParent()) {
            drawBackgroundInternal(canvas, false);
        }
        // A checked circle is filled, an unchecked one stroked; the pressed size moves it from 9
        // to 10dp and grows its radius from 7 to 8dp.
        if (checkBoxVisible) {
            checkPaint.setColor(getThemedColor(checked ? Theme.key_checkbox : Theme.key_checkboxCheck));
            checkPaint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(AndroidUtilities.dp(checkPressed ? 10 : 9), bubbleRect.centerY(), AndroidUtilities.dp(checkPressed ? 8 : 7), checkPaint);
        }
        if (textLayout != null) {
            canvas.save();
            canvas.translate(textX, textY);
            AiTextSelectionHelper.ChatListTextSelectionHelper helper = delegate != null ? delegate.getTextSelectionHelper() : null;
            if (helper != null && helper.isSelected(this)) {
                selectionPath.reset();
                // The end is clamped to the current text length so a selection from a longer text
                // can't ask for offsets past the end.
                textLayout.getSelectionPath(helper.selectionStart, Math.min(helper.selectionEnd, textLayout.getText().length()), selectionPath);
                canvas.drawPath(selectionPath, selectionPaint);
            }
            textLayout.draw(canvas);
            canvas.restore();
        }
        for (int a = 0; a < codeCopyRects.size(); a++) {
            RectF rect = codeCopyRects.get(a);
            buttonPaint.setColor(pressedCodeCopy == a ? 0x33ffffff : 0x14ffffff);
            canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, buttonPaint);
            buttonTextPaint.setColor(getThemedColor(Theme.key_chat_messageTextIn));
            String copy = LocaleController.getString(R.string.Copy);
            // The baseline centers the label vertically: with ascent -30 and descent 8 it lies
            // 11px below the center of the rectangle.
            canvas.drawText(copy, rect.centerX() - buttonTextPaint.measureText(copy) / 2f, rect.centerY() - (buttonTextPaint.ascent() + buttonTextPaint.descent()) / 2f, buttonTextPaint);
        }
        // While the parent draws the content parts over the scrim, drawing them here would draw
        // them twice.
        if (!invalidatesParent) {
            drawOutboundsContent(canvas);
        }
        // Stops at the end of the shorter of the two parallel lists.
        for (int a = 0; a < buttons.size() && a < buttonRects.size(); a++) {
            int button = buttons.get(a);
            RectF rect = buttonRects.get(a);
            // The stored feedback keeps Like or Dislike highlighted after release, as well as
            // while pressed.
            boolean selected = button == BUTTON_LIKE && Boolean.TRUE.equals(getFeedback()) || button == BUTTON_DISLIKE && Boolean.FALSE.equals(getFeedback());
            buttonPaint.setColor(selected || pressedButton == button ? 0x33ffffff : 0x14ffffff);
            canvas.drawRoundRect(rect, rect.height() / 2f, rect.height() / 2f, buttonPaint);
            buttonTextPaint.setColor(getThemedColor(Theme.key_chat_messageTextIn));
            String text = getButtonText(button);
            float baseline = rect.centerY() - (buttonTextPaint.ascent() + buttonTextPaint.descent()) / 2f;
            canvas.drawText(text, rect.centerX() - buttonTextPaint.measureText(text) / 2f, baseline, buttonTextPaint);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mediaLayout != null) {
            mediaLayout.computeScroll();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return mediaLayout != null && mediaLayout.verifyDrawable(who) || referencesLayout != null && referencesLayout.verifyDrawable(who) || super.verifyDrawable(who);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        photoImage.onAttachedToWindow();
        if (mediaLayout != null) {
            mediaLayout.onAttachedToWindow();
        }
        if (referencesLayout != null) {
            referencesLayout.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // resetPressedLink also cancels a pending long press, so it cannot fire for a detached
        // cell.
        super.onDetachedFromWindow();
        attachedToWindow = false;
        photoImage.onDetachedFromWindow();
        if (mediaLayout != null) {
            mediaLayout.onDetachedFromWindow();
        }
        if (referencesLayout != null) {
            referencesLayout.onDetachedFromWindow();
        }
        resetPressedLink(-1);
    }

    // ---- touches ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (currentMessageObject == null) {
            return super.onTouchEvent(event);
        }
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            touchLayout = null;
            if (checkLayoutTouch(mediaLayout, mediaY, event)) {
                touchLayout = mediaLayout;
                return true;
            }
            if (checkLayoutTouch(referencesLayout, referencesY, event)) {
                touchLayout = referencesLayout;
                return true;
            }
        } else if (touchLayout != null) {
            // The owner is told apart by identity; any part other than the media part uses the
            // sources top.
            int top = touchLayout == mediaLayout ? mediaY : referencesY;
            checkLayoutTouch(touchLayout, top, event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touchLayout = null;
            }
            return true;
        }
        if (checkCodeCopyTouch(event) || checkButtonTouch(event) || checkTextTouch(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The event is copied and shifted into the part's coordinates, then the copy is recycled, so
     * the original keeps its cell coordinates for the other handlers.
     */
    private boolean checkLayoutTouch(AiCellLayout layout, int top, MotionEvent event) {
        if (layout == null) {
            return false;
        }
        MotionEvent local = MotionEvent.obtain(event);
        local.offsetLocation(-contentX, -top);
        boolean handled = layout.checkTouchEvent(local);
        local.recycle();
        return handled;
    }

    /**
     * A press counts only if the release lands inside the same button's rectangle; sliding off and
     * releasing cancels it, while moves keep the gesture claimed.
     */
    private boolean checkButtonTouch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            for (int a = 0; a < buttonRects.size(); a++) {
                if (buttonRects.get(a).contains(event.getX(), event.getY())) {
                    pressedButton = buttons.get(a);
                    invalidate();
                    return true;
                }
            }
            return false;
        }
        if (pressedButton == 0) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP) {
            int button = pressedButton;
            pressedButton = 0;
            invalidate();
            for (int a = 0; a < buttonRects.size(); a++) {
                if (buttons.get(a) == button && buttonRects.get(a).contains(event.getX(), event.getY())) {
                    onButtonPressed(button);
                    break;
                }
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            pressedButton = 0;
            invalidate();
        }
        return true;
    }

    /** The copy button of a code block copies that block. */
    private boolean checkCodeCopyTouch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            for (int a = 0; a < codeCopyRects.size(); a++) {
                if (codeCopyRects.get(a).contains(event.getX(), event.getY())) {
                    pressedCodeCopy = a;
                    invalidate();
                    return true;
                }
            }
            return false;
        }
        if (pressedCodeCopy < 0) {
            return false;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int pressed = pressedCodeCopy;
            pressedCodeCopy = -1;
            invalidate();
            // The index is checked against codeBlocks before use, since the pressed index comes
            // from rectangles built on an earlier measure.
            if (action == MotionEvent.ACTION_UP && pressed < codeBlocks.size() && codeCopyRects.get(pressed).contains(event.getX(), event.getY())
                    && delegate != null && delegate.canPerformActions()) {
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                delegate.didPressCodeCopy(this, codeBlocks.get(pressed));
            }
        }
        return true;
    }

    /**
     * Every action first checks the delegate's canPerformActions, so a screen can block all
     * actions at once.
     */
    private void onButtonPressed(int button) {
        if (delegate == null || !delegate.canPerformActions()) {
            return;
        }
        playSoundEffect(android.view.SoundEffectConstants.CLICK);
        switch (button) {
            case BUTTON_COPY:
                delegate.didPressCopyButton(this);
                break;
            case BUTTON_LIKE:
            case BUTTON_DISLIKE: {
                // Pressing the active choice again takes it back: with Like stored, Like gives
                // null and Dislike gives false.
                Boolean pressed = button == BUTTON_LIKE;
                Boolean feedback = pressed.equals(getFeedback()) ? null : pressed;
                // Keyed by message id only and kept in a static map, so the choice survives the
                // cell being rebound to another message and back.
                feedbackByMessageId.put(currentMessageObject.getId(), feedback);
                invalidate();
                delegate.didPressFeedbackButton(this, feedback);
                break;
            }
            case BUTTON_SAVE:
                delegate.didPressDownloadButton(this);
                break;
            case BUTTON_RETRY:
                delegate.retrySendMessage(this);
                break;
        }
    }

    private Boolean getFeedback() {
        return currentMessageObject == null ? null : feedbackByMessageId.get(currentMessageObject.getId());
    }

    /** Links in the text: a tap opens them, a long press offers more; a long press elsewhere selects the text. */
    private boolean checkTextTouch(MotionEvent event) {
        int action = event.getAction();
        AiTextSelectionHelper.ChatListTextSelectionHelper helper = delegate != null ? delegate.getTextSelectionHelper() : null;
        if (action == MotionEvent.ACTION_DOWN) {
            // A down outside the text's layout box is left for the other handlers.
            if (textLayout == null || !isInText(event.getX(), event.getY())) {
                return false;
            }
            downX = event.getX();
            downY = event.getY();
            textPressed = true;
            linkLongPressed = false;
            // Links are looked up in layout coordinates, hence the offsets.
            pressedLink = findLinkAt(event.getX() - textX, event.getY() - textY);
            if (pressedLink != null) {
                AndroidUtilities.runOnUIThread(linkLongPressRunnable, ViewConfiguration.getLongPressTimeout());
                invalidate();
            } else if (helper != null) {
                helper.scheduleSelection(this);
            }
            return true;
        }
        if (!textPressed) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Moving past the touch slop ends the text gesture: the pending long press and
            // selection are cancelled and the later events are not claimed.
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) {
                textPressed = false;
                resetPressedLink(-1);
                if (helper != null) {
                    helper.cancelTextSelectionRunnable();
                }
                return false;
            }
            return true;
        }
        if (action == MotionEvent.ACTION_UP) {
            if (helper != null) {
                helper.cancelTextSelectionRunnable();
            }
            // Copied before resetPressedLink clears them, since the tap decision needs their
            // values.
            CharacterStyle link = pressedLink;
            boolean longPressed = linkLongPressed;
            resetPressedLink(-1);
            textPressed = false;
            if (link != null && !longPressed && delegate != null && delegate.canPerformActions()) {
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                delegate.didPressUrl(this, link, false);
            }
            // The release is claimed for a link press or when this cell holds the text selection.
            return link != null || helper != null && helper.isSelected(this);
        }
        // A cancel drops all pending text actions without firing anything.
        if (action == MotionEvent.ACTION_CANCEL) {
            if (helper != null) {
                helper.cancelTextSelectionRunnable();
            }
            textPressed = false;
            resetPressedLink(-1);
        }
        return false;
    }

    /**
     * Tests the layout's whole box, so the blank area beside short lines also counts as text for
     * starting a press.
     */
    private boolean isInText(float x, float y) {
        return x >= textX && x <= textX + textLayout.getWidth() && y >= textY && y <= textY + textLayout.getHeight();
    }

    /** The link, or the inline code (a tap copies it), under the point. */
    private CharacterStyle findLinkAt(float x, float y) {
        // Text without spans cannot hold links.
        if (!(textLayout.getText() instanceof Spanned)) {
            return null;
        }
        int line = textLayout.getLineForVertical((int) y);
        // A point beside a line's ink is rejected, so a tap in the empty space after a short line
        // does not hit the span on its nearest character.
        if (x < textLayout.getLineLeft(line) || x > textLayout.getLineRight(line)) {
            return null;
        }
        int offset = textLayout.getOffsetForHorizontal(line, x);
        // Returns the first clickable or inline-code span covering the offset; other styles such
        // as colors are skipped.
        for (CharacterStyle link : ((Spanned) textLayout.getText()).getSpans(offset, offset, CharacterStyle.class)) {
            if (link instanceof ClickableSpan || link instanceof URLSpanMono) {
                return link;
            }
        }
        return null;
    }

    /** Forgets the pressed link; {@code type} -1 resets every kind of pressed link. */
    public void resetPressedLink(int type) {
        // The pending long press is always cancelled; a redraw happens only if a link was pressed.
        AndroidUtilities.cancelRunOnUIThread(linkLongPressRunnable);
        if (pressedLink != null) {
            pressedLink = null;
            invalidate();
        }
    }

    // ---- list states ----

    /** Tints the whole row as selected. */
    public void setDrawSelectionBackground(boolean value) {
        // These list-state setters redraw only when the value actually changes.
        if (drawSelectionBackground != value) {
            drawSelectionBackground = value;
            invalidate();
        }
    }

    /** Shows the selection circle at the start of the row. */
    public void setCheckBoxVisible(boolean visible, boolean animated) {
        if (checkBoxVisible != visible) {
            checkBoxVisible = visible;
            invalidate();
        }
    }

    public void setChecked(boolean checked, boolean allChecked, boolean animated) {
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    /** Whether the selection circle is drawn at its full (pressable) size. */
    public void setCheckPressed(boolean value, boolean pressed) {
        if (checkPressed != value) {
            checkPressed = value;
            invalidate();
        }
    }

    /** While set, {@link #setMessageObject} rebinding the same message keeps the pressed states. */
    public void setIsUpdating(boolean value) {
        // Read only by setMessageObject, and only when the same message is bound again.
        isUpdating = value;
    }

    /** The reaction shown highlighted while the cell is drawn over the scrim, null for none. */
    public void setScrimReaction(String reaction) {
        scrimReaction = reaction;
    }

    /** While the list scrolls, hidden-text effects are paused. */
    public void setSpoilersSuppressed(boolean suppressed) {
        spoilersSuppressed = suppressed;
    }
}
