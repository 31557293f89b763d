package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.view.View;

/**
 * The framework list under the name this package's files use. The nested types are declared
 * again here because Kotlin callers name them through this class.
 */
public class RecyclerListView extends org.melriria.ui.Components.RecyclerListView {

    public interface OnItemClickListener extends org.melriria.ui.Components.RecyclerListView.OnItemClickListener {
    }

    public static class Holder extends org.melriria.ui.Components.RecyclerListView.Holder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class SelectionAdapter extends org.melriria.ui.Components.RecyclerListView.SelectionAdapter {
    }

    private int sectionsType;

    public RecyclerListView(Context context) {
        super(context);
    }

    /**
     * The lists of these screens have no pinned section headers, so the type is only kept.
     */
    public void setSectionsType(int type) {
        sectionsType = type;
    }
}
