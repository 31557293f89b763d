package ir.velsavan.iptv.presenter;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.UserConfig;
import org.melriria.ui.ActionBar.AlertDialog;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.LaunchActivity;

import java.util.ArrayList;

import app.rbmain.a.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.rubinonew.model.api.RelatedLocationEnum;
import ir.jallavan.rubinonew.ui.RubinoCreateFragment;
import ir.jallavan.ui.ActionBar.NewRubinoSharePostDialog2;
import ir.jallavan.vod.domain.model.LinkItem;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.domain.model.VodCastEntity;
import ir.jallavan.vod.domain.model.input.GetPlayInfoInput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.jallavan.vod.ui.activity.home.VodListObjectFragment;
import ir.jallavan.vod.ui.activity.relatedMovieList.VodCastMediasFragment;
import ir.jallavan.vod.ui.activity.videoDetail.VodMediaDetailActivity;
import ir.jallavan.vod.ui.activity.videoPlayer.VodPlayerActivity;
import ir.velsavan.iptv.activity.MainTabFragment;
import ir.velsavan.iptv.fragment.HomeVodFragment;
import ir.velsavan.iptv.fragment.rubino.NewRubinoPostListActivity;
import ir.velsavan.iptv.fragment.rubino.RubinoProfileActivity;
import ir.velsavan.iptv.fragment.rubino.rbtv.ReelsFragment;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.model.Link;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.model.StoryObject;
import syviRel.ServiceLocator;

/**
 * Where taps lead: opens screens on top of the current one (through the running
 * {@link LaunchActivity}), switches the main tabs, and hands text to the system (copy, share, mail,
 * dial).
 */
public class MainClickHandler {

    private static MainClickHandler instance;

    public static MainClickHandler getInstance() {
        if (instance == null) {
            instance = new MainClickHandler();
        }
        return instance;
    }

    private static LaunchActivity activity() {
        return ApplicationLoader.applicationActivity;
    }

    private static void present(BaseFragment fragment) {
        LaunchActivity activity = activity();
        if (activity != null) {
            activity.presentFragment(fragment);
        }
    }

    private static int account() {
        return UserConfig.selectedAccount;
    }

    private static RubinoCore rubinoCore() {
        return ServiceLocator.getInstance(account()).getRubinoCore();
    }

    /* Social network */

    /** Opens the create screen (post, story, reel or live). */
    public void addRubinoPost() {
        present(new RubinoCreateFragment());
    }

    public void onRubinoProfileClick(RubinoProfileObject profile, String trackId) {
        onRubinoProfileClick(profile, trackId, false);
    }

    /** Opens the profile's page; openReels opens it on its reels. */
    public void onRubinoProfileClick(RubinoProfileObject profile, String trackId, boolean openReels) {
        if (profile == null || profile.getId() == null) {
            return;
        }
        present(openReels ? new RubinoProfileActivity(profile, trackId, true) : new RubinoProfileActivity(profile, trackId));
    }

    /**
     * Shows the main screen's social tab: every screen above the main screen is closed, then the
     * tab is selected.
     */
    public void openRubinoTab() {
        LaunchActivity activity = activity();
        if (activity == null) {
            return;
        }
        MainTabFragment mainTab = null;
        for (BaseFragment fragment : activity.fragmentsStack) {
            if (fragment instanceof MainTabFragment) {
                mainTab = (MainTabFragment) fragment;
                break;
            }
        }
        if (mainTab == null) {
            return;
        }
        int guard = activity.fragmentsStack.size();
        while (activity.getLastFragment() != mainTab && guard-- > 0) {
            activity.getLastFragment().finishFragment();
        }
        mainTab.selectTab(MainTabFragment.TAB_SOCIAL);
    }

    /** Shows the social tab, with the profile's page on top of it when a profile is given. */
    public void openNewProfileOrRubinoTab(RubinoProfileObject profile) {
        openRubinoTab();
        if (profile != null) {
            onRubinoProfileClick(profile, profile.getTrack_id());
        }
    }

    /**
     * Makes profile the current profile of the account; open then shows the social tab. (addChat
     * asks for the profile's chat in the chat list, which this app has not.)
     */
    public void changeRubinoProfile(RubinoProfileObject profile, boolean addChat, boolean open) {
        if (profile == null || profile.getId() == null) {
            return;
        }
        rubinoCore().onRubinoProfileChanged(profile.getId());
        if (open) {
            openRubinoTab();
        }
    }

    public void changeRubinoProfile(RubinoProfileObject profile) {
        changeRubinoProfile(profile, false, false);
    }

    /** Opens a post with the posts related to it; a reel opens in the reels viewer. */
    public void openRubinoPostRelated(RubinoNewPostObject post, String trackId) {
        if (post == null || post.getPost() == null) {
            return;
        }
        if (post.isReels()) {
            present(new ReelsFragment(post, null, RelatedLocationEnum.ShowPost));
        } else {
            present(new NewRubinoPostListActivity(post, null, RelatedLocationEnum.ShowPost, false));
        }
    }

