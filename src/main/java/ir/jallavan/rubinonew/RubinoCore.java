/*
 * Gives each account one place to reach its Rubino profiles, posts, stories and files. It holds
 * three dependencies: app preferences, a notification center and an Rx API client. init sets them,
 * and the lazy getters recover them if they are still missing. Each request goes to a PostUtils,
 * ProfileUtils or FileUtils taken from a service locator kept per profile id. Many public methods
 * first turn an empty profile id into the current one, check a permission through hasPermission,
 * and subscribe on the main activity's shared CompositeDisposable. The cached profile list lives
 * in RubinoAppPreferences, and changes to it post NotificationCenter events or switch the current
 * profile. Calls gated on isInited do nothing, or report an error, until init has started.
 */
package ir.jallavan.rubinonew;

import android.text.TextUtils;

import syviRel.proxy.IdStorage;

import app.rbmain.a.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.observers.DisposableObserver;

import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.exceptions.InputException;
import ir.aaap.messengercore.model.ChatType;
import ir.aaap.messengercore.utilites.Objects;
import ir.jallavan.rubinonew.model.AdminAccessEnum;
import ir.jallavan.rubinonew.model.ImpressionDataObject;
import ir.jallavan.rubinonew.model.ProfileTypeEnum;
import ir.jallavan.rubinonew.model.RubinoException;
import ir.jallavan.rubinonew.model.RubinoPostCommentObject;
import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.RubinoRecentSearchObject;
import ir.jallavan.rubinonew.model.api.AddImpressionIdsInput;
import ir.jallavan.rubinonew.model.api.AddImpressionIdsOutput;
import ir.jallavan.rubinonew.model.api.AddPostCommentInput;
import ir.jallavan.rubinonew.model.api.AddPostCommentOutput;
import ir.jallavan.rubinonew.model.api.AddPostInput;
import ir.jallavan.rubinonew.model.api.AddPostOutput;
import ir.jallavan.rubinonew.model.api.AddPostViewInput;
import ir.jallavan.rubinonew.model.api.AddStoryInput;
import ir.jallavan.rubinonew.model.api.AddStoryOutput;
import ir.jallavan.rubinonew.model.api.AddUsageTimeInput;
import ir.jallavan.rubinonew.model.api.AddUsageTimeOutput;
import ir.jallavan.rubinonew.model.api.ClientMetricObject;
import ir.jallavan.rubinonew.model.api.CollaborationAction;
import ir.jallavan.rubinonew.model.api.CommentAction;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.jallavan.rubinonew.model.api.CreateProfileOutput;
import ir.jallavan.rubinonew.model.api.EventFilterEnum;
import ir.jallavan.rubinonew.model.api.FollowingTypeEnum;
import ir.jallavan.rubinonew.model.api.GetBoostUrlOutput;
import ir.jallavan.rubinonew.model.api.GetEventsInput;
import ir.jallavan.rubinonew.model.api.GetEventsOutput;
import ir.jallavan.rubinonew.model.api.GetExplorePostTopicsOutput;
import ir.jallavan.rubinonew.model.api.GetMetricsConfigInput;
import ir.jallavan.rubinonew.model.api.GetMetricsConfigOutput;
import ir.jallavan.rubinonew.model.api.GetMyCloseFriendsOutput;
import ir.jallavan.rubinonew.model.api.GetMyProfileListInput;
import ir.jallavan.rubinonew.model.api.GetMyProfileListOutput;
import ir.jallavan.rubinonew.model.api.GetPostCommentLikesOutput;
import ir.jallavan.rubinonew.model.api.GetPostCommentsOutput;
import ir.jallavan.rubinonew.model.api.GetProfileAdminsOutput;
import ir.jallavan.rubinonew.model.api.GetProfileByUsernameOutput;
import ir.jallavan.rubinonew.model.api.GetProfileFollowersOutput;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;
import ir.jallavan.rubinonew.model.api.GetSuggestedProfilesOutput;
import ir.jallavan.rubinonew.model.api.LatLongObject;
import ir.jallavan.rubinonew.model.api.MessageOwnerActionEnum;
import ir.jallavan.rubinonew.model.api.PostActionEnum;
import ir.jallavan.rubinonew.model.api.PostCollaboratorActionInput;
import ir.jallavan.rubinonew.model.api.PostCollaboratorActionOutput;
import ir.jallavan.rubinonew.model.api.PostCommentActionInput;
import ir.jallavan.rubinonew.model.api.PostCommentActionOutput;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.rubinonew.model.api.PostPositionObject;
import ir.jallavan.rubinonew.model.api.ProfileActionEnum;
import ir.jallavan.rubinonew.model.api.ProfileAdminActionEnum;
import ir.jallavan.rubinonew.model.api.ProfileAdminActionOutput;
import ir.jallavan.rubinonew.model.api.ProfileFeedbackEnum;
import ir.jallavan.rubinonew.model.api.ProfilePostType;
import ir.jallavan.rubinonew.model.api.ProfileSetting;
import ir.jallavan.rubinonew.model.api.ProfileUsageEnum;
import ir.jallavan.rubinonew.model.api.RelatedLocationEnum;
import ir.jallavan.rubinonew.model.api.RemoveProfileOutput;
import ir.jallavan.rubinonew.model.api.ReportModelEnum;
import ir.jallavan.rubinonew.model.api.ReportRecordInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.SearchHashTagInput;
import ir.jallavan.rubinonew.model.api.SearchHashTagOutput;
import ir.jallavan.rubinonew.model.api.SearchLocationInput;
import ir.jallavan.rubinonew.model.api.SearchLocationOutput;
import ir.jallavan.rubinonew.model.api.SearchLocationUsage;
import ir.jallavan.rubinonew.model.api.SearchPostUsageEnum;
import ir.jallavan.rubinonew.model.api.SearchProfileOutput;
import ir.jallavan.rubinonew.model.api.SendFileInput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.jallavan.rubinonew.model.api.SetPostFeedbackInput;
import ir.jallavan.rubinonew.model.api.SetPostFeedbackOutput;
import ir.jallavan.rubinonew.model.api.SetProfileAdminOutput;
import ir.jallavan.rubinonew.model.api.SetProfileSettingInput;
import ir.jallavan.rubinonew.model.api.SetUnsetAction;
import ir.jallavan.rubinonew.model.api.SettingMessageOwnerActionOutput;
import ir.jallavan.rubinonew.model.api.SharePostTypeEnum;
import ir.jallavan.rubinonew.model.api.SuggestedUsageEnum;
import ir.jallavan.rubinonew.model.api.TrackClientMetricsInput;
import ir.jallavan.rubinonew.model.api.TrackClientMetricsOutput;
import ir.jallavan.rubinonew.model.api.UpdatePostInput;
import ir.jallavan.rubinonew.model.api.UpdatePostOutput;
import ir.jallavan.rubinonew.model.api.UpdatePostShareCountInput;
import ir.jallavan.rubinonew.model.api.UpdateProfileInput;
import ir.jallavan.rubinonew.model.api.UsageTimeObject;
import ir.jallavan.rubinonew.model.api.story.AddViewStoryInput;
import ir.jallavan.rubinonew.model.api.story.AddViewStoryOutput;
import ir.jallavan.rubinonew.model.api.story.DeleteStoryInput;
import ir.jallavan.rubinonew.model.api.story.DeleteStoryOutput;
import ir.jallavan.rubinonew.model.api.story.GetFeedStoriesInput;
import ir.jallavan.rubinonew.model.api.story.GetFeedStoriesOutput;
import ir.jallavan.rubinonew.model.api.story.GetMyArchivedStoriesInput;
import ir.jallavan.rubinonew.model.api.story.GetMyArchivedStoriesOutput;
import ir.jallavan.rubinonew.model.api.story.GetStoriesInput;
import ir.jallavan.rubinonew.model.api.story.GetStoriesOutput;
import ir.jallavan.rubinonew.model.api.story.GetStoryViewersInput;
import ir.jallavan.rubinonew.model.api.story.GetStoryViewersOutput;
import ir.jallavan.rubinonew.network.ApiRequestRubinoRx;
import ir.jallavan.rubinonew.ui.RubinoEditPostActivity;
import ir.velsavan.iptv.helper.FirebaseEventSender;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.Rubino;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.model.RubinoPostData;
import ir.velsavan.iptv.model.StoryObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.melriria.messenger.AccountInstance;
import static org.melriria.messenger.ApplicationLoader.applicationActivity;
import org.melriria.messenger.BaseController;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.SendMessagesHelper;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.Components.AlertsCreator;

/**
 * One controller per account number, passed to BaseController. The inherited currentAccount is the
 * key for every per-account singleton lookup in this class, such as preferences, the API client
 * and AccountInstance.
 */
public class RubinoCore extends BaseController {

    /**
     * Set by init and may be null before it runs; getApiRequest recovers it lazily, but
     * cancelRequest and setRestApiService read this field directly.
     */
    ApiRequestRubinoRx apiRequest;
    RubinoAppPreferences rubinoPreferences;
    NotificationCenter notificationCenter;
    /**
     * Holds one locator per profile id, made on first use by getServiceLocator. Because HashMap
     * accepts a null key, requests made with no current profile share a locator stored under null.
     * clearAll and clearOnDeleteProfile clear entries but never remove them.
     */
    private HashMap<String, RubinoServiceLocator> serviceLocatorMap = new HashMap<>();
    /**
     * Turned on by init before the profile list request returns. It is turned off again by that
     * request's onError or by checkRubinoInit. clearAll, profile switching, impression, usage and
     * metrics calls all check it.
     */
    private boolean isInited;

    public RubinoCore(int num) {
        super(num);
    }

    /**
     * Re-runs init only when at least one of the three dependencies is null; when all are set this
     * does nothing, even if isInited is false.
     */
    public void checkRubinoInit(RubinoAppPreferences preferences, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (apiRequest == null || this.notificationCenter == null || rubinoPreferences == null) {
            // Logs the old flag, the account and the epoch seconds before init runs. The account
            // and the seconds are joined with no separator, so account 0 at second 1000 with the
            // flag true gives "true 01000".
            FirebaseEventSender.setKey("rubinoInitCheckCore", (isInited) + " " + currentAccount + (System.currentTimeMillis() / 1000));
            // Cleared first because init returns at once while isInited is true, which would leave
            // the null dependencies in place.
            isInited = false;
            init(preferences, notificationCenter, apiRequestRubinoRx);
        }
    }

