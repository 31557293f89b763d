/*
 * Keeps an in-memory cache of Rubino profiles for one account and one acting profile, along with
 * their follow, request and block state, and wraps the profile-related API calls that read or
 * change that state. The request methods build an input object and send it through
 * ApiRequestRubinoRx, mostly with profileID as the acting profile. Many of them run
 * processProfileList on the returned profiles, so each response refreshes profileMap, the username
 * index and the relation override maps before any listener hears of it. Follow and block actions
 * change local state first and revert it on error, posting NotificationCenter events so views
 * redraw. Many methods also tie their observer to the caller's CompositeDisposable and return the
 * value of addRequest.
 */
package ir.jallavan.rubinonew;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.exceptions.InputException;
import ir.jallavan.rubinonew.model.AdminAccessEnum;
import ir.jallavan.rubinonew.model.ProfileRelationStatus;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.RubinoSuggestedProfileObject;
import ir.jallavan.rubinonew.model.api.ActionData;
import ir.jallavan.rubinonew.model.api.CloseFriendActionInput;
import ir.jallavan.rubinonew.model.api.CloseFriendActionOutput;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.jallavan.rubinonew.model.api.CreateProfileOutput;
import ir.jallavan.rubinonew.model.api.ExistStatusEnum;
import ir.jallavan.rubinonew.model.api.FollowingTypeEnum;
import ir.jallavan.rubinonew.model.api.GetBlockedProfilesInput;
import ir.jallavan.rubinonew.model.api.GetMyCloseFriendsInput;
import ir.jallavan.rubinonew.model.api.GetMyCloseFriendsOutput;
import ir.jallavan.rubinonew.model.api.GetPostCommentLikesInput;
import ir.jallavan.rubinonew.model.api.GetPostCommentLikesOutput;
import ir.jallavan.rubinonew.model.api.GetPostLikesInput;
import ir.jallavan.rubinonew.model.api.GetProfileAdminsInput;
import ir.jallavan.rubinonew.model.api.GetProfileAdminsOutput;
import ir.jallavan.rubinonew.model.api.GetProfileByUsernameInput;
import ir.jallavan.rubinonew.model.api.GetProfileByUsernameOutput;
import ir.jallavan.rubinonew.model.api.GetProfileFollowersInput;
import ir.jallavan.rubinonew.model.api.GetProfileFollowersOutput;
import ir.jallavan.rubinonew.model.api.GetProfileInfoInput;
import ir.jallavan.rubinonew.model.api.GetProfileInfoOutput;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;
import ir.jallavan.rubinonew.model.api.GetSettingAdminPermissionsInput;
import ir.jallavan.rubinonew.model.api.GetSettingAdminPermissionsOutput;
import ir.jallavan.rubinonew.model.api.GetSuggestedProfilesInput;
import ir.jallavan.rubinonew.model.api.GetSuggestedProfilesOutput;
import ir.jallavan.rubinonew.model.api.MessageOwnerActionEnum;
import ir.jallavan.rubinonew.model.api.ProfileActionEnum;
import ir.jallavan.rubinonew.model.api.ProfileActionInput;
import ir.jallavan.rubinonew.model.api.ProfileActionOutput;
import ir.jallavan.rubinonew.model.api.ProfileAdminActionEnum;
import ir.jallavan.rubinonew.model.api.ProfileAdminActionInput;
import ir.jallavan.rubinonew.model.api.ProfileAdminActionOutput;
import ir.jallavan.rubinonew.model.api.ProfileAdminObject;
import ir.jallavan.rubinonew.model.api.ProfileFeedbackEnum;
import ir.jallavan.rubinonew.model.api.ProfileUsageEnum;
import ir.jallavan.rubinonew.model.api.RemoveProfileInput;
import ir.jallavan.rubinonew.model.api.RemoveProfileOutput;
import ir.jallavan.rubinonew.model.api.SearchProfileInput;
import ir.jallavan.rubinonew.model.api.SearchProfileOutput;
import ir.jallavan.rubinonew.model.api.SetProfileAdminInput;
import ir.jallavan.rubinonew.model.api.SetProfileAdminOutput;
import ir.jallavan.rubinonew.model.api.SetProfileFeedbackInput;
import ir.jallavan.rubinonew.model.api.SetProfileFeedbackOutput;
import ir.jallavan.rubinonew.model.api.SetProfileSettingInput;
import ir.jallavan.rubinonew.model.api.SetUnsetAction;
import ir.jallavan.rubinonew.model.api.SettingMessageOwnerActionInput;
import ir.jallavan.rubinonew.model.api.SettingMessageOwnerActionOutput;
import ir.jallavan.rubinonew.model.api.UpdateProfileInput;
import ir.jallavan.rubinonew.model.api.UpdateProfileOutput;
import ir.jallavan.rubinonew.model.api.UsageData;
import ir.jallavan.rubinonew.network.ApiRequestRubinoRx;
import ir.velsavan.iptv.apiMessanger.ApiServerException;
import ir.velsavan.iptv.apiMessanger.NoInternetException;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.NotificationCenter;

/**
 * One instance holds the state for one account and one acting profile. Its maps are
 * ConcurrentHashMaps because getProfileInfo fills them from a computation thread while other code
 * reads them.
 */
public class ProfileUtils {
    /**
     * Maps a profile id to the last object seen in any processed response. addToProfileMap caps it
     * by clearing it once it holds more than 1000 entries.
     */
    public Map<String, RubinoProfileObject> profileMap = new ConcurrentHashMap<>();
    /**
     * Maps a username, without any '@', to the same instances held in profileMap.
     * getProfileByUsername reads it with no age check, so an entry stays valid until it is
     * overwritten or the map is cleared.
     */
    public Map<String,RubinoProfileObject> profileByUsernameMap = new ConcurrentHashMap<>();
    /**
     * Holds the pending follow or unfollow call for each target id, so a newer action can dispose
     * the older call before its callbacks run. The entry is removed on success and on error.
     */
    private final Map<String, io.reactivex.observers.DisposableObserver> followObserverMap= new ConcurrentHashMap<>();
    /**
     * Holds the pending block or unblock call for each target id, so a newer block action can
     * dispose it. Entries are removed only in the error path.
     */
    private final Map<String, io.reactivex.observers.DisposableObserver> blockObserverMap= new ConcurrentHashMap<>();
    /**
     * Holds the in-flight getProfileInfo call per target id. While an entry is live and not
     * disposed, a repeat call that is not forced sends nothing.
     */
    public Map<String, io.reactivex.observers.DisposableObserver> getProfileObserverMap = new ConcurrentHashMap<>();
    /**
     * Holds the in-flight getProfileByUsername call per stripped username. Here even forceRefresh
     * does not send a second request while an entry is live.
     */
    public Map<String, io.reactivex.observers.DisposableObserver> getProfileByUsernameObserverMap = new ConcurrentHashMap<>();
    /**
     * Records the last answer to a follow request per requester id. It is written as soon as the
     * action is sent, is not undone on error, and is cleared wholesale past 1000 entries.
     */
    public Map<String, ProfileActionEnum> actionOnRequestMap= new ConcurrentHashMap<>();
    /**
     * The local relation overrides per profile id for blocked, followed and requested. In the
     * isProfile* getters they take precedence over the relation_status carried by a profile
     * object, because optimistic actions and processed responses write here.
     */
    private final Map<String,Boolean> blockedProfileMap= new ConcurrentHashMap<>();
    private final Map<String,Boolean> followedProfileMap= new ConcurrentHashMap<>();
    private final Map<String,Boolean> followRequestedProfileMap= new ConcurrentHashMap<>();
    /**
     * The acting profile id sent with most requests here. It is final, so one instance always acts
     * as the same profile.
     */
    private final String profileID;
    /**
     * Guards addToProfileMap so the size checks, clears and the two puts run as one step. Readers
     * of the maps do not take this lock.
     */
    private final Object profileLock= new Object();
    /**
     * The last admin list loaded by getProfileAdmins. setAdmin sets it to null, and
     * profileAdminAction edits its list in place.
     */
    private GetProfileAdminsOutput profileAdmins;
    /**
     * The account index passed to StoryController.getInstance and NotificationCenter.getInstance.
     */
    private int  currentAccount;

    /**
     * Only stores the two values; no request is made and no cache is filled.
     */
    public ProfileUtils(int currentAccount, String profileID) {
        this.currentAccount=currentAccount;
        this.profileID = profileID;
    }

