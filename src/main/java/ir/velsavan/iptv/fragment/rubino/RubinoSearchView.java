/*
 * Lays out a search icon and a single-line EditText in a row and turns every edit into a stream.
 * Each change pushes the trimmed text into a PublishSubject, which is debounced by delayMs, has
 * repeats filtered out and is delivered to SearchListener.search on the main thread. The
 * subscription is added to the caller's CompositeDisposable, so the caller owns its lifetime, and
 * disposing it stops the callbacks. The type argument only decides whether the grey rounded
 * background and side padding are applied.
 */
package ir.velsavan.iptv.fragment.rubino;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.concurrent.TimeUnit;

import app.rbmain.a.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

/**
 * A search field with a search icon. The typed text reaches the listener once typing has paused
 * for the given delay; the same text twice in a row is reported once. In a profile list it sits
 * in a grey rounded box.
 */
public class RubinoSearchView extends LinearLayout {

    public static final int type_in_profile_list = 0;
    public static final int type_in_actionbar = 1;

    public interface SearchListener {
        void search(String searchText);
    }

    public final EditText editText;

    public RubinoSearchView(Context context, CompositeDisposable compositeDisposable, int type, int delayMs, SearchListener listener) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Only type_in_profile_list gets the box; type_in_actionbar, or any other value, leaves
        // the row transparent.
        if (type == type_in_profile_list) {
            setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(10), Theme.getColor(Theme.key_windowBackgroundGray)));
            setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
        }

        ImageView searchIcon = new ImageView(context);
        searchIcon.setImageResource(R.drawable.ic_ab_search);
        searchIcon.setColorFilter(Theme.getColor(Theme.key_rubinoGrayColor));
        searchIcon.setScaleType(ImageView.ScaleType.CENTER);
        addView(searchIcon, LayoutHelper.createLinear(24, 24, Gravity.CENTER_VERTICAL));

        editText = new EditText(context);
        editText.setBackground(null);
        editText.setSingleLine(true);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        editText.setTypeface(Theme.getRubinoTypeFaceRegular());
        editText.setTextColor(Theme.getColor(Theme.key_rubinoBlackColor));
        editText.setHintTextColor(Theme.getColor(Theme.key_rubinoGrayColor));
        editText.setHint(LocaleController.getString(R.string.rubinoSearch));
        editText.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8));
        // Zero width with weight 1 lets the field take all the width left after the 24dp icon.
        addView(editText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f, Gravity.CENTER_VERTICAL));

        PublishSubject<String> textSubject = PublishSubject.create();
        // debounce emits on a background scheduler, so observeOn brings each result back to the
        // main thread before the listener touches views. distinctUntilChanged compares the trimmed
        // strings, so typing a trailing space after "abc" yields "abc" again and is dropped.
        compositeDisposable.add(textSubject
                .debounce(delayMs, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listener::search));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because of the trim, leading or trailing spaces alone never start a new search.
                // Clearing the field emits an empty string, which still reaches the listener if
                // the previous value was different.
                textSubject.onNext(s.toString().trim());
            }
        });
    }

    /**
     * Returns the raw, untrimmed text, unlike the value the listener receives.
     */
    public String getText() {
        return editText.getText().toString();
    }
}