    /**
     * Opens a post known only by its ids (e.g. from a chat): a single video opens in the reels
     * viewer, which loads it; any other post is loaded first and then opened with its related
     * posts.
     */
    public void openRubinoPostRelatedOrReelsFromMessenger(String postId, String postProfileId, String trackId, boolean isMulti, boolean isVideoFirstFile) {
        if (postId == null || activity() == null) {
            return;
        }
        RubinoNewPostObject cached = rubinoCore().getPostIfExists(postId);
        if (cached != null) {
            openRubinoPostRelated(cached, trackId);
            return;
        }
        if (!isMulti && isVideoFirstFile) {
            present(new ReelsFragment(postId, postProfileId, trackId, RelatedLocationEnum.ShowPost));
            return;
        }
        ArrayList<PostIDObject> ids = new ArrayList<>();
        ids.add(new PostIDObject(postId, postProfileId));
        Disposable disposable = rubinoCore().getPostsByIdsObservable(ids)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<RubinoPostList>() {
                    @Override
                    public void onNext(RubinoPostList list) {
                        if (list.getPosts().isEmpty()) {
                            ToastiLikeSnack.showL(activity(), activity().getString(R.string.main_click_post_not_found));
                        } else {
                            openRubinoPostRelated(list.getPosts().get(0), trackId);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastiLikeSnack.showL(activity(), activity().getString(R.string.main_click_post_not_found));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        activity().mainCompositeDisposable.add(disposable);
    }

    /** Shares the post into chats. */
    public void directPost(RubinoNewPostObject post) {
        LaunchActivity activity = activity();
        if (activity != null && post != null) {
            new NewRubinoSharePostDialog2(account(), activity, post, null).show();
        }
    }

    /** Shares the story into chats. */
    public void directStory(StoryObject story) {
        LaunchActivity activity = activity();
        if (activity != null && story != null) {
            new NewRubinoSharePostDialog2(account(), activity, null, story).show();
        }
    }

    /* Links and text */

    public void onLinkClick(Link link) {
        LaunchActivity activity = activity();
        onLinkClick(activity != null ? activity.getLastFragment() : null, link);
    }

    /**
     * Follows a server link: an alert shows in a dialog over the fragment (or the activity), a
     * mailto: or tel: address goes to mail or the dialer, any other address to the browser.
     */
    public void onLinkClick(BaseFragment fragment, Link link) {
        if (link == null || link.type == null || link.type == Link.LinkTypeEnum.none) {
            return;
        }
        if (link.type == Link.LinkTypeEnum.alert) {
            showAlert(fragment, link.alert_data);
        } else if (link.type == Link.LinkTypeEnum.url && link.url != null) {
            Uri uri = Uri.parse(link.url);
            if ("mailto".equalsIgnoreCase(uri.getScheme())) {
                sendEmail(uri.getSchemeSpecificPart());
            } else if ("tel".equalsIgnoreCase(uri.getScheme())) {
                callNumber(uri.getSchemeSpecificPart());
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        }
    }

    private static void showAlert(BaseFragment fragment, Link.AlertData alertData) {
        LaunchActivity activity = activity();
        if (alertData == null || activity == null) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity, null)
                .setTitle(alertData.title)
                .setMessage(alertData.message)
                .setPositiveButton(activity.getString(android.R.string.ok), null)
                .create();
        if (fragment != null) {
            fragment.showDialog(dialog);
        } else {
            dialog.show();
        }
    }

    public void onCopyClicked(String text) {
        LaunchActivity activity = activity();
        if (activity == null || text == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("label", text));
        ToastiLikeSnack.showS(activity, activity.getString(R.string.main_click_copied));
    }

    public void shareStringOrLink(String text) {
        if (text == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, activityString(R.string.main_click_share_with)));
    }

    public void sendEmail(String address) {
        if (address != null) {
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null)));
        }
    }

    public void callNumber(String number) {
        if (number != null) {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
        }
    }

    private static String activityString(int res) {
        LaunchActivity activity = activity();
        return activity != null ? activity.getString(res) : "";
    }

    private static void startActivity(Intent intent) {
        LaunchActivity activity = activity();
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastiLikeSnack.showS(activity, activity.getString(R.string.main_click_no_app));
        }
    }

    /* Video on demand */

    /** Opens the media's page; the media shows at once while its full data loads. */
    public static void onMediaDeatilClick(BaseFragment fragment, VodMediaEntity media) {
        if (media == null) {
            return;
        }
        fragment.presentFragment(new VodMediaDetailActivity(media.getMediaId(), media,
                media.getMediaType() == VodMediaEntity.MediaType.EPISODE, media.getTrackId()));
    }

    /** Plays the media in the player. */
    public static void openPlayerByMedia(VodMediaEntity media, GetPlayInfoInput.TypeEnum type) {
        if (media != null) {
            present(new VodPlayerActivity(media, type));
        }
    }

    /** Opens the medias of a cast member. */
    public static void onCastClick(BaseFragment fragment, VodCastEntity cast) {
        if (cast != null) {
            fragment.presentFragment(new VodCastMediasFragment(cast.getCastId()));
        }
    }

    /** A link to a listing opens that listing's page. */
    public static void onLinkItemClicked(BaseFragment fragment, LinkItem linkItem) {
        if (linkItem == null || linkItem.getType() != LinkItem.LinkItemType.Listing || linkItem.getListing() == null) {
            return;
        }
        HomeVodFragment listing = new HomeVodFragment(linkItem.getListing());
        listing.isHome = false;
        fragment.presentFragment(listing);
    }

    /** "Show all" of a row: the whole list in a grid that loads more pages as it scrolls. */
    public static void onVodListClick(BaseFragment fragment, ListObject listObject) {
        if (listObject != null) {
            fragment.presentFragment(new VodListObjectFragment(listObject, listObject.getTitle()));
        }
    }
}
