package ir.jallavan.ai.ui;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import syviRel.utilites.MessageConverter;
import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.AiListItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;
import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.ImageContent;
import ir.jallavan.ai.model.SessionObject;
import ir.jallavan.ai.model.Suggestion;
import ir.jallavan.ai.ui.components.TextWithShimmerView;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;
import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.BuildVars;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Cells.ChatActionCell;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.Bulletin;
import org.melriria.ui.Components.RecyclerAnimationScrollHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.SizeNotifierFrameLayout;
import org.melriria.ui.Components.chat.ChatListViewPaddingsAnimator;

public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate{

    private ChatListAdapter chatListAdapter;
    private RecyclerListView chatListView;

    private SessionObject sessionObject;

    private final ArrayList<Suggestion> suggestions = new ArrayList<>();

    private boolean loadingMoreMessages = false;
    private boolean showSseErrorMessage;
    private boolean isLoadingForStream;
    private MessageObject errorMessageObject;

    private final MessageColorsProvider resourcesProvider = new MessageColorsProvider();

    private final ArrayList<AiChatMessageCell> chatMessageCellsCache = new ArrayList<>();

    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private View scrimView;

    private String sessionId;


    private AiEnterView aiEnterView;
    private boolean fragmentOpened;
    private boolean invalidateChatListViewTopPadding = false;
    private SizeNotifierFrameLayout frameLayoutContainer;
    private int chatListViewPaddingTop;
    private ChatListViewPaddingsAnimator chatListViewPaddingsAnimator;
    private int welcomeDataReqId=-1;
    private AiListItemAnimator chatListItemAnimator;

    private ChatActivityTextSelectionHelper textSelectionHelper;
    private boolean isStreaming;
    private AiChatAdapter sideMenuAdapter;


    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        if (aiEnterView!=null) {
            aiEnterView.onDestroy();
        }
        // All seven observers are removed here. Any notification added to didReceivedNotification
        // needs a matching removal.
        getNotificationCenter().removeObserver(this, NotificationCenter.newStreamMsgReceived);
        getNotificationCenter().removeObserver(this, NotificationCenter.onStreamMsgUpdate);
        getNotificationCenter().removeObserver(this, NotificationCenter.onStreamMsgEnd);
        getNotificationCenter().removeObserver(this, NotificationCenter.onStreamMsgError);
        getNotificationCenter().removeObserver(this, NotificationCenter.sessionListNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.streamSessionCreated);
        getNotificationCenter().removeObserver(this, NotificationCenter.aiGeneratedImageLoaded);

        // Streaming is stopped on destroy so stream callbacks don't keep targeting this fragment.
        getAiController().stopStreaming();
        // welcomeDataReqId starts at -1, so a request is cancelled only if one was actually sent.
        if (welcomeDataReqId>0){
            getAiController().cancelRequest(welcomeDataReqId);
        }

        if (textSelectionHelper!=null){
            textSelectionHelper.clear();
        }
        Bulletin.removeDelegate(this);
    }

    private void invalidateChatListViewTopPadding() {
        // The flag collapses repeated calls into one invalidate until it is reset.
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
     * Top padding comes from chatListViewPaddingTop and bottom padding is a fixed 16dp. It does
     * nothing before the list exists.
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
        // A fixed dark colour is used regardless of the current theme.
        return Color.parseColor("#0C112A");
    }

    /**
     * A null sessionId counts as not the default session.
     */
    private boolean isDefaultSession() {
        return sessionId != null && sessionId.equals("Default");
    }

    private void updateVisibleRows() {
        updateVisibleRows(false);
    }

    // suppressUpdate: keep the cells' current message objects instead of rebinding them
    private void updateVisibleRows(boolean suppressUpdate) {
        if (chatListView == null) {
            return;
        }
        int count = chatListView.getChildCount();
        for (int a = 0; a < count; a++) {
            View view = chatListView.getChildAt(a);
            if (view instanceof AiChatMessageCell) {
                AiChatMessageCell cell = (AiChatMessageCell) view;
                // Selection and check state are cleared on every visible cell, whether or not it
                // is rebound.
                cell.setDrawSelectionBackground(false);
                cell.setCheckBoxVisible(false, true);
                cell.setChecked(false, false, true);
                // Deleted messages are not rebound.
                if (!cell.getMessageObject().deleted && !suppressUpdate) {
                    cell.setIsUpdating(true);
                    cell.setMessageObject(cell.getMessageObject(), cell.getCurrentMessagesGroup(), cell.isPinnedBottom(), cell.isPinnedTop());
                    cell.setIsUpdating(false);
                }
                // The scrim cell is left out so its pressed state is not changed.
                if (cell != scrimView) {
                    cell.setCheckPressed(true, false);
                }
                // Spoilers are suppressed while the list is scrolling or settling.
                cell.setSpoilersSuppressed(chatListView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
            } else if (view instanceof ChatActionCell) {
                ChatActionCell cell = (ChatActionCell) view;
                if (!suppressUpdate) {
                    cell.setMessageObject(cell.getMessageObject());
                }
                MessageObject messageObject = cell.getMessageObject();
                if (messageObject != null) {
                    // Action cell text is recomputed even when suppressUpdate is set.
                    messageObject.updateMessageText(null, null, null, null);
                }
                cell.setSpoilersSuppressed(chatListView.getScrollState() != RecyclerView.SCROLL_STATE_IDLE);
            }
        }
    }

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
                // Cached cells are reused first and removed from the cache so one cell is never
                // handed to two holders. The delegate is set on both paths because cached cells
                // may lack it.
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
         * Snapshots every row index before recomputing and does a full reload only when the layout
         * actually changed. That reload goes through notifyDataSetChanged(false), so it is never
         * animated.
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
         * Rows are laid out top to bottom as: one status row, then the messages, then the
         * load-more row. The status row is either the streaming placeholder or the error row,
         * never both, and streaming wins. For example, with a stream loading, 3 messages and more
         * loading, the rows are stream 0, messages 1 to 3 (messagesEndRow 4, exclusive), load-more
         * 4, and rowCount 5. Any row that is absent is -1.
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
         * The item animator is attached only when check is true and the fragment is opened;
         * otherwise it is removed so a full reload doesn't animate. Rows are recomputed before
         * notifying so getItemCount matches what RecyclerView sees. An exception from the reload
         * is logged and swallowed.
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

        /**
         * Like the other notify overrides, this animates only once fragmentBeginToShow is set. It
         * recomputes rows before calling super so the counts RecyclerView checks already include
         * the change.
         */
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
         * Matches by identity, not equality, and searches only the children on screen. It returns
         * the first match, or null when that message is scrolled off.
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

        /**
         * Type 1 is the shimmer placeholder. Every other type, including the error row's 3,
         * creates an AiChatMessageCell in onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            if (position==loadingStreamRow){
                return 1;
            }else if (position==errorMessageRow){
                return 3;
            }
            return  0;
        }

        /**
         * No row in this list is selectable.
         */
        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }
    }
    private class PromptAdapter extends RecyclerListView.SelectionAdapter {
        private Context context;
        public PromptAdapter(Context context) {
            this.context=context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            PromptView promptView=new PromptView(context);
            return new RecyclerListView.Holder(promptView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Guards against a position that no longer fits after suggestions shrank but before
            // the adapter was notified.
            if (position>=0 && position < suggestions.size()){
                Suggestion suggestion = suggestions.get(position);
                if (suggestion!=null){
                    PromptView promptView=(PromptView) holder.itemView;
                    promptView.setData(suggestion.text,suggestion.icon_url);
                }
            }
        }

        @Override
        public int getItemCount() {
            return suggestions.size();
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
            // A new stream message is taken only while the placeholder is shown. The flag is
            // cleared before processNewMessage so any row layout computed from then on drops the
            // placeholder row.
            if (msg !=null && isLoadingForStream) {
                isLoadingForStream=false;
                processNewMessage( msg);
            }
        }else if (id == NotificationCenter.onStreamMsgUpdate) {
            // Updates arriving after the stream ended are ignored. If the streamed cell is off
            // screen, nothing is relaid out.
            if (!isStreaming) {
                return;
            }
            Object arg =args[0];
            if (arg instanceof MessageObject){
                MessageObject msg = (MessageObject) arg;
                View view = chatListAdapter.invalidateRowWithMessageObject(msg);
                if (view != null) {
                    view.addOnLayoutChangeListener(streammingLayoutChangeListener);
                }
            }
        }else if (id == NotificationCenter.onStreamMsgEnd || id == NotificationCenter.onStreamMsgError) {
            // The isStreaming guard makes end and error handling run once per stream even if both
            // notifications arrive.
            if (!isStreaming){
                return;
            }
            isStreaming= false;
            if (id == NotificationCenter.onStreamMsgError){
                // The placeholder flag must be cleared before updateRowsSafe. Otherwise
                // updateRowsInternal keeps the stream row and never lays out the error row.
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
                sideMenuAdapter.updateItems(sessionsList, saveScrollPositionRunnable);
            }

        }else if (id == NotificationCenter.streamSessionCreated){
            SessionObject session = (SessionObject) args[0];
            // A created session is adopted only while on the "Default" session, so a session the
            // user already picked is not replaced.
            if (session!=null && isDefaultSession()){
                sessionObject=session;
                sessionId=session.session_id;
            }

        }else if (id == NotificationCenter.aiGeneratedImageLoaded) {
            String imageTaskId = (String) args[0];
            if (TextUtils.isEmpty(imageTaskId)) {
                return;
            }
            // Does not stop at the first match; every visible cell showing the same task_id is
            // refreshed.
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

                // forceUpdate is set before the reset so the cell does not keep its cached layout
                // for the same message object.
                cell.getMessageObject().forceUpdate = true;
                // Resets the messageObject (recalculates layout) to finalize the new image size
                cell.forceResetMessageObject();
                cell.requestLayout();

                // The position is -1 for a child that is being removed, and notifying it would
                // target the wrong row.
                int position = chatListView.getChildAdapterPosition(child);
                if (position >= 0) {
                    chatListAdapter.notifyItemChanged(position);
                }
            }
        }
    }

    /**
     * The error message object is built once and reused for every later error. Each call only
     * re-enables the error row.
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
}
