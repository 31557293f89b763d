/*
 * Shows a pill-shaped strip of up to four chat avatars above this view when a touch is held, and
 * lets the finger slide onto one to pick it. The host feeds touches through processTouch, using
 * the same coordinate space as getGlobalVisibleRect. On ACTION_DOWN the start point is recorded
 * and a delayed runnable is posted that refreshes the chats and shows the strip. MOVE events
 * enlarge and mark the cell under the finger. UP or CANCEL reports either a tap or the marked
 * cell's dialog to the Delegate, then reset hides the strip. fetchDialogs rebuilds both the shared
 * dialogs list and the strip's cells from MessagesController state for currentAccount.
 */
package ir.jallavan.rubinonew.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.collection.LongSparseArray;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ChatObject;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.UserConfig;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.AvatarDrawable;
import org.melriria.ui.Components.BackupImageView;
import org.melriria.ui.Components.CheckBox2;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;

public class RubinoSharePreview extends FrameLayout {
    /**
     * Side of one avatar slot and height of the strip; the corner radius and the frame sizes in
     * setMenuOffset are derived from it.
     */
    int height = 48;
    /**
     * Where the last ACTION_DOWN that armed the timer landed; isClick compares the release point
     * against it.
     */
    int startX = 0;
    int startY = 0;
    int imageHeight = 40;
    /**
     * (48 - 40) / 2 = 4 on every side, so a 40-wide avatar plus padding fills one 48 slot.
     */
    int padding = (height - imageHeight) / 2;
    /**
     * Caps both the chats kept by fetchDialogs and the strip width: 4 × 48 = 192.
     */
    int maxItemCount = 4;
    int currentAccount;
    private LinearLayout linearLayout;
    private FrameLayout frameLayout;
    private RecyclerListView listView;
    private Delegate delegate;
    private ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    private LongSparseArray<TLRPC.Dialog> dialogsMap = new LongSparseArray<>();
    /**
     * Posted 200 ms after ACTION_DOWN and cancelled on UP or CANCEL, so only a press held that
     * long opens the row, with the chats known by then (as the long press does).
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            loadItems();
            showPreview();
        }
    };
    /**
     * Of these callbacks only onLongPress acts: it refreshes the chats and makes listView visible.
     * onSingleTapUp consumes taps, and the rest decline their events.
     */
    GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            loadItems();
            listView.setVisibility(VISIBLE);
        }

        @Override
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
            return false;
        }
    });

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Builds frameLayout holding linearLayout. Clipping is turned off here and on the strip so
     * that cells scaled to 1.15 can draw past their bounds. The constructor ends with reset, so
     * the strip starts hidden even though its cells are already built.
     */
    public RubinoSharePreview(Context context, int currentAccount) {
        super(context);
        this.currentAccount = currentAccount;
        setClipChildren(false);
        setClipToPadding(false);
        frameLayout = new FrameLayout(context);

        listView = new RecyclerListView(context);
        // A radius of half the height (24 on a 48-tall bar) makes both ends fully round.
        Drawable drawable = Theme.createRoundRectDrawable(AndroidUtilities.dp(height / 2.0f), Theme.getColor(Theme.key_windowBackgroundWhite));

        linearLayout = new LinearLayout(context);
        linearLayout.setBackground(drawable);
        linearLayout.setClipChildren(false);
        linearLayout.setClipToPadding(false);
        frameLayout.addView(linearLayout);

        addView(frameLayout);
        setMenuOffset(0, 0);
        loadItems();
        reset();
    }

    /**
     * The outer frame is as wide as the strip plus x, twice the strip height plus y, and is pulled
     * up by y. The strip sits in its top-right corner, inset x from the right. Example: x = 10, y
     * = 20 gives a 202 × 116 frame with top margin -20, holding a 192 × 48 strip with right margin
     * 10.
     */
    public void setMenuOffset(int x, int y) {
        frameLayout.setLayoutParams(LayoutHelper.createFrame((maxItemCount * height) + x, height * 2 + y, Gravity.RIGHT | Gravity.TOP, 0, -y, 0, 0));
        linearLayout.setLayoutParams(LayoutHelper.createFrame(maxItemCount * height, height, Gravity.RIGHT | Gravity.TOP, 0, 0, x, 0));
    }


    /**
     * Returns early when no chats qualified, so an empty pill is never shown.
     */
    private void showPreview() {

        if (dialogs.size() == 0) {
            return;
        }

        if (linearLayout.getVisibility() != VISIBLE)
            linearLayout.setVisibility(VISIBLE);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns false and clears all state once the point leaves the hit area; otherwise it returns
     * true. While the strip is shown, the hit area is the whole frameLayout, including the space
     * above this view that setMenuOffset adds. While it is hidden, the hit area is only this view.
     */
    public boolean processTouch(int x, int y, int action) {

        Rect rect = new Rect();
        if (linearLayout.getVisibility() == VISIBLE)
            frameLayout.getGlobalVisibleRect(rect);
        else
            getGlobalVisibleRect(rect);

        if (!rect.contains(x, y)) {
            AndroidUtilities.cancelRunOnUIThread(runnable);
            reset();
            return false;
        }

        // Stops ancestors from taking over the gesture while the finger is inside; reset hands
        // that control back.
        requestDisallowInterceptTouchEvent(true);

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            AndroidUtilities.cancelRunOnUIThread(runnable);
            // A release within 4 of the start on both axes counts as a tap even if the strip is
            // open, so a selection is only reported after the finger has moved.
            if (isClick(startX, x, startY, y)) {
                if (delegate != null) {
                    delegate.onClick();
                }
            } else {
                // The first selected cell found wins. If no cell is selected, the release reports
                // nothing.
                if (linearLayout.getVisibility() == VISIBLE) {
                    for (int i = 0; i < linearLayout.getChildCount(); i++) {
                        View v = linearLayout.getChildAt(i);
                        if (v instanceof DialogInSharePreviewCell && v.isSelected()) {
                            if (delegate != null) {
                                delegate.onDialogSelected(((DialogInSharePreviewCell) v).currentDialog);
                            }
                            break;
                        }
                    }
                }
            }
            // The strip is hidden after every release, so the next DOWN arms the timer again.
            reset();
        }

        // Only arms the timer while the strip is hidden. A DOWN while it is open goes straight to
        // the selection pass below.
        if (action == MotionEvent.ACTION_DOWN && linearLayout.getVisibility() != VISIBLE) {

            this.startX = x;
            this.startY = y;
            AndroidUtilities.runOnUIThread(runnable, 200);
        }


        // Each cell is tested in turn, so at most the cells overlapping the point, or within 16 of
        // it vertically, end up selected.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && linearLayout.getVisibility() == VISIBLE) {
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View v = linearLayout.getChildAt(i);
                if (v instanceof DialogInSharePreviewCell) {
                    checkSelectedCell((DialogInSharePreviewCell) v, x, y);
                }
            }
        }
        return true;
    }

    /**
     * Parameters pair as (startX, x, startY, y). Example: moving 3 across and 5 down exceeds the 4
     * limit on Y, so it is not a tap.
     */
    private boolean isClick(float x1, float x2, float y1, float y2) {
        float differenceX = Math.abs(x1 - x2);
        float differenceY = Math.abs(y1 - y2);
        if (differenceX > AndroidUtilities.dp(4) || differenceY > AndroidUtilities.dp(4)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the View selected flag, not the checkbox, to mark the cell that processTouch reports on
     * release.
     */
    private boolean checkSelectedCell(DialogInSharePreviewCell cell, int x, int y) {

        Rect rect = new Rect();
        cell.getGlobalVisibleRect(rect);
        // Widens the hit zone vertically only: the finger may be up to 16 above or below the cell
        // and still select it. Horizontal edges stay exact.
        if (rect.contains(x, y) || rect.contains(x, y + AndroidUtilities.dp(16)) || rect.contains(x, y - AndroidUtilities.dp(16))) {
            cell.setScaleX(1.15f);
            cell.setScaleY(1.15f);
            cell.setSelected(true);
            return true;
        } else {
            cell.setScaleX(1f);
            cell.setScaleY(1f);
            cell.setSelected(false);
            return false;
        }

    }

    /**
     * Undoes the scaling and selection, then hides the strip. Cancelling a pending runnable is
     * left to the caller, as processTouch does before calling this.
     */
    public void reset() {
        requestDisallowInterceptTouchEvent(false);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View v = linearLayout.getChildAt(i);
            if (v instanceof DialogInSharePreviewCell) {
                v.setScaleX(1f);
                v.setScaleY(1f);
                v.setSelected(false);
            }
        }
        linearLayout.setVisibility(GONE);
    }

    public void loadItems() {
        fetchDialogs();
    }

    /**
     * The first dialogsForward entry is taken first and is not checked for self or duplicates. The
     * remaining slots are filled from getAllDialogs in order. Dialogs with folder_id 1 are
     * collected aside and appended afterwards, so they only fill slots the main list leaves free.
     */
    public void fetchDialogs() {
        int selfUserId = UserConfig.getInstance(currentAccount).clientUserId;
        dialogs.clear();
        dialogsMap.clear();
        if (!MessagesController.getInstance(currentAccount).dialogsForward.isEmpty()) {
            TLRPC.Dialog dialog = MessagesController.getInstance(currentAccount).dialogsForward.get(0);
            dialogs.add(dialog);
            dialogsMap.put(dialog.id, dialog);

        }

        ArrayList<TLRPC.Dialog> tDialogs = MessagesController.getInstance(currentAccount).getAllDialogs();
        ArrayList<TLRPC.Dialog> folderDialogs = new ArrayList<>();

        for (int i = 0; i < tDialogs.size(); i++) {
            // Only the main list counts toward the cap; folder dialogs gathered so far do not stop
            // the loop.
            if (dialogs.size() >= maxItemCount)
                break;
            TLRPC.Dialog dialog = tDialogs.get(i);
            if (!(dialog instanceof TLRPC.TL_dialog)) {
                continue;
            }
            // The low 32 bits pick the peer: positive for a user, negative for a chat. Dialogs
            // whose low part is 0, or whose high 32 bits equal 1, are skipped.
            int lower_id = (int) dialog.id;
            if (lower_id == selfUserId) {
                continue;
            }
            if (lower_id != 0 && (int) (dialog.id >> 32) != 1) {
                if (lower_id > 0) {
                    TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(lower_id);
                    if (user != null && user.support) {
                        continue;
                    } else {
                        if (dialog.folder_id == 1)
                            folderDialogs.add(dialog);
                        else
                            dialogs.add(dialog);
                        dialogsMap.put(dialog.id, dialog);
                    }
                } else {
                    TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-lower_id);
                    // Drops chats that cannot be resolved, that the account is not in, or
                    // gigagroups where the account has no admin rights.
                    if (chat == null || ChatObject.isNotInChat(chat) || chat.gigagroup && !ChatObject.hasAdminRights(chat)) {
                        continue;
                    }

                    // Drops channels the account neither created nor may post to. Megagroups are
                    // exempt from this check.
                    if ((ChatObject.isChannel(chat) && !chat.creator && (chat.admin_rights == null || !chat.admin_rights.post_messages)) && !chat.megagroup) {
                        continue;
                    } else {
                        if (dialog.folder_id == 1)
                            folderDialogs.add(dialog);
                        else
                            dialogs.add(dialog);
                        dialogsMap.put(dialog.id, dialog);
                    }
                }
            }
        }

        dialogs.addAll(folderDialogs);

        linearLayout.removeAllViews();
        // Example: 4 main dialogs plus 2 folder dialogs make 6 entries, but only the first 4
        // become cells, so the folder dialogs are not shown.
        int count = Math.min(maxItemCount, dialogs.size());
        for (int i = 0; i < count; i++) {
            DialogInSharePreviewCell sharePreviewCell = new DialogInSharePreviewCell(getContext());
            // Passing false leaves the cell's checkbox unticked.
            sharePreviewCell.setDialog((int) dialogs.get(i).id, false);
            linearLayout.addView(sharePreviewCell, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        }

    }

    /**
     * onClick fires for a release that counts as a tap. onDialogSelected receives the id stored in
     * the selected cell.
     */
    public interface Delegate {
        void onClick();

        void onDialogSelected(long did);
    }

    /**
     * A single avatar slot that reads imageHeight and padding from the outer instance. Users and
     * chats are looked up through UserConfig.selectedAccount, not the outer currentAccount. The
     * checkbox sits at the avatar's bottom-right and is drawn only when ticked, because
     * setDrawUnchecked is false.
     */
    public class DialogInSharePreviewCell extends FrameLayout {
        int accountNumber = UserConfig.selectedAccount;
        public BackupImageView userImageView;
        public Context mContext;
        private AvatarDrawable avatarDrawable = new AvatarDrawable();
        private CheckBox2 checkView;
        private TLRPC.User user;
        private int currentDialog;

        public DialogInSharePreviewCell(@NonNull Context context) {
            super(context);
            mContext = context;
            setClipChildren(false);
            setClipToPadding(false);
            FrameLayout imageHolder = new FrameLayout(context);
            userImageView = new BackupImageView(mContext);
            userImageView.setRoundRadius(AndroidUtilities.dp(imageHeight));
            imageHolder.addView(userImageView, LayoutHelper.createFrame(imageHeight, imageHeight, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
            addView(imageHolder, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, padding, padding, padding, padding));
            checkView = new CheckBox2(context, 18);
            checkView.setColor(Color.WHITE, Theme.key_windowBackgroundWhite, Theme.key_checkboxCheck);
            checkView.setDrawUnchecked(false);
            imageHolder.addView(checkView, LayoutHelper.createFrame(20, 20, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 2, 0));
            setSelected(false, false);
        }

        /**
         * A positive id loads a user avatar. Any other id is negated and loaded as a chat, with
         * user cleared. The account's own user goes through setImage with a null image location
         * and the 50_50 filter instead of setForUserOrChat. countText becomes the checkbox state.
         */
        public void setDialog(int dialog_id, boolean countText) {
            setSelected(false, false);
            if (dialog_id > 0) {
                user = MessagesController.getInstance(accountNumber).getUser(dialog_id);
                avatarDrawable.setInfo(user);
                if (user != null && user.self) {
                    userImageView.setImage(null, "50_50", avatarDrawable, user);
                } else {
                    userImageView.setForUserOrChat(user, avatarDrawable);
                }
            } else {
                user = null;
                TLRPC.Chat chat = MessagesController.getInstance(accountNumber).getChat(-dialog_id);
                avatarDrawable.setInfo(chat);
                userImageView.setForUserOrChat(chat, avatarDrawable);
            }

            currentDialog = dialog_id;
            setSelected(countText, false);
        }

        /**
         * This two-argument overload only ticks the checkbox. The View flag that processTouch
         * reads is set through the inherited one-argument setSelected.
         */
        public void setSelected(boolean selected, boolean animated) {
            checkView.setChecked(selected, animated);
        }
    }

}
