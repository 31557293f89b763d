package ir.jallavan.ai.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import syviRel.utilites.MessageConverter;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;
import ir.jallavan.LoadListener;
import ir.jallavan.ai.model.GetWelcomeOutput;
import ir.jallavan.ai.model.LoadMessageResult;
import ir.jallavan.ai.model.Location;
import ir.jallavan.ai.model.SessionObject;
import ir.jallavan.ai.model.Suggestion;
import ir.jallavan.ai.ui.components.AiContextView;
import ir.jallavan.ai.ui.components.StreamingTextView;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import ir.velsavan.iptv.helper.SpanHelper;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBarMenuSubItem;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.LaunchActivity;

public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate {
    private AiDrawerLayout drawerLayoutContainer;

    private boolean invalidateChatListViewTopPadding;
    private LinearLayoutManager chatLayoutManager;
    private PromptAdapter promptAdapter;
    private View welcomeView;
    private String sessionId;
    private SessionObject sessionObject;
    private boolean isLoadingForStream;
    private boolean isStreaming;
    private boolean showSseErrorMessage;
    private AiChatAdapter sideMenuAdapter;
    private AiEnterView aiEnterView;

    private final ArrayList<Suggestion> suggestions = new ArrayList<>();


    private boolean fragmentOpened;
    private boolean paused = true;
    private BottomSheetProvider bottomSheetProvider = new BottomSheetProvider();
    private RecyclerListView chatListView;
    private ChatListAdapter chatListAdapter;
    private boolean isFollowingBottom = true;
    private int lastSelectedPromptPosition = -1;
    private int lastEditSessionReqId = -1;
    private boolean loadingMoreMessages = false;
    private AiContextView fragmentContextView;
    private MessageObject editingMessageObject;
    private int lastLoadMessageId;
    private boolean messagesHasContinue = true;
    private String messagesNextStartId;
    private int welcomeDataReqId = -1;
    private int toolsMode = 0;
    private StreamingTextView streamingWelcomeTextView;
    private boolean welcomeAnimationDone;
    private String selectedStyle;
    private Animator topViewAnimatorSet = null;


    private Location location = null;

    private SizeNotifierFrameLayout frameLayoutContainer;

    private final ArrayList<MessageObject> messages = new ArrayList<>();


    private void openAttachMenu() {
        // Any open dialog is closed first, so only one sheet shows at a time.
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
        // Hiding the sheet cancels a pending session-edit request so its reply is no longer
        // awaited.
        sheet.setOnHideListener(dialog -> {
            if (lastEditSessionReqId >= 0) {
                getAiController().cancelRequest(lastEditSessionReqId);
                lastEditSessionReqId = -1;
            }
        });
        showDialog(sheet);
    }

    private void setSupportMode(int mode, boolean w) {
        // Re-selecting the current mode does nothing, so neither the bar nor the style state
        // changes.
        if (this.toolsMode == mode)
            return;
        // Cancelling fires onAnimationCancel, which snaps the bar to the old target before the new
        // animation starts from there.
        if (this.topViewAnimatorSet != null) {
            this.topViewAnimatorSet.cancel();
            this.topViewAnimatorSet = null;
        }

        fragmentContextView.showSupportMode(mode == 1);
        fragmentContextView.showImageStyleMode(mode == 2);

        // The chosen image style only applies in mode 2, so leaving that mode drops both the
        // stored style and its title.
        if (mode != 2 && selectedStyle != null) {
            fragmentContextView.setSelectedStyleTitle(null);
            selectedStyle = null;
        }
        // Only moves into or out of mode 0 slide the bar. Leaving 0 slides it to 0 so it shows,
        // and returning to 0 slides it to -56dp so it hides. Switching straight between modes 1
        // and 2 leaves it where it is.
        boolean fromOpened = this.toolsMode == 0;
        boolean flag = mode == 0;
        this.toolsMode = mode;
        if (fromOpened || flag) {
            final int newTopY = fromOpened ? 0 : -AndroidUtilities.dp(56);
            if (w) {
                this.topViewAnimatorSet = ObjectAnimator.ofFloat(fragmentContextView, View.TRANSLATION_Y, newTopY);
                ((ObjectAnimator)topViewAnimatorSet).addUpdateListener(valueAnimator -> invalidateChatListViewTopPadding());
                topViewAnimatorSet.addListener(new AnimatorListenerAdapter() {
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


    private void getWelcomeData() {
        // A newer welcome request replaces the previous one. The suggestions are cleared first so
        // an old list never stays on screen.
        if (welcomeDataReqId > 0) {
            getAiController().cancelRequest(welcomeDataReqId);
        }
        suggestions.clear();
        if (promptAdapter != null) promptAdapter.notifyDataSetChanged();
        welcomeDataReqId = getAiController().getWelcomeData(getStartPage(), new LoadListener<GetWelcomeOutput>() {
            @Override
            public void onResponse(GetWelcomeOutput data) {
                // A null or empty reply leaves the suggestion list empty.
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
     * The location is resolved once and then cached. It comes from the main tab when that is the
     * last fragment, and Home otherwise.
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

    private class PromptAdapter extends RecyclerListView.SelectionAdapter {
        private Context context;

        public PromptAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            PromptView promptView = new PromptView(context);
            return new RecyclerListView.Holder(promptView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Binding tolerates positions outside the list and null suggestions by leaving the
            // card unchanged.
            if (position >= 0 && position < suggestions.size()) {
                Suggestion suggestion = suggestions.get(position);
                if (suggestion != null) {
                    PromptView promptView = (PromptView) holder.itemView;
                    promptView.setData(suggestion.text, suggestion.icon_url);

                }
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



    private void openDefaultSession() {
        if (chatListView != null) {
            chatListView.setEmptyView(welcomeView);
        }

        sessionId = "Default";
        sessionObject = getAiController().getSessionObject(sessionId);
        if (sideMenuAdapter != null) {
            // The default session has no side menu entry, so nothing stays highlighted.
            sideMenuAdapter.setSelectedItem(-1);
        }
        loadMessages();
    }

    private void openSession(int position) {
        // Tapping the session already selected only closes the drawer.
        if (sideMenuAdapter == null || sideMenuAdapter.getSelectedItemPosition() == position) {
            drawerLayoutContainer.closeDrawer(false);
            return;
        }
        // Other sessions get no empty view, so the welcome screen does not flash while their
        // messages load.
        chatListView.setEmptyView(null);
        SessionObject session = sideMenuAdapter.getItem(position);
        if (session == null) return;
        sideMenuAdapter.setSelectedItem(position);
        sessionId = session.session_id;
        sessionObject = session;
        loadMessages();
        drawerLayoutContainer.closeDrawer(false);
    }

    private void checkScrollForLoad(boolean scroll) {
        // No paging while paused, while the adapter is frozen, or in the default session, which
        // has nothing to page.
        if (chatLayoutManager == null || paused
                || chatListAdapter.isFrozen || isDefaultSession()
        ) {
            return;
        }
        int first = RecyclerView.NO_POSITION;
        int visibleItemCount = 0;

        // Children without an adapter position are skipped, so the scan finds the lowest real
        // visible position and counts only those.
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
        // Loading starts when few items lie beyond the visible ones. With 40 items, the first
        // visible at 25 and 8 visible, 7 remain. That triggers during a scroll (threshold 10) but
        // not otherwise (threshold 5).
        final int loadTriggerThreshold = scroll ? 10 : 5;

        // The check runs later on the UI thread using the counts captured now. lastLoadMessageId
        // is read at that time, so a load started in between is not duplicated.
        AndroidUtilities.runOnUIThread(() -> {
            if (totalItemCount - firstPos - visibleCount <= loadTriggerThreshold) {
                if (lastLoadMessageId <= 0) {
                    loadMoreMessages();
                }
            }
        });
    }

    private void loadMessages() {
        // Streaming is stopped and the list cleared before anything else, so the previous
        // session's output does not land in the new one.
        getAiController().stopStreaming();
        messages.clear();
        if (drawerLayoutContainer != null && drawerLayoutContainer.isDrawerOpened()) {
            drawerLayoutContainer.closeDrawer(!fragmentOpened);
        }
        // A pending load belongs to the previous session and is cancelled before the paging state
        // is reset.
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

        // The default session loads nothing and only refreshes the list, which leaves the welcome
        // view as the empty view.
        if (isDefaultSession()) {
            resetSessionState();
        } else {
            showProgressView(true);
            chatListAdapter.updateRowsSafe();
            lastLoadMessageId = getAiController().loadMessages(sessionObject.session_id, messagesNextStartId, new LoadListener<LoadMessageResult>() {
                @Override
                public void onResponse(LoadMessageResult data) {
                    lastLoadMessageId = -1;
                    messagesNextStartId = data.nextStartId;
                    messagesHasContinue = data.hasContinue;
                    processLoadedMessages(data.messageObjects, true);
                }

                @Override
                public void onError(Exception e) {
                    lastLoadMessageId = -1;
                }
            });
        }
    }

    private void loadMoreMessages() {
        // At most one page request at a time, and none once the server reports no more pages.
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
                // A failed page still refreshes the rows, so whatever was shown while loading is
                // cleared.
                if (chatListAdapter != null) chatListAdapter.updateRowsSafe();
                lastLoadMessageId = -1;
            }
        });
    }

    private void processLoadedMessages(ArrayList<MessageObject> loadedMessages, boolean reset) {
        // A null page counts as empty, so the progress view still hides and the rows still
        // refresh.
        if (loadedMessages == null)
            loadedMessages = new ArrayList<>();
        showProgressView(false);
        messages.addAll(loadedMessages);
        chatListAdapter.updateRowsSafe();
        // Only the first page jumps to the last message. Later pages are appended without moving
        // the user's scroll position.
        if (reset) scrollToLastMessage(false);
    }

    private void resetLoadMessageParams() {
        // The default session has no stored history, so it starts with no more pages. A null start
        // id asks for the first page.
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

    private void createWelcomeView() {
        // The welcome view is built once and reused as the empty view of the chat list.
        if (welcomeView != null) return;
        Context context = getContext();
        LinearLayout welcomeLayout = new LinearLayout(context) {
            @Override
            public void setVisibility(int visibility) {
                super.setVisibility(visibility);
                // the welcome text streams in the first time the view becomes visible
                if (visibility == View.VISIBLE && streamingWelcomeTextView != null && isDefaultSession()
                        && !streamingWelcomeTextView.isAnimating() && !welcomeAnimationDone) {
                    // The flag is set before starting, so the welcome text streams at most once
                    // however often the view is shown.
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
        // Bolds and enlarges the first four characters, the greeting on the first line, by 1.4x.
        SpanHelper.makeBoldAndRelativeSize(welcomeSpan, 0, 4, 1.4f);
        streamingWelcomeTextView = new StreamingTextView(context);
        streamingWelcomeTextView.setTextSize(AndroidUtilities.dp(15));
        streamingWelcomeTextView.setTypeface(Theme.getAiTypeFaceRegular());
        streamingWelcomeTextView.setTextColor(Color.WHITE);
        streamingWelcomeTextView.setAnimatedText(welcomeSpan);
        welcomeLayout.addView(streamingWelcomeTextView, LayoutHelper.createLinear(-2, -2, Gravity.CENTER, 0, 24, 0, 0));

        RecyclerListView promptListView = new RecyclerListView(getContext());
        // Reverse layout puts position 0 at the right edge, which matches the right-to-left text.
        promptListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));
        promptListView.setAdapter(promptAdapter = new PromptAdapter(getContext()));
        LinearSnapHelper snapHelper = new LinearSnapHelper() {
            @Override
            protected RecyclerView.SmoothScroller createScroller(RecyclerView.LayoutManager layoutManager) {
                // Without a scroll-vector provider no scroller is made, and the snap helper cannot
                // smooth-snap.
                if (!(layoutManager instanceof RecyclerView.SmoothScroller.ScrollVectorProvider)) {
                    return null;
                }
                return new LinearSmoothScroller(context) {
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Milliseconds per pixel. At 480 dpi this gives about 0.31 ms per pixel,
                        // slower than the default scroller, so snapping glides.
                        return 150f / displayMetrics.densityDpi;
                    }
                };
            }
        };
        snapHelper.attachToRecyclerView(promptListView);
        // The 100dp side padding, drawn through because clipToPadding is off, lets the first and
        // last cards reach the center while their neighbours stay visible.
        promptListView.setPadding(AndroidUtilities.dp(100), 0, AndroidUtilities.dp(100), 0);
        promptListView.setClipChildren(false);
        promptListView.setClipToPadding(false);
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
                    // Gives the card's horizontal distance from the list center as a fraction of
                    // half the width, clamped to [-1, 1]. With width 1000 and a card centered at
                    // 750, offset is 0.5, so the card gets rotation 4°, scale 0.925 and alpha 0.7.
                    float offset = Math.max(-1f,
                            Math.min(1f, (float) ((child.getLeft() + child.getRight()) / 2 - centerX) / centerX));
                    // Below 0.05 the rotation is forced to 0, so the centered card stays flat.
                    if (Math.abs(offset) < 0.05f) {
                        child.setRotation(0f);
                    } else {
                        child.setRotation(8f * offset);
                    }
                    float scale = 1f - Math.abs(offset) * 0.15f;
                    float alpha = 1f - Math.abs(offset) * 0.6f;
                    child.setPivotX(child.getWidth() / 2f);
                    // Putting the pivot below the card, at 1.35 times its height, makes the
                    // rotation swing side cards along an arc instead of spinning them in place.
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
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    View snapView = snapHelper.findSnapView(recyclerView.getLayoutManager());
                    if (snapView == null) {
                        return;
                    }
                    int position = recyclerView.getLayoutManager().getPosition(snapView);
                    // The tap feedback fires only when a different card settles in the center. Any
                    // failure is swallowed so it cannot break scrolling.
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
        promptListView.post(() -> {
            // With more than two cards, it starts on the middle one so cards show on both sides.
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


    private void sendMessage(String msg) {
        sendMessage(msg, false);
    }

    private void sendMessage(String msg, boolean hasStyle) {
        // Ignores empty text and any send made while a reply is still pending.
        if (isLoadingForStream || TextUtils.isEmpty(msg)) return;
        isLoadingForStream = true;
        showSseErrorMessage = false;
        isStreaming = true;
        aiEnterView.setForceShowSendButton(true, true);
        chatListAdapter.updateRowsSafe();
        // The style is appended only for image requests. For "cat" with style "x", the text
        // becomes "cat - x", both in the local bubble and in what is sent.
        if (hasStyle && !TextUtils.isEmpty(selectedStyle)) {
            msg += " - " + selectedStyle;
        }
        processNewMessage(MessageConverter.createAiMessage(currentAccount, msg, false, true));
        // Sending pins the list to the bottom so the new message and its reply stay in view.
        isFollowingBottom = true;
        // Mode 1 turns on the support flag and mode 2 the image flag. Mode 0 sends a plain chat
        // message.
        getAiController().sendMessage(classGuid, getCurrentSessionId(), msg, toolsMode == 1, toolsMode == 2, getStartPage());
    }
}