    /**
     * Empties profileMap and the three relation override maps. It leaves profileByUsernameMap, the
     * observer maps, actionOnRequestMap and profileAdmins as they are, so getProfileByUsername can
     * still answer from its username index afterwards.
     */
    public void clear(){
        profileMap.clear();
        blockedProfileMap.clear();
        followedProfileMap.clear();
        followRequestedProfileMap.clear();
    }

    /**
     * Sends a feedback report about profileId. If the id or the type is null, it reports
     * InputException to the listener and returns 0 without sending anything; bio is passed on as
     * given. No thread switch is added here, so the listener runs on whatever thread the API
     * observable emits on, and it receives the response data unchanged.
     */
    public int setProfileFeedBack(String profileId, ProfileFeedbackEnum type, String bio, LoadListener<SetProfileFeedbackOutput> listener, io.reactivex.disposables.CompositeDisposable
            compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (profileId == null || type == null) {
            if (listener != null) {
                listener.onError(new InputException());
            }
            return 0;
        }
        io.reactivex.observers.DisposableObserver disposableObserver = apiRequestRubinoRx.setProfileFeedback(new SetProfileFeedbackInput(profileId, type, bio), profileID)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<SetProfileFeedbackOutput>>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull MessangerOutput<SetProfileFeedbackOutput> messangerOutput) {
                        if (listener != null) {
                            listener.onDidLoad(messangerOutput.data);
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        if (listener != null) {
                            listener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        // A null CompositeDisposable is allowed; the request is then not tied to the caller's
        // lifetime and is only handed to addRequest.
        if(compositeDisposable!=null){
            compositeDisposable.add(disposableObserver);
        }
        // Returns the value from addRequest; the early exit above uses 0 to mean no request was
        // sent.
        return apiRequestRubinoRx.addRequest(disposableObserver);
    }

    /**
     * A single-id convenience: the profileID parameter shadows the field and is wrapped in a
     * one-element set, and the call is forwarded. On success it posts rubinoRelationStatusChanged
     * for that id before the caller's listener runs. Errors reach the caller unchanged, already
     * wrapped by the set overload.
     */
    public int closeFriendAction(String profileID, SetUnsetAction action, LoadListener<CloseFriendActionOutput> listener, io.reactivex.disposables.CompositeDisposable
            compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx,NotificationCenter notificationCenter) {
        Set<String> ids = new HashSet<>();
        ids.add(profileID);
        return closeFriendAction(ids,action,new LoadListener<CloseFriendActionOutput>() {
            @Override
            public void onDidLoad(CloseFriendActionOutput data) {
                notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoRelationStatusChanged, profileID);
                if (listener != null) {
                    listener.onDidLoad(data);
                }
            }

            @Override
            public void onError(java.lang.Exception e) {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        },compositeDisposable,apiRequestRubinoRx);
    }


    /**
     * Adds profiles to or removes them from the close-friend list in one call. A null or empty id
     * set, or a null action, reports InputException and returns 0. On success the returned
     * profiles go through processProfileList, so the relation overrides and profileMap reflect the
     * new state before the listener is told.
     */
    public int closeFriendAction(Set<String> profileIds, SetUnsetAction action, LoadListener<CloseFriendActionOutput> listener, io.reactivex.disposables.CompositeDisposable
            compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {

        if (profileIds == null || profileIds.size() == 0 || action == null) {
            if (listener != null) {
                listener.onError(new InputException());
            }
            return 0;
        }

        io.reactivex.observers.DisposableObserver disposableObserver = apiRequestRubinoRx.closeFriendAction(new CloseFriendActionInput(profileIds, action), profileID)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<CloseFriendActionOutput>>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull MessangerOutput<CloseFriendActionOutput> messangerOutput) {
                        // processProfileList returns an empty list for a null argument, so a
                        // response without profiles simply caches nothing.
                        processProfileList(messangerOutput.data.getProfiles());
                        if (listener != null) {
                            listener.onDidLoad(messangerOutput.data);
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        if (listener != null) {
                            listener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        if(compositeDisposable!=null){
            compositeDisposable.add(disposableObserver);
        }
        return apiRequestRubinoRx.addRequest(disposableObserver);
    }


    /**
     * Loads the admin permissions offered in settings for the acting profile. There are no input
     * checks and nothing is cached, and the listener receives the permission set taken straight
     * from the response.
     */
    public int getSettingAdminPermissions(LoadListener<Set<AdminAccessEnum>> loadListener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getSettingAdminPermissions(new GetSettingAdminPermissionsInput(), profileID)
                .subscribeWith(new DisposableObserver<MessangerOutput<GetSettingAdminPermissionsOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetSettingAdminPermissionsOutput> getSettingAdminPermissionsOutputMessangerOutput) {
                        if(loadListener!=null){
                            loadListener.onDidLoad(getSettingAdminPermissionsOutputMessangerOutput.data.getPermissions());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        if(compositeDisposable!=null){
            compositeDisposable.add(d);
        }
       return apiRequestRubinoRx.addRequest(d);
    }


    /**
     * Grants or revokes admin rights for targetProfileId. A null target or action reports
     * InputException and returns 0. For Set, a null permission set is replaced with an empty one
     * so the input never carries null; for Unset, null is passed through as given.
     */
    public int setAdmin(String targetProfileId, SetUnsetAction action,Set<AdminAccessEnum>  permissions , LoadListener<SetProfileAdminOutput> listener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx,NotificationCenter notificationCenter) {

        if (targetProfileId == null || action == null) {
            if (listener != null) {
                listener.onError(new InputException());
            }
            return 0;
        }

        if(action == SetUnsetAction.Set && permissions==null){
            permissions= new HashSet<>();
        }
        io.reactivex.observers.DisposableObserver<MessangerOutput<SetProfileAdminOutput>> disposableObserver = apiRequestRubinoRx.setProfileAdmin(new SetProfileAdminInput(targetProfileId,action,permissions), profileID)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<SetProfileAdminOutput>>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull MessangerOutput<SetProfileAdminOutput> messangerOutput) {
                        // The returned admin's profile is cached when present, so its relation
                        // state and fields update in profileMap.
                        if(messangerOutput.data.getAdmin()!=null && messangerOutput.data.getAdmin().getProfile()!=null){
                            processProfile(messangerOutput.data.getAdmin().getProfile());
                        }
                        // Posted before the listener runs and with no arguments, unlike the
                        // rubinoAdminChanged event in profileAdminAction, which carries the id and
                        // the action.
                        notificationCenter.postNotificationName(NotificationCenter.rubinoAdminChanged);
                        // the kept admin list no longer holds this admin's permissions
                        profileAdmins = null;
                        if (listener != null) {
                            listener.onDidLoad(messangerOutput.data);
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        if (listener != null) {
                            listener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        if(compositeDisposable!=null){
            compositeDisposable.add(disposableObserver);
        }
        return apiRequestRubinoRx.addRequest(disposableObserver);
    }
    /**
     * Returns the kept admin list when cacheIsOk is true and a list exists; the listener is then
     * called at once on the caller's thread, and the method returns 0. Otherwise it fetches from
     * the server. For example, after setAdmin clears profileAdmins, a call with cacheIsOk set to
     * true still goes to the network. The fetched result becomes the new kept list in onNext on
     * the main thread.
     */
    public int getProfileAdmins(boolean cacheIsOk,LoadListener<GetProfileAdminsOutput> loadListener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        if(cacheIsOk && profileAdmins !=null){
            if(loadListener!=null){
                loadListener.onDidLoad(profileAdmins);
            }
            return 0;
        }
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getProfileAdmins(new GetProfileAdminsInput(), profileID)
                .doOnNext(new Consumer<MessangerOutput<GetProfileAdminsOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetProfileAdminsOutput> getProfileAdminsOutputMessangerOutput) throws Exception {
                        // Runs before observeOn, so the profiles are cached before the main-thread
                        // onNext stores the list and calls the listener.
                        if(getProfileAdminsOutputMessangerOutput.data.getAdmins()!=null){
                            processProfileList(getProfileAdminsOutputMessangerOutput.data.getProfiles());
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetProfileAdminsOutput>>() {
            @Override
            public void onNext(MessangerOutput<GetProfileAdminsOutput> getProfileAdminsOutputMessangerOutput) {
                profileAdmins = getProfileAdminsOutputMessangerOutput.data;
                if(loadListener!=null){
                    loadListener.onDidLoad(getProfileAdminsOutputMessangerOutput.data);
                }
            }

            @Override
            public void onError(Throwable e) {
                if(loadListener!=null){
                    loadListener.onError(new Exception(e));
                }
            }

            @Override
            public void onComplete() {

            }
        });
        if(compositeDisposable!=null){
            compositeDisposable.add(d);
        }
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * A shorthand for profileAdminAction with the Remove action.
     */
    public int removeProfileAdmin(String adminProfileId, LoadListener<ProfileAdminActionOutput> listener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx, NotificationCenter notificationCenter,RubinoAppPreferences appRubinoPreferences) {
        return profileAdminAction(adminProfileId, ProfileAdminActionEnum.Remove,listener, compositeDisposable, apiRequestRubinoRx,notificationCenter,appRubinoPreferences);
    }

    /**
     * Sends an admin action on adminProfileId without checking its inputs. The returned admin's
     * profile is cached in doOnNext. On the main thread it then patches the kept admin list, may
     * switch away from the current profile, calls the listener and posts rubinoAdminChanged with
     * the id and the action.
     */
    public int profileAdminAction(String adminProfileId, ProfileAdminActionEnum action, LoadListener<ProfileAdminActionOutput> listener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx, NotificationCenter notificationCenter,RubinoAppPreferences appRubinoPreferences) {
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.profileAdminAction(new ProfileAdminActionInput(adminProfileId,action), profileID)
                .doOnNext(new Consumer<MessangerOutput<ProfileAdminActionOutput>>() {
                    @Override
                    public void accept(MessangerOutput<ProfileAdminActionOutput> output) throws Exception {
                        if(output.data.getAdmin()!=null && output.data.getAdmin().getProfile()!=null){
                            processProfile(output.data.getAdmin().getProfile());
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<ProfileAdminActionOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<ProfileAdminActionOutput> output) {
                        // Patches the kept list instead of refetching it: the entry whose profile
                        // id matches the returned admin is dropped, and for Accept the returned
                        // admin is appended. For example, with a kept list of [A, B], Remove on B
                        // gives [A]; Accept on C gives [A, B, C]; Accept on B removes the old B
                        // and appends the new B, giving [A, C, B]. Other actions only drop the
                        // matching entry.
                        if(profileAdmins!=null && profileAdmins.getAdmins()!=null && output.data!=null && output.data.getAdmin()!=null){
                            ProfileAdminObject toRemove=null;
                            for (ProfileAdminObject profileAdminObject : profileAdmins.getAdmins()) {
                                if(profileAdminObject.getProfile().getId().equals(output.data.getAdmin().getProfile().getId())){
                                    toRemove=profileAdminObject;
                                    break;
                                }
                            }
                            if(toRemove!=null){
                                profileAdmins.getAdmins().remove(toRemove);
                            }
                            if(action == ProfileAdminActionEnum.Accept){
                                profileAdmins.getAdmins().add(output.data.getAdmin());
                            }
                        }

                        // When the removed admin is the profile the app is acting as, access to it
                        // is gone, so the app switches to the default profile, but only if a
                        // default exists and has a different id. For example, with current P and
                        // default D, removing P switches to D; if D is P, nothing changes.
                        if(action == ProfileAdminActionEnum.Remove && appRubinoPreferences.getRubinoCurrentProfileObject().getId().equals(adminProfileId)
                                && appRubinoPreferences.getRubinoDefaultProfileObject()!=null && !adminProfileId.equals(appRubinoPreferences.getRubinoDefaultProfileObject().getId())){
                            new MainClickHandler().changeRubinoProfile(appRubinoPreferences.getRubinoDefaultProfileObject());
                        }
                        // The listener runs before the notification, and the notification is
                        // posted only when notificationCenter is non-null.
                        if(listener!=null){
                            listener.onDidLoad(output.data);
                        }
                        if(notificationCenter!=null){
                            notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoAdminChanged,adminProfileId,action);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(listener!=null){
                            listener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        if(compositeDisposable!=null){
            compositeDisposable.add(d);
        }
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * The null check matters because ConcurrentHashMap.get throws NullPointerException for a null
     * key.
     */
    public RubinoProfileObject getProfileFromMap(String profileId) {
        if (profileId == null) {
            return null;
        }
        return profileMap.get(profileId);
    }

    /**
     * Stamps the object with the current time and caches it by id and by username. The size check
     * runs before the put. For example, at 1000 entries there is no clear, and the put gives 1001;
     * the next call sees 1001 > 1000, clears the map and leaves 1 entry, even when it only updates
     * an existing id. A username is indexed only when it is non-empty, and a previous username key
     * for the same profile is not removed.
     */
    public void addToProfileMap(RubinoProfileObject profileObject) {
        synchronized (profileLock) {
            if (profileMap.size() > 1000) {
                profileMap.clear();
            }

            // This timestamp drives the 5000 ms freshness test in getProfileInfo. It is set on the
            // shared instance, so readers through profileByUsernameMap see it too.
            profileObject.setLastUpdateTime(System.currentTimeMillis());
            profileMap.put(profileObject.getId(), profileObject);

            String username = profileObject.getUsername();
            if (username != null && !username.isEmpty()) {
                if (profileByUsernameMap.size() > 1000) {
                    profileByUsernameMap.clear();
                }
                profileByUsernameMap.put(username, profileObject);
            }
        }
    }

    /**
     * Loads a profile by id, with three outcomes. If it is cached, updated within the last 5000 ms
     * and not forced, no request is sent; the cached object is announced and handed to the
     * listener on the UI thread. If it is cached but older, or the call is forced, the cached
     * object is delivered now and a request also goes out, whose result arrives only through
     * rubinoProfileDidLoad. If nothing is cached, the listener waits for the response. This method
     * returns nothing, unlike most methods here.
     */
    public void getProfileInfo(io.reactivex.disposables.CompositeDisposable compositeDisposable, String target_profile_id, String track_id, boolean forceRefresh, LoadListener<RubinoProfileObject> listener, ApiRequestRubinoRx apiRequestRubinoRx, RubinoAppPreferences appRubinoPreferences, NotificationCenter notificationCenter) {
        // A one-element array, so the anonymous observer can read a flag that this method sets
        // after the request is built.
        boolean [] runCallback = {true};;
        RubinoProfileObject rubinoProfileObject = profileMap.get(target_profile_id);
        // For example, with a last update 3000 ms ago, 3000 > 5000 is false, so the cached object
        // is served with no request; at 6000 ms ago a refresh is sent.
        if (forceRefresh || rubinoProfileObject == null || System.currentTimeMillis() - rubinoProfileObject.getLastUpdateTime() > 5000) {
            io.reactivex.observers.DisposableObserver getProfileObserver = getProfileObserverMap.get(target_profile_id);
            // At most one pending request per target id, unless a refresh is forced (the pending
            // one may have been answered before a change). If one is already running and nothing
            // is cached, this call sends nothing and its listener is never called. The result then
            // arrives only through rubinoProfileDidLoad.
            if (forceRefresh || getProfileObserver == null || getProfileObserver.isDisposed()){
                io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getProfileInfo(new GetProfileInfoInput(target_profile_id, track_id), profileID)
                        .delay(forceRefresh?400:10, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.computation())
                        .doOnNext(new Consumer<MessangerOutput<GetProfileInfoOutput>>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull MessangerOutput<GetProfileInfoOutput> output) throws Exception {
                                RubinoProfileObject profileObject=processProfile(output.data.getProfile());
                                // When the loaded profile is the one the app is acting as,
                                // preferences are updated too, so code reading
                                // getRubinoCurrentProfileObject sees the fresh data.
                                if(profileObject.isMyCurrentProfile()){
                                    appRubinoPreferences.setRubinoCurrentProfileObject(profileObject);
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<GetProfileInfoOutput>>() {
                            @Override
                            public void onNext(@io.reactivex.annotations.NonNull MessangerOutput<GetProfileInfoOutput> messangerOutput) {
                                getProfileObserverMap.remove(messangerOutput.data.getProfile().getId());

                                notificationCenter.postNotificationName(NotificationCenter.rubinoProfileDidLoad, messangerOutput.data.getProfile().getId());
                                // runCallback is false when a cached object was already handed to
                                // this listener, so the listener hears once per call.
                                if (listener != null && runCallback[0]) {
                                    listener.onDidLoad(messangerOutput.data.getProfile());
                                }
                            }

                            @Override
                            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                                getProfileObserverMap.remove(target_profile_id);
                                // INVALID_INPUT for the profile the app is acting as is handled
                                // specially: the app falls back to the default profile when a
                                // different default exists, and in that case no failure event is
                                // posted. In every other case rubinoProfileLoadingFailed is
                                // posted. The listener receives the error in all cases.
                                if (e instanceof ApiServerException && ((ApiServerException) e).status_det==MessangerOutput.EnumStatusDet.INVALID_INPUT && target_profile_id.equals(appRubinoPreferences.getRubinoCurrentProfileObject().getId())) {
                                    if (appRubinoPreferences.getRubinoDefaultProfileObject()!=null && !target_profile_id.equals(appRubinoPreferences.getRubinoDefaultProfileObject().getId())) {
                                        new MainClickHandler().changeRubinoProfile(appRubinoPreferences.getRubinoDefaultProfileObject());
                                    }else{
                                        notificationCenter.postNotificationName(NotificationCenter.rubinoProfileLoadingFailed, target_profile_id);
                                    }
                                }else {
                                    notificationCenter.postNotificationName(NotificationCenter.rubinoProfileLoadingFailed, target_profile_id);
                                }

                                if (listener != null) {
                                    listener.onError(new Exception(e));
                                }
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
                if(compositeDisposable!=null){
                    compositeDisposable.add(d);
                }

                // Stored only after subscribing, so later calls for the same id see the live
                // observer. Once it is disposed, for example by the caller's CompositeDisposable,
                // isDisposed lets a new request go out.
                getProfileObserverMap.put(target_profile_id,d);
            }
        }
        if (rubinoProfileObject != null) {
            // The new track id is written onto the shared cached instance, so it is visible to
            // every holder of that object.
            rubinoProfileObject.setTrack_id(track_id);
            notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoProfileDidLoad, rubinoProfileObject.getId());
            if (listener != null) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDidLoad(rubinoProfileObject);
                    }
                });
                runCallback[0] = false;
            }
        }
    }

    public int getProfileByUsername(io.reactivex.disposables.CompositeDisposable compositeDisposable,String target_username,String trackId,String source, boolean forceRefresh, LoadListener<GetProfileByUsernameOutput> listener, ApiRequestRubinoRx apiRequestRubinoRx, RubinoAppPreferences appRubinoPreferences, NotificationCenter notificationCenter) {
        if(target_username==null){
            return 0;
        }
        boolean [] runCallback = {true};;
        int requestId=0;
        final String finalTarget_username;
        if(target_username.startsWith("@")){
            finalTarget_username =target_username.replace("@","");
        }
        else{
            finalTarget_username=target_username;
        }
        RubinoProfileObject rubinoProfileObject = profileByUsernameMap.get(finalTarget_username);
        if (forceRefresh || rubinoProfileObject == null){
            io.reactivex.observers.DisposableObserver getProfileObserver = getProfileByUsernameObserverMap.get(finalTarget_username);
            if (getProfileObserver == null || getProfileObserver.isDisposed()){
                io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getProfileByUsername(new GetProfileByUsernameInput(finalTarget_username,trackId,source), profileID)
                        .delay(forceRefresh?400:10, TimeUnit.MILLISECONDS)
                        .observeOn(Schedulers.computation())
                        .doOnNext(new Consumer<MessangerOutput<GetProfileByUsernameOutput>>() {
                            @Override
                            public void accept(@io.reactivex.annotations.NonNull MessangerOutput<GetProfileByUsernameOutput> output) throws Exception {
                                // Only responses with status OK and a profile are cached. Any
                                // other response still reaches the listener with its data.
                                if(output.status== MessangerOutput.EnumStatus.OK && output.data.getProfile()!=null){
                                    RubinoProfileObject profileObject=processProfile(output.data.getProfile());
                                    if(profileObject.isMyCurrentProfile()){
                                        appRubinoPreferences.setRubinoCurrentProfileObject(profileObject);
                                    }
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<GetProfileByUsernameOutput>>() {
                            @Override
                            public void onNext(@io.reactivex.annotations.NonNull MessangerOutput<GetProfileByUsernameOutput> messangerOutput) {

                                getProfileByUsernameObserverMap.remove(finalTarget_username);
                                // When the response has no profile, no rubinoProfileDidLoad is
                                // posted, but the listener still gets the output.
                                if(messangerOutput.data.getProfile()!=null){
                                    notificationCenter.postNotificationName(NotificationCenter.rubinoProfileDidLoad, messangerOutput.data.getProfile().getId());
                                }
                                if (listener != null && runCallback[0]) {
                                    listener.onDidLoad(messangerOutput.data);
                                }
                            }

                            @Override
                            public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                                getProfileByUsernameObserverMap.remove(finalTarget_username);
                                if (listener != null) {
                                    listener.onError(new Exception(e));
                                }
                            }

                            @Override
                            public void onComplete() {
                            }
                        });

                if(compositeDisposable!=null){
                    compositeDisposable.add(d);
                }
                getProfileByUsernameObserverMap.put(finalTarget_username,d);
                requestId= apiRequestRubinoRx.addRequest(d);
            }
        }

        if (rubinoProfileObject != null) {
            rubinoProfileObject.setTrack_id(trackId);
            notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoProfileDidLoad, rubinoProfileObject.getId());
            // Cached hits are wrapped with ExistStatusEnum.OK, so the listener receives the same
            // type as a network answer.
            GetProfileByUsernameOutput getProfileByUsernameOutput = new GetProfileByUsernameOutput(rubinoProfileObject,ExistStatusEnum.OK);
            if (listener != null) {
                AndroidUtilities.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDidLoad(getProfileByUsernameOutput);
                    }
                });
                runCallback[0] = false;
            }
        }

        // This is 0 when the answer came only from the cache or a request for the name was already
        // in flight.
        return requestId;

    }

    /**
     * Searches profiles, acting as the profileId argument rather than the field. The usage
     * argument decides the post-processing. AddTag and AddCollaborator results, and AddAdmin and
     * MessageReceiver results, are flagged using the response's disabled ids and prepared with
     * makeData, but they are not cached and not fed into the relation maps. Any other usage goes
     * through processProfileList, and its list is replaced with the returned one.
     */
    public int searchProfile(io.reactivex.disposables.CompositeDisposable compositeDisposable, String profileId, String query, String cursor, int limit, ProfileUsageEnum usage, LoadListener<SearchProfileOutput> loadListener, ApiRequestRubinoRx apiRequestRubinoRx) {
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.searchProfile(new SearchProfileInput(query, cursor, usage),
                profileId)
                .doOnNext(new Consumer<MessangerOutput<SearchProfileOutput>>() {
                    @Override
                    public void accept(MessangerOutput<SearchProfileOutput> searchProfileOutputMessangerOutput) throws Exception {
                        if(searchProfileOutputMessangerOutput.data.getProfiles()!=null){
                            if(usage==ProfileUsageEnum.AddTag ||usage==ProfileUsageEnum.AddCollaborator ){
                                for (RubinoProfileObject profile : searchProfileOutputMessangerOutput.data.getProfiles()) {
                                    // Disabled profiles stay in the list; they are only flagged
                                    // through setEnableForTag(false), and the admin and receiver
                                    // branch below does the same with setEnableForAdminOrReceiver.
                                    if(searchProfileOutputMessangerOutput.data.getDisabled_profile_ids()!=null && searchProfileOutputMessangerOutput.data.getDisabled_profile_ids().contains(profile.getId())){
                                        profile.setEnableForTag(false);
                                    }
                                    profile.makeData();
                                }
                            }
                            else if(usage==ProfileUsageEnum.AddAdmin ||usage==ProfileUsageEnum.MessageReceiver ){
                                for (RubinoProfileObject profile : searchProfileOutputMessangerOutput.data.getProfiles()) {
                                    if(searchProfileOutputMessangerOutput.data.getDisabled_profile_ids()!=null && searchProfileOutputMessangerOutput.data.getDisabled_profile_ids().contains(profile.getId())){
                                        profile.setEnableForAdminOrReceiver(false);
                                    }
                                    profile.makeData();
                                }
                            }
                            else{
                                ArrayList<RubinoProfileObject> profileObjects =processProfileList(searchProfileOutputMessangerOutput.data.getProfiles());
                                searchProfileOutputMessangerOutput.data.setProfiles(profileObjects);
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<SearchProfileOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<SearchProfileOutput> followingOutputMessangerOutput) {
                        if(loadListener!=null){
                            loadListener.onDidLoad(followingOutputMessangerOutput.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        if(compositeDisposable!=null){
            compositeDisposable.add(d);
        }
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * Returns a cold Observable: nothing is sent until someone subscribes, and the caller owns
     * that subscription, since no addRequest or CompositeDisposable is used here. Profiles are
     * cached in doOnNext, then the data object is unwrapped, and downstream callbacks run on the
     * main thread.
     */
    public Observable<GetProfileFollowersOutput> getProfileFollowersObservable(String target_profile_id, String cursor, String query, FollowingTypeEnum type,ApiRequestRubinoRx apiRequestRubinoRx) {
        Observable<GetProfileFollowersOutput> getProfileFollowingOutputMessangerOutputObservable = apiRequestRubinoRx
                .getProfileFollowers(new GetProfileFollowersInput(target_profile_id, cursor, query, type), profileID)
                .doOnNext(new Consumer<MessangerOutput<GetProfileFollowersOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetProfileFollowersOutput> followingOutputMessangerOutput) throws Exception {
                        if(followingOutputMessangerOutput.data.getProfiles()!=null){
                            ArrayList<RubinoProfileObject> profileObjects =processProfileList(followingOutputMessangerOutput.data.getProfiles());
                            followingOutputMessangerOutput.data.setProfiles(profileObjects);
                        }
                    }
                })
                .flatMap(new Function<MessangerOutput<GetProfileFollowersOutput>, Observable<GetProfileFollowersOutput>>() {
                    @Override
                    public Observable<GetProfileFollowersOutput> apply(MessangerOutput<GetProfileFollowersOutput> output) throws Exception {
                        if(output.data!=null){
                            return Observable.just(output.data);
                        }
                         return null;
                    }
                }).observeOn(AndroidSchedulers.mainThread());

        return getProfileFollowingOutputMessangerOutputObservable;
    }

    /**
     * Loads suggested profiles for a usage. A null CompositeDisposable returns 0 without a request
     * and without calling the listener. Suggestions wrap their profiles, so the non-null profiles
     * are gathered and cached; the response itself is left unchanged, and the listener receives
     * the wrappers.
     */
    public int getSuggestedProfile(String usageId, String cursor,String usageType, ApiRequestRubinoRx apiRequestRubinoRx,CompositeDisposable compositeDisposable, LoadListener<GetSuggestedProfilesOutput> loadListener) {
        if(compositeDisposable==null){
            return 0;
        }
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getSuggestedProfiles(new GetSuggestedProfilesInput(new UsageData(usageId),cursor,usageType), profileID)
                .doOnNext(new Consumer<MessangerOutput<GetSuggestedProfilesOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetSuggestedProfilesOutput> output) throws Exception {
                        if(output.data.getSuggested_profiles()!=null){
                            ArrayList<RubinoProfileObject> list=new ArrayList<>();
                            for (RubinoSuggestedProfileObject rubinoSuggestedProfileObject : output.data.getSuggested_profiles()) {
                                if(rubinoSuggestedProfileObject.getProfile()!=null){
                                    list.add(rubinoSuggestedProfileObject.getProfile());
                                }
                            }
                            if(list.size()>0){
                                processProfileList(list);
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetSuggestedProfilesOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetSuggestedProfilesOutput> followingOutputMessangerOutput) {
                        if(loadListener!=null){
                            loadListener.onDidLoad(followingOutputMessangerOutput.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        compositeDisposable.add(d);
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * Loads one page of blocked profiles from cursor; the response uses the same output type as
     * the like lists. A null CompositeDisposable returns 0 silently. The profiles are cached, so
     * any blocked flag in their relation status lands in blockedProfileMap.
     */
    public int getBlockedProfiles(String cursor,ApiRequestRubinoRx apiRequestRubinoRx,CompositeDisposable compositeDisposable, LoadListener<GetPostCommentLikesOutput> loadListener) {
        if(compositeDisposable==null){
            return 0;
        }
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getBlockedProfiles(new GetBlockedProfilesInput(cursor), profileID)
                .doOnNext(new Consumer<MessangerOutput<GetPostCommentLikesOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetPostCommentLikesOutput> output) throws Exception {
                        if(output.data!=null){
                            ArrayList<RubinoProfileObject> profileObjects = processProfileList(output.data.getProfiles());
                            output.data.setProfiles(profileObjects);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetPostCommentLikesOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetPostCommentLikesOutput> output) {
                        if(loadListener!=null){
                            loadListener.onDidLoad(output.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        compositeDisposable.add(d);
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * Loads close friends. The profiles only get makeData; they are not cached and the relation
     * maps are not touched. A null CompositeDisposable is allowed here.
     */
    public int getCloseFriend(io.reactivex.disposables.CompositeDisposable compositeDisposable, String query, String cursor,String exclusive_ids, int limit, LoadListener<GetMyCloseFriendsOutput> listener,ApiRequestRubinoRx apiRequestRubinoRx) {
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getMyCloseFriends(new GetMyCloseFriendsInput(exclusive_ids,limit,cursor),
                query)
                .doOnNext(new Consumer<MessangerOutput<GetMyCloseFriendsOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetMyCloseFriendsOutput> output) throws Exception {
                        if(output.data.getProfiles()!=null){
                            for (RubinoProfileObject profile : output.data.getProfiles()) {
                                profile.makeData();
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetMyCloseFriendsOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetMyCloseFriendsOutput> output) {
                        if(listener!=null){
                            listener.onDidLoad(output.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(listener!=null){
                            listener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        if(compositeDisposable!=null){
            compositeDisposable.add(d);
        }
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * Asks the server to remove profileId and reports the result on the main thread. Nothing is
     * removed from profileMap or the other local maps.
     */
    public int removeProfile(io.reactivex.disposables.CompositeDisposable compositeDisposable, String profileId,LoadListener<RemoveProfileOutput> loadListener,ApiRequestRubinoRx apiRequestRubinoRx) {
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.removeProfile(new RemoveProfileInput(profileId), profileID)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<RemoveProfileOutput>>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull MessangerOutput<RemoveProfileOutput> output) {
                        if(loadListener!=null){
                            loadListener.onDidLoad(output.data);
                        }
                    }
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        if(loadListener!=null){
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        if(compositeDisposable!=null){
            compositeDisposable.add(d);
        }
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * Loads the likes on a comment one page at a time. A null CompositeDisposable returns 0
     * silently. TextUtils.isEmpty treats null and "" alike, so either value sends a null cursor.
     */
    public int getPostCommentLikes(String postId,String commentId,String cursor,LoadListener<GetPostCommentLikesOutput> loadListener,CompositeDisposable compositeDisposable,ApiRequestRubinoRx apiRequestRubinoRx) {
        if(compositeDisposable==null){
            return 0;
        }
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getPostCommentLikes(new GetPostCommentLikesInput(postId,commentId,TextUtils.isEmpty(cursor)?null:cursor), profileID)
                .doOnNext(new Consumer<MessangerOutput<GetPostCommentLikesOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetPostCommentLikesOutput> output) throws Exception {
                        if(output.data!=null){
                            ArrayList<RubinoProfileObject> profileObjects = processProfileList(output.data.getProfiles());
                            output.data.setProfiles(profileObjects);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetPostCommentLikesOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetPostCommentLikesOutput> output) {
                        if(loadListener!=null){
                            loadListener.onDidLoad(output.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            // When the cause is NoInternetException, e is passed on as it is
                            // rather than wrapped, so the listener finds NoInternetException at
                            // e.getCause(). For example, with e = Exception(NoInternetException)
                            // the listener gets e itself; a wrapped value would have e, not
                            // NoInternetException, as its cause. Other errors are wrapped one
                            // level deeper.
                            if(e.getCause() instanceof NoInternetException){
                                loadListener.onError((Exception) e);
                            }
                            else{
                                loadListener.onError(new Exception(e));
                            }

                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        compositeDisposable.add(d);
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * The same as getPostCommentLikes, but for post likes, and here a null CompositeDisposable is
     * accepted.
     */
    public int getPostLikes(String postId,String commentId,String cursor,LoadListener<GetPostCommentLikesOutput> loadListener,CompositeDisposable compositeDisposable,ApiRequestRubinoRx apiRequestRubinoRx) {
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.getPostLikes(new GetPostLikesInput(postId,commentId,TextUtils.isEmpty(cursor)?null:cursor), profileID)
                .doOnNext(new Consumer<MessangerOutput<GetPostCommentLikesOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetPostCommentLikesOutput> output) throws Exception {
                        if(output.data!=null){
                            ArrayList<RubinoProfileObject> profileObjects = processProfileList(output.data.getProfiles());
                            output.data.setProfiles(profileObjects);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetPostCommentLikesOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetPostCommentLikesOutput> output) {
                        if(loadListener!=null){
                            loadListener.onDidLoad(output.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            if(e.getCause() instanceof NoInternetException){
                                loadListener.onError((Exception) e);
                            }
                            else{
                                loadListener.onError(new Exception(e));
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        if(compositeDisposable!=null){
            compositeDisposable.add(d);
        }
        return apiRequestRubinoRx.addRequest(d);
    }

    /**
     * Resolves the followed state in a fixed order: the override map first, then the object's
     * relation_status, then false. A null profile gives false. The map wins because optimistic
     * actions and processed responses write there, while other instances with the same id may
     * carry older relation_status values.
     */
    public boolean isProfileFollowed(RubinoProfileObject profileObject){
        if(profileObject==null){
            return false;
        }
        Boolean aBoolean= followedProfileMap.get(profileObject.getId());
        if(aBoolean!=null){
            return aBoolean;
        }
        if(profileObject.getRelation_status()!=null && profileObject.getRelation_status().is_followed()!=null){
            return Boolean.TRUE.equals(profileObject.getRelation_status().is_followed());
        }
        return false;
    }



    /**
     * Uses the same order for the follow-requested state; unlike isProfileFollowed, the profile
     * must be non-null.
     */
    public boolean isProfileFollowRequested(RubinoProfileObject profileObject){
        Boolean aBoolean= followRequestedProfileMap.get(profileObject.getId());
        if(aBoolean!=null){
            return aBoolean;
        }
        if(profileObject.getRelation_status() !=null && profileObject.getRelation_status().is_requested()!=null){
            return profileObject.getRelation_status().is_requested();
        }
        return false;
    }

    /**
     * Uses the same order for the blocked state. Block actions also drop the follow overrides, so
     * after a block, isProfileFollowed falls back to the object's relation_status.
     */
    public boolean isProfileBlocked(RubinoProfileObject profileObject){
        Boolean aBoolean= blockedProfileMap.get(profileObject.getId());
        if(aBoolean!=null){
            return aBoolean;
        }
        if(profileObject.getRelation_status() !=null && profileObject.getRelation_status().is_blocked()!=null){
            return profileObject.getRelation_status().is_blocked();
        }
        return false;
    }

    /**
     * Clears the whole map once it holds more than 1000 entries and then stores the value, keeping
     * memory bounded at the cost of forgetting older overrides. The next two helpers follow the
     * same pattern.
     */
    private void addToBlockedMap(String profileId,boolean value){
        if(blockedProfileMap.size()>1000){
            blockedProfileMap.clear();
        }
        blockedProfileMap.put(profileId,value);
    }

    private void addToFollowedProfileMap(String profileId,boolean value){
        if(followedProfileMap.size()>1000){
            followedProfileMap.clear();
        }
        followedProfileMap.put(profileId,value);
    }

    private void addToFollowRequestedMap(String profileId,boolean value){
        if(followRequestedProfileMap.size()>1000){
            followRequestedProfileMap.clear();
        }
        followRequestedProfileMap.put(profileId,value);
    }

    /**
     * The single-item form of processProfileList; it returns the same instance after processing,
     * or null for null input.
     */
    private RubinoProfileObject processProfile(RubinoProfileObject profileObject){
        if(profileObject==null){
            return null;
        }
        ArrayList<RubinoProfileObject> list= new ArrayList<>();
        list.add(profileObject);
        return processProfileList(list).get(0);
    }

    /**
     * For each profile: copies each non-null relation flag into its override map, where a null
     * flag leaves the old override in place; passes the story status to this account's
     * StoryController; runs makeData; and caches the profile. It returns a new list holding the
     * same objects in the same order, and an empty list for null input. Callers often set this
     * list back onto the response.
     */
    public ArrayList<RubinoProfileObject> processProfileList(ArrayList<RubinoProfileObject> profileObjects){
        ArrayList<RubinoProfileObject> returnList= new ArrayList<>();
        if(profileObjects!=null) {
            for (RubinoProfileObject profileObject : profileObjects) {
                if(profileObject.getRelation_status()!=null && profileObject.getRelation_status().is_followed()!=null){
                    addToFollowedProfileMap(profileObject.getId(),profileObject.getRelation_status().is_followed());
                }
                if(profileObject.getRelation_status()!=null && profileObject.getRelation_status().is_blocked()!=null){
                    addToBlockedMap(profileObject.getId(),profileObject.getRelation_status().is_blocked());
                }
                if(profileObject.getRelation_status()!=null && profileObject.getRelation_status().is_requested()!=null){
                    addToFollowRequestedMap(profileObject.getId(),profileObject.getRelation_status().is_requested());
                }
                if(profileObject.getRelation_status()!=null && profileObject.getRelation_status().getStory_status()!=null){
                    StoryController.getInstance(currentAccount).addToProfileStoryStatusMap(profileObject.getId(),profileObject.getRelation_status().getStory_status());
                }
                profileObject.makeData();
                addToProfileMap(profileObject);
                returnList.add(profileObject);
            }
        }
        return returnList;
    }

    /**
     * Updates the acting profile. A null input or CompositeDisposable reports a plain Exception.
     * So does a call made while preferences show a different profile as current, so an instance
     * bound to one profile makes no update while another is current. On success the profile is
     * cached and saved as current, and also as default when isDefault is true; then
     * rubinoProfileUpdated is posted and the listener runs. A response without a profile reports
     * an error.
     */
    public void updateCurrentProfile(UpdateProfileInput updateProfileInput, LoadListener<RubinoProfileObject> loadListener, io.reactivex.disposables.CompositeDisposable compositeDisposable, ApiRequestRubinoRx
            apiRequestRubinoRx, NotificationCenter notificationCenter,RubinoAppPreferences appRubinoPreferences) {
        if(updateProfileInput==null || compositeDisposable==null){
            if(loadListener!=null){
                loadListener.onError(new Exception());
            }
            return;
        }
        // When the preferences, or their current profile, are null, this check is skipped and the
        // update goes ahead.
        if(appRubinoPreferences!=null && appRubinoPreferences.getRubinoCurrentProfileObject()!=null && !profileID.equals(appRubinoPreferences.getRubinoCurrentProfileObject().getId())){
            if(loadListener!=null){
                loadListener.onError(new Exception());
            }
            return;
        }
        compositeDisposable.add(apiRequestRubinoRx.updateProfile(updateProfileInput, profileID)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<UpdateProfileOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<UpdateProfileOutput> output) {
                        if(output!=null && output.data!=null && output.data.getProfile()!=null){
                            RubinoProfileObject profileObject= processProfile(output.data.getProfile());
                            if(appRubinoPreferences!=null){
                                appRubinoPreferences.setRubinoCurrentProfileObject(profileObject);
                                if(profileObject.isDefault()){
                                    appRubinoPreferences.updateRubinoDefaultProfileObject(profileObject);
                                }
                            }
                            if(notificationCenter!=null){
                                notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoProfileUpdated, profileID);
                            }
                            if(loadListener!=null){
                                loadListener.onDidLoad(profileObject);
                            }
                        }else{
                            if(loadListener!=null){
                                loadListener.onError(new Exception());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Creates a profile, acting as profileID. The CompositeDisposable is dereferenced, so it must
     * be non-null. When the response data is null, the listener is not called at all.
     */
    public void createProfile(CreateProfileInput createProfileInput, LoadListener<CreateProfileOutput> loadListener, io.reactivex.disposables.CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        compositeDisposable.add(apiRequestRubinoRx.createProfile(createProfileInput, profileID)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<CreateProfileOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<CreateProfileOutput> output) {
                        if(loadListener!=null && output.data!=null){
                            loadListener.onDidLoad(output.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Applies a pushed change to the profile the app is acting as. It returns at once on a null
     * profile or an empty or null field set. If the profile is cached, only the named fields are
     * copied into the cached instance, and unknown names are ignored; if not, the incoming object
     * is used whole. The result is cached and saved as current, and as default if it is the
     * default, and then notifications go out.
     */
    public void onMyRubinoProfileUpdated(RubinoProfileObject profileObject, Set<String> changedFields, NotificationCenter notificationCenter,RubinoAppPreferences appRubinoPreferences) {
        if(profileObject==null || changedFields== null || changedFields.size()==0){
            return;
        }
        boolean statisticsChanged=false;
        RubinoProfileObject oldProfileObject = getProfileFromMap(profileObject.getId());
        if(oldProfileObject!=null){
            // copy only the changed fields into the cached object
            for (String changedField : changedFields) {
                // A username change also copies the share URL and rebuilds the username span.
                // addToProfileMap then indexes the new username, and the old username key stays in
                // profileByUsernameMap.
                if(changedField.equals("username")){
                    oldProfileObject.setUsername(profileObject.getUsername());
                    oldProfileObject.setShare_url(profileObject.getShare_url());
                    oldProfileObject.createUsernameSpan();
                }
                else if(changedField.equals("bio")){
                    oldProfileObject.setBio(profileObject.getBio());
                }
                else if(changedField.equals("name")){
                    oldProfileObject.setName(profileObject.getName());
                }
                else if(changedField.equals("profile_contacts")){
                    oldProfileObject.setProfile_contacts(profileObject.getProfile_contacts());
                }
                else if(changedField.equals("profile_status")){
                    oldProfileObject.setProfile_status(profileObject.getProfile_status());
                }
                else if(changedField.equals("profile_type")){
                    oldProfileObject.setProfile_type(profileObject.getProfile_type());
                }
                else if(changedField.equals("main_avatar_url")){
                    oldProfileObject.setMain_avatar_url(profileObject.getMain_avatar_url());
                }
                else if(changedField.equals("thumbnail_avatar_url")){
                    oldProfileObject.setThumbnail_avatar_url(profileObject.getThumbnail_avatar_url());
                }
                else if(changedField.equals("avatar_file")){
                    oldProfileObject.setThumbnail_avatar_url(profileObject.getThumbnail_avatar_url());
                    oldProfileObject.setMain_avatar_url(profileObject.getMain_avatar_url());
                }
                else if(changedField.equals("notification_statistics")){
                    oldProfileObject.setNotification_statistics(profileObject.getNotification_statistics());
                    statisticsChanged=true;
                }
            }
            // From here on the cached instance is the one saved and announced, so views already
            // holding it see the merged fields.
            profileObject = oldProfileObject;
        }

        profileObject.makeData();
        addToProfileMap(profileObject);
        if(appRubinoPreferences!=null){
            appRubinoPreferences.setRubinoCurrentProfileObject(profileObject);
            if(profileObject.isDefault()){
                appRubinoPreferences.updateRubinoDefaultProfileObject(profileObject);
            }
        }
        if(notificationCenter!=null){
            notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoProfileUpdated, profileID);
            if(statisticsChanged){
                // Posted through this account's NotificationCenter instance rather than the
                // notificationCenter argument, but only when that argument is non-null.
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.rubinoMyProfileNotifCountChange);
            }
        }
    }

    /**
     * The follow and unfollow entry point; it is the only caller that passes viewType and
     * groupType, which become the request's ActionData.
     */
    public void doFollowUnfollowAction(RubinoProfileObject profileObject, String viewType,String groupType, ProfileActionEnum action, io.reactivex.disposables.CompositeDisposable
            compositeDisposable, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        profileActionById(profileObject,viewType,groupType,action,compositeDisposable,notificationCenter,apiRequestRubinoRx);
    }

    /**
     * A block or unblock action on an object; it sends no ActionData.
     */
    public void doBlockAction(RubinoProfileObject profileObject, ProfileActionEnum action, io.reactivex.disposables.CompositeDisposable
            compositeDisposable, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        profileActionById(profileObject,null,null,action,compositeDisposable,notificationCenter,apiRequestRubinoRx);
    }

    /**
     * A block or unblock action by id, using the cached object when one exists.
     */
    public void doBlockAction(String profileID,ProfileActionEnum action,io.reactivex.disposables.CompositeDisposable
            compositeDisposable, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        profileActionById(profileID,null,null,action,compositeDisposable,notificationCenter,apiRequestRubinoRx);
    }

    /**
     * Answers a follow request from profileID with AcceptFollowRequest or DeclineFollowRequest.
     */
    public void actionOnRequest(String profileID,ProfileActionEnum action,io.reactivex.disposables.CompositeDisposable
            compositeDisposable, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        profileActionById(profileID,null,null,action,compositeDisposable,notificationCenter,apiRequestRubinoRx);
    }

    /**
     * Resolves an id to the cached object, or to a new object that holds only the id, so the
     * optimistic state is written onto a real instance before the request goes out.
     */
    private void profileActionById(String profileId,String viewType,String groupType, ProfileActionEnum action, io.reactivex.disposables.CompositeDisposable
            compositeDisposable, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx){
        RubinoProfileObject profileObject = getProfileFromMap(profileId);
        if(profileObject==null){
            profileObject = new RubinoProfileObject();
            profileObject.setId(profileId);
        }
        profileActionById(profileObject,viewType, groupType,action,compositeDisposable, notificationCenter, apiRequestRubinoRx);
    }

    /**
     * The core of the follow, block and request actions. It writes the expected state locally,
     * posts a notification, and then sends the action. The notificationCenter and
     * compositeDisposable are dereferenced without checks, so both must be non-null. A null
     * relation status is created first because every branch below writes into it.
     */
    private void profileActionById(RubinoProfileObject profileObject,String viewType,String groupType, ProfileActionEnum action, io.reactivex.disposables.CompositeDisposable
            compositeDisposable, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        if(profileObject==null){
            return;
        }
        if(profileObject.getRelation_status()==null){
            profileObject.setRelation_status(new ProfileRelationStatus());
        }
        boolean isFollowAction =false;
        boolean isBlockAction =false;
        boolean isActionOnRequest =false;
        // ActionData is attached only when viewType or groupType is non-null; block and request
        // actions always send null.
        ProfileActionInput profileActionInput= new ProfileActionInput(profileObject.getId(),action,
                viewType==null && groupType==null ? null : new ActionData(viewType, groupType));

        // An action outside these three pairs sets no flag, so it changes no local state, posts
        // rubinoRelationStatusChanged and is sent without being stored in either observer map.
        if(action== ProfileActionEnum.Unfollow || action==ProfileActionEnum.Follow){
            isFollowAction =true;
        }
        else if(action==ProfileActionEnum.Block || action==ProfileActionEnum.Unblock){
            isBlockAction =true;
        }
        else if(action==ProfileActionEnum.DeclineFollowRequest || action==ProfileActionEnum.AcceptFollowRequest){
            isActionOnRequest =true;
        }
        // apply the new state optimistically; it is reverted in onError
        if (isFollowAction) {
            // Unfollow clears both flags, which also withdraws a pending request on a private
            // profile.
            if(action== ProfileActionEnum.Unfollow){
                profileObject.getRelation_status().set_followed(false);
                profileObject.getRelation_status().set_requested(false);
                addToFollowedProfileMap(profileObject.getId(), false);
                addToFollowRequestedMap(profileObject.getId(), false);
            }
            else {
                // Follow on a private profile becomes a request rather than a follow. For example,
                // on a private profile the state is requested=true and followed=false; on a public
                // one it is requested=false and followed=true.
                if(profileObject.isPrivate()){
                    profileObject.getRelation_status().set_requested(true);
                    profileObject.getRelation_status().set_followed(false);
                    addToFollowRequestedMap(profileObject.getId(), true);
                    addToFollowedProfileMap(profileObject.getId(), false);
                }
                else{
                    profileObject.getRelation_status().set_requested(false);
                    profileObject.getRelation_status().set_followed(true);
                    addToFollowRequestedMap(profileObject.getId(),false);
                    addToFollowedProfileMap(profileObject.getId(), true);
                }
            }
            // Disposing the older pending call stops its callbacks, so its success handling or its
            // revert cannot overwrite the state set by this newer action. For example, with Follow
            // then Unfollow in quick succession, the Follow callbacks are dropped and only the
            // Unfollow outcome applies.
            if(followObserverMap.containsKey(profileObject.getId())){
                followObserverMap.get(profileObject.getId()).dispose();
            }
        }
        else if (isBlockAction) {
            // The blocked flag is set from the action, and the follow overrides are dropped so the
            // getters fall back to the object's relation_status.
            profileObject.getRelation_status().set_blocked(action==ProfileActionEnum.Block);
            addToBlockedMap(profileObject.getId(), action==ProfileActionEnum.Block);
            followedProfileMap.remove(profileObject.getId());
            followRequestedProfileMap.remove(profileObject.getId());

            io.reactivex.observers.DisposableObserver observer = blockObserverMap.get(profileObject.getId());
            if(observer!= null ) {
                observer.dispose();
            }
        }
        else if (isActionOnRequest){
            // Uses the same 1000-entry cap as the relation maps.
            if(actionOnRequestMap.size()>1000){
                actionOnRequestMap.clear();
            }
            actionOnRequestMap.put(profileObject.getId(),action);
        }


        // A request answer posts rubinoRequestAnswered with the id and the action through
        // postNotificationName; every other action posts rubinoRelationStatusChanged through the
        // UI-thread variant.
        if(isActionOnRequest){
            notificationCenter.postNotificationName(NotificationCenter.rubinoRequestAnswered, profileObject.getId(), action);
        }else {
            notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoRelationStatusChanged, profileObject.getId());
        }

        // Copied into final locals so the anonymous observer can capture them.
        boolean finalIsFollowAction = isFollowAction;
        boolean finalIsBlockAction = isBlockAction;
        io.reactivex.observers.DisposableObserver d = apiRequestRubinoRx.profileAction(profileActionInput,profileID)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<ProfileActionOutput>>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull MessangerOutput<ProfileActionOutput> profileActionOutputMessangerOutput) {
                        // On success the pending follow entry is cleared, and a returned profile
                        // is processed, so the server's relation flags replace the optimistic ones
                        // before views are told.
                        if(finalIsFollowAction){
                            followObserverMap.remove(profileObject.getId());
                        }

                        if(profileActionOutputMessangerOutput.data.getProfile()!=null){
                            processProfile(profileActionOutputMessangerOutput.data.getProfile());
                        }
                        notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoRelationStatusChanged, profileObject.getId());
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        if (finalIsFollowAction) {
                            followObserverMap.remove(profileObject.getId());

                            // Reverts a failed Follow to neither followed nor requested. A failed
                            // Unfollow is restored as requested for a private profile and as
                            // followed otherwise.
                            if (action == ProfileActionEnum.Follow) {
                                profileObject.getRelation_status().set_followed(false);
                                profileObject.getRelation_status().set_requested(false);
                                addToFollowedProfileMap(profileObject.getId(), false);
                                addToFollowRequestedMap(profileObject.getId(), false);
                            } else {
                                if (profileObject.isPrivate()) {
                                    profileObject.getRelation_status().set_requested(true);
                                    profileObject.getRelation_status().set_followed(false);
                                    addToFollowRequestedMap(profileObject.getId(), true);
                                    addToFollowedProfileMap(profileObject.getId(), false);
                                } else {
                                    profileObject.getRelation_status().set_requested(false);
                                    profileObject.getRelation_status().set_followed(true);
                                    addToFollowRequestedMap(profileObject.getId(), false);
                                    addToFollowedProfileMap(profileObject.getId(), true);
                                }
                            }

                        }
                        else if (finalIsBlockAction) {
                            // Reverts a block action: a failed Block leaves blocked=false, and a
                            // failed Unblock leaves blocked=true.
                            blockObserverMap.remove(profileObject.getId());

                            profileObject.getRelation_status().set_blocked(action== ProfileActionEnum.Unblock);
                            addToBlockedMap(profileObject.getId(), action==ProfileActionEnum.Unblock);
                        }
                        // Request answers revert nothing on error; actionOnRequestMap keeps the
                        // answer, and only this notification is posted.
                        notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoRelationStatusChanged, profileObject.getId());
                    }

                    @Override
                    public void onComplete() {
                    }
                });

        // Stored after subscribing so the next action on the same id can dispose it; request
        // answers are not stored.
        if(isFollowAction){
            followObserverMap.put(profileObject.getId(),d);
        }else if(isBlockAction){
            blockObserverMap.put(profileObject.getId(),d);
        }

        compositeDisposable.add(d);
    }

    /**
     * Ignores a null or empty link; anything else is passed to onCopyClicked.
     */
    public void copyProfile(String profileLink) {
        if (profileLink != null && !profileLink.isEmpty()) {
            new MainClickHandler().onCopyClicked(profileLink);
        }
    }

    /**
     * Returns a cold Observable that subscribes on the io scheduler. A response carrying a setting
     * is saved to preferences, and the emitted value is always read back from preferences, so a
     * response without a setting still emits the last saved one. Results arrive on the main
     * thread.
     */
    public Observable<GetProfileSettingOutput> getProfileSetting(RubinoAppPreferences appRubinoPreferences,ApiRequestRubinoRx apiRequestRubinoRx) {
        return apiRequestRubinoRx.getProfileSetting(profileID)
                .subscribeOn(Schedulers.io())
                .map(new Function<MessangerOutput<GetProfileSettingOutput>, GetProfileSettingOutput>() {
                    @Override
                    public GetProfileSettingOutput apply(@io.reactivex.annotations.NonNull MessangerOutput<GetProfileSettingOutput> output) throws Exception {
                        if(output!=null && output.data!=null && output.data.getProfile_setting()!=null){
                            appRubinoPreferences.saveRubinoProfileSetting(output.data);
                        }
                        return appRubinoPreferences.getRubinoProfileSetting();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Saves profile settings. A null input or CompositeDisposable reports a plain Exception. On
     * success the setting is saved to preferences when they are given, and then the listener runs;
     * a response without a setting reports an error.
     */
    public void setProfileSetting(SetProfileSettingInput setProfileSettingInput, LoadListener<GetProfileSettingOutput> loadListener, io.reactivex.disposables.CompositeDisposable compositeDisposable, ApiRequestRubinoRx
            apiRequestRubinoRx, RubinoAppPreferences appRubinoPreferences) {
        if(setProfileSettingInput==null || compositeDisposable==null){
            if(loadListener!=null){
                loadListener.onError(new Exception());
            }
            return;
        }

        compositeDisposable.add(apiRequestRubinoRx.setProfileSetting(setProfileSettingInput, profileID)
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<GetProfileSettingOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetProfileSettingOutput> output) {
                        if(output!=null && output.data!=null && output.data.getProfile_setting()!=null){
                            GetProfileSettingOutput out=output.data;
                            if(appRubinoPreferences!=null){
                                appRubinoPreferences.saveRubinoProfileSetting(out);
                            }
                            if(loadListener!=null){
                                loadListener.onDidLoad(out);
                            }
                        }else{
                            if(loadListener!=null){
                                loadListener.onError(new Exception());
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(loadListener!=null){
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Changes whether targetProfileId may act as a message receiver. The CompositeDisposable must
     * be non-null. The returned profile is cached in doOnNext. On the main thread
     * rubinoMessageReceiverChanged is posted before the listener, and when the data is null the
     * listener is not called at all.
     */
    public void settingMessageOwnerAction(String targetProfileId, MessageOwnerActionEnum action, LoadListener<SettingMessageOwnerActionOutput> listener, CompositeDisposable
            compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx, NotificationCenter notificationCenter) {
        compositeDisposable.add(apiRequestRubinoRx.settingMessageOwnerAction(new SettingMessageOwnerActionInput(action,targetProfileId), profileID)
                .doOnNext(new Consumer<MessangerOutput<SettingMessageOwnerActionOutput>>() {
                    @Override
                    public void accept(@io.reactivex.annotations.NonNull MessangerOutput<SettingMessageOwnerActionOutput> output) throws Exception {
                        if(output!=null && output.data!=null && output.data.getMessage_profile()!=null && output.data.getMessage_profile().getProfile()!=null){
                            processProfile(output.data.getMessage_profile().getProfile());
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver<MessangerOutput<SettingMessageOwnerActionOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<SettingMessageOwnerActionOutput> output) {
                        if(notificationCenter!=null){
                            notificationCenter.postNotificationName(NotificationCenter.rubinoMessageReceiverChanged, targetProfileId, action);
                        }
                        if(output!=null && output.data!=null){
                            if(listener!=null){
                                listener.onDidLoad(output.data);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(listener!=null){
                            listener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Passes only the story statuses to this account's StoryController; the profiles are not
     * cached and the relation maps are left untouched. Null lists and null elements are skipped.
     */
    public void processProfileStoryStatus(ArrayList<RubinoProfileObject> profileObjects) {
        if(profileObjects!=null && !profileObjects.isEmpty()){
            for (RubinoProfileObject profileObject : profileObjects) {
                if( profileObject!=null && profileObject.getRelation_status()!=null && profileObject.getRelation_status().getStory_status()!=null){
                    StoryController.getInstance(currentAccount).addToProfileStoryStatusMap(profileObject.getId(),profileObject.getRelation_status().getStory_status());
                }
            }
        }
    }
}
