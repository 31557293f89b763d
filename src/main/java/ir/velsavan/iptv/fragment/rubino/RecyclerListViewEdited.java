package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.view.View;

/**
 * The package's list that also hands back its empty view. The nested types are declared again
 * here because Kotlin callers name them through this class.
 */
public class RecyclerListViewEdited extends RecyclerListView {

    public static class Holder extends RecyclerListView.Holder {
        public Holder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class SelectionAdapter extends RecyclerListView.SelectionAdapter {
    }

    private View emptyView;

    public RecyclerListViewEdited(Context context) {
        super(context);
    }

    @Override
    public void setEmptyView(View view) {
        emptyView = view;
        super.setEmptyView(view);
    }

    public View getEmptyView() {
        return emptyView;
    }
}
