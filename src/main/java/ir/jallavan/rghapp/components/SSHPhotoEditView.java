package ir.jallavan.rghapp.components;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * The list of photo adjustments (brightness, contrast, tint, blur, …): one row per item with its
 * name and value; an item in use is shown highlighted.
 */
public class SSHPhotoEditView extends LinearLayout {

    /** An adjustment: its id, how it is edited (mode 2 = colour picker), and its slider value. */
    public static class EditListItem {
        public int id;
        public String name;
        public int mode;
        public SeekBarValue seekBarValue;
        public boolean selected;

        public EditListItem(int id, String name, int mode, SeekBarValue seekBarValue) {
            this.id = id;
            this.name = name;
            this.mode = mode;
            this.seekBarValue = seekBarValue;
        }
    }

    public static class SeekBarValue {
        public int progress;

        public SeekBarValue(int progress) {
            this.progress = progress;
        }
    }

    private final ArrayList<EditListItem> items;
    private final ArrayList<TextView> rows = new ArrayList<>();

    public SSHPhotoEditView(Context context, ArrayList<EditListItem> items) {
        super(context);
        this.items = items;
        setOrientation(VERTICAL);
        setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        for (int i = 0; i < items.size(); i++) {
            TextView row = new TextView(context);
            row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
            rows.add(row);
            addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44));
            bind(i);
        }
    }

    /** Shows the current value and state of the item with this id. */
    public void updateSelectedFilter(int id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == id) {
                bind(i);
            }
        }
    }

    private void bind(int index) {
        EditListItem item = items.get(index);
        TextView row = rows.get(index);
        String value = item.seekBarValue != null ? "  " + item.seekBarValue.progress : "";
        row.setText(item.name + value);
        row.setTextColor(Theme.getColor(item.selected ? Theme.key_chats_actionBackground : Theme.key_rubinoBlackColor));
    }
}