    /**
     * Stores the dependencies, marks the controller as initialized, then loads the owner's profile
     * list. On success every returned profile is put into the profile map of the current profile's
     * ProfileUtils. On failure the flag is cleared, so a later direct init call runs the whole
     * setup again.
     */
    public void init(RubinoAppPreferences rubinoPreferences, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequest) {
        if (isInited) return;
        // The fields are set before getMyProfileList is called below. Without that order, its
        // getRubinoPreferences argument would find a null field and re-enter ensureInitialized.
        this.apiRequest = apiRequest;
        this.rubinoPreferences = rubinoPreferences;
        this.notificationCenter = notificationCenter;

        // Set before the network call rather than in onDidLoad, so other callers see an
        // initialized controller while the list is still loading.
        isInited = true;
        FirebaseEventSender.setKey("rubinoInitCore" + currentAccount, "true" + currentAccount + (System.currentTimeMillis() / 1000));
        // When no shared CompositeDisposable exists, getMyProfileList returns without calling
        // either callback, and isInited stays true without a list ever being loaded.
        getMyProfileList(new LoadListener<GetMyProfileListOutput>() {
            @Override
            public void onDidLoad(GetMyProfileListOutput result) {
                // Read inside the callback, after getMyProfileList has already stored the new
                // list. The id still comes from the stored current-profile object, not from the
                // list just loaded.
                String currentProfileId = getMyCurrentProfileId();
                if (result != null && result.getProfiles() != null) {
                    for (RubinoProfileObject profile : result.getProfiles()) {
                        // Every owned profile goes into the map of the current profile's locator,
                        // or into the null-keyed locator when there is no current profile. Later
                        // lookups through getProfileFromMap use that same locator.
                        getProfileUtils(currentProfileId).addToProfileMap(profile);
                    }
                }
                // An account with no profile yet cannot ask; it asks once a profile becomes current (onRubinoProfileChanged).
                if (currentProfileId != null)
                    RubinoMetricsConfig.ensureFetched(currentAccount);

            }

            @Override
            public void onError(Exception e) {
                isInited = false;
            }
        }, getCompositeDisposable(), getRubinoPreferences(), getNotificationCenter());

    }


    /**
     * Reads owner permissions from the cached profile list. It returns null when the list or its
     * owner map is missing, and hasPermission treats that null as full access.
     */
    private Set<Rubino.ProfilePermissionsEnum> getProfilePermissions(String profileId) {
        GetMyProfileListOutput profilesOutput = getRubinoPreferences().getProfilesOutput2();
        if (profilesOutput == null || profilesOutput.getOwner_permissions() == null)
            return null;
        return profilesOutput.getOwner_permissions().get(profileId);

    }

    /**
     * Reads admin grants for a profile from the cached list. It returns null when they are
     * missing, and hasPermission treats that null as no access.
     */
    private Set<AdminAccessEnum> getAdminAccess(String profileId) {
        GetMyProfileListOutput profilesOutput = getRubinoPreferences().getProfilesOutput2();
        if (profilesOutput == null || profilesOutput.getAdmin_permissions() == null)
            return null;
        return profilesOutput.getAdmin_permissions().get(profileId);
    }


    /*
     * POST ACTIONS
     * */
    public void addPost(String profileId, AddPostInput input, LoadListener<AddPostOutput> addPostListener) {
        // The given id is written into the input as is. Unlike most methods here it is not
        // replaced by the current profile id when empty, and it also picks the locator.
        input.setProfile_id(profileId);
        getPostUtils(profileId).addPost(input, addPostListener, getCompositeDisposable(), getApiRequest());
    }

    /**
     * Without social post permission the user gets a toast and the listener is never called, so
     * callers must not wait on it.
     */
    public void setPostFeedback(SetPostFeedbackInput input, LoadListener<SetPostFeedbackOutput> listener) {
        if (!hasPermissionPostAction()) {
            ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            return;
        }

        getPostUtils(getMyCurrentProfileId()).setPostFeedback(input, listener, getCompositeDisposable(), getApiRequest());
    }

    public void updatePost(String profileId, UpdatePostInput input, LoadListener<UpdatePostOutput> listener) {
        profileId = handleCurrentProfile(profileId);

        // The empty-id fallback runs before the locator lookup, so an empty id uses the current
        // profile's cached posts.
        getPostUtils(profileId).updatePost(input, listener, getCompositeDisposable(), getApiRequest(), getNotificationCenter());
    }

    public void addPostView(String profileId, AddPostViewInput input) {
        profileId = handleCurrentProfile(profileId);

        getPostUtils(profileId).addPostView(input, getCompositeDisposable(), getApiRequest(), getNotificationCenter());
    }

    /**
     * Builds the share record with the share type fixed to Message; the sharing profile falls back
     * to the current one when empty.
     */
    public void updatePostShareCount(String profileId, String postId, String postProfileid, String shareId, String rubinoPostShareRecord, ChatType shareDialogType) {
        profileId = handleCurrentProfile(profileId);

        UpdatePostShareCountInput input = new UpdatePostShareCountInput(postId, postProfileid,
                SharePostTypeEnum.Message.name(), rubinoPostShareRecord, shareDialogType, shareId);

        getPostUtils(profileId).updatePostShareCount(input, getCompositeDisposable(), getApiRequest(), notificationCenter);
    }


    /**
     * Returns the request id from PostUtils. It uses the caller's disposable when one is given,
     * otherwise the shared one. Usage is AddPost and no start id is set, so this always asks for
     * the first page.
     */
    public int getLocations(CompositeDisposable compositeDisposable, String profileId, String search_text, LatLongObject myLocation, LoadListener<SearchLocationOutput> listener) {
        SearchLocationInput input = new SearchLocationInput();
        input.setProfile_id(profileId);
        input.setSearch_text(search_text);
        input.setSearch_location(myLocation);
        input.setUsage(SearchLocationUsage.AddPost);
        return getPostUtils(profileId).getLocations(input, listener, compositeDisposable == null ? getCompositeDisposable() : compositeDisposable, getApiRequest());
    }

    /**
     * Same request as getLocations but with usage Search and noId as the start id, so passing the
     * id from the last page fetches the next one. The profile id is used as given, with no
     * fallback.
     */
    public int searchLocations(CompositeDisposable compositeDisposable, String profileId, String search_text, LatLongObject myLocation, String noId, LoadListener<SearchLocationOutput> listener) {
        SearchLocationInput input = new SearchLocationInput();
        input.setProfile_id(profileId);
        input.setSearch_text(search_text);
        input.setStart_id(noId);
        input.setSearch_location(myLocation);
        input.setUsage(SearchLocationUsage.Search);
        return getPostUtils(profileId).getLocations(input, listener, compositeDisposable == null ? getCompositeDisposable() : compositeDisposable, getApiRequest());
    }


    /**
     * Always goes through the current profile's PostUtils; noId continues a paged hashtag search
     * from where the last page ended.
     */
    public int searchHashtags(CompositeDisposable compositeDisposable, String hashtag, String noId, LoadListener<SearchHashTagOutput> listener) {
        SearchHashTagInput input = new SearchHashTagInput(hashtag, noId);
        return getPostUtils(getMyCurrentProfileId()).searchHashTag(input, listener, compositeDisposable == null ? getCompositeDisposable() : compositeDisposable, getApiRequest());
    }


    /**
     * Stamps the profile id on the input and returns the request id that PostUtils/FileUtils hands
     * back for later cancelRequest calls.
     */
    public int requestSendFile(String profileId, RequestSendFileInput input, LoadListener<RequestSendFileOutput> listener) {
        input.setProfile_id(profileId);
        return getFileUtils(profileId).requestSendFile(input, listener, getCompositeDisposable(), getApiRequest());
    }

    /**
     * Returns the observable without subscribing, so nothing is sent until the caller subscribes
     * and manages the subscription itself.
     */
    public Observable<MessangerOutput<RequestSendFileOutput>> requestSendFileObservable(String profileId, RequestSendFileInput input) {
        input.setProfile_id(profileId);
        return getFileUtils(profileId).requestSendFileObservable(input, getApiRequest());
    }


    /**
     * If the id is still empty after falling back to the current profile, meaning no profile is
     * selected, the listener gets an InputException and no request is sent.
     */
    public void deletePost(String profileId, String postId, LoadListener<Integer> listener) {
        profileId = handleCurrentProfile(profileId);
        if (TextUtils.isEmpty(profileId)) {
            if (listener != null) {
                listener.onError(new InputException());
            }
            return;
        }
        getPostUtils(profileId).deletePost(postId, profileId, listener, getApiRequest(), getCompositeDisposable(), getNotificationCenter());
    }
    /*
     * END POST ACTION
     * */


    /*
     * Profile ACTION
     * */


