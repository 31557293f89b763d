/*
 * Keeps its own copy of the incoming product ids in selectedProducts, the one list that the input
 * row, the adapter and the done button all read and change. The add button appends a trimmed,
 * non-empty id that is not in the list yet and tells the adapter about the insert; each row's
 * cross removes its id by adapter position. Done hands a further copy of the list to the listener
 * before closing, while back closes without calling the listener, so any changes are dropped.
 */
package ir.velsavan.iptv.fragment.rubino.shop;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenu;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

import java.util.ArrayList;

import app.rbmain.a.R;

/**
 * Picks the products of the profile's store that a post shows. The list starts with the
 * products already chosen; a product is added by its id and removed with its cross. Done hands
 * the list to the listener and closes the screen.
 */
public class ProductListToAddPostActivity extends BaseFragment {

    public interface SelectedListener {
        void onSelected(ArrayList<String> selectedProducts);
    }

    /**
     * Menu id of the done tick; -1 is the action bar's back button.
     */
    private static final int DONE_ID = 1;

    private final String storeId;
    /**
     * Filled in the constructor by copying, so edits on this screen never touch the caller's list.
     */
    private final ArrayList<String> selectedProducts = new ArrayList<>();
    private final SelectedListener listener;
    /**
     * Assigned in createView; the add button's click reads it, and clicks can only happen after
     * createView has set it.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public ProductListToAddPostActivity(String storeId, ArrayList<String> selectedProducts, SelectedListener listener) {
        this.storeId = storeId;
        // A null list starts the screen with no products.
        if (selectedProducts != null) {
            this.selectedProducts.addAll(selectedProducts);
        }
        this.listener = listener;
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        actionBar.setTitle(LocaleController.getString(R.string.rubinoAddProductPost));
        ActionBarMenu menu = actionBar.createMenu();
        menu.addItemWithWidth(DONE_ID, R.drawable.ic_done, AndroidUtilities.dp(56));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                } else if (id == DONE_ID) {
                    if (listener != null) {
                        // A new list is handed over, so the listener's list is separate from the
                        // one this screen goes on holding.
                        listener.onSelected(new ArrayList<>(selectedProducts));
                    }
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        fragmentView = frameLayout;

        LinearLayout inputRow = new LinearLayout(context);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);
        EditText productIdField = new EditText(context);
        productIdField.setSingleLine(true);
        productIdField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // The hint is formatted with the store id, or with an empty string when there is no store
        // id.
        productIdField.setHint(LocaleController.formatString("rubinoProductIdHint", R.string.rubinoProductIdHint, storeId != null ? storeId : ""));
        inputRow.addView(productIdField, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        ImageView addButton = new ImageView(context);
        addButton.setImageResource(R.drawable.msg_add);
        addButton.setScaleType(ImageView.ScaleType.CENTER);
        addButton.setOnClickListener(v -> {
            String productId = productIdField.getText().toString().trim();
            // Duplicates are ignored: adding "p1" twice leaves one row. The field is cleared
            // either way, even when nothing was added.
            if (!TextUtils.isEmpty(productId) && !selectedProducts.contains(productId)) {
                selectedProducts.add(productId);
                // The new id is last, so its position is size minus 1: adding to a list of 2
                // inserts row 2.
                adapter.notifyItemInserted(selectedProducts.size() - 1);
            }
            productIdField.setText("");
        });
        inputRow.addView(addButton, LayoutHelper.createLinear(48, 48));
        // A fixed 56dp input row at the top; the list below is offset by the same 56dp so the two
        // do not overlap.
        frameLayout.addView(inputRow, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 56, Gravity.TOP, 16, 0, 8, 0));

        RecyclerView listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(8), 0);
                TextView textView = new TextView(parent.getContext());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
                row.addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
                ImageView removeButton = new ImageView(parent.getContext());
                removeButton.setImageResource(R.drawable.msg_close);
                removeButton.setScaleType(ImageView.ScaleType.CENTER);
                row.addView(removeButton, LayoutHelper.createLinear(48, 48));
                // Each row is a fixed 48dp high, the same as its 48dp cross button.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
                RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {
                };
                removeButton.setOnClickListener(v -> {
                    // The position is read at click time rather than bind time, so it stays
                    // correct after earlier rows are removed; NO_POSITION during a pending layout
                    // change is ignored.
                    int position = holder.getBindingAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        selectedProducts.remove(position);
                        notifyItemRemoved(position);
                    }
                });
                return holder;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) ((LinearLayout) holder.itemView).getChildAt(0)).setText(selectedProducts.get(position));
            }

            @Override
            public int getItemCount() {
                // The row count follows the list directly, so every change to selectedProducts
                // needs a matching notify call, as the add and remove handlers make.
                return selectedProducts.size();
            }
        };
        listView.setAdapter(adapter);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP, 0, 56, 0, 0));
        return fragmentView;
    }
}
