/*
 * Shows an editing screen for an existing post and sends only the changed fields to the server.
 * updateRowsIds numbers the list rows, and ListAdapter draws each row from those numbers. Taps
 * open sub-screens, and their callbacks store the user's choices in the new* fields, in
 * selectedProducts and in the post's temporary collaborator and tag data. The done button calls
 * callEdit, which compares those values with the saved post and builds an UpdatePostInput that
 * names each changed parameter. showEditDoneProgress swaps the done icon for a spinner while the
 * request runs, and a success closes the screen.
 */
package ir.jallavan.rubinonew.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import syviRel.utilites.NumberUtils;
import syviRel.utilites.ToastiLikeSnack;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.rbmain.a.R;

import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.utilites.Objects;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;
import ir.jallavan.rubinonew.model.InputPostTag;
import ir.jallavan.rubinonew.model.PointPositionObject;
import ir.jallavan.rubinonew.model.PostFileObject;
import ir.jallavan.rubinonew.model.PostProduct;
import ir.jallavan.rubinonew.model.PostSettingsObject;
import ir.jallavan.rubinonew.model.PostTag;
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum;
import ir.jallavan.rubinonew.model.RubinoLocationObject;
import ir.jallavan.rubinonew.model.api.UpdatePostFile;
import ir.jallavan.rubinonew.model.api.UpdatePostInput;
import ir.jallavan.rubinonew.model.api.UpdatePostOutput;
import ir.jallavan.rubinonew.ui.cells.RubinoCaptionAndPhotoCell;
import ir.velsavan.iptv.fragment.rubino.RubinoController;
import ir.velsavan.iptv.fragment.rubino.RubinoTagPostActivity;
import ir.velsavan.iptv.fragment.rubino.shop.ProductListToAddPostActivity;
import ir.velsavan.iptv.model.FragmentType;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.model.RubinoProfileObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.LocaleController;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenu;
import org.melriria.ui.ActionBar.ActionBarMenuItem;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.ShadowSectionCell;
import org.melriria.ui.Cells.TextCheckCell;
import org.melriria.ui.Cells.TextInfoPrivacyCell;
import org.melriria.ui.Cells.TextSettingsCell;
import org.melriria.ui.Components.AlertsCreator;
import org.melriria.ui.Components.ContextProgressView;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.Point;
import org.melriria.ui.Components.RecyclerListView;

/**
 * Page to edit the current post.
 */

public class RubinoEditPostActivity extends BaseFragment {

    /**
     * Created in createView; updateRowsIds and the selection callbacks null-check it because they
     * can run before it exists.
     */
    private ListAdapter adapter;
    private RecyclerListView listView;
    private HashtagContainerView hashtagContainerView;
    /**
     * The post being edited. Its saved values are the baseline that callEdit compares against, and
     * its temporary collaborator and tag data are changed by the screens opened from here.
     */
    private final RubinoNewPostObject editingPost;

    /**
     * Number of rows in the list. It is rebuilt by updateRowsIds and returned by getItemCount.
     */
    private int rowCount = 0;
    /**
     * Row positions in the list. updateRowsIds resets each to -1, so a row that is not shown
     * matches no adapter position.
     */
    private int postAndCaptionRow;
    private int commentRow;
    private int commentInfoRow;
    private int scheduledPostRow;
    private int greyRow1;
    private int tagRow;
    private int audienceRow;
    private int productRow;
    private int boostRow;
    private int locationRow;
    private int moreOptionsRow;

    /**
     * The caption as currently typed. The caption cell's TextWatcher updates it, and callEdit
     * sends it only when it differs from the saved caption.
     */
    private String newCaption;
    /**
     * Starts as the saved settings object and is replaced by the more-options callback. callEdit
     * sends it only when Objects.equals says it differs from the saved one.
     */
    private PostSettingsObject newPostSettings;
    /**
     * Starts as the saved location. The location picker sets it, and the close icon on the
     * location row sets it to null.
     */
    private RubinoLocationObject newLocation;
    private boolean deleteLocation;
    /**
     * Passed to the more-options screen. It becomes false once that screen returns settings.
     */
    private boolean isFirstTime;
    /**
     * Alt texts from the more-options screen, one per file by index. It stays null until that
     * screen reports them, and then callEdit skips alt-text comparison entirely.
     */
    private String[] newAltTextArray;
    private ContextProgressView progressView;
    private ActionBarMenuItem doneItem;
    /**
     * Product ids chosen for the post. It is seeded from the first file's product list and is null
     * when the first file has none.
     */
    private ArrayList<String> selectedProducts;

