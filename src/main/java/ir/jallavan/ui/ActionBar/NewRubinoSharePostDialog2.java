/*
 * A bottom sheet that lets the user pick chats in a three-column grid and send them a post or a
 * story, with an optional comment typed below. The constructor builds the whole view tree: a
 * search header, the grid, a row of post actions, and a send panel that slides in once at least
 * one chat is chosen. Two adapters feed the same grid. Typing in the search box swaps the grid to
 * the search adapter, clearing it swaps back, and topBeforeSwitch carries the scroll offset across
 * each swap. Both adapters read selectedDialogs when binding cells, and send() walks it when the
 * done button is pressed. Notification observers for chat reloads and for sent posts or stories
 * are added and removed at set points, so each one fires at most once per registration.
 */
package ir.jallavan.ui.ActionBar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import syviRel.ServiceLocator;
import syviRel.proxy.IdStorage;
import syviRel.utilites.ToastiLikeSnack;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import io.reactivex.observers.DisposableObserver;

import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject;
import ir.velsavan.iptv.UIView.FrameLayoutLikeLinear;
import ir.velsavan.iptv.fragment.AddStoryFragment;
import ir.velsavan.iptv.fragment.rubino.NewDialogInSharePostCell;
import ir.velsavan.iptv.fragment.rubino.PostCommentInSharePostCell;
import ir.velsavan.iptv.fragment.rubino.RubinoController;
import ir.velsavan.iptv.fragment.rubino.SharePostToStoryCell;
import ir.velsavan.iptv.helper.DimensionHelper;
import ir.velsavan.iptv.helper.RtlGridLayoutManager;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.model.RubinoStoryData;
import ir.velsavan.iptv.model.StoryObject;
import ir.velsavan.iptv.model.WidgetStoryObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.ChatObject;
import org.melriria.messenger.ContactsController;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.MessagesStorage;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.SendMessagesHelper;
import org.melriria.messenger.UserConfig;
import org.melriria.messenger.Utilities;
import org.melriria.tgnet.TLObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Adapters.SearchAdapterHelper;
import org.melriria.ui.Components.EditTextBoldCursor;
import org.melriria.ui.Components.EmptyTextProgressView;
import org.melriria.ui.Components.ForegroundColorSpanThemable;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.ShareAlert;
import org.melriria.ui.Components.ViewHelper;
import org.melriria.ui.GroupCreateActivity;

/**
 * Receives NotificationCenter events so it can refill the chat list once dialogs are loaded and
 * show one toast after a post or story is sent.
 */