    /**
     * Loads my profile list from server, stores it in the preferences and notifies about the update.
     */
    private void getMyProfileList(LoadListener<GetMyProfileListOutput> loadListener, CompositeDisposable compositeDisposable, RubinoAppPreferences rubinoAppPreferences, NotificationCenter notificationCenter) {
        // Stops silently when no disposable is available. Otherwise, on a response with data, it
        // stores the list in preferences, posts rubinoMyProfileListUpdated and only then calls the
        // listener. Both observers and the listener therefore see the new list already saved.
        if (compositeDisposable == null)
            return;
        compositeDisposable.add(getApiRequest().getMyProfileList(new GetMyProfileListInput())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetMyProfileListOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetMyProfileListOutput> result) {
                        // A null envelope or missing data counts as failure even though the
                        // transport call succeeded.
                        if (result == null || result.data == null) {
                            if (loadListener != null)
                                loadListener.onError(new Exception());
                        } else {
                            if (rubinoAppPreferences != null)
                                rubinoAppPreferences.setRubinoProfilesOutput(result.data);
                            if (notificationCenter != null)
                                notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoMyProfileListUpdated);

                            if (loadListener != null)
                                loadListener.onDidLoad(result.data);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Transport errors are wrapped in a plain Exception so listeners receive
                        // the LoadListener error type.
                        if (loadListener != null)
                            loadListener.onError(new Exception(e));
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }


    /**
     * Returns null whenever preferences, the stored setting output or its inner setting is
     * missing, so callers only need one null check.
     */
    public ProfileSetting getProfileSettingsSharedPref() {
        if (getRubinoPreferences() == null) return null;
        if (getRubinoPreferences().getRubinoProfileSetting() == null || getRubinoPreferences().getRubinoProfileSetting().getProfile_setting() == null)
            return null;
        return getRubinoPreferences().getRubinoProfileSetting().getProfile_setting();
    }

    /**
     * get the id of the currently selected profile.
     */
    public String getMyCurrentProfileId() {
        // Null when no preferences exist or no current profile has been stored, for example before
        // the first profile is created.
        if (getRubinoPreferences() == null) return null;

        if (getRubinoPreferences().getRubinoCurrentProfileObject() != null)
            return getRubinoPreferences().getRubinoCurrentProfileObject().getId();
        return null;
    }

    /**
     * The default profile is stored apart from the current one. The two differ once the user
     * switches profiles.
     */
    public String getMyDefaultProfileId() {
        if (getRubinoPreferences() == null) return null;

        if (getRubinoPreferences().getRubinoDefaultProfileObject() != null)
            return getRubinoPreferences().getRubinoDefaultProfileObject().getId();
        return null;
    }

    public RubinoProfileObject getMyDefaultProfile() {
        if (getRubinoPreferences() == null) return null;

        return getRubinoPreferences().getRubinoDefaultProfileObject();
    }

    public RubinoProfileObject getMyCurrentProfile() {
        if (getRubinoPreferences() == null) return null;

        return getRubinoPreferences().getRubinoCurrentProfileObject();
    }

    /**
     * Looks up, or creates, the locator for this profile id and asks it for the PostUtils of this
     * account; the same id always reaches the same locator.
     */
    private PostUtils getPostUtils(String profileId) {
        return getServiceLocator(profileId).getPostUtils(currentAccount);
    }

    private ProfileUtils getProfileUtils(String profileId) {
        return getServiceLocator(profileId).getProfileUtils(currentAccount);
    }

    /**
     * A null or empty id becomes the current profile id; any other id stays. For example "" gives
     * the current id while "p1" stays "p1".
     */
    private String handleCurrentProfile(String profileId) {
        return TextUtils.isEmpty(profileId) ? getMyCurrentProfileId() : profileId;
    }


    /**
     * The copy goes through the current profile's ProfileUtils; the target id is passed unchanged.
     */
    public void copyProfile(String targetProfileId) {
        String currentProfileId = getMyCurrentProfileId();
        getProfileUtils(currentProfileId).copyProfile(targetProfileId);
    }

    private FileUtils getFileUtils(String profileId) {
        return getServiceLocator(profileId).getFileUtils(currentAccount);
    }

    /**
     * Gives back the single locator for a profile id, creating it on first request. The map is
     * checked once without a lock and again while holding the RubinoServiceLocator class lock. A
     * locator added by another thread between the two checks is therefore kept rather than
     * replaced.
     */
    private RubinoServiceLocator getServiceLocator(String profileId) {
        RubinoServiceLocator serviceLocator = serviceLocatorMap.get(profileId);
        if (serviceLocator == null) {
            synchronized (RubinoServiceLocator.class) {
                serviceLocator = serviceLocatorMap.get(profileId);
                if (serviceLocator == null) {
                    serviceLocator = new RubinoServiceLocator(profileId);
                    serviceLocatorMap.put(profileId, serviceLocator);
                }
            }
        }
        return serviceLocator;
    }

    /**
     * Looks only in the current profile's post cache; posts cached under other profiles' locators
     * are not found.
     */
    public RubinoNewPostObject getPostIfExists(String postId) {
        return getPostUtils(getMyCurrentProfileId()).getFromPostMapIfExist(postId);
    }


    /**
     * The permission check runs against the current profile before the id fallback. The opponent
     * id is the report target, with model Profile.
     */
    public void reportProfile(String profileId, String opponentId, int reasonId) {
        if (!hasPermissionProfileAction()) {
            ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            return;
        }
        profileId = handleCurrentProfile(profileId);
        ReportRecordInput input = new ReportRecordInput(opponentId, null, null, null, null, reasonId, ReportModelEnum.Profile);
        reportRecord(profileId, input, getApiRequest(), getCompositeDisposable());
    }

    /**
     * The message id takes the fourth slot of ReportRecordInput, while reportProfile and
     * reportStory place their ids elsewhere. No permission check runs here.
     */
    public void reportLive(String profileId, String messageId, String opponentId, int reasonId) {
        profileId = handleCurrentProfile(profileId);
        ReportRecordInput input = new ReportRecordInput(opponentId, null, null, messageId, null, reasonId, ReportModelEnum.Live);
        reportRecord(profileId, input, getApiRequest(), getCompositeDisposable());
    }

    /**
     * Here the story's message id fills the first slot and the opponent id the third, the reverse
     * of reportProfile's layout.
     */
    public void reportStory(String profileId, String messageId, String opponentId, int reasonId) {
        profileId = handleCurrentProfile(profileId);
        ReportRecordInput input = new ReportRecordInput(messageId, null, opponentId, null, null, reasonId, ReportModelEnum.Story);
        reportRecord(profileId, input, getApiRequest(), getCompositeDisposable());
    }

    /**
     * The story calls below only build the request for the resolved profile and return it; the
     * caller subscribes and handles the result.
     */
    public Observable<MessangerOutput<DeleteStoryOutput>> deleteStory(String profileId, String postId) {
        profileId = handleCurrentProfile(profileId);
        return getApiRequest().deleteStory(new DeleteStoryInput(postId), profileId);
    }

    public Observable<MessangerOutput<AddViewStoryOutput>> addViewStory(String profileId, Set<String> postId, String oid) {
        profileId = handleCurrentProfile(profileId);
        return getApiRequest().addViewStory(new AddViewStoryInput(postId, oid), profileId);
    }

    public Observable<MessangerOutput<GetStoryViewersOutput>> getStoryViewers(String profileId, GetStoryViewersInput input) {
        profileId = handleCurrentProfile(profileId);
        return getApiRequest().getStoryViewers(input, profileId);
    }


    public Observable<MessangerOutput<GetFeedStoriesOutput>> getFeedStories(String profileId, String messageId) {
        profileId = handleCurrentProfile(profileId);
        return getApiRequest().getFeedStories(new GetFeedStoriesInput(messageId), profileId);
    }

    public Observable<MessangerOutput<AddStoryOutput>> addStory(String profileId, AddStoryInput input) {
        profileId = handleCurrentProfile(profileId);
        return getApiRequest().addStory(input, profileId);
    }


    public Observable<MessangerOutput<GetStoriesOutput>> getStories(String profileId, String messageId, ArrayList<String> fids) {
        profileId = handleCurrentProfile(profileId);
        return getApiRequest().getStories(new GetStoriesInput(messageId, fids), profileId);
    }

    public Observable<MessangerOutput<GetMyArchivedStoriesOutput>> getMyArchivedStories(String profileId, String messageId) {
        profileId = handleCurrentProfile(profileId);
        return getApiRequest().getMyArchivedStories(new GetMyArchivedStoriesInput(messageId), profileId);
    }

    /**
     * Shows the report-sent toast once a response arrives and an activity exists. Errors are
     * dropped without notice, and nothing is sent at all when no disposable is available.
     */
    private void reportRecord(String profileId, ReportRecordInput input, ApiRequestRubinoRx apiRequest, CompositeDisposable compositeDisposable) {
        if (compositeDisposable == null)
            return;
        compositeDisposable.add(apiRequest.reportRecord(input, profileId)
                .subscribeWith(new DisposableObserver<MessangerOutput>() {
                    @Override
                    public void onNext(MessangerOutput result) {
                        if (applicationActivity != null) {
                            ToastiLikeSnack.showL(applicationActivity, LocaleController.getString("ReportSent", R.string.ReportSent));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Checked against social post permission, then the report is handed to PostUtils, which also
     * gets the notification center.
     */
    public void reportPost(String profileId, String postId, String opponentId, int reasonId) {
        if (!hasPermissionPostAction()) {
            ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            return;
        }
        profileId = handleCurrentProfile(profileId);
        getPostUtils(profileId).reportPost(postId, opponentId, reasonId, getNotificationCenter(), getApiRequest(), getCompositeDisposable());
    }

    /**
     * Gated on the add-post permission. When denied it shows a toast, reports an InputException
     * and returns -1 in place of a request id. Otherwise it returns the PostUtils request id,
     * subscribed on the caller's disposable.
     */
    public int getPostBoostUrl(String profileId, String postId, String clientType, LoadListener<GetBoostUrlOutput> loadListener, CompositeDisposable externalCompositeDisposable) {
        if (!hasPermissionAddPost()) {
            ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            if (loadListener != null) {
                loadListener.onError(new InputException());
            }
            return -1;
        }
        profileId = handleCurrentProfile(profileId);
        return getPostUtils(profileId).getPostBoostUrl(postId, clientType, loadListener, getApiRequest(), externalCompositeDisposable);
    }

    /**
     * The comment object itself is passed on. The free-text reason and the numeric reason id go to
     * PostUtils unchanged.
     */
    public void reportComment(String profileId, RubinoPostCommentObject comment, String resonText, int reasonId) {
        getPostUtils(handleCurrentProfile(profileId)).reportComment(comment, resonText, reasonId, getApiRequest(), getCompositeDisposable());

    }

    /**
     * The set form passes no notification center, while the single-profile form below passes one;
     * both return the PostUtils/ProfileUtils request id.
     */
    public int closeFriendAction(String profileId, Set<String> opponentProfileIds, SetUnsetAction action) {
        profileId = handleCurrentProfile(profileId);
        return getProfileUtils(profileId).closeFriendAction(opponentProfileIds, action, null, getCompositeDisposable(), getApiRequest());
    }

    public int closeFriendAction(String profileId, String opponentProfileId, SetUnsetAction action) {
        profileId = handleCurrentProfile(profileId);
        return getProfileUtils(profileId).closeFriendAction(opponentProfileId, action, null, getCompositeDisposable(), getApiRequest(), getNotificationCenter());
    }

    /**
     * Records NotInterested feedback from the current profile about the opponent, with an optional
     * description and no listener.
     */
    public int setProfileNotInterested(String opponentProfileId, String description) {
        String currentProfileId = getMyCurrentProfileId();
        return getProfileUtils(currentProfileId).setProfileFeedBack(opponentProfileId, ProfileFeedbackEnum.NotInterested, description, null, getCompositeDisposable(), getApiRequest());
    }

    /**
     * Passes preferences along so the new settings can be cached alongside the server update.
     */
    public void setProfileSetting(SetProfileSettingInput input, LoadListener<GetProfileSettingOutput> listener) {
        getProfileUtils(getMyCurrentProfileId()).setProfileSetting(input, listener, getCompositeDisposable(), getApiRequest(), getRubinoPreferences());
    }

    /**
     * Passes preferences and the API client to ProfileUtils, which supplies the returned
     * observable; the caller subscribes to it.
     */
    public Observable<GetProfileSettingOutput> getProfileSetting() {
        return getProfileUtils(getMyCurrentProfileId()).getProfileSetting(getRubinoPreferences(), getApiRequest());
    }

    /**
     * Routed through the current profile's locator, while the link is asked for the post owner's
     * profile id and the post id. The three Boolean flags go through unchanged and may be null.
     */
    public int getShareLink(RubinoNewPostObject post, Boolean is_embed, Boolean is_direct, Boolean is_qr) {
        return getPostUtils(getMyCurrentProfileId()).getShareLink(post, post.getProfileIDFromPost(), post.getPost().getId(), is_embed, is_direct, is_qr, getCompositeDisposable(), getApiRequest());
    }

    public int getPostByShareLink(String shareLink) {
        return getPostUtils(getMyCurrentProfileId()).getPostByShareLink(shareLink, getCompositeDisposable(), getApiRequest());
    }

    /**
     * When the post already has a share URL, the work is done locally. Copy wins over the QR code,
     * the QR code over direct sharing, and direct sharing over the generic share sheet. For
     * example copy=true with showQrCode=true only copies. With no URL, a link is requested from
     * the server instead.
     */
    public void shareOrCopyPost(RubinoNewPostObject post, boolean copy, boolean direct, boolean showQrCode) {
        if (post.getPost() == null)
            return;
        if (post.getPost().getShare_url() != null && !post.getPost().getShare_url().isEmpty()) {
            if (copy)
                new MainClickHandler().onCopyClicked(post.getPost().getShare_url());
            else if (showQrCode)
                AlertsCreator.showQrCodeDialog(applicationActivity, post);
            else if (direct)
                new MainClickHandler().directPost(post);
            else
                new MainClickHandler().shareStringOrLink(post.getPost().getShare_url());
        } else {
            // The flags are handed on as is_embed=copy, is_direct=direct and is_qr=showQrCode;
            // what happens after the link arrives is up to PostUtils.
            getShareLink(post, copy, direct, showQrCode);
        }
    }

    /**
     * Only a null story is rejected; any other story goes to directStory whatever copy and direct
     * are set to.
     */
    public void shareOrCopyStory(StoryObject story, boolean copy, boolean direct) {
        if (story == null)
            return;
        new MainClickHandler().directStory(story);
    }

    /**
     * With useCache the result may come from PostUtils/ProfileUtils state without a server call;
     * the caller's disposable owns the subscription.
     */
    public int getProfileAdmins(boolean useCache, LoadListener<GetProfileAdminsOutput> listener, CompositeDisposable compositeDisposable) {
        return getProfileUtils(getMyCurrentProfileId()).getProfileAdmins(useCache, listener, compositeDisposable, getApiRequest());
    }


    /**
     * Like and bookmark both show a toast and stop when social post permission is missing;
     * otherwise PostUtils performs the action and posts its notifications.
     */
    public void onLikePostClick(String profileId, RubinoNewPostObject post, PostActionEnum pa) {
        if (!hasPermissionPostAction()) {
            ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            return;
        }
        profileId = handleCurrentProfile(profileId);
        getPostUtils(profileId).likePostAction(post, pa, getCompositeDisposable(),getNotificationCenter(),getApiRequest());
    }

    public void onBookmarkPostClick(String profileId, RubinoNewPostObject post, String title, PostActionEnum pa) {
        if (!hasPermissionPostAction()) {
            ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            return;
        }

        profileId = handleCurrentProfile(profileId);
        getPostUtils(profileId).bookmarkPostAction(post, pa, title, getCompositeDisposable(),getNotificationCenter(),getApiRequest());
    }

    /**
     * Reports a feed view for the resolved profile; isFollowedPost tells whether the post came
     * from a followed profile.
     */
    public void viewFeedPosts(String profileId, PostIDObject post, boolean isFollowedPost) {
        profileId = handleCurrentProfile(profileId);
        getPostUtils(profileId).viewFeedPosts(post, isFollowedPost, getApiRequest(), getCompositeDisposable());
    }

    /**
     * Opens the edit screen on the given fragment; no permission check runs here.
     */
    public void onEditPostClick(BaseFragment fragment, RubinoNewPostObject post) {
        fragment.presentFragment(new RubinoEditPostActivity(post));
    }



    /**
     * Returns the main activity's shared container, or null before an activity exists.
     * Subscriptions added to it live only as long as it is not cleared or disposed. Callers react
     * to null in different ways: some return early and some return false.
     */
    private CompositeDisposable getCompositeDisposable() {
       if (applicationActivity != null && applicationActivity.mainCompositeDisposable != null)
          return applicationActivity.mainCompositeDisposable;
        return null;
    }

    /**
     * When the field is null, logs the state, retries initialization and, if that still leaves it
     * null, takes the per-account instance directly. Callers therefore get a non-null value
     * whenever RubinoAppPreferences.getInstance returns one. The retry also starts a new
     * profile-list request through init.
     */
    private RubinoAppPreferences getRubinoPreferences() {
        if (rubinoPreferences == null) {
            FirebaseEventSender.recordException(new RubinoException("rubinoPref null " + currentAccount + " " + (isInited) + " " + (System.currentTimeMillis() / 1000)));
            ensureInitialized();
            if (rubinoPreferences == null) {
                rubinoPreferences = RubinoAppPreferences.getInstance(currentAccount);
            }
        }

        return rubinoPreferences;
    }

    /**
     * Recovers the API client the same way getRubinoPreferences recovers preferences, logging a
     * key and an exception first so the missing state is recorded.
     */
    private ApiRequestRubinoRx getApiRequest() {
        if (apiRequest == null) {
            FirebaseEventSender.setKey("apiRequest null", currentAccount + " " + (isInited) + " " + (System.currentTimeMillis() / 1000));
            FirebaseEventSender.recordException(new RubinoException("apiRequest null " + currentAccount + " " + (isInited)));
            ensureInitialized();
            if (apiRequest == null) {
                apiRequest = ApiRequestRubinoRx.getInstance(currentAccount);
            }
        }

        return apiRequest;
    }


    /**
     * Feeds the per-account singletons to checkRubinoInit, which only acts if a dependency is
     * still missing.
     */
    private void ensureInitialized() {
        checkRubinoInit(RubinoAppPreferences.getInstance(currentAccount), NotificationCenter.getInstance(currentAccount), ApiRequestRubinoRx.getInstance(currentAccount));
    }

    /**
     * Only forwards when the client already exists; unlike getApiRequest it does not create one.
     */
    public void setRestApiService() {
        if (apiRequest != null)
            apiRequest.setRestApiService();
    }


    /**
     * Does nothing before init. Otherwise it clears preferences, the API client and every locator,
     * passing signOut through. The locators stay in the map, so later calls reuse the cleared
     * ones.
     */
    public void clearAll(boolean signOut) {
        if (!isInited) return;

        getRubinoPreferences().clear(signOut);
        getApiRequest().clear(signOut);
        for (String key : serviceLocatorMap.keySet()) {
            serviceLocatorMap.get(key).clear(currentAccount, signOut);
        }
    }

    /**
     * Clears only the deleted profile's locator, always in sign-out mode; an id that was never
     * used has no locator and is skipped.
     */
    public void clearOnDeleteProfile(String targetProfileId) {
        RubinoServiceLocator serviceLocator = serviceLocatorMap.get(targetProfileId);
        if (serviceLocator != null)
            serviceLocator.clear(currentAccount, true);
    }

    /*
     * END Profile ACTION
     * */


    /*
     * Helper
     * */

    public void changeRubinoMyCurrentProfile(String targetProfileId) {
        // Defaults to addChatRubino false and, through the next overload, openRubino true.
        changeRubinoMyCurrentProfile(targetProfileId, false);
    }

    public void changeRubinoMyCurrentProfile(String targetProfileId, boolean addChatRubino) {
        changeRubinoMyCurrentProfile(targetProfileId, addChatRubino, true);
    }

    /**
     * Works only after init, and only for an id present in the stored profile list. The switch
     * itself is handed to MainClickHandler; this method does not write the current profile to
     * preferences itself.
     */
    public void changeRubinoMyCurrentProfile(String targetProfileId, boolean addChatRubino, boolean openRubino) {
        if (!isInited) return;

        RubinoProfileObject profile = getRubinoPreferences().getMyProfileFromList(targetProfileId);
        if (profile == null)
            return;
        MyLog.e("InitRubino", "changeRubinoProfile Core");
        new MainClickHandler().changeRubinoProfile(profile, addChatRubino, openRubino);
    }


    /**
     * Stores the new current profile, but only when the id is in the stored list. Per-profile
     * cached state is cleared first and the profile written after. The metrics config is asked for
     * only once the new profile is stored, which also covers accounts whose first profile arrives
     * after init.
     */
    public void onRubinoProfileChanged(String targetProfileId) {
        if (!isInited) return;

        RubinoProfileObject profile = getRubinoPreferences().getMyProfileFromList(targetProfileId);
        if (profile != null) {
            getRubinoPreferences().clear(false);
            getRubinoPreferences().setRubinoCurrentProfileObject(profile);
            RubinoMetricsConfig.ensureFetched(currentAccount);
        }

    }



    /**
     * Passes preferences and the notification center so ProfileUtils can update the stored current
     * profile and signal the change.
     */
    public void updateCurrentProfile(UpdateProfileInput input, final LoadListener<RubinoProfileObject> loadListener) {
        getProfileUtils(getMyCurrentProfileId()).updateCurrentProfile(input, loadListener, getCompositeDisposable(), getApiRequest(), getNotificationCenter(), getRubinoPreferences());
    }

    /**
     * Wraps the caller's listener. When the server returns a profile, onMyProfileAdded adds it to
     * the stored list and switches to it before the caller hears of success. A response without a
     * profile is reported as an error.
     */
    public void createProfile(final CreateProfileInput input,
                              final LoadListener<CreateProfileOutput> loadListener) {

        getProfileUtils(getMyCurrentProfileId()).createProfile(input, new LoadListener<CreateProfileOutput>() {
            @Override
            public void onDidLoad(CreateProfileOutput result) {
                RubinoProfileObject newProfile = result.getProfile();
                if (newProfile != null) {
                    onMyProfileAdded(newProfile);
                    if (loadListener != null)
                        loadListener.onDidLoad(result);
                } else {

                    if (loadListener != null)
                        loadListener.onError(new Exception());
                }
            }

            @Override
            public void onError(Exception exception) {
                if (loadListener != null)
                    loadListener.onError(exception);
            }
        }, getCompositeDisposable(), getApiRequest());

    }


    /**
     * apply the updated fields of a profile if it is my current profile.
     */
    public void onMyRubinoProfileUpdated(RubinoProfileObject profile, Set<String> updated) {
        if (profile == null || updated == null)
            return;
        String profileIdCurrent = getMyCurrentProfileId();
        if (profileIdCurrent.equals(profile.getId())) {
            getProfileUtils(profileIdCurrent).onMyRubinoProfileUpdated(profile, updated, getNotificationCenter(), getRubinoPreferences());
        }
    }

    /**
     * Acts only when the stored default username differs from the new one. If the default profile
     * is also current, the change goes through onMyRubinoProfileUpdated with the field set
     * {"username"}. Otherwise it updates the object, rebuilds its username span, saves it as the
     * default and refreshes the current profile's map.
     */
    public void onMyDefaultRubinoUsernameUpdated(String username) {

        RubinoProfileObject defaultProfile = getMyDefaultProfile();
        String profileId = getMyCurrentProfileId();
        if (!Objects.equals(defaultProfile.getUsername(), username)) {
            if (profileId != null && profileId.equals(defaultProfile.getId())) {
                defaultProfile.setUsername(username);
                Set<String> set = new HashSet<>();
                set.add("username");
                onMyRubinoProfileUpdated(defaultProfile, set);
            } else {
                defaultProfile.setUsername(username);
                defaultProfile.createUsernameSpan();
                getRubinoPreferences().updateRubinoDefaultProfileObject(defaultProfile);
                getProfileUtils(profileId).addToProfileMap(defaultProfile);
            }
        }

    }


    /*
     * Use Rx
     * */
    public Observable<RubinoPostList> getProfilePostsObservable(String profileId, String postId, String startId, int page_size, ProfilePostType profilePostType) {
        return getPostUtils(handleCurrentProfile(profileId)).getProfilePostsFromServer(postId, startId, page_size, profilePostType, getApiRequest());
    }


    /**
     * All arguments go to PostUtils unchanged; targetPost, topic, location enum and position
     * decide which related posts come back.
     */
    public Observable<RubinoPostList> getRelatedPostsObservable(String profileId, RubinoNewPostObject targetPost, String topic_id, String postId, String postProfileId, String startId, int page_size, RelatedLocationEnum rle, PostPositionObject position) {
        return getPostUtils(handleCurrentProfile(profileId)).getRelatedPostObservable(targetPost, topic_id, postId, postProfileId, startId, page_size, rle, position, getApiRequest());
    }

    /**
     * Loads specific posts by id through the current profile's locator.
     */
    public Observable<RubinoPostList> getPostsByIdsObservable(ArrayList<PostIDObject> ids) {
        return getPostUtils(getMyCurrentProfileId()).getPostsByIdsObservable(ids, getApiRequest());
    }


    /**
     * The just-seen entries are kept per profile locator and keyed by oid, so the same oid under
     * two profiles stores two ids.
     */
    public void addToJustSeenPostMap(String profileId, String oid, String postId) {
        getPostUtils(handleCurrentProfile(profileId)).addToJustSeenPostMap(oid, postId);
    }

    public String getJustSeenPostID(String profileId, String oid) {
        return getPostUtils(handleCurrentProfile(profileId)).getJustSeenPostID(oid);
    }

    public void removeJustSeenPost(String profileId, String oid) {
        getPostUtils(handleCurrentProfile(profileId)).removeJustSeenPost(oid);
    }

    /**
     * The explore, hashtag and search feeds below share one paging rule: noId carries on from the
     * last page. The hashtag feed is a post search with usage Hashtag and no post type.
     */
    public Observable<RubinoPostList> getExplorePostsObservable(String profileId, String noId, String topic_id) {
        return getPostUtils(handleCurrentProfile(profileId)).getExplorePostsObservable(noId, topic_id, getApiRequest());
    }

    public Observable<RubinoPostList> getHashtagPostsObservable(String profileId, String hashtag, String noId) {
        return getPostUtils(handleCurrentProfile(profileId)).searchPostObservable(hashtag, noId, null, SearchPostUsageEnum.Hashtag, getApiRequest());
    }

    public Observable<RubinoPostList> getSearchPostsObservable(String profileId, String searchPost, String noId, String postType, SearchPostUsageEnum spu) {
        return getPostUtils(handleCurrentProfile(profileId)).searchPostObservable(searchPost, noId, postType, spu, getApiRequest());
    }

    /**
     * Bookmarks always use the current profile; topic_id narrows them to one topic.
     */
    public Observable<RubinoPostList> getBookmarkedPostsObservable(String noId, String topic_id) {
        return getPostUtils(getMyCurrentProfileId()).getBookmarkedPostsObservable(noId, topic_id, getApiRequest());
    }
    /*
     * End Use Rx
     * */

    /*
     * Use LoadListener
     * */

    public int getPostComments(String profileId, String postId, String postProfileId, String noId, String commentSort, LoadListener<GetPostCommentsOutput> loadListener, CompositeDisposable externalCompositeDisposable) {
        profileId = handleCurrentProfile(profileId);
        return getPostUtils(profileId).getPostCommentsFromServer(postId, postProfileId, noId, commentSort, loadListener, externalCompositeDisposable, getApiRequest());
    }

    /**
     * Reads the current profile's feed from noId onward, asking for at most limit posts.
     */
    public Observable<RubinoPostList> getFeedDataObservable(String noId, int limit) {
        return getPostUtils(getMyCurrentProfileId()).getFeedDataObservable(noId, limit, getApiRequest());
    }

    /**
     * Like lists for comments and posts go through ProfileUtils rather than PostUtils, using the
     * current profile.
     */
    public int getPostCommentLikes(String postId, String postProfileId, String commentId, LoadListener<GetPostCommentLikesOutput> loadListener, CompositeDisposable externalCompositeDisposable) {
        return getProfileUtils(getMyCurrentProfileId()).getPostCommentLikes(postId, postProfileId, commentId, loadListener, externalCompositeDisposable, getApiRequest());
    }

    public int getPostLikes(String postId, String postProfileId, String noId, LoadListener<GetPostCommentLikesOutput> loadListener, CompositeDisposable externalCompositeDisposable) {
        return getProfileUtils(getMyCurrentProfileId()).getPostLikes(postId, postProfileId, noId, loadListener, externalCompositeDisposable, getApiRequest());
    }

    /**
     * A reply page is picked by the parent comment id and its author's profile id, with noId for
     * paging.
     */
    public int getCommentReplies(String profileId, String postId, String postProfileId, String comment_id, String comment_profile_id, String noId, LoadListener<GetPostCommentsOutput> loadListener, CompositeDisposable externalCompositeDisposable) {
        profileId = handleCurrentProfile(profileId);
        return getPostUtils(profileId).getCommentRepliesFromServer(postId, postProfileId, comment_id, comment_profile_id, noId, loadListener, externalCompositeDisposable, getApiRequest());
    }

    /**
     * followType chooses the list side; fulltextSearch filters it and nextId pages through it.
     */
    public Observable<GetProfileFollowersOutput> getProfileFollowersObservable(String profileId, String targetProfileId, String nextId, String fulltextSearch, FollowingTypeEnum followType) {
        profileId = handleCurrentProfile(profileId);
        return getProfileUtils(profileId).getProfileFollowersObservable(targetProfileId, nextId, fulltextSearch, followType, getApiRequest());
    }

    /**
     * Asks for profiles similar to the target, using the Similar usage name.
     */
    public int getRelatedProfiles(String profileId, String targetProfileId, String noId, CompositeDisposable compositeDisposable, LoadListener<GetSuggestedProfilesOutput> loadListener) {
        profileId = handleCurrentProfile(profileId);
        return getProfileUtils(profileId).getSuggestedProfile(targetProfileId, noId, SuggestedUsageEnum.Similar.name(), getApiRequest(), compositeDisposable, loadListener);
    }

    /**
     * The blocked list reuses the like-list output type and pages with noId.
     */
    public int getBlockedProfiles(String noId, CompositeDisposable compositeDisposable, LoadListener<GetPostCommentLikesOutput> loadListener) {
        return getProfileUtils(getMyCurrentProfileId()).getBlockedProfiles(noId, getApiRequest(), compositeDisposable, loadListener);
    }

    /*
     * use Rx
     * */
    public Observable<GetExplorePostTopicsOutput> getExplorePostTopics(boolean refresh) {
        return getPostUtils(getMyCurrentProfileId()).getExplorePostTopicsObservable(refresh, getRubinoPreferences(), getApiRequest());
    }


    /**
     * Returns 0 and sends nothing when the comment has no id yet. Otherwise it returns the
     * PostUtils request id, and the comment object is also handed over so PostUtils can update it.
     */
    public int postCommentsAction(RubinoPostCommentObject comment, String profileId, String postProfileId, CommentAction action, String text, LoadListener<PostCommentActionOutput> postCommentActionLoadListener, CompositeDisposable compositeDisposable) {
        profileId = handleCurrentProfile(profileId);
        if (comment.getId() != null) {
            PostCommentActionInput postCommentInput = new PostCommentActionInput(profileId, postProfileId, comment.getId(), action, text);
            return getPostUtils(profileId).postCommentAction(postCommentInput, compositeDisposable, getApiRequest(), postCommentActionLoadListener, getNotificationCenter(), comment);
        }
        return 0;
    }

    /**
     * The collaborator action is sent for the given post and profile, but the locator used is
     * always the current profile's.
     */
    public void postCollaboratorAction(String postId, String profileId, CollaborationAction collaborationAction, final LoadListener<PostCollaboratorActionOutput> postCollaboratorActionOutputLoadListener) {
        final PostCollaboratorActionInput postCollaboratorActionInput = new PostCollaboratorActionInput(postId, profileId, collaborationAction);
        getPostUtils(getMyCurrentProfileId()).postCollaboratorAction(postCollaboratorActionInput, getCompositeDisposable(),getApiRequest(), postCollaboratorActionOutputLoadListener);
    }

    /**
     * Uploads raw bytes for the resolved profile and returns the FileUtils request id; the
     * caller's disposable owns the upload.
     */
    public int sendBytes(String profileId, byte[] bytes, SendFileInput input, CompositeDisposable compositeDisposable, LoadListener<SendFileOutput> listener) {
        profileId = handleCurrentProfile(profileId);

        return getFileUtils(profileId).uploadFile(bytes, input, compositeDisposable, getApiRequest(), listener);
    }

    /**
     * The resolved id is written into the input before sending, so an empty profile id posts as
     * the current profile.
     */
    public void addPostComment(AddPostCommentInput input, String profileId, LoadListener<AddPostCommentOutput> loadListener, CompositeDisposable externalCompositeDisposable) {
        profileId = handleCurrentProfile(profileId);
        input.setProfile_id(profileId);
        getPostUtils(profileId).addPostComment(input, externalCompositeDisposable, getApiRequest(), loadListener, getNotificationCenter());
    }

    /**
     * Toggles the relation. A profile already followed or with a pending request is unfollowed;
     * any other profile is followed. For example, a pending request becomes Unfollow, which
     * withdraws it.
     */
    public void doFollowUnfollowAction(RubinoProfileObject profile, String targetProfileId, String profileId) {
        ProfileActionEnum profileActionEnum = (profile.isFollowRequested() || profile.isFollowed()) ? ProfileActionEnum.Unfollow : ProfileActionEnum.Follow;
        doFollowUnfollowAction(profile, targetProfileId, profileId, profileActionEnum);
    }

    /**
     * Requires social profile permission; without it a toast is shown when an activity exists and
     * nothing is sent.
     */
    public void doFollowUnfollowAction(RubinoProfileObject profile, String targetProfileId, String profileId, ProfileActionEnum action) {
        if (!getRubinoCore().hasPermissionProfileAction()) {
            if (applicationActivity != null)
                ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            return;
        }
        getProfileUtils(getMyCurrentProfileId()).doFollowUnfollowAction(profile, targetProfileId, profileId, action, getCompositeDisposable(), getNotificationCenter(),getApiRequest());
    }

    /**
     * Toggles on the profile's blocked flag: blocked gives Unblock, otherwise Block.
     */
    public void doBlockUnblockAction(RubinoProfileObject profile) {
        if (!getRubinoCore().hasPermissionProfileAction()) {
            if (applicationActivity != null)
                ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            return;
        }
        getProfileUtils(getMyCurrentProfileId()).doBlockAction(profile, profile.isBlocked() ? ProfileActionEnum.Unblock : ProfileActionEnum.Block, getCompositeDisposable(), getNotificationCenter(), getApiRequest());
    }

    /**
     * Always blocks, by id only, after the same permission check.
     */
    public void doBlockAction(String profileId) {
        if (!getRubinoCore().hasPermissionProfileAction()) {
            if (applicationActivity != null)
                ToastiLikeSnack.showL(applicationActivity, LocaleController.getString(R.string.RubinoNoAccess));
            return;
        }
        getProfileUtils(getMyCurrentProfileId()).doBlockAction(profileId, ProfileActionEnum.Block, getCompositeDisposable(), getNotificationCenter(), getApiRequest());
    }

    /**
     * Accepting and declining a follow request differ only in the action enum sent for the
     * follower id.
     */
    public void onAcceptRequestClick(String followerId) {
        getProfileUtils(getMyCurrentProfileId()).actionOnRequest(followerId, ProfileActionEnum.AcceptFollowRequest, getCompositeDisposable(), getNotificationCenter(), getApiRequest());
    }

    public void onDeleteRequestClick(String followerId) {
        getProfileUtils(getMyCurrentProfileId()).actionOnRequest(followerId, ProfileActionEnum.DeclineFollowRequest, getCompositeDisposable(), getNotificationCenter(), getApiRequest());
    }

    public void cancelRequest(int requestId) {
        cancelRequest(requestId, false);
    }
    /**
     * With isOnDone only the request's completion bookkeeping is removed; otherwise the request
     * itself is cancelled. Both read the apiRequest field directly, so init must have run.
     */
    public void cancelRequest(int requestId, boolean isOnDone) {
        if (isOnDone)
            apiRequest.removeOnDone(requestId);
        else
            apiRequest.cancelRequest(requestId);
    }

    /**
     * Cache lookups below read the current profile's ProfileUtils state only, with no server call.
     */
    public RubinoProfileObject getProfileFromMap(String profileId) {
        return getProfileUtils(getMyCurrentProfileId()).getProfileFromMap(profileId);
    }

    public boolean isProfileFollowed(final RubinoProfileObject profile) {
        return getProfileUtils(getMyCurrentProfileId()).isProfileFollowed(profile);
    }

    public boolean isProfileFollowRequested(final RubinoProfileObject profile) {
        return getProfileUtils(getMyCurrentProfileId()).isProfileFollowRequested(profile);
    }

    public boolean isProfileBlocked(final RubinoProfileObject profile) {
        return getProfileUtils(getMyCurrentProfileId()).isProfileBlocked(profile);
    }

    /**
     * forceRefresh lets ProfileUtils skip its cached copy; either profileToken or targetProfileId
     * identifies the profile.
     */
    public void getProfileInfo(final String profileToken, final String targetProfileId, final boolean forceRefresh, final LoadListener<RubinoProfileObject> loadListener) {
        getProfileUtils(getMyCurrentProfileId()).getProfileInfo(getCompositeDisposable(), profileToken, targetProfileId, forceRefresh, loadListener, getApiRequest(), getRubinoPreferences(), getNotificationCenter());
    }

    /**
     * On success, onMyProfileDeleted cleans up local state and switches profile before the
     * caller's listener runs; errors go straight through.
     */
    public void removeProfile(final String targetId, final LoadListener<RemoveProfileOutput> removeListener) {
        getProfileUtils(getMyCurrentProfileId()).removeProfile(getCompositeDisposable(), targetId, new LoadListener<RemoveProfileOutput>() {
            @Override
            public void onDidLoad(RemoveProfileOutput result) {
                onMyProfileDeleted(targetId);
                if (removeListener != null) {
                    removeListener.onDidLoad(result);
                }
            }

            @Override
            public void onError(Exception exception) {
                if (removeListener != null) {
                    removeListener.onError(exception);
                }
            }
        }, getApiRequest());
    }

    /**
     * Returns the ProfileUtils request id; forceRefresh and the two profile ids are passed on
     * unchanged.
     */
    public int getProfileByUsername(final String username, final String postProfileProfileId, String profileId, final boolean forceRefresh, final LoadListener<GetProfileByUsernameOutput> loadListener) {
        return getProfileUtils(getMyCurrentProfileId()).getProfileByUsername(getCompositeDisposable(), username, postProfileProfileId, profileId, forceRefresh, loadListener, getApiRequest(), getRubinoPreferences(), getNotificationCenter());
    }

    public void settingMessageOwnerAction(String ownerProfileId, MessageOwnerActionEnum action, LoadListener<SettingMessageOwnerActionOutput> loadListener) {
        getProfileUtils(getMyCurrentProfileId()).settingMessageOwnerAction(ownerProfileId, action, loadListener, getCompositeDisposable(), getApiRequest(), getNotificationCenter());
    }

    /**
     * The three profile searches differ only in usage and limit. Close-friend and general search
     * pass the caller's limit, and admin search passes 0 with the caller's usage.
     */
    public int searchProfileToAddCloseFriend(String searchKey, String nextId, int limit, CompositeDisposable compositeDisposable, LoadListener<SearchProfileOutput> loadListener) {
        return getProfileUtils(getMyCurrentProfileId()).searchProfile(compositeDisposable, getMyCurrentProfileId(), searchKey, nextId, limit, ProfileUsageEnum.AddCloseFriend, loadListener, getApiRequest());
    }

    public int searchProfileToSetAdmin(String searchKey, String nextId, ProfileUsageEnum profileUsageEnum, CompositeDisposable compositeDisposable, LoadListener<SearchProfileOutput> loadListener) {
        return getProfileUtils(getMyCurrentProfileId()).searchProfile(compositeDisposable, getMyCurrentProfileId(), searchKey, nextId, 0, profileUsageEnum, loadListener, getApiRequest());
    }

    public int searchProfiles(String searchKey, String nextId, int limit, CompositeDisposable compositeDisposable, LoadListener<SearchProfileOutput> loadListener) {
        return getProfileUtils(getMyCurrentProfileId()).searchProfile(compositeDisposable, getMyCurrentProfileId(), searchKey, nextId, limit, ProfileUsageEnum.Search, loadListener, getApiRequest());
    }

    /**
     * A null map is an error, and an empty map succeeds at once with an empty set and no request.
     * Before init it is an error. Values are copied into an array when called, but the returned
     * key set is built when the response arrives, so it reflects the map at that moment.
     */
    public void addImpressionIds(final Map<String, ImpressionDataObject> map, final LoadListener<Set<String>> loadListener) {
        if (map == null) {
            if (loadListener != null)
                loadListener.onError(new Exception());
            return;
        }
        if (map.isEmpty()) {
            if (loadListener != null)
                loadListener.onDidLoad(new HashSet<>(map.keySet()));
            return;
        }

        if (!isInited) {
            if (loadListener != null)
                loadListener.onError(new Exception());
            return;
        }

        CompositeDisposable compositeDisposable = getCompositeDisposable();
        // Only the values are sent; the keys stay local and identify which impressions the
        // listener may treat as delivered.
        AddImpressionIdsInput input = new AddImpressionIdsInput(map.values().toArray(new ImpressionDataObject[0]));
        compositeDisposable.add(getApiRequest().addImpressionIds(input, getMyCurrentProfileId()).subscribeWith(new DisposableObserver<MessangerOutput<AddImpressionIdsOutput>>() {
            @Override
            public void onNext(MessangerOutput<AddImpressionIdsOutput> result) {
                if (loadListener != null)
                    loadListener.onDidLoad(new HashSet<>(map.keySet()));
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null)
                    loadListener.onError(new Exception(e));
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    public boolean isInitiated() {
        return isInited;
    }

    /**
     * Unlike addImpressionIds there is no empty-list shortcut, so an empty list is still sent. On
     * success the listener gets back the same list instance.
     */
    public void addUsageTime(final ArrayList<UsageTimeObject> map, final LoadListener<ArrayList<UsageTimeObject>> loadListener) {
        if (map == null) {
            if (loadListener != null)
                loadListener.onError(new Exception());
            return;
        }

        if (!isInited) {
            if (loadListener != null)
                loadListener.onError(new Exception());
            return;
        }

        CompositeDisposable compositeDisposable = getCompositeDisposable();
        AddUsageTimeInput input = new AddUsageTimeInput(map);
        compositeDisposable.add(getApiRequest().addUsageTime(input, getMyCurrentProfileId()).subscribeWith(new DisposableObserver<MessangerOutput<AddUsageTimeOutput>>() {
            @Override
            public void onNext(MessangerOutput<AddUsageTimeOutput> result) {
                if (loadListener != null)
                    loadListener.onDidLoad(map);
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null)
                    loadListener.onError(new Exception(e));
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    /**
     * Returns true once the request is queued, not when the server accepts it. It returns false
     * for null or empty input, before init, without a disposable or client, or when setting up the
     * subscription throws. Responses and errors are ignored.
     */
    public boolean trackClientMetrics(final ArrayList<ClientMetricObject> ArrayMap, final String requestId) {
        if (ArrayMap == null || ArrayMap.isEmpty() || !isInited) return false;
        CompositeDisposable compositeDisposable = getCompositeDisposable();
        ApiRequestRubinoRx apiRequestRubinoRx = getApiRequest();
        if (compositeDisposable == null || apiRequestRubinoRx == null) return false;
        TrackClientMetricsInput trackInput = new TrackClientMetricsInput(ArrayMap, requestId);

        try {
            compositeDisposable.add(
                    apiRequestRubinoRx.trackClientMetrics(trackInput, getMyCurrentProfileId()).subscribeWith(new DisposableObserver<MessangerOutput<TrackClientMetricsOutput>>() {
                        @Override
                        public void onNext(MessangerOutput<TrackClientMetricsOutput> result) {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onComplete() {

                        }
                    }));
        } catch (Throwable ignored) {

            return false;
        }
        return true;
    }

    /**
     * Returns whether the request was queued. The listener succeeds only on status OK with data
     * present. Otherwise its error text holds "null" or the status and status detail, as in
     * "getMetricsConfig ERROR/x".
     */
    public boolean getMetricsConfig(final LoadListener<GetMetricsConfigOutput> loadListener) {
        if (!isInited) return false;
        CompositeDisposable compositeDisposable = getCompositeDisposable();
        ApiRequestRubinoRx apiRequestRubinoRx = getApiRequest();
        if (compositeDisposable == null || apiRequestRubinoRx == null) return false;
        GetMetricsConfigInput getMetricsConfigInput = new GetMetricsConfigInput();

        try {
            compositeDisposable.add(
                    apiRequestRubinoRx.getMetricsConfig(getMetricsConfigInput, getMyCurrentProfileId()).subscribeWith(new DisposableObserver<MessangerOutput<GetMetricsConfigOutput>>() {
                        @Override
                        public void onNext(MessangerOutput<GetMetricsConfigOutput> result) {
                            if (loadListener == null) return;
                            if (result != null && result.status == MessangerOutput.EnumStatus.OK && result.data != null)
                                loadListener.onDidLoad(result.data);
                            else
                                loadListener.onError(new Exception("getMetricsConfig " + (result == null ? "null" : (result.status + "/" + result.status_det))));
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (loadListener != null)
                                loadListener.onError(new Exception(e));
                        }

                        @Override
                        public void onComplete() {

                        }
                    }));
        } catch (Throwable ignored) {

            return false;
        }
        return true;
    }

    /**
     * Fetches a page of account events for the current profile. The caller's disposable must be
     * non-null.
     */
    public void getProfileEvents(String nextId, final EventFilterEnum eventFilterEnum, CompositeDisposable compositeDisposable, final LoadListener<GetEventsOutput> loadListener) {
        GetEventsInput input = new GetEventsInput(nextId, eventFilterEnum);
        final String myProfileId = getMyCurrentProfileId();

        compositeDisposable.add(getApiRequest().getEvents(input, myProfileId)
                .doOnNext(new Consumer<MessangerOutput<GetEventsOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetEventsOutput> getEventsOutputMessangerOutput) throws Exception {
                        if (getEventsOutputMessangerOutput != null && getEventsOutputMessangerOutput.data != null && eventFilterEnum != EventFilterEnum.PostConfirm && eventFilterEnum != EventFilterEnum.ProfileConfirm)
                            getEventsOutputMessangerOutput.data.makeData();
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetEventsOutput>>() {
            @Override
            public void onNext(MessangerOutput<GetEventsOutput> getEventsOutputMessangerOutput) {
                if (loadListener != null)
                    loadListener.onDidLoad(getEventsOutputMessangerOutput.data);

                // Stops if the user switched profile while the request was running, so another
                // profile's counters are not reset.
                if (!myProfileId.equals(getMyCurrentProfileId()))
                    return;
                // Only a first page, with no nextId, clears unread counters. An unfiltered page
                // clears the general count, and a FollowRequest page clears the follow-request
                // count. For example nextId null with FollowRequest sets new_follow_request_count
                // to 0 and signals the update with the field "notification_statistics".
                if ((nextId == null || nextId.isEmpty()) && (eventFilterEnum == null || eventFilterEnum == EventFilterEnum.FollowRequest)) {
                    RubinoProfileObject profile = getMyCurrentProfile();
                    if (profile == null || profile.getNotification_statistics() == null)
                        return;
                    if (eventFilterEnum == null) {
                        profile.getNotification_statistics().setNew_general_count(0);
                    } else if (eventFilterEnum == EventFilterEnum.FollowRequest) {
                        profile.getNotification_statistics().setNew_follow_request_count(0);
                    }
                    HashSet<String> set = new HashSet<>();
                    set.add("notification_statistics");
                    AccountInstance.getInstance(currentAccount).getRubinoCore().onMyRubinoProfileUpdated(profile, set);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null)
                    loadListener.onError(new Exception(e));
            }

            @Override
            public void onComplete() {

            }
        }));
    }

    /**
     * The listener form of the post search; returns the PostUtils request id and uses the caller's
     * disposable.
     */
    public int searchPosts(String hashtag, String noId, String postType, SearchPostUsageEnum spu, CompositeDisposable compositeDisposable, LoadListener<RubinoPostList> loadListener) {
        return getPostUtils(getMyCurrentProfileId()).searchPost(hashtag, noId, postType, spu, loadListener, compositeDisposable, getApiRequest());
    }

    /**
     * desireListSize sets the page size; searchKey filters the current profile's close friends.
     */
    public int getCloseFriend(String searchKey, String noId, int desireListSize, CompositeDisposable compositeDisposable, LoadListener<GetMyCloseFriendsOutput> loadListener) {
        return getProfileUtils(getMyCurrentProfileId()).getCloseFriend(compositeDisposable, getMyCurrentProfileId(), searchKey, noId, desireListSize, loadListener, getApiRequest());
    }

    /**
     * Grants the given access set; unsetAdmin sends Unset with a null set, removing admin rights.
     */
    public void setAdmin(String profileId, Set<AdminAccessEnum> rubinoPostList, LoadListener<SetProfileAdminOutput> loadListener, CompositeDisposable compositeDisposable) {
        getProfileUtils(getMyCurrentProfileId()).setAdmin(profileId, SetUnsetAction.Set, rubinoPostList, loadListener, compositeDisposable, getApiRequest(), getNotificationCenter());
    }

    public void unsetAdmin(String profileId, LoadListener<SetProfileAdminOutput> loadListener, CompositeDisposable compositeDisposable) {
        getProfileUtils(getMyCurrentProfileId()).setAdmin(profileId, SetUnsetAction.Unset, null, loadListener, compositeDisposable, getApiRequest(), getNotificationCenter());
    }

    /**
     * Both admin calls pass preferences and the notification center so ProfileUtils can update
     * stored state and tell observers.
     */
    public void removeProfileAdmin(String targetId, LoadListener<ProfileAdminActionOutput> loadListener) {
        getProfileUtils(getMyCurrentProfileId()).removeProfileAdmin(targetId, loadListener, getCompositeDisposable(), getApiRequest(), getNotificationCenter(), getRubinoPreferences());
    }

    public void profileAdminAction(String targetId, ProfileAdminActionEnum action, LoadListener<ProfileAdminActionOutput> loadListener) {
        getProfileUtils(getMyCurrentProfileId()).profileAdminAction(targetId, action, loadListener, getCompositeDisposable(), getApiRequest(), getNotificationCenter(), getRubinoPreferences());
    }

    public int searchProfilesForTagOrCollaborator(String searchKey, String nextId, int limit, boolean isTag, CompositeDisposable compositeDisposable, LoadListener<SearchProfileOutput> loadListener) {
        searchKey = !TextUtils.isEmpty(searchKey) ? searchKey.replace("@","") : null;
        return getProfileUtils(getMyCurrentProfileId()).searchProfile(compositeDisposable, getMyCurrentProfileId(), searchKey, nextId, limit, isTag ? ProfileUsageEnum.AddTag : ProfileUsageEnum.AddCollaborator, loadListener, getApiRequest());
    }

    /**
     * Linear scan of the stored list that returns the first profile with a matching id; profiles
     * without an id never match, and no match gives null.
     */
    public RubinoProfileObject getMyProfileFromList(String id) {
        for (RubinoProfileObject profile: getRubinoPreferences().getProfilesOutput2().getProfiles()) {
            if (profile.getId()!=null && profile.getId().equals(id)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Runs the same list refresh as init, storing the result and posting
     * rubinoMyProfileListUpdated before calling the listener.
     */
    public void syncMyProfileListWithServer(LoadListener listener) {
        getMyProfileList(listener, getCompositeDisposable(), getRubinoPreferences(), getNotificationCenter());
    }


    /**
     * Null when no list has been stored yet, which callers must tell apart from an empty list.
     */
    public ArrayList<RubinoProfileObject> getMyProfileList() {
        GetMyProfileListOutput profilesOutput = getRubinoPreferences().getProfilesOutput2();
        if (profilesOutput == null)
            return null;
        return profilesOutput.getProfiles();
    }

    public ArrayList<RubinoProfileObject> getMyProfilesNotAdmin() {
        GetMyProfileListOutput profilesOutput = getRubinoPreferences().getProfilesOutput2();
        if (profilesOutput == null)
            return null;
        return profilesOutput.getNotAdminProfiles();
    }

    /**
     * Returns the topics cached for the resolved profile. When none are cached it starts a fetch
     * through the current profile's PostUtils and returns an empty topic list at once rather than
     * waiting. The fetch gets the notification center and preferences.
     */
    public GetExplorePostTopicsOutput getExploreTopics(String profileId) {
        profileId = handleCurrentProfile(profileId);
        GetExplorePostTopicsOutput getExplorePostTopicsOutput = getRubinoPreferences().getExplorePostTopics(profileId);
        if (getExplorePostTopicsOutput == null) {
            getPostUtils(getMyCurrentProfileId()).callGetExploreTopics(getCompositeDisposable(), getRubinoPreferences(), getNotificationCenter(), getApiRequest());
            getExplorePostTopicsOutput =new GetExplorePostTopicsOutput();
            getExplorePostTopicsOutput.setTopics(new ArrayList<>());
        }
        return getExplorePostTopicsOutput;
    }

    /**
     * Recent searches are stored per resolved profile id, so each profile keeps its own history.
     */
    public void addToRecentSearch(String profileId, RubinoRecentSearchObject rubinoRecentSearchObject) {
        profileId = handleCurrentProfile(profileId);

        getRubinoPreferences().addToRecentSearch(profileId, rubinoRecentSearchObject);
    }

    public void removeFromRecentSearch(String profileId, RubinoRecentSearchObject rubinoRecentSearchObject) {
        profileId = handleCurrentProfile(profileId);
        getRubinoPreferences().removeFromRecentSearch(profileId, rubinoRecentSearchObject);

    }

    public void clearRecentSearch(String profileId) {
        profileId = handleCurrentProfile(profileId);
        getRubinoPreferences().clearRecentSearch(profileId);
    }

    public ArrayList<RubinoRecentSearchObject> getRecentSearch(String profileId) {
        profileId = handleCurrentProfile(profileId);
        return getRubinoPreferences().getRecentSearch(profileId);
    }

    /**
     * Posts rubinoProfileDeleted and clears the profile's locator. It then removes the first
     * matching profile from the stored list, saves it, and switches to the default profile when
     * one exists.
     */
    public void onMyProfileDeleted(String profileId) {
        getNotificationCenter().postNotificationNameOnUIThread(NotificationCenter.rubinoProfileDeleted, profileId);
        clearOnDeleteProfile(profileId);
        GetMyProfileListOutput profilesOutput = getRubinoPreferences().getProfilesOutput2();
        if (profilesOutput == null)
            return;
        ArrayList<RubinoProfileObject> profileObjects = profilesOutput.getProfiles();
        if (profileObjects != null) {
            for (RubinoProfileObject profileObject : profileObjects) {
                if (profileObject.getId() != null && profileObject.getId().equals(profileId)) {
                    profileObjects.remove(profileObject);
                    // Leaving the loop right after removal is needed because continuing a for-each
                    // over an ArrayList after remove normally throws
                    // ConcurrentModificationException.
                    break;
                }
            }
            getRubinoPreferences().setRubinoProfilesOutput(profilesOutput);
        }
        if (getRubinoPreferences().getRubinoDefaultProfileObject() != null) {
            changeRubinoMyCurrentProfile(getRubinoCore().getMyDefaultProfile().getId());
        }
    }

    /**
     * Prepares the new profile's data first. If no list is stored yet, it loads one from the
     * server and switches only after that load, ignoring errors. Otherwise it appends the profile,
     * creating the list if needed, saves it and switches with addChatRubino true.
     */
    public void onMyProfileAdded(final RubinoProfileObject newProfile) {
        newProfile.makeData();
        GetMyProfileListOutput profilesOutput = getRubinoPreferences().getProfilesOutput2();
        if (profilesOutput == null) {
            syncMyProfileListWithServer(new LoadListener() {
                @Override
                public void onDidLoad(Object result) {
                    changeRubinoMyCurrentProfile(newProfile.getId(), true);
                }

                @Override
                public void onError(Exception exception) {

                }
            });
            return;
        }
        ArrayList<RubinoProfileObject> profileObjects = profilesOutput.getProfiles();
        if (profileObjects == null) {
            profileObjects = new ArrayList<>();
            profilesOutput.setProfiles(profileObjects);
        }
        profileObjects.add(newProfile);

        getRubinoPreferences().setRubinoProfilesOutput(profilesOutput);

        changeRubinoMyCurrentProfile(newProfile.getId(), true);
    }


    /**
     * The wrappers below pair an admin grant with an owner permission. For admins only the first
     * is checked, and for non-admins only the second. A null side means admins are always refused
     * and non-admins always allowed.
     */
    public boolean hasPermissionEditOrDeletePost() {
        return hasPermission(AdminAccessEnum.ManagePost, Rubino.ProfilePermissionsEnum.AddPost);
    }

    public boolean hasPermissionAddPost() {
        return hasPermission(AdminAccessEnum.ManagePost, Rubino.ProfilePermissionsEnum.AddPost);
    }

    /**
     * Social actions need an admin grant from admins and nothing from non-admins.
     */
    public boolean hasPermissionPostAction() {
        return hasPermission(AdminAccessEnum.SocialActivityOnPost, null);
    }

    public boolean hasPermissionProfileAction() {
        return hasPermission(AdminAccessEnum.SocialActivityOnProfile, null);
    }

    public boolean hasPermissionAddComment() {
        return hasPermission(AdminAccessEnum.ManageComment, Rubino.ProfilePermissionsEnum.AddComment);
    }

    public boolean hasPermissionStoryActions() {
        return hasPermission(AdminAccessEnum.ManageStory, Rubino.ProfilePermissionsEnum.AddStory);
    }

    /**
     * Admins never pass, because only the owner-side AddProfile permission is named.
     */
    public boolean hasPermissionAddProfile() {
        return hasPermission(null, Rubino.ProfilePermissionsEnum.AddProfile);
    }

    public boolean hasPermissionManageSetting() {
        return hasPermission(AdminAccessEnum.ManageSetting, null);
    }

    public boolean hasPermissionChangeProfileInfo() {
        return hasPermission(AdminAccessEnum.UpdateProfile, null);
    }

    public boolean hasPermissionChangeProfileType() {
        return hasPermission(AdminAccessEnum.ChangeProfileType, null);
    }

    public boolean hasPermissionAddLive() {
        return hasPermission(AdminAccessEnum.ManageLive, Rubino.ProfilePermissionsEnum.AddLive);
    }


    public boolean hasPermissionAddAdmin() {
        return hasPermission(AdminAccessEnum.AddAdmin, null);
    }

    /**
     * Owners and main profiles always see settings. Admins see them if they hold at least one of
     * the four grants; any other profile is refused.
     */
    public boolean hasPermissionSettings() {
        RubinoProfileObject target = getMyCurrentProfile();
        if (target.isMainOrOwner())
            return true;
        return target.isAdmin() && (hasPermissionAddAdmin() || hasPermissionProfileAction() || hasPermissionPostAction() || hasPermissionManageSetting());
    }

    /**
     * Both arguments null means always allowed, and no current profile means always refused.
     * Admins pass only if the named admin grant is in their stored set, so a missing set refuses.
     * Non-admins pass if no owner permission is named, if their owner set is missing, or if the
     * set contains it. For example, an admin holding only ManagePost passes hasPermissionAddPost
     * but fails hasPermissionPostAction.
     */
    public boolean hasPermission(AdminAccessEnum adminPermission, Rubino.ProfilePermissionsEnum profilePermission) {
        if (adminPermission == null && profilePermission == null)
            return true;
        RubinoProfileObject target = getMyCurrentProfile();
        if (target == null)
            return false;
        if (target.isAdmin()) {
            if (adminPermission == null)
                return false;
            else {
                Set<AdminAccessEnum> adminAccessEnumSet = getAdminAccess(target.getId());
                return adminAccessEnumSet != null && adminAccessEnumSet.contains(adminPermission);
            }
        } else {
            if (profilePermission == null)
                return true;
            else {
                Set<Rubino.ProfilePermissionsEnum> profilePermissionsEnumSet = getProfilePermissions(target.getId());
                return profilePermissionsEnumSet == null || profilePermissionsEnumSet.contains(profilePermission);
            }
        }
    }

    /**
     * Maps a profile type to its localized label; null or any type without a case gives an empty
     * string.
     */
    public static String getProfileStringByType(ProfileTypeEnum type) {
        if (type == null)
            return "";
        switch (type) {
            case Business:
                return LocaleController.getString(R.string.rubino_business_account);
            case Personal:
                return LocaleController.getString(R.string.rubino_personal_account);
            case Creator:
                return LocaleController.getString(R.string.rubino_creator_account);
        }
        return "";
    }

    /**
     * Loads the admin permissions the current profile can grant, delivered to the listener.
     */
    public void getSettingAdminPermissions(LoadListener<Set<AdminAccessEnum>> loadListener, CompositeDisposable compositeDisposable) {
        getProfileUtils(getMyCurrentProfileId()).getSettingAdminPermissions(loadListener, compositeDisposable, getApiRequest());
    }


    /**
     * Wraps the post id and its owner's profile id in a Rubino post media object and sends it to
     * the dialog through this account's SendMessagesHelper.
     */
    public void sendPostMessage(long dialog_id, RubinoNewPostObject resentPost) {
        RubinoPostData rubinoPostData = new RubinoPostData();
        rubinoPostData.post_id = resentPost.getPost().getId();
        rubinoPostData.post_profile_id = resentPost.getProfileIDFromPost();
        TLRPC.TL_messageMediaRubinoPost TL_messageMediaRubinoPost = new TLRPC.TL_messageMediaRubinoPost();
        TL_messageMediaRubinoPost.rubinoPostData = rubinoPostData;

        IdStorage.getInstance().getDialogId(dialog_id);
        AccountInstance.getInstance(currentAccount).getDialogsProxy().getChatType(dialog_id);

        SendMessagesHelper.getInstance(currentAccount).sendMessage(TL_messageMediaRubinoPost, dialog_id, null, null, null, true, null, null, null, true, 0);

    }

}