    public RubinoEditPostActivity(RubinoNewPostObject editingPost) {
        super();
        this.fragmentType = FragmentType.Rubino;
        this.fragmentName = "RubinoEditPostActivity";
        this.editingPost = editingPost;

        // Copy the saved values so edits can be compared with the originals later.
        this.newCaption = editingPost.getPost().getCaption();
        this.newLocation = editingPost.getPost().getLocation();
        this.newPostSettings = editingPost.getPost().getSettings();
        // Products are read only from the first file, and only when the file list and that file's
        // product list both exist.
        if(editingPost.getPost().getFile_list()!=null && editingPost.getPost().getFile_list().size()>0 &&
                editingPost.getPost().getFile_list().get(0)!=null && editingPost.getPost().getFile_list().get(0).getProduct_list()!=null) {
            this.selectedProducts = new ArrayList<>();
            for (PostProduct p:editingPost.getPost().getFile_list().get(0).getProduct_list()) {
                this.selectedProducts.add(p.getProduct_id());
            }
        }
        this.needLockOrientation = true;
    }

    /**
     * The running done/progress swap animation. The cancel listener sets it to null so that a
     * stale animation's end handler changes no visibility.
     */
    private AnimatorSet doneItemAnimation;
    /**
     * Rebuilds row positions and refreshes the list. The row order is caption, tags, location, an
     * optional product row, then more options. With a store the rows are caption 0, tag 1,
     * location 2, product 3 and more options 4, giving rowCount 5. Without a store, more options
     * is 3 and rowCount is 4. When editingPost is null the list has no rows.
     */
    private void updateRowsIds() {
        greyRow1 = -1;
        postAndCaptionRow = -1;
        commentRow = -1;
        scheduledPostRow = -1;
        commentInfoRow = -1;
        audienceRow = -1;
        tagRow = -1;
        productRow = -1;
        boostRow = -1;
        locationRow = -1;
        moreOptionsRow = -1;

        rowCount = 0;
        if (editingPost != null) {
            postAndCaptionRow = rowCount++;
            tagRow = rowCount++;
            locationRow = rowCount++;
            String profileID = editingPost.getProfileIDFromPost();
            // Uses only profile info already cached in the controller. When it is not cached yet,
            // the product row is left out until a later call, such as the one in onResume, finds
            // it.
            RubinoProfileObject profile = RubinoController.getInstance(currentAccount).getInstantProfileInfoIfExistFromMap(profileID);
            if(profile!=null && profile.store_id!=null) {
                productRow = rowCount++;
            }
            moreOptionsRow = rowCount++;
        }
        // The adapter is null when this runs before createView.
        if (this.adapter != null)
            this.adapter.notifyDataSetChanged();
    }

