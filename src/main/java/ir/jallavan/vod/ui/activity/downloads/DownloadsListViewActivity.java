/*
 * Shows on a dark screen the plain files found directly in the app's private vod_downloads folder,
 * listed by listDownloads newest first, each as a right-aligned name row. The folder is read once,
 * when createView runs, so files added or deleted later appear only when the view is built again.
 * If the folder is missing or holds no plain files, a centered note replaces the list.
 * getDownloadsDir is public and static, so the same path can be had without an instance. The rows
 * have no click handling.
 */
package ir.jallavan.vod.ui.activity.downloads;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.LayoutHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.rbmain.a.R;
import ir.jallavan.vod.ui.activity.home.VodListObjectFragment;

/**
 * The videos saved on this device: the files of the app's "vod_downloads" folder, newest first,
 * or a note that there are none.
 */
public class DownloadsListViewActivity extends BaseFragment {

    /** The folder downloaded videos are kept in. */
    public static File getDownloadsDir(Context context) {
        // Inside internal storage from getFilesDir; this only builds the path and does not create
        // the folder.
        return new File(context.getFilesDir(), "vod_downloads");
    }

    @Override
    public View createView(Context context) {
        VodListObjectFragment.setUpDarkActionBar(this);
        actionBar.setTitle(LocaleController.getString("VodDownloads", R.string.VodDownloads));
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(0xff101010);

        // Read once here; the screen does not follow changes to the folder while it is shown.
        ArrayList<File> files = listDownloads(context);
        // An empty result covers both a missing folder and one that holds no plain files.
        if (files.isEmpty()) {
            TextView emptyView = new TextView(context);
            emptyView.setTextColor(0xff8a8a8a);
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setText(LocaleController.getString("VodNoDownloads", R.string.VodNoDownloads));
            frameLayout.addView(emptyView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER));
        } else {
            ScrollView scrollView = new ScrollView(context);
            LinearLayout list = new LinearLayout(context);
            list.setOrientation(LinearLayout.VERTICAL);
            for (File file : files) {
                TextView row = new TextView(context);
                row.setTextColor(0xfff1f1f1);
                row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                // Names align right and sit vertically centered within the 48 dp minimum row
                // height.
                row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                row.setMinHeight(AndroidUtilities.dp(48));
                row.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
                // Only the file name is shown, without its size or date.
                row.setText(file.getName());
                list.addView(row, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            }
            scrollView.addView(list);
            frameLayout.addView(scrollView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        fragmentView = frameLayout;
        return fragmentView;
    }

    private static ArrayList<File> listDownloads(Context context) {
        ArrayList<File> result = new ArrayList<>();
        // The filter keeps plain files only, so subfolders are skipped; listFiles returns null
        // when the folder does not exist or cannot be read.
        File[] files = getDownloadsDir(context).listFiles(File::isFile);
        if (files != null) {
            result.addAll(Arrays.asList(files));
            // Comparing b to a sorts newest first: a file modified at 2000 ms comes before one
            // modified at 1000 ms.
            Collections.sort(result, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        }
        return result;
    }
}