public class NewRubinoSharePostDialog2 extends BottomSheet implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Account index passed to every per-account singleton used here, so all lookups and sends go
     * to the same account.
     */
    private final int currentAccount;

    private View line;

    private RtlGridLayoutManager layoutManager;

    private EmptyTextProgressView searchEmptyView;
    /**
     * Chats the user has ticked, keyed by dialog id. Both adapters check this map when binding, so
     * a ticked chat stays ticked after switching between the full list and search results.
     */
    private LongSparseArray<TLRPC.Dialog> selectedDialogs = new LongSparseArray<>();

    /**
     * Stays 0 unless the account may act on stories. It is then sharePostType when a post is
     * given, or shareStoryType when only a story is given. The chat adapter compares it to
     * sharePostType to decide its item count.
     */
    private int type = 0;

    /**
     * Non-null while a sent toast is waiting to run. A second sent notification in that window
     * schedules nothing more.
     */
    private Runnable lastToastRunnable;

    private final FrameLayout frameLayoutTop;

    /**
     * Starts at -1 rather than 0, so the first updateDownButton() call from the constructor, with
     * nothing selected, counts as a change from non-empty to empty and puts both bottom panels
     * into their starting states.
     */
    private int lastSelectedCount = -1;

    private static int shareStoryType = 2;

    private static int sharePostType = 1;


    private final Drawable shadowDrawable;

    private final ShareSearchAdapter searchAdapter;
    private final RecyclerListView listView;
    private final ShareDialogsAdapter listAdapter;

    private final TextView doneTextView;
    private final EditTextBoldCursor searchTextView;
    private final View shadow2;
    private final LinearLayout sendMessageContainer;
    private final PostCommentInSharePostCell commentView;
    private final RubinoNewPostObject postObject;
    private final LinearLayout buttonsContainer;
    private final StoryObject storyObject;
    /**
     * Disposed in dismiss() when set.
     */
    private DisposableObserver<Integer> loadDiaologdisposable;
    /**
     * When true, dismiss() leaves the sent observers registered so the later sent event can still
     * show its toast. send() and the add-to-story button set it.
     */
    private boolean keepSentObservers;

    /**
     * scrollOffsetY is the distance from the container top to the visible top of the sheet, which
     * follows the first grid row. topBeforeSwitch holds the value from getCurrentTop() taken just
     * before the adapter switches, and -1000 means nothing is saved.
     */
    private int scrollOffsetY, topBeforeSwitch;

    /**
     * Either postObject or storyObject is expected to be non-null. The post takes precedence in
     * type, in the thumbnail shown next to the comment, and in what send() sends.
     */
    public NewRubinoSharePostDialog2(int currentAccount, final Context context, RubinoNewPostObject postObject, StoryObject storyObject) {
        super(context, true);
        this.currentAccount = currentAccount;
        // Asks the core class to fill its chat map from the database when needed, before the
        // adapters below read chats and dialogs.
        ServiceLocator.getInstance(currentAccount).getCoreMainClass().initChatMapFromDbIfNeeded();
        // mutate() gives this drawable its own state, so the color filter set next does not tint
        // other users of the same resource.
        shadowDrawable = context.getResources().getDrawable(R.drawable.sheet_shadow_round).mutate();
        shadowDrawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_dialogBackground), PorterDuff.Mode.MULTIPLY));
        searchAdapter = new ShareSearchAdapter(context);
        this.postObject = postObject;
        this.storyObject = storyObject;
        // Without the story permission, type stays 0 whatever objects are given, so the grid gets
        // no extra slot.
        if (AccountInstance.getInstance(currentAccount).getRubinoCore().hasPermissionStoryActions()) {

            if (postObject != null) {
                type = sharePostType;
            } else if (storyObject != null) {
                type = shareStoryType;
            }

        }

        // Root of the sheet. It measures itself from the item count, draws the rounded background
        // at the current scroll offset, and closes the sheet on taps above that offset.
        containerView = new FrameLayout(context) {

            private boolean ignoreLayout = false;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // A touch that starts above the visible top of the sheet, in the dimmed area,
                // closes it and is consumed so the list never sees it. Nothing happens while
                // scrollOffsetY is 0.
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    if (scrollOffsetY != 0 && ev.getY() < scrollOffsetY) {
                        dismiss();
                        return true;
                    }
                }
                return super.onInterceptTouchEvent(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // Once dismissal has begun, touches reaching the container are no longer handled.
                return !isDismissed() && super.onTouchEvent(e);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Height is reduced by the status bar on API 21 and up.
                int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
                if (Build.VERSION.SDK_INT >= 21) {
                    availableHeight -= AndroidUtilities.statusBarHeight;
                }

                int padding;

                // at least three rows of items are reserved
                int itemCount = Math.max(searchAdapter.getItemCount(), listAdapter.getItemCount());
                // Example: 10 items give ceil(10 / 3.0) = 4 rows, so 48dp + 400dp plus the
                // background padding. 20 items give 7 rows, so 48dp + 700dp.
                int height = AndroidUtilities.dp(48) + Math.max(3, (int) Math.ceil(itemCount / 3.0f)) * AndroidUtilities.dp(100) + backgroundPaddingTop;
                // If the content fits, the list keeps no top padding and the sheet is only as tall
                // as its rows. Otherwise the top padding pushes the first row down so the sheet
                // opens partly: with 2000px available, 2000 - 2000/5*3 = 800, plus dp(8), so about
                // two fifths of the height sits empty above the grid.
                if (height < availableHeight) {
                    padding = 0;
                } else {
                    padding = availableHeight - (availableHeight / 5 * 3) + AndroidUtilities.dp(8);
                }
                // Fixed bottom padding leaves room for the send panel or the action row that
                // overlay the bottom of the list.
                int bottomPadding = AndroidUtilities.dp((100));
                if (listView.getPaddingTop() != padding || listView.getPaddingBottom() != bottomPadding) {
                    // setPadding would call requestLayout while measuring. The flag makes the
                    // overridden requestLayout ignore that call so measuring does not schedule
                    // another layout pass.
                    ignoreLayout = true;
                    listView.setPadding(AndroidUtilities.dp(6), padding, AndroidUtilities.dp(6), bottomPadding);
                    ignoreLayout = false;
                }
                // The sheet never grows past the available height. Longer lists scroll inside it.
                height = Math.min(height, availableHeight);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);
                // After each layout, the header, handle and empty view are moved to follow the
                // grid's first row.
                updateLayout();
            }

            @Override
            public void requestLayout() {
                // Set only during the padding change in onMeasure.
                if (ignoreLayout) {
                    return;
                }
                super.requestLayout();
            }

            @Override
            protected void onDraw(Canvas canvas) {
                int top = scrollOffsetY;
                // The background starts backgroundPaddingTop above scrollOffsetY, so its rounded
                // top edge and shadow move with the first row as the grid scrolls.
                shadowDrawable.setBounds(0, top - backgroundPaddingTop, getMeasuredWidth(), getMeasuredHeight());
                shadowDrawable.draw(canvas);
            }
        };
        // Without this, a FrameLayout skips onDraw and the background above would never be drawn.
        containerView.setWillNotDraw(false);
        containerView.setPadding(backgroundPaddingLeft, 0, backgroundPaddingLeft, 0);

        // Small rounded bar, 32 by 2 dp, centred near the top. updateLayout moves it with the
        // sheet.
        line = new View(context);
        line.setBackgroundDrawable(Theme.createRoundRectDrawable(AndroidUtilities.dp(2), Theme.getColor(Theme.key_dialogTextBlack)));
        containerView.addView(line, LayoutHelper.createFrame(32, 2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 16, 0, 0));


        {
            // Header holding the search field and the hidden add-group button. It is translated by
            // scrollOffsetY so it stays on top of the grid.
            frameLayoutTop = new FrameLayout(context);
            frameLayoutTop.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches on the header are consumed so they do not fall through to the grid
                    // underneath.
                    return true;
                }
            });

            FrameLayout searchLayout = new FrameLayout(context);
            searchLayout.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), Theme.getColor(Theme.key_windowBackgroundGray)));
            ImageView searchImageView = new ImageView(context);
            searchImageView.setImageResource(R.drawable.menu_search);
            searchImageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoGrayColor), PorterDuff.Mode.SRC_ATOP));
            searchImageView.setScaleType(ImageView.ScaleType.CENTER);
            searchImageView.setPadding(AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2));
            searchLayout.addView(searchImageView, LayoutHelper.createFrame(32, 32, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 4, 0));
            // Clear button on the left of the search field. afterTextChanged shows it only while
            // there is text.
            ImageView imageViewClose = new ImageView(context);
            imageViewClose.setImageDrawable(context.getResources().getDrawable(R.drawable.rubino_canvas_close));
            imageViewClose.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_rubinoGrayColor), PorterDuff.Mode.SRC_ATOP));
            imageViewClose.setPadding(AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2));
            imageViewClose.setVisibility(View.GONE);
            searchLayout.addView(imageViewClose, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.CENTER_VERTICAL));
            imageViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Emptying the field fires afterTextChanged, which switches the grid back to
                    // the chat list.
                    if (searchTextView != null) {
                        searchTextView.setText("");
                    }
                }
            });
            searchTextView = new EditTextBoldCursor(context);
            // The hint is read through LocaleController with the key "ShareSendTo" and the
            // resource for the search label.
            searchTextView.setHint(LocaleController.getString("ShareSendTo", R.string.rubinoSearch));
            searchTextView.setMaxLines(1);
            searchTextView.setSingleLine(true);
            searchTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            searchTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            searchTextView.setBackgroundDrawable(null);
            searchTextView.setHintTextColor(Theme.getColor(Theme.key_dialogTextHint));
            searchTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            searchTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            searchTextView.setCursorColor(Theme.getColor(Theme.key_dialogTextBlack));
            searchTextView.setCursorSize(AndroidUtilities.dp(12));
            searchTextView.setCursorWidth(1.5f);
            searchTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
            searchTextView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));

            searchLayout.addView(searchTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 48, 0, 44, 0));
            frameLayoutTop.addView(searchLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.CENTER_VERTICAL, 16, 0, 16, 0));

            // Button to start a new group. It is set to GONE below, and when clicked it opens the
            // group screen and closes the sheet.
            ImageView addGroupView = new ImageView(context);
            addGroupView.setImageResource(R.drawable.rubino_add_group);
            addGroupView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_dialogTextBlack), PorterDuff.Mode.MULTIPLY));
            addGroupView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(12));
            addGroupView.setBackground(Theme.createCircleDrawable(44, Theme.getColor(Theme.key_windowBackgroundGray)));


            addGroupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    ApplicationLoader.applicationActivity.presentFragment(new GroupCreateActivity(args));
                    dismiss();
                }
            });
            // Placed on the left in right-to-left layouts and on the right otherwise.
            frameLayoutTop.addView(addGroupView, LayoutHelper.createFrame(40, 40, Gravity.CENTER_VERTICAL | (LocaleController.isRTL ? Gravity.LEFT : Gravity.RIGHT), 16, 0, 16, 0));
            addGroupView.setVisibility(View.GONE);

            searchTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The whole current text is read from the field rather than from the Editable
                    // argument. Every edit then calls searchDialogs, which returns early when the
                    // text has not changed.
                    String text = searchTextView.getText().toString();
                    if (text.length() != 0) {
                        imageViewClose.setVisibility(View.VISIBLE);
                        // On the first character, the current offset is saved before switching to
                        // search results. updateSearchResults later scrolls back to it once
                        // results arrive.
                        if (listView.getAdapter() != searchAdapter) {
                            topBeforeSwitch = getCurrentTop();
                            listView.setAdapter(searchAdapter);
                            searchAdapter.notifyDataSetChanged();
                        }
                        if (searchEmptyView != null) {
                            searchEmptyView.setText(LocaleController.getString("NoResult", R.string.NoResult));
                        }
                    } else {
                        imageViewClose.setVisibility(View.GONE);
                        if (listView.getAdapter() != listAdapter) {
                            // The offset is read while the search adapter is still attached, and
                            // the chat list is then scrolled so its first row sits at that same
                            // offset. With top = 120 the list is scrolled to item 0 at offset
                            // -120. Nothing is scrolled when top is 0 or negative, including the
                            // -1000 returned when there are no children.
                            int top = getCurrentTop();
                            searchEmptyView.setText(LocaleController.getString("NoChats", R.string.NoChats));
                            listView.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                            if (top > 0) {
                                layoutManager.scrollToPositionWithOffset(0, -top);
                            }
                        }
                    }
                    if (searchAdapter != null) {
                        // Runs for empty text too, which clears results and resets the search id.
                        searchAdapter.searchDialogs(text);
                    }
                }
            });
        }

        listView = new RecyclerListView(context);
        // Tag value read elsewhere in the app.
        listView.setTag(13);
        listView.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), AndroidUtilities.dp(8));
        listView.setClipToPadding(false);
        // Three-column grid, matching the row estimate in onMeasure.
        layoutManager = new RtlGridLayoutManager(getContext(), 3);
        listView.setLayoutManager(layoutManager);
        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(false);
        // Placed 72dp below the top, under the handle and the 64dp header that starts 16dp down.
        // The layout params are replaced a few lines later with WRAP_CONTENT height and the same
        // gravity and margins.
        containerView.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 0, 72, 0, 0));


        listAdapter = new ShareDialogsAdapter(context);
        listView.setAdapter(listAdapter);
        FrameLayout.LayoutParams layoutParams = LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 0, 72, 0, 0);
        listView.setLayoutParams(layoutParams);


        listView.setGlowColor(Theme.getColor(Theme.key_dialogScrollGlow));
        // Clicks toggle the tapped chat in selectedDialogs. Negative positions, slots with no
        // dialog, and dialogs for which IdStorage returns no id are ignored without changing
        // anything.
        listView.setOnItemClickListener((view, position) -> {
            if (position < 0) {
                return;
            }
            TLRPC.Dialog item;
            // The item is taken from whichever adapter is currently attached, since positions
            // differ between the chat list and search results.
            if (listView.getAdapter() == listAdapter) {
                item = listAdapter.getItem(position);
            } else {
                item = searchAdapter.getItem(position);
            }
            if (item == null) {
                return;
            }
            if (IdStorage.getInstance().getDialogId(item.id) == null) {
                return;
            }

            // A cell is always a NewDialogInSharePostCell here, because both adapters report view
            // type 0 for every position.
            NewDialogInSharePostCell cell = (NewDialogInSharePostCell) view;
            if (selectedDialogs.indexOfKey(item.id) < 0) {
                selectedDialogs.put(item.id, item);
                cell.setSelected(true, true);
            } else {
                selectedDialogs.remove(item.id);
                cell.setSelected(false, true);
            }
            // Updated after every toggle so the send panel appears on the first selection and
            // disappears when the last one is removed.
            updateDownButton();
        });

        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Each scroll step moves the header, handle and empty view to track the first row.
                updateLayout();
            }
        });

        // Shown by the list when the adapter is empty. The text switches between "NoChats" and
        // "NoResult" as the adapter changes, and it is translated with the header so it stays
        // below it.
        searchEmptyView = new EmptyTextProgressView(context);
        searchEmptyView.setShowAtCenter(true);
        searchEmptyView.showTextView();
        searchEmptyView.setText(LocaleController.getString("NoChats", R.string.NoChats));
        listView.setEmptyView(searchEmptyView);
        containerView.addView(searchEmptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 0, 64, 0, 0));


        // Added after the list so it draws above the list and receives touches first.
        containerView.addView(frameLayoutTop, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 64, Gravity.LEFT | Gravity.TOP, 0, 16, 0, 0));


        // Row of post actions: copy link, share, and add to story. It is only added to the sheet
        // when a post is given, although its children are built either way.
        buttonsContainer = new LinearLayout(context);
        buttonsContainer.setOrientation(LinearLayout.VERTICAL);
        buttonsContainer.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
        if (postObject != null) {
            containerView.addView(buttonsContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));

        }
        buttonsContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes touches so taps between the buttons do not reach the grid below.
                return true;
            }
        });
        View buttonsDivider = new View(context);
        buttonsDivider.setBackgroundColor(Theme.getColor(Theme.key_rubinoGrayColor));
        buttonsDivider.setAlpha(.2f);
        buttonsContainer.addView(buttonsDivider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1, Gravity.TOP | Gravity.LEFT));
        FrameLayoutLikeLinear buttonsContainerInner = new FrameLayoutLikeLinear(context);
        buttonsContainer.addView(buttonsContainerInner, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        buttonsContainerInner.addView(new ButtonView(context, R.drawable.rubino_link_copy, LocaleController.getString(R.string.link_copy), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postObject != null) {
                    // The first flag chooses copying over sharing. The share button below passes
                    // false for it.
                    RubinoController.getInstance(currentAccount).shareOrCopyPost(true, false, ApplicationLoader.applicationActivity.mainCompositeDisposable, postObject);
                }
            }
        }));
        buttonsContainerInner.addView(new ButtonView(context, R.drawable.rubino_share, LocaleController.getString(R.string.rubinoShare), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postObject != null) {
                    RubinoController.getInstance(currentAccount).shareOrCopyPost(false, false, ApplicationLoader.applicationActivity.mainCompositeDisposable, postObject);
                }
            }
        }));
        buttonsContainerInner.addView(new ButtonView(context, R.drawable.rubino_add_to_story, LocaleController.getString(R.string.rubinoSharePostToStory), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (postObject == null) {
                    return;
                }
                // Uses the photo currently shown in the post's slider. The add-to-story flow is
                // refused with a toast when that photo's downloaded file is not on disk.
                int index = postObject.getPhotoSlideObject().getCurrentIndex();
                PhotoViewerObject object = (PhotoViewerObject) postObject.getPhotoSlideObject().getPhotos().get(index);
                String fileName = object.getDownloadFile().getPath();

                if (!new File(fileName).exists()) {
                    ToastiLikeSnack.showL(context, LocaleController.getString(R.string.rubinoSharePostError));
                    return;
                }
                WidgetStoryObject widgetStoryObject = new WidgetStoryObject();
                widgetStoryObject.type = WidgetStoryObject.WidgetTypeEnum.Post;
                widgetStoryObject.rubinoPostObject = postObject;
                // The story editor gets the post as a widget and the story aspect ratio from
                // DimensionHelper.
                ApplicationLoader.applicationActivity.presentFragment(new AddStoryFragment(false, widgetStoryObject, DimensionHelper.getStoryHWRatio()));
                // Set before dismiss() so the sent observers survive and a toast can follow if the
                // story is later sent.
                keepSentObservers = true;
                dismiss();
            }
        }));

        // Send panel with a divider, the comment cell and the done button. It overlays the bottom
        // of the sheet. updateDownButton slides it in once a chat is selected and swaps it with
        // the action row.
        sendMessageContainer = new LinearLayout(context);
        sendMessageContainer.setOrientation(LinearLayout.VERTICAL);
        sendMessageContainer.setBackgroundColor(Theme.getColor(Theme.key_dialogBackground));
        containerView.addView(sendMessageContainer, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        sendMessageContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        View sendMessageDivider = new View(context);
        sendMessageDivider.setBackgroundColor(Theme.getColor(Theme.key_rubinoGrayColor));
        sendMessageDivider.setAlpha(.2f);
        sendMessageContainer.addView(sendMessageDivider, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 1, Gravity.TOP | Gravity.LEFT));

        commentView = new PostCommentInSharePostCell(context);
        if (postObject != null) {
            // The comment cell shows the thumbnail of the shared item and starts with an empty
            // comment.
            commentView.setData(postObject.getPostThumbnail(), "");
        } else if (storyObject != null) {
            commentView.setData(storyObject.full_thumbnail_url, "");
        }
        sendMessageContainer.addView(commentView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        doneTextView = new TextView(context);
        doneTextView.setText(LocaleController.getString(R.string.rubinoSharePostDown));
        doneTextView.setTextColor(Color.WHITE);
        doneTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        doneTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        doneTextView.setGravity(Gravity.CENTER);
        doneTextView.setBackground(Theme.createRubinoButtonBackgroudDrawable(context));
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // send() runs first because it sets keepSentObservers, which dismiss() checks
                // before removing the sent observers.
                send();
                dismiss();
            }
        });

        sendMessageContainer.addView(doneTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, Gravity.TOP | Gravity.LEFT, 16, 1, 16, 4));
        // First call. Because lastSelectedCount is -1, this places the send panel and the action
        // row in their states for an empty selection.
        updateDownButton();
        shadow2 = new View(context);
        shadow2.setBackgroundResource(R.drawable.header_shadow_reverse);
        // Pushed 53dp down from its bottom-aligned position, 48dp above the container bottom.
        shadow2.setTranslationY(AndroidUtilities.dp(53));
        containerView.addView(shadow2, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 3, Gravity.LEFT | Gravity.BOTTOM, 0, 0, 0, 48));

        // If no dialogs were loaded yet, the sheet waits once for dialogsNeedReload.
        // didReceivedNotification then refills the list and removes the observer.
        if (listAdapter.dialogs.isEmpty()) {
            NotificationCenter.getInstance(currentAccount).addObserver(NewRubinoSharePostDialog2.this, NotificationCenter.dialogsNeedReload);

        }


    }

    /**
     * Acts only when the selection crosses between empty and non-empty. Going from 1 to 2 chats,
     * for example, changes nothing. On empty to non-empty, the send panel starts at translation
     * dp(100) and animates with flag true while the action row animates with flag false. On
     * non-empty to empty, the roles swap. The tags record the state: 1 on the panel animated with
     * true, null on the other.
     */
    private void updateDownButton() {
        int selectedCount = selectedDialogs.size();
        boolean wasEmpty = lastSelectedCount == 0;
        boolean isEmpty = selectedCount == 0;
        if (wasEmpty && !isEmpty) {
            sendMessageContainer.setVisibility(View.VISIBLE);
            sendMessageContainer.setTranslationY(AndroidUtilities.dp(100));
            ViewHelper.hideAndShowAnimation(sendMessageContainer, true, 200, 0, AndroidUtilities.dp(100));
            sendMessageContainer.setTag(1);
        } else if (!wasEmpty && isEmpty) {
            sendMessageContainer.setVisibility(View.VISIBLE);
            sendMessageContainer.setTranslationY(0);
            ViewHelper.hideAndShowAnimation(sendMessageContainer, false, 200, 0, AndroidUtilities.dp(100));
            sendMessageContainer.setTag(null);
        }
        if (wasEmpty && !isEmpty) {
            buttonsContainer.setVisibility(View.VISIBLE);
            buttonsContainer.setTranslationY(0);
            ViewHelper.hideAndShowAnimation(buttonsContainer, false, 200, 0, AndroidUtilities.dp(100));
            buttonsContainer.setTag(null);
        } else if (!wasEmpty && isEmpty) {
            buttonsContainer.setVisibility(View.VISIBLE);
            buttonsContainer.setTranslationY(AndroidUtilities.dp(100));
            ViewHelper.hideAndShowAnimation(buttonsContainer, true, 200, 0, AndroidUtilities.dp(100));
            buttonsContainer.setTag(1);
        }
        lastSelectedCount = selectedCount;
    }

    @Override
    public void onOpenAnimationEnd() {
        super.onOpenAnimationEnd();
        // The sent observers are added only after the sheet finishes opening.
        // didReceivedNotification removes them after the first event, and dismiss() removes them
        // unless keepSentObservers is set.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoPostSent);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoStorySent);
    }

    /**
     * Returns how far the list has scrolled past its top padding. With paddingTop 800 and item 0
     * at top 700, it returns 100. If item 0 is not the first child, or its top is negative, the
     * whole padding is returned. With no children or no holder, it returns -1000, which callers
     * treat as nothing to restore.
     */
    private int getCurrentTop() {
        if (listView.getChildCount() != 0) {
            View child = listView.getChildAt(0);
            RecyclerListView.Holder holder = (RecyclerListView.Holder) listView.findContainingViewHolder(child);
            if (holder != null) {
                int paddingTop = listView.getPaddingTop();
                return (paddingTop - ((holder.getAdapterPosition() == 0 && child.getTop() >= 0) ? child.getTop() : 0));
            }
        }
        return -1000;
    }

    @Override
    public void didReceivedNotification(int i, int i2, Object... objects) {
        // One-shot: the chat list is rebuilt and the observer removed, so later reloads do not
        // refill the list while the user is picking.
        if (i == NotificationCenter.dialogsNeedReload) {
            if (listAdapter != null) {
                listAdapter.fetchDialogs();
            }
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.dialogsNeedReload);

        } else if ((i == NotificationCenter.rubinoPostSent || i == NotificationCenter.rubinoStorySent) && lastToastRunnable == null) {
            // The toast is delayed 200ms. lastToastRunnable is set in the same statement, so any
            // further sent event before it runs fails the null check above. Both sent observers
            // are then removed, so at most one toast is shown.
            AndroidUtilities.runOnUIThread(lastToastRunnable = new Runnable() {
                @Override
                public void run() {
                    ToastiLikeSnack.showS(getContext(), LocaleController.getString("rubinoSentPost", R.string.rubinoSentPost));
                    lastToastRunnable = null;
                }
            }, 200);
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoPostSent);
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoStorySent);

        }
    }

    private void updateLayout() {
        // Needs the first child, so nothing moves before the list has laid out rows.
        if (listView.getChildCount() <= 0) {
            return;
        }
        int newOffset = 0;
        View child = listView.getChildAt(0);
        RecyclerListView.Holder holder = (RecyclerListView.Holder) listView.findContainingViewHolder(child);
        // The offset is the first row's top less 8dp, used only when that row is item 0 and still
        // below the line. With dp(8) = 8 and the row at 808, the offset is 800. Once item 0
        // scrolls off or reaches the top, the offset is 0 and the sheet fills the container.
        int top = child.getTop() - AndroidUtilities.dp(8);
        if (top > 0 && holder != null && holder.getAdapterPosition() == 0) {
            newOffset = top;
        }
        // Views are moved and the container redrawn only when the offset changes. The same value
        // drives the list's top glow, the header, the handle, the empty view, and the background
        // drawn in onDraw.
        if (scrollOffsetY != newOffset) {
            listView.setTopGlowOffset(scrollOffsetY = newOffset);
            frameLayoutTop.setTranslationY(scrollOffsetY);
            line.setTranslationY(scrollOffsetY);
            searchEmptyView.setTranslationY(scrollOffsetY);
            containerView.invalidate();
        }
    }


    /**
     * Sends to every chat in selectedDialogs: first the trimmed comment as a text message if it is
     * non-empty, then the post, or the story when no post is given. Chats whose stored value is
     * null are skipped.
     */
    private void send() {
        if (selectedDialogs == null) {
            return;
        }
        // Set so the dismiss() that follows leaves the sent observers in place for the toast.
        keepSentObservers = true;
        // The comment is joined to empty strings so a null from the cell becomes the text "null"
        // instead of failing, and the trimmed result becomes a non-null String.
        String comment = "" + AndroidUtilities.getTrimmedString("" + commentView.getText());
        for (int a = 0; a < selectedDialogs.size(); a++) {
            long key = selectedDialogs.keyAt(a);
            TLRPC.Dialog dialog = selectedDialogs.get(key);
            if (dialog != null) {
                if (comment.length() > 0)
                    SendMessagesHelper.getInstance(currentAccount).sendMessage(comment, dialog.id, null, null, null, true, null, null, null, true, 0);

                // A post goes through the core's post-message call. A story is wrapped in a
                // message media object with type Direct and sent as an ordinary media message to
                // the same dialog id.
                if (postObject != null) {
                    AccountInstance.getInstance(currentAccount).getRubinoCore().sendPostMessage(dialog.id, postObject);
                } else if (storyObject != null) {
                    RubinoStoryData storyData = new RubinoStoryData();
                    storyData.story_id = storyObject.id;
                    storyData.story_profile_id = storyObject.profile_id;
                    storyData.storyObject = storyObject;
                    // The story owner's profile is looked up through StoryController by profile id
                    // and attached to the story data.
                    storyData.profileObject = StoryController.getInstance(currentAccount).getInstantProfile(storyObject.profile_id);
                    storyData.type = RubinoStoryData.Type.Direct;
                    TLRPC.TL_messageMediaRubinoStory messageMediaRubinoStory = new TLRPC.TL_messageMediaRubinoStory();
                    messageMediaRubinoStory.rubinoStoryData = storyData;
                    SendMessagesHelper.getInstance(currentAccount).sendMessage(messageMediaRubinoStory, dialog.id, null, null, null, true, null, null, null, true, 0);
                }
            }
        }
    }

    /**
     * Any loader subscription is disposed and the keyboard is hidden. The reload observer is
     * removed here, and so are the "sent" observers unless something was sent or handed to the
     * story editor; then they remove themselves after their first event.
     */
    @Override
    public void dismiss() {
        // The parent dismissal runs first. The cleanup below does not depend on the sheet still
        // being shown.
        super.dismiss();
        if (loadDiaologdisposable != null) {
            loadDiaologdisposable.dispose();
        }

        AndroidUtilities.hideKeyboard(searchTextView);
        // Removed unconditionally, because this observer may still be registered if no reload
        // arrived while the sheet was open.
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.dialogsNeedReload);
        if (!keepSentObservers) {
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoPostSent);
            NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoStorySent);
        }

    }

    @Override
    protected boolean canDismissWithSwipe() {
        // The sheet cannot be closed by swiping. It closes through taps above it, the actions, or
        // the done button.
        return false;
    }

    /**
     * Full chat list shown when the search box is empty. It holds the chats this account may post
     * into, filtered and ordered in fetchDialogs.
     */
    private class ShareDialogsAdapter extends RecyclerListView.SelectionAdapter {

        private Context context;
        private ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();


        /**
         * Filled alongside the dialogs list by dialog id, and cleared with it on each fetch.
         */
        private LongSparseArray<TLRPC.Dialog> dialogsMap = new LongSparseArray<>();

        public ShareDialogsAdapter(Context context) {
            this.context = context;
            fetchDialogs();
        }

        /**
         * Rebuilds the list from scratch: the first forward dialog, if any, goes first. Then come
         * the other eligible dialogs in MessagesController order, with folder 1 dialogs moved to
         * the end. It ends with notifyDataSetChanged, so calling it again after dialogsNeedReload
         * refreshes the grid.
         */
        public void fetchDialogs() {
            dialogs.clear();
            dialogsMap.clear();
            int selfUserId = UserConfig.getInstance(currentAccount).clientUserId;
            if (!MessagesController.getInstance(currentAccount).dialogsForward.isEmpty()) {
                TLRPC.Dialog dialog = MessagesController.getInstance(currentAccount).dialogsForward.get(0);
                dialogs.add(dialog);
                dialogsMap.put(dialog.id, dialog);
            }
            // dialogs in folder 1 are appended after all others
            ArrayList<TLRPC.Dialog> frozenDialogs = new ArrayList<>();
            ArrayList<TLRPC.Dialog> allDialogs = MessagesController.getInstance(currentAccount).getAllDialogs();
            for (int a = 0; a < allDialogs.size(); a++) {
                TLRPC.Dialog dialog = allDialogs.get(a);
                // Only TL_dialog entries are kept. Other dialog classes in the combined list are
                // skipped.
                if (!(dialog instanceof TLRPC.TL_dialog)) {
                    continue;
                }
                // The account's own chat is skipped, along with ids whose low 32 bits are 0 or
                // whose high 32 bits equal 1.
                if ((int) dialog.id == selfUserId) {
                    continue;
                }
                if ((int) dialog.id == 0 || (int) (dialog.id >> 32) == 1) {
                    continue;
                }
                int lower_id = (int) dialog.id;
                // A positive low id is a user id, and a negative one is the negated chat id. For
                // example, low id -5 looks up chat 5.
                if (lower_id > 0) {
                    TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(lower_id);
                    // Support users are left out, matching the same filter in search results.
                    if (user != null && user.support) {
                        continue;
                    }
                    if (!(dialog.folder_id == 1)) {
                        dialogs.add(dialog);
                    } else {
                        frozenDialogs.add(dialog);
                    }
                    dialogsMap.put(dialog.id, dialog);
                } else {
                    TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-lower_id);
                    // Chats are dropped when unknown, when the user is not in them, or when they
                    // are gigagroups without admin rights.
                    if (chat == null || ChatObject.isNotInChat(chat) || (chat.gigagroup && !ChatObject.hasAdminRights(chat))) {
                        continue;
                    }
                    // Broadcast channels (channels that are not megagroups) stay only when the
                    // user created them or has the post_messages admin right.
                    if (ChatObject.isChannel(chat) && !chat.creator && (chat.admin_rights == null || !chat.admin_rights.post_messages) && !chat.megagroup) {
                        continue;
                    }
                    if (!(dialog.folder_id == 1)) {
                        dialogs.add(dialog);
                    } else {
                        frozenDialogs.add(dialog);
                    }
                    dialogsMap.put(dialog.id, dialog);
                }
            }
            dialogs.addAll(frozenDialogs);

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // One extra slot is added when type is sharePostType. getItem returns null for that
            // slot, so it binds no dialog and clicks on it are ignored.
            return (dialogs.size()) + ((type == sharePostType) ? 1 : 0);
        }

        public TLRPC.Dialog getItem(int i) {
            // Out-of-range positions, including the extra slot at index dialogs.size(), give null
            // rather than an exception.
            if (i < 0) {
                return null;
            } else if (i < dialogs.size()) {
                return dialogs.get(i);
            } else {
                return null;
            }
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == 0) {
                NewDialogInSharePostCell cell = new NewDialogInSharePostCell(context);
                view = cell;
                cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            } else {
                SharePostToStoryCell cell = new SharePostToStoryCell(context);
                view = cell;

                cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder.getItemViewType() == 0) {
                NewDialogInSharePostCell cell = (NewDialogInSharePostCell) holder.itemView;

                TLRPC.Dialog dialog = getItem(position);

                if (dialog != null) {
                    // The dialog id is cast to int before reaching the cell, so only its low 32
                    // bits are passed. The selection check uses the full id.
                    cell.setDialog((int) dialog.id, selectedDialogs.indexOfKey(dialog.id) >= 0, null);

                }
            }


        }

        @Override
        public int getItemViewType(int i) {
            // Always type 0, so onCreateViewHolder always takes the NewDialogInSharePostCell
            // branch.
            return 0;
        }
    }


    /**
     * Search results shown while the box has text: local matches first, then server matches from
     * SearchAdapterHelper. Search ids keep only the newest query's results on screen.
     */
    public class ShareSearchAdapter extends RecyclerListView.SelectionAdapter {
        private Context context;
        private ArrayList<Object> searchResult = new ArrayList<>();

        private String lastSearchText;
        private int lastSearchId;
        private SearchAdapterHelper searchAdapterHelper;
        private Runnable searchRunnable;

        public ShareSearchAdapter(Context ctx) {
            context = ctx;
            // The helper runs the server search. Its callbacks report results per search id, so
            // answers for an old query can be dropped.
            searchAdapterHelper = new SearchAdapterHelper(false);
            searchAdapterHelper.setDelegate(new SearchAdapterHelper.SearchAdapterHelperDelegate() {
                @Override
                public void onDataSetChanged(int searchId) {
                    // Server results arrived for searchId. If the local results on screen belong
                    // to another search, they are cleared so rows from two different queries are
                    // never mixed.
                    waitingResponseCount--;
                    lastGlobalSearchId = searchId;
                    if (lastLocalSearchId != searchId) {
                        searchResult.clear();
                    }
                    notifyDataSetChanged();
                }

                @Override
                public boolean canApplySearchResults(int searchId) {
                    // Server results are applied only for the newest search id.
                    return searchId == lastSearchId;
                }
            });

        }

        /**
         * searchRunnable2 is the UI-thread task that starts the server search. lastLocalSearchId
         * and lastGlobalSearchId record which search the local and server halves currently belong
         * to.
         */
        private Runnable searchRunnable2;
        private int lastLocalSearchId;
        private int lastGlobalSearchId;
        private int waitingResponseCount;


        /**
         * Runs the local search on the storage queue and sends the sorted results back through
         * updateSearchResults with the same id, so stale results can be dropped there. Any
         * exception is logged, and no result is posted in that case.
         */
        private void searchDialogsInternal(final String query, int searchId) {
            MessagesStorage.getInstance(currentAccount).getStorageQueue().postRunnable(() -> {
                try {
                    String search1 = query.trim().toLowerCase();
                    // A query that is empty after trimming posts an empty result for this search.
                    if (search1.length() == 0) {
                        updateSearchResults(new ArrayList<>(), searchId);
                        return;
                    }
                    // A transliterated form is kept only when it is non-empty and differs from the
                    // lowercased query.
                    String search2 = LocaleController.getInstance().getTranslitString(search1);
                    if (search1.equals(search2) || search2.length() == 0) {
                        search2 = null;
                    }
                    String[] search = new String[1 + (search2 != null ? 1 : 0)];
                    search[0] = search1;
                    if (search2 != null) {
                        search[1] = search2;
                    }

                    ArrayList resultArray = new ArrayList<>();
                    AccountInstance.getInstance(currentAccount).getDialogsProxy().localSearch(true, search[0], null, null, resultArray);
                    // Newest first by date: results dated 9 and 5 are ordered 9, then 5. Equal
                    // dates keep their relative order, because Collections.sort is stable.
                    Collections.sort(resultArray, (lhs, rhs) -> {
                        ShareAlert.DialogSearchResult left = (ShareAlert.DialogSearchResult) lhs;
                        ShareAlert.DialogSearchResult right = (ShareAlert.DialogSearchResult) rhs;
                        if (left.date < right.date) {
                            return 1;
                        } else if (left.date > right.date) {
                            return -1;
                        } else {
                            return 0;
                        }
                    });
                    updateSearchResults(resultArray, searchId);
                } catch (Exception e) {
                    FileLog.e(e);
                }
            });
        }

        /**
         * Applies local results on the UI thread, and only when searchId is still the newest. If
         * the server half was for another search, it is cleared so both halves match this query.
         */
        private void updateSearchResults(final ArrayList<Object> arrCounts, int searchId) {
            AndroidUtilities.runOnUIThread(() -> {
                if (searchId != lastSearchId) {
                    return;
                }
                lastLocalSearchId = searchId;
                if (lastGlobalSearchId != searchId) {
                    searchAdapterHelper.clear();
                }
                // Support users are removed in place. a-- keeps the loop index on the element that
                // shifted into the removed slot. Other users and chats are stored in
                // MessagesController so cells can look them up by id when binding.
                for (int a = 0; a < arrCounts.size(); a++) {

                    ShareAlert.DialogSearchResult result = (ShareAlert.DialogSearchResult) arrCounts.get(a);
                    if (result.object instanceof TLRPC.User) {
                        TLRPC.User user = (TLRPC.User) result.object;
                        if (user.support) {
                            arrCounts.remove(result);
                            a--;
                        } else {
                            MessagesController.getInstance(currentAccount).putUser(user, true);
                        }
                    } else if (result.object instanceof TLRPC.Chat) {
                        TLRPC.Chat chat = (TLRPC.Chat) result.object;
                        MessagesController.getInstance(currentAccount).putChat(chat, true);
                    }
                }
                // becameEmpty means results existed and the new list has none. The offset is then
                // saved so it can be restored when results return. isEmpty means the list had none
                // before or after.
                boolean becameEmpty = !searchResult.isEmpty() && arrCounts.isEmpty();
                boolean isEmpty = searchResult.isEmpty() && arrCounts.isEmpty();
                if (becameEmpty) {
                    topBeforeSwitch = getCurrentTop();
                }
                searchResult = arrCounts;

                searchAdapterHelper.mergeResults(searchResult);
                notifyDataSetChanged();
                // Restores the saved offset once, then resets it to -1000. For example, with
                // topBeforeSwitch = 150, item 0 is placed at offset -150.
                if (!isEmpty && !becameEmpty && topBeforeSwitch > 0) {
                    layoutManager.scrollToPositionWithOffset(0, -topBeforeSwitch);
                    topBeforeSwitch = -1000;
                }
                searchEmptyView.showTextView();
            });
        }

        /**
         * Debounces typing. Repeating the last text does nothing. Otherwise pending work is
         * cancelled, and a non-empty query gets a new id and starts 600ms later. Typing "ab" then
         * "abc" within 600ms cancels the first task, so only the "abc" id runs. Each id runs the
         * local search, then the server search on the UI thread if it is still the newest.
         */
        public void searchDialogs(final String query) {
            if (query != null && query.equals(lastSearchText)) {
                return;
            }
            lastSearchText = query;
            if (searchRunnable != null) {
                Utilities.searchQueue.cancelRunnable(searchRunnable);
                searchRunnable = null;
            }
            if (searchRunnable2 != null) {
                AndroidUtilities.cancelRunOnUIThread(searchRunnable2);
                searchRunnable2 = null;
            }
            // An empty query clears both halves, resets the server search, saves the offset, and
            // sets lastSearchId to -1. The next search therefore gets id 0, and late results from
            // earlier ids fail the id checks.
            if (TextUtils.isEmpty(query)) {
                searchResult.clear();
                searchAdapterHelper.mergeResults(null);
                searchAdapterHelper.queryServerSearch(null, true, true, true, true, false, 0, false, true, 0, 0);
                topBeforeSwitch = getCurrentTop();
                lastSearchId = -1;
                notifyDataSetChanged();
            } else {
                final int searchId = ++lastSearchId;
                Utilities.searchQueue.postRunnable(searchRunnable = () -> {
                    searchRunnable = null;
                    searchDialogsInternal(query, searchId);
                    // The server search is queued right after the local search is posted to the
                    // storage queue. It is skipped if a newer query has taken over by then.
                    AndroidUtilities.runOnUIThread(searchRunnable2 = () -> {
                        searchRunnable2 = null;
                        if (searchId != lastSearchId) {
                            return;
                        }
                        searchAdapterHelper.queryServerSearch(query, true, true, true, true, false, 0, false, true, 0, searchId);
                    });
                }, 600);
            }
        }


        @Override
        public int getItemCount() {
            // Local results come first, then the helper's server results.
            return searchResult.size() + searchAdapterHelper.getLocalServerSearch().size();
        }

        public TLRPC.Dialog getItem(int i) {
            if (i < 0) {
                return null;
            } else if (i < searchResult.size()) {
                return ((ShareAlert.DialogSearchResult) searchResult.get(i)).dialog;
            } else {
                // Positions past the local results index the server list. With 3 local and 2
                // server results, position 4 maps to server index 1. A fresh TL_dialog is built
                // with the user id, or the negated chat id for a chat. Beyond both lists the
                // result is null.
                i -= searchResult.size();

                TLRPC.Dialog dialog = null;

                ArrayList<TLObject> serverCounts = searchAdapterHelper.getLocalServerSearch();
                if (i < serverCounts.size()) {
                    TLObject array = serverCounts.get(i);
                    dialog = new TLRPC.TL_dialog();
                    if (array instanceof TLRPC.User) {
                        dialog.id = ((TLRPC.User) array).id;
                    } else {
                        dialog.id = -((TLRPC.Chat) array).id;
                    }
                }
                return dialog;
            }
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            // Every item reports view type 0, so every cell here can be selected.
            return holder.getItemViewType() != 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            if (viewType == 0) {
                NewDialogInSharePostCell cell = new NewDialogInSharePostCell(context);
                view = cell;
                cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            } else {
                SharePostToStoryCell cell = new SharePostToStoryCell(context);
                view = cell;

                cell.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder.getItemViewType() == 0) {
                NewDialogInSharePostCell cell = (NewDialogInSharePostCell) holder.itemView;


                CharSequence username = null;
                long did = 0;
                // Local results carry their own dialog and display name. Server results take the
                // name from the user's first and last name, or the chat's title, with chat ids
                // negated.
                if (position < searchResult.size()) {
                    ShareAlert.DialogSearchResult result = (ShareAlert.DialogSearchResult) searchResult.get(position);
                    did = result.dialog.id;
                    username = result.name;
                } else {
                    int localCount = searchResult.size();
                    TLObject object = (TLObject) searchAdapterHelper.getLocalServerSearch().get(position - localCount);
                    if (object instanceof TLRPC.User) {
                        TLRPC.User user = (TLRPC.User) object;
                        did = user.id;
                        username = ContactsController.formatName(user.first_name, user.last_name);
                    } else {
                        TLRPC.Chat chat = (TLRPC.Chat) object;
                        did = -chat.id;
                        username = chat.title;
                    }

                    // highlight the part of the name that matches the found username
                    String un = searchAdapterHelper.getLastFoundUsername();
                    // For example, with the name "John Smith" and the found username "smith", the
                    // index is 5 and characters 5 to 10 are colored.
                    if (!TextUtils.isEmpty(un) && username != null) {
                        int index;
                        if ((index = AndroidUtilities.indexOfIgnoreCase(username.toString(), un)) != -1) {
                            SpannableStringBuilder str = new SpannableStringBuilder(username);
                            str.setSpan(new ForegroundColorSpanThemable(Theme.key_windowBackgroundWhiteBlueText4), index, index + un.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            username = str;
                        }
                    }

                }
                // As in the chat list, only the low 32 bits of the id go to the cell, while the
                // selection lookup uses the full id.
                cell.setDialog((int) did, selectedDialogs.indexOfKey(did) >= 0, username);


            }

        }

        @Override
        public int getItemViewType(int i) {
            // Always 0, so the SharePostToStoryCell branch in onCreateViewHolder is never chosen.
            return 0;
        }
    }

    /**
     * Vertical action button: a 46dp round icon on a gray circle above a label of up to two lines.
     * The whole view takes the click listener.
     */
    public class ButtonView extends LinearLayout {

        ImageView imageView;
        TextView textView;
        int imageSize = 46;

        public ButtonView(Context context, int imageResId, String str, View.OnClickListener onClickListener) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            imageView = new ImageView(context);
            imageView.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(10), AndroidUtilities.dp(10), AndroidUtilities.dp(10));
            imageView.setBackgroundDrawable(Theme.createCircleDrawable(AndroidUtilities.dp(imageSize), Theme.getColor(Theme.key_windowBackgroundGray)));
            imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_dialogTextBlack), PorterDuff.Mode.MULTIPLY));
            addView(imageView, LayoutHelper.createFrame(imageSize, imageSize, Gravity.CENTER_HORIZONTAL, 4, 16, 4, 0));

            textView = ViewHelper.createTextViewRubino(context, 12, Theme.getColor(Theme.key_dialogTextBlack), false);
            addView(textView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 2, 0, 2, 4));
            textView.setGravity(Gravity.CENTER);

            imageView.setImageResource(imageResId);
            // A null label is shown as empty text.
            if (str == null) {
                str = "";
            }
            textView.setText(str);
            // Two lines are always reserved, so buttons with one-line and two-line labels stay the
            // same height in the row.
            textView.setLines(2);
            textView.setMaxLines(2);
            setOnClickListener(onClickListener);
        }
    }
}
