/*
 * Builds a bottom sheet from a list of alert items and maps each item to one of four row kinds by
 * its class: plain rows, filled buttons, thin dividers, and a strip of icon buttons. The
 * constructor builds a drag handle, an optional title and a RecyclerView whose ListAdapter reads
 * the shared items list directly, so any change to that list shows only after a notify. Every tap
 * goes through onItemClick, which updates radio rows before it runs the item's listener. The
 * report factories create the sheet first and then fill its list, so their row listeners can
 * capture the sheet and dismiss it.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.rbmain.a.R;
import ir.velsavan.iptv.model.Rubino;
import ir.jallavan.rubinonew.model.RubinoPostCommentObject;
import ir.velsavan.iptv.model.RubinoNewPostObject;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.DarkThemeResourceProvider;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.LaunchActivity;

/**
 * A bottom sheet listing {@link Rubino.AlertItem} rows under an optional title. The list is the
 * caller's own: rows added or changed later show after a notify on {@link #listAdapter}. A tap
 * runs the row's onClickListener as it is at that moment; a radio row is checked first (and the
 * other radio rows unchecked). Rows close the sheet only when their listener does.
 */
public class RubinoBottomUpAlert extends BottomSheet {

    /** The report reasons' texts, their ids being their place in this list plus one. */
    private static final int[] REPORT_REASONS = {R.string.rubinoReportSpam, R.string.rubinoReportNudity,
            R.string.rubinoReportHate, R.string.rubinoReportViolence, R.string.rubinoReportScam};

    /**
     * View types returned by getItemViewType. TYPE_ROW is the fallback for any item that is not a
     * button, divider or icon-button list.
     */
    private static final int TYPE_ROW = 0;
    private static final int TYPE_BUTTON = 1;
    private static final int TYPE_DIVIDER = 2;
    private static final int TYPE_ICON_BUTTONS = 3;

    /**
     * Public so that code building a sheet can call notify after it edits the items list.
     */
    public ListAdapter listAdapter;
    /**
     * Usually the caller's own list, not a copy. It is replaced by a private empty list only when
     * the caller passes null.
     */
    private final ArrayList<Rubino.AlertItem> items;

    public RubinoBottomUpAlert(Context context, String title, ArrayList<Rubino.AlertItem> items, boolean dark) {
        // With dark set, the DarkThemeResourceProvider makes every getThemedColor call in this
        // class return dark colours. With null, the current theme's colours are used.
        super(context, false, dark ? new DarkThemeResourceProvider() : null);
        this.items = items != null ? items : new ArrayList<>();

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(shadowDrawable);
        layout.setPadding(0, AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));

