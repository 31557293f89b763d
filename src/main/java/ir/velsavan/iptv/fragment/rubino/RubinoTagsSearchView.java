package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The search field of the tag-people screen: a RubinoSearchView that reports each pause in
 * typing after 300 ms.
 */
public class RubinoTagsSearchView extends RubinoSearchView {

    public RubinoTagsSearchView(Context context, CompositeDisposable compositeDisposable, int type, SearchListener listener) {
        super(context, compositeDisposable, type, 300, listener);
    }
}
