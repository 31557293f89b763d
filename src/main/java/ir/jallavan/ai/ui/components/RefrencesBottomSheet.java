/*
 * Shows a bottom sheet listing references, one row per entry, each with the source channel's
 * avatar and title and a one-line preview of the referenced message. The constructor builds a
 * vertical container holding a title and a RecyclerListView whose adapter reads the shared
 * references list by position. When a row is bound, it looks up its channel among the core's
 * cached objects. It then posts a message load to the stage queue and writes the text back on the
 * UI thread only if the row still holds the same reference. Tapping a channel-message row opens
 * that chat at the message, and tapping any row dismisses the sheet.
 */
package ir.jallavan.ai.ui.components;

import static org.melriria.messenger.AndroidUtilities.dp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import syviRel.ServiceLocator;
import syviRel.proxy.IdStorage;
import syviRel.utilites.ChatConverter;
import syviRel.utilites.MessengerLinkHandler;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.model.ChannelOpenSource;
import ir.aaap.messengercore.model.ChatAbsObject;
import ir.aaap.messengercore.model.ChatType;
import ir.aaap.messengercore.model.Message;
import ir.jallavan.ai.model.Reference;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ImageLocation;
import org.melriria.messenger.Utilities;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.AvatarDrawable;
import org.melriria.ui.Components.BackupImageView;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ViewHelper;

public class RefrencesBottomSheet extends BottomSheet {
    private final int currentAccount;
    /**
     * Held by reference, not copied; the adapter reads its size and items directly, so later
     * changes to the list appear only after the adapter is notified.
     */
    private final ArrayList<Reference> references;

    /**
     * Used inside each row to reach the core for message lookups and loading.
     */
    private final BaseFragment parentFragment;

    public RefrencesBottomSheet(BaseFragment fragment, int account, ArrayList<Reference> references) {
        super(fragment.getContext(), true);
        Context context = fragment.getContext();

        this.references = references;
        this.currentAccount = account;
        this.parentFragment = fragment;

        //init container
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // The background and padding calls below act on containerView, so it has to be assigned
        // first.
        containerView = container;

        setBackgroundColor(Color.parseColor("#2B3769"));
        containerView.setBackgroundDrawable(shadowDrawable);
        // The top padding is the sheet's own top background padding plus 8dp less one pixel; the
        // bottom gets a plain 8dp.
        containerView.setPadding(backgroundPaddingLeft, backgroundPaddingTop + AndroidUtilities.dp(8) - 1, backgroundPaddingLeft, AndroidUtilities.dp(8));


        TextView titleTextView = ViewHelper.createAiTextView(context, 20, Color.WHITE);
        titleTextView.setText("منابع");
        container.addView(titleTextView, LayoutHelper.createLinear(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 16, 0, 0));

        RecyclerListView topicListView = new RecyclerListView(context);
        topicListView.setLayoutManager(new LinearLayoutManager(context));
        // Only taps on a ReferenceView do anything, and only ChannelMessage references navigate;
        // other reference types, and rows with no reference, just close the sheet.
        topicListView.setOnItemClickListener((view, position) -> {
            if (view instanceof ReferenceView referenceView) {
                Reference reference = (referenceView).reference;
                if (reference != null) {
                    if (reference.type == Reference.ReferenceType.ChannelMessage) {
                        MessengerLinkHandler
                                .getInstance(account)
                                .openChat(fragment, reference.channel_guid, ChatType.Channel, reference.getMessageId(), true, false, ChannelOpenSource.RUBI);
                    }
                }
                dismiss();
            }
        });
        container.addView(topicListView, LayoutHelper.createLinear(-1, -2, Gravity.CENTER, 0, 20, 0, 0));

        Adapter adapter = new Adapter(context);
        topicListView.setAdapter(adapter);
        // The list is complete before the adapter is attached, so a single full refresh is enough;
        // nothing here updates it later.
        adapter.notifyDataSetChanged();

        setDimBehind(true);
    }

    private class Adapter extends RecyclerListView.SelectionAdapter {
        private final Context mContext;

        public Adapter(Context context) {
            this.mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ReferenceView referenceView = new ReferenceView(mContext);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            // Each row gets 16dp side margins and 8dp below, spacing rows from each other and from
            // the sheet edges.
            params.setMargins(dp(16), 0, dp(16), dp(8));
            referenceView.setLayoutParams(params);
            return new RecyclerListView.Holder(referenceView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            View itemView = holder.itemView;
            ((ReferenceView) itemView).setData(references.get(position));
        }

        @Override
        public int getItemCount() {
            return references.size();
        }
    }

    @SuppressLint("ViewConstructor")
    private class ReferenceView extends FrameLayout {
        private Reference reference;
        private Runnable messageLoaderRunnable = null;
        private final TextView titleTextView;
        private final TextView messageTextView;
        private final AvatarDrawable avatarDrawable;
        private final BackupImageView avatarPhoto;