        // The drag handle: a 36×4 dp bar with 2 dp corners, which draws as a pill.
        View handle = new View(context);
        handle.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(2), getThemedColor(Theme.key_divider)));
        layout.addView(handle, LayoutHelper.createLinear(36, 4, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 8));

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextColor(getThemedColor(Theme.key_rubinoBlackColor));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            titleView.setTypeface(Theme.getRubinoTypeFaceBold());
            titleView.setGravity(Gravity.CENTER);
            titleView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(4), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
            layout.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }

        RecyclerView listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // With no item animator, the notifyDataSetChanged after a radio tap just rebinds the rows
        // and plays no change animation.
        listView.setItemAnimator(null);
        listAdapter = new ListAdapter(context);
        listView.setAdapter(listAdapter);
        layout.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        containerView = layout;
        setAllowNestedScroll(true);
    }

    public static RubinoBottomUpAlert createRubinoDialogItems(BaseFragment fragment, String title, ArrayList<Rubino.AlertItem> items) {
        return createRubinoDialogItems(fragment, title, items, false);
    }

    /** A sheet over the fragment's screen; dark gives it the dark colours whatever the theme is. */
    public static RubinoBottomUpAlert createRubinoDialogItems(BaseFragment fragment, String title, ArrayList<Rubino.AlertItem> items, boolean dark) {
        // Falls back to the application's activity when there is no fragment or the fragment is
        // detached, so the sheet can still be built.
        Context context = fragment != null && fragment.getParentActivity() != null ? fragment.getParentActivity() : ApplicationLoader.applicationActivity;
        return new RubinoBottomUpAlert(context, title, items, dark);
    }

    /** The sheet of report reasons for a post; a reason sends the report and closes the sheet. */
    public static RubinoBottomUpAlert createReportPost(RubinoNewPostObject post, int account) {
        ArrayList<Rubino.AlertItem> items = new ArrayList<>();
        // The sheet gets the empty list now and the rows are added below. This lets each row's
        // lambda capture the already assigned alert and call dismiss on it.
        RubinoBottomUpAlert alert = createRubinoDialogItems(LaunchActivity.getLastFragment2(), LocaleController.getString(R.string.rubinoReport), items);
        // The title row is a non-clickable text row; RowCell draws it grey.
        items.add(new Rubino.AlertTextViewItem(LocaleController.getString(R.string.rubinoReportTitle), true));
        for (int a = 0; a < REPORT_REASONS.length; a++) {
            // Copied into a per-iteration final because the lambda needs an effectively final
            // value. With a = 2, the third reason reports id 3.
            final int reasonId = a + 1;
            items.add(new Rubino.AlertItem(LocaleController.getString(REPORT_REASONS[a]), 0, v -> {
                alert.dismiss();
                if (post != null && post.getPost() != null) {
                    AccountInstance.getInstance(account).getRubinoCore().reportPost(null, post.getPost().getId(), post.getProfileIDFromPost(), reasonId);
                }
            }));
        }
        // The adapter was created when the list was still empty, so it is told that the rows now
        // exist.
        alert.listAdapter.notifyDataSetChanged();
        return alert;
    }

    /** The reasons to report a comment of the post of postProfileId; a chosen reason sends the report, then runs onReported. */
    public static RubinoBottomUpAlert createReportComment(RubinoPostCommentObject comment, String postProfileId, int account, Runnable onReported) {
        // Same build-then-fill order as createReportPost, but with no title row, so the reasons
        // are the only rows.
        ArrayList<Rubino.AlertItem> items = new ArrayList<>();
        RubinoBottomUpAlert alert = createRubinoDialogItems(LaunchActivity.getLastFragment2(), LocaleController.getString(R.string.rubinoReport), items);
        for (int a = 0; a < REPORT_REASONS.length; a++) {
            final int reasonId = a + 1;
            items.add(new Rubino.AlertItem(LocaleController.getString(REPORT_REASONS[a]), 0, v -> {
                alert.dismiss();
                AccountInstance.getInstance(account).getRubinoCore().reportComment(null, comment, postProfileId, reasonId);
                // Runs only after the report request has been handed to the core and the sheet
                // dismissed.
                onReported.run();
            }));
        }
        alert.listAdapter.notifyDataSetChanged();
        return alert;
    }

    /** The sheet's full-screen layer (the dimmed area with the sheet), or the sheet before it is shown. */
    public ViewGroup getContainer() {
        // After show, the layout has been placed inside the sheet's own container view, and that
        // parent is returned. Before show it has no parent, so the layout itself is returned.
        if (containerView.getParent() instanceof ViewGroup) {
            return (ViewGroup) containerView.getParent();
        }
        return containerView;
    }

    /**
     * Radio selection is by identity (==), so only the tapped item ends up checked, even if two
     * items have equal contents. Icon-button items and plain rows skip the radio pass and only run
     * their listener.
     */
    private void onItemClick(Rubino.AlertItem item, View view) {
        if (item instanceof Rubino.AlertRadioItemWithIcon) {
            for (int a = 0; a < items.size(); a++) {
                if (items.get(a) instanceof Rubino.AlertRadioItemWithIcon) {
                    ((Rubino.AlertRadioItemWithIcon) items.get(a)).isChecked = items.get(a) == item;
                }
            }
            // Every row is rebound because any radio row in the list may have changed state, not
            // just the tapped one.
            listAdapter.notifyDataSetChanged();
        }
        // The listener is read at tap time, not at bind time, so a listener set after the row was
        // bound still runs.
        if (item.onClickListener != null) {
            item.onClickListener.onClick(view);
        }
    }

    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        ListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // No copy is kept, so the count is always the live size of the items list.
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Checked in this order; an item that matches none of the three classes becomes a
            // RowCell.
            Rubino.AlertItem item = items.get(position);
            if (item instanceof Rubino.ButtonItem) {
                return TYPE_BUTTON;
            } else if (item instanceof Rubino.DividerItem) {
                return TYPE_DIVIDER;
            } else if (item instanceof Rubino.AlertIconButtonsList) {
                return TYPE_ICON_BUTTONS;
            }
            return TYPE_ROW;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_BUTTON) {
                TextView button = new TextView(context);
                button.setGravity(Gravity.CENTER);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                button.setTypeface(Theme.getRubinoTypeFaceBold());
                button.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
                // The button is wrapped in a frame so its margins (16 dp at the sides, 6 dp above
                // and below) can be set. onBindViewHolder later changes only the bottom margin.
                FrameLayout frame = new FrameLayout(context);
                frame.addView(button, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 16, 6, 16, 6));
                view = frame;
            } else if (viewType == TYPE_DIVIDER) {
                view = new View(context);
                view.setBackgroundColor(getThemedColor(Theme.key_divider));
                // Math.max keeps the line at least 1 px tall even if dp(0.5f) comes out as 0 on a
                // low-density screen.
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, AndroidUtilities.dp(0.5f))));
                // Returns early so the WRAP_CONTENT params set below do not replace the divider's
                // fixed height.
                return new RecyclerView.ViewHolder(view) {
                };
            } else if (viewType == TYPE_ICON_BUTTONS) {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(4), AndroidUtilities.dp(12), AndroidUtilities.dp(12));
                view = row;
            } else {
                view = new RowCell(context);
            }
            // Set on every view except the divider, so each row fills the list's width.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Rubino.AlertItem item = items.get(position);
            // Assigned at bind time, so an item's parentDialog stays unset until its row has been
            // bound at least once.
            item.parentDialog = RubinoBottomUpAlert.this;
            switch (holder.getItemViewType()) {
                case TYPE_BUTTON: {
                    Rubino.ButtonItem buttonItem = (Rubino.ButtonItem) item;
                    TextView button = (TextView) ((FrameLayout) holder.itemView).getChildAt(0);
                    button.setText(buttonItem.text);
                    // A backgroundColor of 0 means the default: a blue background with white text.
                    // Any other colour is drawn with black text instead.
                    int background = buttonItem.backgroundColor != 0 ? buttonItem.backgroundColor : getThemedColor(Theme.key_rubinoBlueBackground);
                    button.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), background));
                    button.setTextColor(buttonItem.backgroundColor != 0 ? getThemedColor(Theme.key_rubinoBlackColor) : getThemedColor(Theme.key_rubinoWhiteText));
                    ((FrameLayout.LayoutParams) button.getLayoutParams()).bottomMargin = AndroidUtilities.dp(buttonItem.bottomSpace ? 16 : 6);
                    button.setOnClickListener(v -> onItemClick(item, v));
                    break;
                }
                case TYPE_ICON_BUTTONS: {
                    bindIconButtons((LinearLayout) holder.itemView, (Rubino.AlertIconButtonsList) item);
                    break;
                }
                case TYPE_ROW: {
                    RowCell cell = (RowCell) holder.itemView;
                    cell.setItem(item);
                    // Radio rows are clickable even with no listener, so that tapping them still
                    // moves the check mark.
                    if (item.onClickListener != null || item instanceof Rubino.AlertRadioItemWithIcon) {
                        cell.setOnClickListener(v -> onItemClick(item, v));
                        cell.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 2, 0));
                    } else {
                        // setOnClickListener makes a view clickable even when given null, so
                        // setClickable(false) must come after it. The background is also cleared
                        // so a recycled row shows no press highlight.
                        cell.setOnClickListener(null);
                        cell.setClickable(false);
                        cell.setBackground(null);
                    }
                    break;
                }
            }
        }

        private void bindIconButtons(LinearLayout row, Rubino.AlertIconButtonsList list) {
            // A recycled row may still hold the buttons of another list, so it is emptied before
            // the new ones are added. A null buttonItems leaves the row empty.
            row.removeAllViews();
            if (list.buttonItems == null) {
                return;
            }
            for (Rubino.AlertIconButtonItem buttonItem : list.buttonItems) {
                // Icon-button items are not entries of the items list, so they get the sheet here
                // rather than in onBindViewHolder.
                buttonItem.parentDialog = RubinoBottomUpAlert.this;
                LinearLayout button = new LinearLayout(context);
                button.setOrientation(LinearLayout.VERTICAL);
                button.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                // The icon sits in a 56 dp circle (corner radius 28 dp) drawn as a 1 dp grey ring.
                imageView.setBackground(Theme.createRoundRectDrawableWithBorder(AndroidUtilities.dp(28), 0, getThemedColor(Theme.key_rubinoGrayColor), AndroidUtilities.dp(1)));
                if (buttonItem.iconId != 0) {
                    imageView.setImageResource(buttonItem.iconId);
                    imageView.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_rubinoBlackColor), PorterDuff.Mode.SRC_IN));
                }
                button.addView(imageView, LayoutHelper.createLinear(56, 56));
                TextView textView = new TextView(context);
                textView.setText(buttonItem.text);
                textView.setTextColor(getThemedColor(Theme.key_rubinoBlackColor));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                textView.setTypeface(Theme.getRubinoTypeFaceRegular());
                textView.setGravity(Gravity.CENTER);
                button.addView(textView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 6, 0, 0));
                button.setOnClickListener(v -> onItemClick(buttonItem, v));
                // With width 0 and weight 1, every button gets an equal share: four buttons each
                // take a quarter of the row's inner width.
                row.addView(button, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
            }
        }
    }

    /**
     * One row: an optional icon, a title with an optional value under it, an optional radio mark
     * at the end and an optional line under the row.
     */
    private class RowCell extends LinearLayout {

        private final ImageView iconView;
        private final TextView titleView;
        private final TextView valueView;
        private final RadioView radioView;
        /**
         * Read in onDraw. It is reset on every setItem so a recycled row does not keep an earlier
         * item's line.
         */
        private boolean needDivider;

        RowCell(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(AndroidUtilities.dp(48));
            setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
            // Without this, LinearLayout skips onDraw and the divider line would never be drawn.
            setWillNotDraw(false);

            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(iconView, LayoutHelper.createLinear(24, 24, Gravity.CENTER_VERTICAL, 0, 0, 16, 0));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            titleView = new TextView(context);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            texts.addView(titleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            valueView = new TextView(context);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            valueView.setTypeface(Theme.getRubinoTypeFaceRegular());
            valueView.setTextColor(getThemedColor(Theme.key_rubinoGrayColor));
            texts.addView(valueView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));
            addView(texts, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));

            radioView = new RadioView(context);
            addView(radioView, LayoutHelper.createLinear(22, 22, Gravity.CENTER_VERTICAL, 16, 0, 0, 0));
        }

        void setItem(Rubino.AlertItem item) {
            Drawable icon = null;
            String value = null;
            boolean radio = false;
            // Everything that a branch below may change is reset first, because a cell is reused
            // for items of different kinds.
            needDivider = false;
            // A nonzero item.color sets the title colour. AlertTextViewItem overrides it with grey
            // whatever its color is.
            int titleColor = item.color != 0 ? item.color : getThemedColor(Theme.key_rubinoBlackColor);
            titleView.setTypeface(Theme.getRubinoTypeFaceRegular());
            titleView.setGravity(Gravity.START);
            if (item instanceof Rubino.AlertBoldItem) {
                titleView.setTypeface(Theme.getRubinoTypeFaceBold());
                titleView.setGravity(Gravity.CENTER);
            } else if (item instanceof Rubino.AlertTextViewItem) {
                titleColor = getThemedColor(Theme.key_rubinoGrayColor);
                needDivider = ((Rubino.AlertTextViewItem) item).needDivider;
            } else if (item instanceof Rubino.AlertTextValueItem) {
                value = ((Rubino.AlertTextValueItem) item).value;
                needDivider = ((Rubino.AlertTextValueItem) item).needDivider;
                titleView.setTypeface(Theme.getRubinoTypeFaceMedium());
            } else if (item instanceof Rubino.AlertTextValueIconItem) {
                Rubino.AlertTextValueIconItem valueItem = (Rubino.AlertTextValueIconItem) item;
                value = valueItem.value;
                icon = valueItem.icon;
                needDivider = valueItem.needDivider;
                titleView.setTypeface(Theme.getRubinoTypeFaceMedium());
            } else if (item instanceof Rubino.AlertRadioItemWithIcon) {
                Rubino.AlertRadioItemWithIcon radioItem = (Rubino.AlertRadioItemWithIcon) item;
                value = radioItem.subtitle;
                icon = radioItem.icon;
                radio = true;
                radioView.setChecked(radioItem.isChecked);
            } else if (item.iconId != 0) {
                icon = ContextCompat.getDrawable(getContext(), item.iconId);
                if (icon != null) {
                    // mutate gives this row its own copy of the drawable state, so its tint does
                    // not reach other places that load the same resource.
                    icon = icon.mutate();
                    icon.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_IN));
                }
            }
            titleView.setText(item.text);
            titleView.setTextColor(titleColor);
            // Empty texts are hidden rather than left blank, so a row with no value keeps one line
            // and stays centred.
            titleView.setVisibility(TextUtils.isEmpty(item.text) ? GONE : VISIBLE);
            valueView.setText(value);
            valueView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
            iconView.setImageDrawable(icon);
            iconView.setVisibility(icon != null ? VISIBLE : GONE);
            radioView.setVisibility(radio ? VISIBLE : GONE);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (needDivider) {
                Paint paint = Theme.getDividerPaint();
                // Drawn on the last pixel row, inset by the horizontal padding, so the line spans
                // 16 dp from each edge.
                canvas.drawLine(getPaddingLeft(), getHeight() - 1, getWidth() - getPaddingRight(), getHeight() - 1, paint);
            }
        }
    }

    /** A round mark: a ring, with a dot in it when checked. */
    private class RadioView extends View {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean checked;

        RadioView(Context context) {
            super(context);
        }

        void setChecked(boolean value) {
            checked = value;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            // The radius is 1 dp short of the half size so the 1.5 dp stroke, half of which lies
            // outside the circle, stays inside the view. In a 22 dp view: half is 11, radius is
            // 10, and the stroke reaches 10.75.
            float radius = Math.min(cx, cy) - AndroidUtilities.dp(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(AndroidUtilities.dp(1.5f));
            paint.setColor(checked ? getThemedColor(Theme.key_rubinoBlueBackground) : getThemedColor(Theme.key_rubinoGrayColor));
            canvas.drawCircle(cx, cy, radius, paint);
            if (checked) {
                paint.setStyle(Paint.Style.FILL);
                // The dot is 0.55 of the ring's radius, about 5.5 dp in a 22 dp view, and uses the
                // same blue as the checked ring.
                canvas.drawCircle(cx, cy, radius * 0.55f, paint);
            }
        }
    }
}
