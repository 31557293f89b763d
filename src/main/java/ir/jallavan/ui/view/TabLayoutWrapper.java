/*
 * TabLayout whose constructor wraps the given context in a fixed AppCompat theme style, so the
 * tabs are built with that theme's attributes.
 */
package ir.jallavan.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import app.rbmain.a.R;

import com.google.android.material.tabs.TabLayout;

public class TabLayoutWrapper extends TabLayout {

    public TabLayoutWrapper(Context context, AttributeSet attrs) {
        super(new ContextThemeWrapper(context, R.style.Theme_AppCompat_Whichever), attrs);
    }
}
