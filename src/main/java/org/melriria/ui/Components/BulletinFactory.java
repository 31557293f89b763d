/*
 * Gives callers bulletins bound to one container layout and theme resources provider. Instances
 * come only from of(). Each create method builds a new layout, styles it and passes it with the
 * stored container to Bulletin.make.
 */
package org.melriria.ui.Components;

import android.view.View;
import android.widget.FrameLayout;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.ui.ActionBar.Theme;

/**
 * Builds the app's standard bulletins for one container.
 */
public class BulletinFactory {

    private final FrameLayout containerLayout;
    private final Theme.ResourcesProvider resourcesProvider;

    private BulletinFactory(FrameLayout containerLayout, Theme.ResourcesProvider resourcesProvider) {
        this.containerLayout = containerLayout;
        this.resourcesProvider = resourcesProvider;
    }

    public static BulletinFactory of(FrameLayout containerLayout, Theme.ResourcesProvider resourcesProvider) {
        return new BulletinFactory(containerLayout, resourcesProvider);
    }

    /**
     * A text-only bulletin shown for 1.5 seconds. Without a container it is built but never shows.
     */
    public Bulletin createRubinoBulletin(CharSequence text) {
        // With no container, the layout is built on the application context, so creating the
        // bulletin still works.
        Bulletin.SimpleLayout layout = new Bulletin.SimpleLayout(containerLayout != null ? containerLayout.getContext() : ApplicationLoader.applicationContext, resourcesProvider);
        layout.imageView.setVisibility(View.GONE);
        ((FrameLayout.LayoutParams) layout.textView.getLayoutParams()).setMarginStart(AndroidUtilities.dp(16));
        layout.textView.setText(text);
        return Bulletin.make(containerLayout, layout, 1500);
    }
}