        public ReferenceView(Context context) {
            super(context);

            // Translucent card: white at alpha 51 of 255, about 20% opacity, with 8dp rounded
            // corners.
            setBackground(Theme.createRoundRectDrawable(dp(8), ColorUtils.setAlphaComponent(Color.WHITE, 51)));
            setPadding(dp(8), dp(4), dp(8), dp(4));

            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);

            avatarDrawable = new AvatarDrawable();
            avatarPhoto = new BackupImageView(context);
            avatarPhoto.setRoundRadius(dp(21));
            addView(avatarPhoto, LayoutHelper.createFrame(44, 44, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

            titleTextView = ViewHelper.createAiTextView(context, 11, ColorUtils.setAlphaComponent(Color.WHITE, 204));
            titleTextView.setMaxLines(1);
            titleTextView.setGravity(Gravity.RIGHT);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            container.addView(titleTextView, LayoutHelper.createLinear(-1, -2, Gravity.RIGHT));

            messageTextView = ViewHelper.createAiTextView(context, 13, Color.WHITE);
            messageTextView.setMaxLines(1);
            messageTextView.setGravity(Gravity.RIGHT);
            messageTextView.setEllipsize(TextUtils.TruncateAt.END);
            container.addView(messageTextView, LayoutHelper.createLinear(-1, -2, Gravity.RIGHT, 0, 0, 0, 0));

            // The 44dp avatar sits on the right edge, and this 52dp right margin leaves 8dp
            // between it and the text column.
            addView(container, LayoutHelper.createFrame(-1, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 52, 0));
        }

        /**
         * Runs on every bind, including when a recycled row switches to another reference, so it
         * first drops any pending load and empties both texts.
         */
        public void setData(Reference reference) {
            this.reference = reference;

            if (messageLoaderRunnable != null) {
                // This drops a load still waiting on the stage queue; a load that has already
                // started can still call back, which the identity check further down handles.
                Utilities.stageQueue.cancelRunnable(messageLoaderRunnable);
            }
            titleTextView.setText("");
            messageTextView.setText("");

            if (reference == null) return;

            ChatAbsObject chatAbsObject = ServiceLocator
                    .getInstance(currentAccount)
                    .getCoreMainClass()
                    .getAbsInstant(reference.channel_guid);

            // If the channel is not among the core's cached objects, avatar and title are not set
            // on this bind, though the message may still load.
            if (chatAbsObject != null) {
                // A TL_channel is built only to feed the avatar and image helpers; its id is the
                // negation of the dialog id generated from the channel guid, and the channel's
                // info is copied onto it.
                long id = (int) IdStorage.getInstance().generateNegativeDialogId(chatAbsObject.object_guid);
                TLRPC.Chat chat = new TLRPC.TL_channel();
                chat.id = (int) -id;
                ChatConverter.setAbsInfoForChannelGroup(chat, chatAbsObject);

                avatarDrawable.setInfo(chat);
                avatarPhoto.setImage(ImageLocation.getForChat(chat, 1), "32_32", avatarDrawable, null);

                // A null title leaves the title empty.
                if (chatAbsObject.title != null) {
                    titleTextView.setText(chatAbsObject.title);
                }
            }

            long messageId = reference.getMessageId();
            // A message is only fetched for a positive message id and a non-empty channel guid.
            // Otherwise the message line stays empty.
            if (messageId > 0 && !TextUtils.isEmpty(reference.channel_guid)) {
                // The load runs on the stage queue; onDidLoad then reads the message from the
                // core's cache by guid and id, and nothing is shown if it is absent.
                messageLoaderRunnable = () ->
                        parentFragment.getCoreMainClass().loadMessageForChat(reference.channel_guid, messageId, new LoadListener<Integer>() {
                            @Override
                            public void onDidLoad(Integer integer) {
                                Message message = parentFragment
                                        .getCoreMainClass()
                                        .getMessageInstant(reference.channel_guid, messageId);

                                if (message == null) return;

                                // The text view is touched only on the UI thread.
                                AndroidUtilities.runOnUIThread(() -> {
                                    // If the row was rebound meanwhile, this result belongs to the
                                    // old reference and is dropped, so a recycled row never shows
                                    // another reference's message.
                                    if (ReferenceView.this.reference != reference) return;
                                    // Newlines are replaced before display because the view allows
                                    // only one line.
                                    messageTextView.setText(AndroidUtilities.replaceNewLines(message.text));
                                });
                            }

                            // Errors are ignored, so the message line stays empty.
                            @Override
                            public void onError(Exception e) {

                            }
                        });

                // The runnable is kept in the field so the next setData can cancel it.
                Utilities.stageQueue.postRunnable(messageLoaderRunnable);
            }
        }
    }
}
