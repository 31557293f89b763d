package ir.velsavan.iptv.presenter.abstracts;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** Base of the presenters' list parts: a row holder that shows one item of type T. */
public abstract class AbstractPresenter {

    public static class AbstractViewHolder<T> extends RecyclerView.ViewHolder {

        public AbstractViewHolder(View itemView) {
            super(itemView);
        }
    }
}