    @Override
    protected ActionBar createActionBar(Context context) {
        // Sets up a small action bar with a close icon and a done item. The done item also holds
        // the progress spinner.
        ActionBar actionBar = super.createActionBar(context);
        actionBar.setCastShadows(false);
        actionBar.setAddToContainer(true);
        actionBar.isSmallActionBar = isSmallActionBar;
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle(LocaleController.getString("rubinoEditPostInfo", R.string.rubinoEditPostInfo));
        actionBar.getTitleTextView().setPadding(0,0,0,0);

        actionBar.setBackButtonImage(R.drawable.ic_close_white);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // Menu id -1 is the back/close button and id 1 is the done item added below.
                if (id == -1) {
                    finishFragment();
                }
                if (id == 1) {
                    callEdit();
                }
            }
        });
        ActionBarMenu menu = actionBar.createMenu();

        // The done item is 56dp wide. The spinner is added inside it so both share the same spot,
        // and the spinner starts invisible until showEditDoneProgress(true).
        doneItem = menu.addItemWithWidth(1, R.drawable.ic_done, AndroidUtilities.dp(56));
        progressView = new ContextProgressView(context, 1);
        doneItem.addView(progressView, LayoutHelper.createFrame(-1, -1));
        progressView.setVisibility(View.INVISIBLE);
        return actionBar;
    }
    /**
     * Builds an update request that holds only the changed fields. Each change adds a parameter
     * name to updatedParameters, and per-file changes are gathered into update_post_file_list
     * keyed by file index. When nothing changed, the screen simply closes. Otherwise the request
     * is sent and the result is handled on the UI thread.
     */
    private void callEdit(){
        // Too many hashtags stops the save before the spinner appears. checkHashtagsCount has
        // already shaken the caption row by then.
        if(checkHashtagsCount())
            return;
        showEditDoneProgress(true);
        UpdatePostInput input = new UpdatePostInput(editingPost.getPost().getId());
        Set<String> updatedParameters = new HashSet<>();
        input.setUpdated_parameters(updatedParameters);

        // One UpdatePostFile per file index. Alt-text edits and tag edits for the same index share
        // a single entry.
        SparseArray<UpdatePostFile> update_post_file_list = new SparseArray<>();
        SparseArray<ArrayList<InputPostTag>> tag_list = new SparseArray<>();

        if (!Objects.equals(newCaption, editingPost.getPost().getCaption())) {
            input.setCaption(newCaption);
            updatedParameters.add("caption");
        }
        if (!Objects.equals(newPostSettings, editingPost.getPost().getSettings())) {
            input.setPost_settings(newPostSettings);
            updatedParameters.add("post_settings");
        }
        // A location change always adds "location_id" to updatedParameters. Only the branches
        // below set the id: a new id, the chosen id when none was saved, or null when the saved
        // location was removed.
        if (!Objects.equals(newLocation, editingPost.getPost().getLocation())) {
            updatedParameters.add("location_id");
            if (newLocation != null && editingPost.getPost().getLocation()!=null) {
                if(!newLocation.getId().equals(editingPost.getPost().getLocation().getId()))
                    input.setLocation_id(newLocation.getId());
            }else {
                if(newLocation != null) {
                    input.setLocation_id(newLocation.getId());
                }
                else if(editingPost.getPost().getLocation()!=null) {
                    input.setLocation_id(null);
                }

            }
        }
        // Compares alt texts index by index, up to the shorter of the file list and the new array.
        // With 3 files and 2 alt texts, only files 0 and 1 are checked.
        if (newAltTextArray != null && editingPost.getPost().getFile_list()!=null) {
            for (int i = 0; i < editingPost.getPost().getFile_list().size(); i++) {
                if(i>=newAltTextArray.length)
                    break;
                String newAltTextArrayI = newAltTextArray[i];
                String oldAltTextArrayI = editingPost.getPost().getFile_list().get(i).getAlt_text();
                PostFileObject f = editingPost.getPost().getFile_list().get(i);
                if (!Objects.equals(newAltTextArrayI, oldAltTextArrayI)) {
                    updatedParameters.add("update_post_file_list");
                    // The entry is first filled from the file's saved tags, products and alt text,
                    // so the fields that did not change are sent as they were.
                    if(update_post_file_list.get(i) == null) {
                        UpdatePostFile file = new UpdatePostFile(i, (ArrayList<InputPostTag>) f.getInputTagList(), f.getProduct_list(), f.getAlt_text());
                        update_post_file_list.put(i, file);
                    }
                    update_post_file_list.get(i).setAlt_text(newAltTextArrayI);
                }
            }
        }
        // Collaborators are compared only when the temporary set exists, meaning it was set
        // elsewhere. A null set means collaborators are left as they are.
        List<String> oldCollaborators = editingPost.getCollaboratorProfileIds();
        Set<String> newCollaborators = editingPost.getTempCollaboratorProfileIds();
        if (newCollaborators!=null) {
            boolean anyChange = false;
            // An empty new set clears collaborators, but only if some were saved before.
            if (newCollaborators.isEmpty()) {
                if (oldCollaborators!=null && !oldCollaborators.isEmpty()) {
                    anyChange = true;
                    updatedParameters.add("collaborators");
                    input.setCollaborators(newCollaborators);
                }
            } else {

                // Any difference in size counts as a change. When the sizes are equal, each saved
                // id must be in the new set. For example, saved [a, b] and new {a, c} have equal
                // size, but b is missing, so the set is sent.
                if (oldCollaborators == null || oldCollaborators.isEmpty() || oldCollaborators.size() != newCollaborators.size()) {
                    anyChange = true;
                }
                else {
                    for (String newId : oldCollaborators) {
                        if (!newCollaborators.contains(newId)) {
                            anyChange = true;
                            break;
                        }
                    }
                }
                if (anyChange) {
                    updatedParameters.add("collaborators");
                    input.setCollaborators(newCollaborators);
                }
            }
        }


        HashMap<PostTagObject, Point> pointHashMap;

        // Tags are rebuilt only when temporary per-file tag maps exist. Each map links a tagged
        // profile to where it was placed on screen.
        if (editingPost.getTempTaggedProfilesPerIndex() != null && editingPost.getPost().getFile_list() != null)
        {
            boolean isChanged = false;
            for (int j = 0; j < editingPost.getPost().getFile_list().size(); j++) {
                pointHashMap = editingPost.getTempTaggedProfilesPerIndex().get(j);
                PostFileObject file = editingPost.getPost().getFile_list().get(j);
                // A file whose map is missing or empty while saved tags exist gets an empty tag
                // list, which removes its tags.
                if((pointHashMap == null || pointHashMap.size() ==0) && file.getTag_list()!=null)
                {
                    tag_list.put(j,new ArrayList<InputPostTag>());
                    isChanged = true;
                }
                if (pointHashMap != null) {
                    ArrayList<InputPostTag> tagList = new ArrayList<>();
                    for (PostTagObject tag : pointHashMap.keySet()) {
                        if(tag == null)
                            continue;

                        Point position = pointHashMap.get(tag);
                        InputPostTag inputPostTag = new InputPostTag();

                        inputPostTag.setProfile_id(tag.profileId);
                        // When there is no usable on-screen point, the tag keeps the percentages
                        // it already carries.
                        if (position == null || position.parentWidth == 0 || position.parentHeight == 0 ) {
                            inputPostTag.setPosition(new PointPositionObject(tag.xPositionPercent, tag.yPositionPercent));
                        } else {
                            // On-screen points are turned into fractions of the parent size only
                            // for pictures. For other file types, a tag with a measured point gets
                            // no position. Example: x = 540 in a parent 1080 wide gives 0.5, and x
                            // = -10 gives a negative value that is clamped to 0.
                            if(file.getFile_type()==RubinoFileTypeEnum.Picture) {
                                float xPercent = position.parentWidth == 0 ? 0 : position.x / position.parentWidth;
                                float yPercent = position.parentHeight == 0 ? 0 : position.y / position.parentHeight;
                                if (xPercent < 0)
                                    xPercent = 0;
                                if (xPercent > 1)
                                    xPercent = 1;
                                if (yPercent < 0)
                                    yPercent = 0;
                                if (yPercent > 1)
                                    yPercent = 1;
                                inputPostTag.setPosition(new PointPositionObject(xPercent, yPercent));
                            }
                        }
                        tagList.add(inputPostTag);

                        // A tag counts as changed when the profile had no saved tag on this file
                        // or its position differs from the saved one.
                        PostTag existTag = file.getTagIfExist(tag.profileId);
                        if(existTag == null || !Objects.equals(inputPostTag.getPosition(), existTag.getPosition()))
                            isChanged = true;
                    }
                    // A different number of tags also counts as a change. This covers tags removed
                    // from a file that still has some left.
                    if (file.getTag_list() != null && file.getTag_list().size() != tagList.size())
                        isChanged = true;
                    tag_list.put(j, tagList);
                }
            }


            // When any file's tags changed, every file gets an entry, and each entry's tag list is
            // replaced by the rebuilt list for that index. For an index with no rebuilt list, that
            // list is null.
            if(isChanged) {
                updatedParameters.add("update_post_file_list");
                for (int j = 0; j < editingPost.getPost().getFile_list().size(); j++) {
                    PostFileObject f = editingPost.getPost().getFile_list().get(j);
                    if(update_post_file_list.get(j) == null) {
                        UpdatePostFile file = new UpdatePostFile(j, (ArrayList<InputPostTag>) f.getInputTagList(), f.getProduct_list(), f.getAlt_text());
                        update_post_file_list.put(j, file);
                    }
                    update_post_file_list.get(j).setTag_list(tag_list.get(j));
                }
            }
        }

        // SparseArray iterates its keys in ascending order, so files are sent in index order. Null
        // entries are skipped.
        if (updatedParameters.contains("update_post_file_list")) {
            ArrayList<UpdatePostFile> files = new ArrayList<>();
            for (int i = 0; i < update_post_file_list.size(); i++) {
                UpdatePostFile file = update_post_file_list.get(update_post_file_list.keyAt(i));
                if (file != null)
                    files.add(file);
            }
            input.setUpdate_post_file_list(files);
        }

        // Nothing changed, so the screen closes without a network call.
        if (updatedParameters.isEmpty()) {
            showEditDoneProgress(false);
            finishFragment();
            return;
        }
        // The listener is called off the UI thread, so both outcomes post their view work through
        // runOnUIThread.
        getRubinoCore().updatePost(null, input, new LoadListener<UpdatePostOutput>() {
            @Override
            public void onDidLoad(UpdatePostOutput object) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showEditDoneProgress(false);
                        finishFragment();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // On failure the screen stays open. The done item is re-enabled so the user can
                // retry after the error toast.
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        showEditDoneProgress(false);
                        ToastiLikeSnack.showL(getContext(), LocaleController.getString("error4", R.string.error4));
                    }
                });
            }
        });

    }

    /**
     * Returns true and shakes the caption row when the caption has more than 10 '#' characters.
     * The count is the length lost when all '#' are removed. For "#a #b" that is 5 - 3 = 2. The
     * cheap indexOf check skips the counting when there is no '#' at all.
     */
    private boolean checkHashtagsCount() {
        if(newCaption!=null && TextUtils.indexOf(newCaption,'#')!=-1) {
            if(newCaption.length()-newCaption.replace("#","").length() > 10) {
                if (listView.getLayoutManager() != null) {
                    // The shake is skipped when no child view is found at that index.
                    View viewToShake = listView.getLayoutManager().getChildAt(postAndCaptionRow);
                    if (viewToShake != null)
                        AndroidUtilities.shakeView(viewToShake, 2, 0);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public View createView(Context context) {
        FrameLayout frameLayout = new FrameLayout(context);
        fragmentView = frameLayout;
        frameLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));

        listView = new RecyclerListView(context);
        listView.setItemAnimator(null);
        listView.setLayoutAnimation(null);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        frameLayout.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        listView.setAdapter(adapter = new ListAdapter(context));
        // Any touch on the list hides the suggestions. Returning false lets the list still handle
        // the touch.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hashtagContainerView.setVisibility(View.GONE);
                return false;
            }
        });
        // Keeps the suggestion panel just under the visible part of the caption cell. Example: a
        // cell bottom at 600px and an option height of 200px give a top padding of 400px. When the
        // cell is scrolled out, the padding drops to 0.
        listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RubinoCaptionAndPhotoCell captionCell = getCaptionCell();
                if (captionCell != null && captionCell.getBottom() > 0) {
                    int bottom = captionCell.getBottom();
                    int offset = bottom - captionCell.getHashtagOptionHeight();
                    hashtagContainerView.setPadding(AndroidUtilities.dp(8), offset, AndroidUtilities.dp(8), 0);

                } else {
                    hashtagContainerView.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(8), 0);
                }

            }
        });
        listView.setOnItemClickListener((view, position) -> {
            if (getParentActivity() == null) {
                return;
            }

            // Check cells toggle at once on tap. The comment and schedule rows then react to the
            // new state.
            if (view instanceof TextCheckCell) {
                TextCheckCell cell = (TextCheckCell) view;
                cell.setChecked(!cell.isChecked());
                if (position == commentRow && editingPost!=null) {
                    newPostSettings.setHide_comment_count(cell.isChecked());
                }

                // The schedule dialog opens only when the switch is turned on. The picked date is
                // shown in Persian digits in Farsi.
                if (position == scheduledPostRow) {
                    if (cell.isChecked()) {
                        showDialog(AlertsCreator.createRubinoPostScheduleDialog(getContext(),
                                LocaleController.getString("postPublishSchedule", R.string.postPublishSchedule),
                                LocaleController.getString("scheduleDatePickerDescription", R.string.scheduleDatePickerDescription),
                                LocaleController.getString("save", R.string.save),null, (str)->{
                                    if (LocaleController.getInstance().isFarsi()) {
                                        cell.setTextAndValueAndCheck(LocaleController.getString(R.string.postPublishSchedule),
                                                NumberUtils.toPersian(str), true,false, false);

                                    } else {
                                        cell.setTextAndValueAndCheck(LocaleController.getString(R.string.postPublishSchedule),
                                                str, true, false, false);
                                    }
                        }, getResourceProvider()).create());
                    }
                }
            } else if (position == tagRow) {
                presentFragment(new RubinoTagPostActivity(editingPost));
            }
            else if (position == locationRow) {
                // The picked location is stored, and updateRowsIds refreshes the list so the
                // location row shows its title.
                RubinoAddPostLocationActivity f = new RubinoAddPostLocationActivity(new RubinoAddPostLocationActivity.SelectedListener() {
                    @Override
                    public void onLocationSelected(RubinoLocationObject location) {
                        newLocation = location;
                        updateRowsIds();
                    }
                });
                presentFragment(f);
            }
            else if (position == audienceRow) {

            }
            else if (position == productRow) {
                // The product row exists only when this cached profile had a store_id, so the
                // lookup matches the one made in updateRowsIds.
                RubinoProfileObject profile = RubinoController.getInstance(currentAccount).getInstantProfileInfoIfExistFromMap(editingPost.getProfileIDFromPost());
                String storeID = profile.store_id;
                // The current selection is passed in. The callback replaces it with the returned
                // list and redraws the product count.
                ProductListToAddPostActivity f = new ProductListToAddPostActivity(storeID, selectedProducts, new ProductListToAddPostActivity.SelectedListener() {
                    @Override
                    public void onSelected(ArrayList<String> productsList) {
                        RubinoEditPostActivity.this.selectedProducts = productsList;
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
                presentFragment(f);
            }
            else if (position == boostRow) {

            }
            else if (position == moreOptionsRow) {
                // The callback reports new settings and alt texts. callEdit later compares them
                // with the saved post.
                RubinoPostMoreOptionsActivity f = new RubinoPostMoreOptionsActivity(isFirstTime, editingPost, new RubinoPostMoreOptionsActivity.PostSettingsCallback(){

                    @Override
                    public void setSetting(PostSettingsObject postSettings) {
                        isFirstTime = false;
                        newPostSettings = postSettings;
                    }

                    @Override
                    public void setAltTextArray(String[] altTextArray) {
                        newAltTextArray = altTextArray;
                    }
                });
                presentFragment(f);
            }

        });


        // Called after the adapter is set so the first layout sees the right rowCount.
        updateRowsIds();

        // Added after the list so the panel draws on top of it. A chosen suggestion replaces the
        // word being typed in the caption cell, if that cell is on screen.
        frameLayout.addView(hashtagContainerView = new HashtagContainerView(
                context,
                currentAccount,
                compositeDisposable,
                (caretPosition, wordStartPosition, newText) -> {
                    // this lines of code are for when user clicks on showed text option.
                    RubinoCaptionAndPhotoCell networkCell = getCaptionCell();
                    if (networkCell != null) {
                        networkCell.replaceText(caretPosition, wordStartPosition, newText);
                    }
                }
        ), LayoutHelper.createFrame(-1, -1, Gravity.TOP));
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRowsIds();
    }

    /**
     * Returns the caption cell only while it is laid out. findViewByPosition gives null when the
     * row is off screen, so callers must null-check.
     */
    private RubinoCaptionAndPhotoCell getCaptionCell() {
        RubinoCaptionAndPhotoCell networkCell = null;
        if (listView.getLayoutManager() == null) {
            return null;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        View view = layoutManager.findViewByPosition(postAndCaptionRow);
        if (view instanceof RubinoCaptionAndPhotoCell) {
            networkCell = (RubinoCaptionAndPhotoCell) view;
        }
        return networkCell;
    }

    /**
     * Swaps the done icon and the spinner with a 150ms scale and fade animation. The done item is
     * disabled while the spinner shows. Cancelling the previous animation first triggers its
     * cancel handler, which sets the field to null, so the old end handler leaves visibility
     * alone.
     */
    private void showEditDoneProgress(boolean show) {
        if (doneItem == null) {
            return;
        }
        if (doneItemAnimation != null) {
            doneItemAnimation.cancel();
        }
        doneItemAnimation = new AnimatorSet();
        if (show) {
            progressView.setVisibility(View.VISIBLE);
            doneItem.setEnabled(false);
            doneItemAnimation.playTogether(
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "scaleX", 0.1f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "scaleY", 0.1f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "alpha", 0.0f),
                    ObjectAnimator.ofFloat(progressView, "scaleX", 1.0f),
                    ObjectAnimator.ofFloat(progressView, "scaleY", 1.0f),
                    ObjectAnimator.ofFloat(progressView, "alpha", 1.0f));
        } else {
            doneItem.getImageView().setVisibility(View.VISIBLE);
            doneItem.setEnabled(true);
            doneItemAnimation.playTogether(
                    ObjectAnimator.ofFloat(progressView, "scaleX", 0.1f),
                    ObjectAnimator.ofFloat(progressView, "scaleY", 0.1f),
                    ObjectAnimator.ofFloat(progressView, "alpha", 0.0f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "scaleX", 1.0f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "scaleY", 1.0f),
                    ObjectAnimator.ofFloat(doneItem.getImageView(), "alpha", 1.0f));
        }
        doneItemAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the current animation hides the view that faded out. The icon is hidden
                // when the spinner is shown, and the spinner is hidden when the icon is shown.
                if (doneItemAnimation != null && doneItemAnimation.equals(animation)) {
                    if (!show) {
                        progressView.setVisibility(View.INVISIBLE);
                    } else {
                        doneItem.getImageView().setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (doneItemAnimation != null && doneItemAnimation.equals(animation)) {
                    doneItemAnimation = null;
                }
            }
        });
        doneItemAnimation.setDuration(150);
        doneItemAnimation.start();
    }
    /**
     * Draws the rows from the position fields of the outer class. View types are 0 caption, 1
     * check, 2 shadow, 3 info, 4 settings row and 5 schedule check.
     */
    private class ListAdapter extends RecyclerListView.SelectionAdapter {
        private final Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            int position = holder.getAdapterPosition();
            return position == commentRow || position == scheduledPostRow || position == audienceRow;
        }

        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case 0:
                    // The caption cell's text watcher keeps newCaption in step with the input. It
                    // also asks the suggestion panel to search for a hashtag at the cursor.
                    RubinoCaptionAndPhotoCell addPostCaptionView = new RubinoCaptionAndPhotoCell(mContext, true);

                    addPostCaptionView.getEditText().addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            int cursorPosition = addPostCaptionView.getEditText().getSelectionStart();
                            newCaption = s.toString();
                            hashtagContainerView.searchForHashtag(s, cursorPosition);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });


                    addPostCaptionView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    addPostCaptionView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    view = addPostCaptionView;
                    break;
                case 1:
                    view = new TextCheckCell(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
                case 2:
                    view = new ShadowSectionCell(mContext);
                    break;
                case 3:
                    view = new TextInfoPrivacyCell(mContext);
                    break;
                case 4:
                    TextSettingsCell cell = new TextSettingsCell(mContext);
                    view = cell;
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    // The close icon clears the location only on the location row. The row's
                    // position comes from the tag set in onBindViewHolder.
                    cell.getCloseImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(cell.getTag()!=null && (Integer)cell.getTag()==locationRow) {
                                newLocation = null;
                                deleteLocation = true;
                                updateRowsIds();
                            }
                        }
                    });
                    break;
                case 5:
                    view = new TextCheckCell(mContext);
                    view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
                    break;
                default:
                    view = new TextSettingsCell(mContext);
                    view.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
                    break;
            }
            return new RecyclerListView.Holder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case 0:
                    // Setting the text fires the text watcher, which writes the same caption back
                    // to newCaption.
                    RubinoCaptionAndPhotoCell captionAndPhotoCell = (RubinoCaptionAndPhotoCell) holder.itemView;
                    // setPost puts the saved caption back; the caption typed so far is kept.
                    String caption = newCaption;
                    captionAndPhotoCell.setPost(editingPost, true);
                    if (caption != null)
                        captionAndPhotoCell.getEditText().setText(caption);

                    break;
                case 1:
                    TextCheckCell checkCell = (TextCheckCell) holder.itemView;
                    // Shows the saved hide-comment-count flag, or false when the post has no
                    // settings.
                    if (position == commentRow) {
                        checkCell.setTextAndCheck(LocaleController.getString(R.string.rubinoPostCommentSetting),
                                editingPost.getPost().getSettings() != null && editingPost.getPost().getSettings().getHide_comment_count(), false);
                    }
                    break;
                case 3:
                    TextInfoPrivacyCell textInfoPrivacyCell = (TextInfoPrivacyCell) holder.itemView;
                    if (position == commentInfoRow) {
                        textInfoPrivacyCell.setText(LocaleController.getString(R.string.rubinoPostCommentSettingInfo));
                    }
                    break;
                case 5:
                    TextCheckCell scheduledCell = (TextCheckCell) holder.itemView;
                    if (position == scheduledPostRow) {
                        scheduledCell.setTextAndCheck(LocaleController.getString(R.string.postPublishSchedule), false, false);
                        scheduledCell.setImageForCell(getThemedColor(Theme.key_dialogTextBlack), R.drawable.ic_rubino_calendar);
                    }
                    break;
                case 4:
                    TextSettingsCell textSettingsCell = (TextSettingsCell) holder.itemView;
                    // The position is stored as the tag so the close-icon listener can tell which
                    // row it belongs to. The icons are reset because these cells are reused
                    // between rows.
                    textSettingsCell.setTag(position);
                    textSettingsCell.showCloseIcon(false);
                    textSettingsCell.showNextIcon(true);
                    textSettingsCell.getTextView().setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
                    int textVal = 0;
                    String name = "";
                    // Counts tags across all files. The temporary maps are used when present, and
                    // otherwise the saved tag lists. A name is taken only from the first saved tag
                    // found, and lookup errors are ignored. Example: one saved tag with a profile
                    // name shows that name, and three tags show the formatted count.
                    if (position == tagRow) {
                        if (editingPost.getTempTaggedProfilesPerIndex() != null) {
                            for (int i = 0; i < editingPost.getTempTaggedProfilesPerIndex().size(); i++) {
                                int key = editingPost.getTempTaggedProfilesPerIndex().keyAt(i);
                                HashMap<PostTagObject, Point> pointHashMap = editingPost.getTempTaggedProfilesPerIndex().get(key);
                                if(pointHashMap!=null) {
                                    textVal += pointHashMap.size();
                                }
                            }
                        } else if (editingPost.getPost().getFile_list() != null) {
                            List<PostFileObject> fileObjects = editingPost.getPost().getFile_list();
                            for (PostFileObject fileObject : fileObjects) {
                                PostTag tag = null;
                                if (fileObject.getTag_list() != null) {
                                    textVal += fileObject.getTag_list().size();
                                    if(name.isEmpty()) {
                                        try {
                                            tag = fileObject.getTag_list().get(0);
                                            name = tag.getProfile().getName();
                                        }catch (Exception e){

                                        }
                                    }
                                }
                            }
                        }
                        if (textVal == 0)
                            textSettingsCell.setText(LocaleController.getString(R.string.rubinoTagPeople), false);
                        else if(textVal==1 && (name!=null && !name.isEmpty())) {
                            textSettingsCell.setTextAndValue(LocaleController.getString(R.string.rubinoTagPeople), name, false);
                        }
                        else
                            textSettingsCell.setTextAndValue(LocaleController.getString(R.string.rubinoTagPeople), LocaleController.formatString(R.string.rubinoTagNumbers, textVal), false);

                        textSettingsCell.setIcon(R.drawable.ic_rubino_tag_post);
                    } else if (position == locationRow) {
                        // With no location or no id, the row shows a plain label with a next
                        // arrow. Otherwise it shows the title with a close icon. When the title is
                        // null it shows name, which is only filled in on the tag row.
                        if(newLocation==null || newLocation.getId()==null){
                            textSettingsCell.getTextView().setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, getResourceProvider()));
                            textSettingsCell.setText(LocaleController.getString(R.string.rubinoLocation), false);
                            textSettingsCell.showCloseIcon(false);
                            textSettingsCell.showNextIcon(true);
                        }
                        else{
                            textSettingsCell.getTextView().setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteValueText, getResourceProvider()));
                            textSettingsCell.setText((newLocation.getTitle()!=null)?newLocation.getTitle():name, false);
                            textSettingsCell.showCloseIcon(true);
                            textSettingsCell.showNextIcon(false);

                        }
                        textSettingsCell.setIcon(R.drawable.ic_rubino_post_location);
                    } else if (position == audienceRow) {
                        textSettingsCell.setIcon(R.drawable.ic_rubino_post_audeince);
                    } else if (position == productRow) {
                        // The product count is shown as a plural string only when above zero. In
                        // RTL layouts its digits are converted to Persian.
                        int productNum = 0;
                        if (selectedProducts != null)
                            productNum = selectedProducts.size();
                        String str = "";
                        if (productNum > 0)
                            str = LocaleController.formatPluralString("product", productNum);
                        if (LocaleController.isRTL) {
                            str = NumberUtils.toPersian(str);
                        }

                        textSettingsCell.setTextAndValue(LocaleController.getString(R.string.rubinoAddProductPost), str, false);
                        textSettingsCell.setIcon(R.drawable.ic_rubino_add_post_product);
                    } else if (position == boostRow) {
                        textSettingsCell.setText(LocaleController.getString(R.string.rubinoBoostPost), false);
                        textSettingsCell.setIcon(R.drawable.ic_rubino_boost_post);
                    } else if(position == moreOptionsRow){
                        textSettingsCell.setText(LocaleController.getString(R.string.more_options), false);
                        textSettingsCell.setIcon(R.drawable.ic_more_options);
                    }

                    // Every settings row gets a 28dp icon tinted with the dialog text color.
                    textSettingsCell.setIconSize(AndroidUtilities.dp(28));
                    textSettingsCell.imageView.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_dialogTextBlack), PorterDuff.Mode.MULTIPLY));
                    break;
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (position == postAndCaptionRow) {
                return 0;
            } else if (position == greyRow1) {
                return 2;
            } else if (position == commentRow) {
                return 1;
            } else if (position == commentInfoRow) {
                return 3;
            } else if (position == tagRow || position == locationRow || position == moreOptionsRow
                    || position == audienceRow || position == productRow || position == boostRow) {
                return 4;
            } else if (position == scheduledPostRow) {
                return 5;
            }

            return 4;
        }

    }

}
