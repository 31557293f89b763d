/*
 * Boots LaunchActivity under Robolectric and checks that it registers itself as the application's
 * activity and that its top fragment is a MainTabFragment whose view is actually on screen.
 */
package org.melriria.ui;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melriria.messenger.ApplicationLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ir.velsavan.iptv.activity.MainTabFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsMainTabFragmentOnTop() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertSame(activity, ApplicationLoader.applicationActivity);
        assertTrue(activity.getLastFragment() instanceof MainTabFragment);
        // isShown needs the view and every ancestor to be visible and attached to a window.
        assertTrue(activity.getLastFragment().getFragmentView().isShown());
    }
}
