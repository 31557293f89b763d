/*
 * Bridges a messenger core's per-chat story summaries and a story controller's profile queries to
 * the TL_stories objects the app's stories UI consumes, and sends seen, delete and viewer requests
 * back the other way. Chat objects carrying a story are keyed by profile id, their seen/not-seen
 * status is fetched as one batch, and each profile is converted into a peer-stories entry of a
 * single all-stories response. Results reach callers through RequestDelegate callbacks, most of
 * them after work posted to the stage queue or an Rx subscription that is added to the main
 * activity's composite disposable. A per-instance hash of the last story list lets repeated
 * identical lists short-circuit to a not-modified answer.
 */
package syviRel.proxy;

import android.text.TextUtils;

import syviRel.ServiceLocator;
import syviRel.utilites.ChatConverter;
import syviRel.utilites.MyLog;
import syviRel.utilites.StoryConverter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.model.ChatAbsObject;
import ir.velsavan.iptv.apiMessanger.ApiServerException;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.model.ChildLockCheck;
import ir.velsavan.iptv.model.GetProfilesStoryStatusOutput;
import ir.velsavan.iptv.model.GetStoryViewersInput;
import ir.velsavan.iptv.model.GetStoryViewersOutput;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.RubinoProfileObject;
import ir.velsavan.iptv.model.RubinoStoryData;
import ir.velsavan.iptv.model.StoryObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.BaseController;
import org.melriria.messenger.DialogObject;
import org.melriria.messenger.FileLoader;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.UserConfig;
import org.melriria.messenger.Utilities;
import org.melriria.tgnet.RequestDelegate;
import org.melriria.tgnet.TLObject;
import org.melriria.tgnet.TLRPC;
import org.melriria.tgnet.tl.TL_stories;
import org.melriria.tgnet.tl.TL_stories.TL_stories_allStories;
import org.melriria.tgnet.tl.TL_stories.TL_stories_allStoriesNotModified;
import org.melriria.tgnet.tl.TL_stories.TL_stories_getAllStories;

/**
 * Per-account controller whose instances come from getInstance, so each holds its own last-list
 * hash and currentAccount.
 */
public class StoriesProxy extends BaseController {

    public StoriesProxy(int instance) {
        super(instance);
    }

    /**
     * One lazily created proxy per account index; the array has three slots, so getInstance
     * accepts only 0, 1 or 2 and any other index throws ArrayIndexOutOfBoundsException.
     */
    private static volatile StoriesProxy[] Instance = new StoriesProxy[3];

    /**
     * Double-checked creation: the unsynchronized read is the fast path, and the second read
     * inside the class lock keeps two threads from each building an instance for the same slot.
     */
    public static StoriesProxy getInstance(int num) {
        StoriesProxy localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (StoriesProxy.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new StoriesProxy(num);
                }
            }
        }
        return localInstance;
    }

    /**
     * Fetches story data for the given chats and, when a full all-stories response comes back
     * without error, hands it to the stories controller on the UI thread; a not-modified answer or
     * an error is dropped here.
     */
    public void proxyStories(ArrayList<ChatAbsObject> arrayList) {
        getStoriesOfAbsObjects(arrayList, (response, error) -> {
            if (error == null) {
                if (response instanceof TL_stories_allStories) {
                    TL_stories_allStories allStories = (TL_stories_allStories) response;
                    AndroidUtilities.runOnUIThread(() -> {
                        getMessagesController().getStoriesController().processAllStoriesResponse(allStories, false, false, false);
                    });
                }
            }
        });
    }

    /**
     * Shared by proxyStories and getAllStories; the delegate gets a not-modified marker, an empty
     * all-stories object, or an all-stories object filled from the status query's first emission.
     */
    private void getStoriesOfAbsObjects(ArrayList<ChatAbsObject> arrayList, RequestDelegate onComplete) {
        // This runs before anything else and also updates the stored hash, so calling it twice
        // with the same list makes the second call answer not-modified with no network query.
        if (checkModifiedStories(arrayList)) {
            onComplete.run(new TL_stories_allStoriesNotModified(), null);
            return;
        }

        TL_stories_allStories allStories = new TL_stories_allStories();
        // Keyed by the story's profile id; if two chats share a profile id the later chat in the
        // list replaces the earlier one.
        HashMap<String, ChatAbsObject> profileIDs = new HashMap<>();
        if (arrayList != null) {
            for (ChatAbsObject object : arrayList) {
                if (object.story != null) {
                    profileIDs.put(object.story.profile_id, object);
                }
            }
        }

        // An empty map, from a null list or chats without stories, returns the empty all-stories
        // object at once.
        if (profileIDs.size() > 0) {
            // With no main activity there is no composite disposable to hold the subscription, so
            // the empty result is returned instead.
            if (ApplicationLoader.applicationActivity == null)
                onComplete.run(allStories, null);
            else {
                ApplicationLoader.applicationActivity.mainCompositeDisposable.add(getStoryController().getProfilesStoryStatusObservable(new ArrayList<String>(profileIDs.keySet())).subscribeWith(new DisposableObserver<GetProfilesStoryStatusOutput>() {
                    @Override
                    public void onNext(GetProfilesStoryStatusOutput output) {

                        // Pass 0 walks the seen profile ids and pass 1 the not-seen ids, so i == 0
                        // stands for "seen" in every check below.
                        for (int i = 0; i < 2; i++) {
                            for (String profileId : i == 0 ? output.seen_profile_ids : output.not_seen_profile_ids) {
                                ChatAbsObject object = profileIDs.get(profileId);
                                //mark this profile as seen/notseen story
                                getStoryController().addToDefaultProfileStoryStatusMap(profileId, i == 0 ? StoryController.ProfileStoryStatusEnum.SeenStory : StoryController.ProfileStoryStatusEnum.NotSeenStory);
                                // The status map is updated before this check, so a profile id the
                                // server returned that matches no chat in the request is still
                                // recorded, but it gets no peer entry.
                                if (object == null)
                                    continue;
                                long dialogId = ChatConverter.getDialogId(object.object_guid, object.type);
                                // A seen profile is also marked seen in the core right away, using
                                // that chat's last story time.
                                if (i == 0)
                                    seenStoryNow(dialogId);
                                RubinoProfileObject profileObject = new RubinoProfileObject(profileId);
                                // Local story-id info for the profile, possibly null; its
                                // updateTime is reset to 0 before its story ids are passed to the
                                // converter.
                                StoryController.ProfileStoryInfo storedProfileStoryIds = StoryController.getInstance(currentAccount).getInstantProfileStoryIdsWithLocal(profileObject, null, false, true);
                                if (storedProfileStoryIds != null) {
                                    storedProfileStoryIds.updateTime = 0;
                                }
                                // The converter also receives allStories.users, so the user
                                // objects it needs can be collected into the same response.
                                TL_stories.PeerStories peerStories = StoryConverter.convertToTlPeerStory(currentAccount, profileId, object, i == 0, allStories.users, storedProfileStoryIds != null ? storedProfileStoryIds.storyIdsObject : null);
                                if (peerStories != null) {
                                    // count ends at 1 if at least one profile converted, and
                                    // otherwise stays at the object's default value.
                                    allStories.count = 1;
                                    allStories.peer_stories.add(peerStories);
                                }
                            }
                        }

                        // Called once after both passes, so the delegate sees every converted
                        // profile in one response.
                        onComplete.run(allStories, null);
                    }

                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
            }
        } else
            onComplete.run(allStories, null);

    }

    /**
     * Hash of the last list checked; -1 differs from the 0 used for null or empty lists, so a
     * first call with no stories still counts as modified.
     */
    private int lastStoriesChangeHash = -1;

    /**
     * Returns true when the list hashes the same as on the previous call; the stored hash is
     * replaced either way, so the answer always compares with the immediately preceding call.
     */
    private boolean checkModifiedStories(ArrayList<ChatAbsObject> list) {
        int newHash = list == null || list.isEmpty() ? 0 : computeStoriesHash(list);
        int oldHash = lastStoriesChangeHash;
        lastStoriesChangeHash = newHash;
        return oldHash == newHash;
    }

    /**
     * Each story contributes the hash of its profile id and last story time; chats without a story
     * are skipped, and sorting makes the result independent of list order. For two stories hashing
     * to 5 and 3, the sorted values give 31 * (31 * 1 + 3) + 5 = 1059; a non-empty list where no
     * chat has a story yields the identity 1.
     */
    private int computeStoriesHash(List<ChatAbsObject> list) {
        return list.stream()
                .map(item -> item.story)
                .filter(item -> item != null)
                .map(item -> Arrays.hashCode(new Object[]{item.profile_id, item.last_story_time}))
                .sorted()
                .reduce(1, (a, b) -> 31 * a + b);
    }

    /**
     * Serves only TL_stories_getAllStories requests, answering from the core's story list through
     * the same hash check and status query as proxyStories; any other request type gets no
     * callback.
     */
    public void getAllStories(TLObject req, RequestDelegate onComplete) {
        if (req instanceof TL_stories_getAllStories) {
            getCoreMainClass().getStories(true, new LoadListener<ArrayList<ChatAbsObject>>() {
                @Override
                public void onDidLoad(ArrayList<ChatAbsObject> parameter) {

                    getStoriesOfAbsObjects(parameter, onComplete);

                }

                @Override
                public void onError(Exception e) {
                    // A core load failure is reported as a plain TL_error with no response object.
                    onComplete.run(null, new TLRPC.TL_error());
                }
            });
        }
    }

    /**
     * Wraps a story item in a media object used for replying to or sharing the story; returns null
     * when the item or its story object is missing.
     */
    public TLRPC.TL_messageMediaRubinoStory prepareStoryReply(long did, String text, TL_stories.StoryItem storyItem, int type) {
        if (storyItem == null)
            return null;

        StoryObject storyObject = storyItem.storyObject;
        if (storyObject == null)
            return null;

        TLRPC.TL_messageMediaRubinoStory story = new TLRPC.TL_messageMediaRubinoStory();
        RubinoStoryData rubinoStoryData = new RubinoStoryData();
        rubinoStoryData.story_id = storyObject.id;
        rubinoStoryData.story_profile_id = storyObject.profile_id;
        rubinoStoryData.storyObject = storyObject;
        rubinoStoryData.profileObject = getStoryController().getInstantProfile(storyObject.profile_id);

        // A dialog id of 0 leaves toType unset.
        if (did != 0)
            rubinoStoryData.toType = DialogsProxy.getInstance(currentAccount).getChatType(did);

        // type 0 builds a reply carrying the text, type 1 a direct share without text; any other
        // value leaves the type field unset.
        if (type == 0) {
            rubinoStoryData.type = RubinoStoryData.Type.Reply;
            rubinoStoryData.reply_text = text;
        } else if (type == 1) {
            rubinoStoryData.type = RubinoStoryData.Type.Direct;
        }

        story.rubinoStoryData = rubinoStoryData;
        return story;
    }

    public String getMyDefaultRubinoProfileId() {
        return getRubinoController().getMyDefaultProfileID();
    }

    /**
     * Opens a story only if it is still among the profile's current story ids; the guards run in
     * order: no delegate, child-lock check, null story, then the current profile id.
     */
    public void checkOpenRubinoStory(StoryObject object, RubinoProfileObject profileObject, RequestDelegate onCompleteRequest) {

        if (onCompleteRequest == null)
            return;

        if (!ChildLockCheck.canOpenRubinoWithAlert())
            return;

        if (object == null)
            return;

        // An empty current profile id ends with a TL_error, while a missing main activity ends
        // with no callback at all.
        if (!AccountInstance.getInstance(AndroidUtilities.getCurrentAccountTemporary()).getRubinoCore().getMyCurrentProfileId().isEmpty()) {

            if (ApplicationLoader.applicationActivity != null) {
                int currentAccount = UserConfig.selectedAccount;
                Disposable disposable = getStoryController().getProfileStoriesObservable(profileObject, getMyDefaultRubinoProfileId()).subscribeWith(new DisposableObserver<StoryController.ProfileStoryInfo>() {
                    @Override
                    public void onNext(StoryController.ProfileStoryInfo parameter) {

                        // contains depends on StoryIdObject equality, comparing a freshly built id
                        // object with the listed ones.
                        ArrayList<StoryController.StoryIdObject> list = parameter.storyIdsObject;
                        StoryController.StoryIdObject idObject = new StoryController.StoryIdObject(object.id);
                        if (list.contains(idObject)) {

                            // The dialog id comes from the chat guid and type the profile info
                            // carries, not from the caller.
                            long did = ChatConverter.getDialogId(parameter.chat_object_guid, parameter.chat_object_type);
                            TL_stories.StoryItem storyItem = StoryConverter.convertToTlStory(did, object);
                            onCompleteRequest.run(storyItem, null);
                        } else
                            return;

                    }

                    @Override
                    public void onError(Throwable error) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });

                ApplicationLoader.applicationActivity.mainCompositeDisposable.add(disposable);
            }
        } else {
            onCompleteRequest.run(null, new TLRPC.TL_error());
        }

    }

    /**
     * Removes cached story files that the database reports as expired, for every account: names
     * are read on the stage queue, pending downloads are cancelled on the UI thread, and files are
     * deleted on the file queue.
     */
    public static void checkExpiredStoriesFiles() {
        Utilities.stageQueue.postRunnable(() -> {
            ArrayList<String> list = IdStorage.getInstance().getDataBaseHelper().checkExpiredRubinoFiles();
            ArrayList<File> files = new ArrayList<>();
            for (String str : list) {
                // Each expired name is resolved against the same FileLoader directory before
                // deletion.
                files.add(new File(FileLoader.getDirectory(4), str));
            }

            AndroidUtilities.runOnUIThread(() -> {
                // Loops over the three account indices, matching the size of the instance array.
                for (int i = 0; i < 3; i++) {
                    FileLoader.getInstance(i).cancelLoadFiles(list);
                }
            });

            // Posted separately from the cancel step, so the two queues may run in either order.
            Utilities.fileQueue.postRunnable(() -> {
                for (File file : files) {
                    if (file.exists()) {
                        try {
                            // A file that cannot be deleted now is scheduled for deletion when the
                            // JVM exits.
                            if (!file.delete()) {
                                file.deleteOnExit();
                            }
                        } catch (Exception e) {
                            FileLog.e(e);
                        }
                    }
                }
            });

        });
    }

    /**
     * Loads one profile's stories for a dialog and delivers a TL_stories_peerStories; an empty
     * profile id or no main activity or composite disposable returns without calling the delegate.
     */
    public void loadStoryFor(long did, String profileId, RequestDelegate onCompleteRequest) {
        if (TextUtils.isEmpty(profileId))
            return;

        if (ApplicationLoader.applicationActivity == null
                || ApplicationLoader.applicationActivity.mainCompositeDisposable == null) {
            return;
        }

        // Seen state and the chat object are read once, before subscribing, and reused by both the
        // success and the error path.
        boolean isSeen = getCoreMainClass().isUserStorySeen(IdStorage.getInstance().getDialogId(did));
        ChatAbsObject absObject = getCoreMainClass().getAbsInstant(IdStorage.getInstance().getDialogId(did));
        IdStorage.getInstance().getDialogId(did);
        RubinoProfileObject cachedProfile = getStoryController().getInstantProfile(profileId);
        // A cached profile object is preferred; otherwise a bare object holding only the id is
        // built.
        RubinoProfileObject profileObject = cachedProfile != null ? cachedProfile : new RubinoProfileObject(profileId);
        // observeOn moves onNext and onError to the Android main thread, so the delegate runs
        // there.
        Disposable disposable = getStoryController().getProfileStoriesObservable(profileObject, getMyDefaultRubinoProfileId()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver<StoryController.ProfileStoryInfo>() {

            @Override
            public void onNext(StoryController.ProfileStoryInfo parameter) {
                // The peer entry is built from the locally stored story ids for the profile rather
                // than from the emitted info; without stored ids the request fails.
                StoryController.ProfileStoryInfo storedProfileStoryIds = StoryController.getInstance(currentAccount).getInstantProfileStoryIdsWithLocal(profileObject, null, false);
                if (storedProfileStoryIds == null) {
                    onCompleteRequest.run(null, new TLRPC.TL_error());
                    return;
                }

                TL_stories.PeerStories peerStories = StoryConverter.convertToTlPeerStory(currentAccount, profileId, absObject, isSeen, null, storedProfileStoryIds.storyIdsObject);
                TL_stories.TL_stories_peerStories request = new TL_stories.TL_stories_peerStories();
                request.stories = peerStories;
                onCompleteRequest.run(request, null);

            }

            @Override
            public void onError(Throwable e) {
                // An error the handler accepts still yields a peer-stories response, built with no
                // story ids and the converter's extra true flag, instead of an error.
                boolean handled = handleLoadStoryException(e, did, profileObject);
                if (handled) {
                    TL_stories.PeerStories peerStories = StoryConverter.convertToTlPeerStory(currentAccount, profileId, absObject, isSeen, null, null, true);
                    TL_stories.TL_stories_peerStories request = new TL_stories.TL_stories_peerStories();
                    request.stories = peerStories;
                    onCompleteRequest.run(request, null);
                    return;
                }

                onCompleteRequest.run(null, new TLRPC.TL_error());
                MyLog.e("STORYEXCEPTION", "StoryFailedFor: " + e.getCause());
                MyLog.handleException(e);
            }

            @Override
            public void onComplete() {

            }
        });
        ApplicationLoader.applicationActivity.mainCompositeDisposable.add(disposable);
    }

    /**
     * Accepts only an API server error with generic status and invalid-auth detail; that case
     * marks the dialog's stories seen and returns true, every other error returns false.
     */
    private boolean handleLoadStoryException(Throwable e, long did, RubinoProfileObject profileObject) {
        if (e instanceof ApiServerException) {
            ApiServerException apiServerException = (ApiServerException) e;

            if (apiServerException.status == MessangerOutput.EnumStatus.ERROR_GENERIC
                    && apiServerException.status_det == MessangerOutput.EnumStatusDet.INVALID_AUTH) {
                seenStoryNow(did);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns 0 at once; the lookup and network call run on the stage queue and the delegate is
     * called later from there or from the observer.
     */
    public int getStoriesViewersList(TL_stories.TL_stories_getStoryViewsList req, RequestDelegate onComplete) {
        Utilities.stageQueue.postRunnable(() -> {
            // The TL request's numeric id is mapped to the string story id; an unmapped id fails
            // immediately.
            String storyId = IdStorage.getInstance().getStoryId(req.id);

            if (TextUtils.isEmpty(storyId)) {
                onComplete.run(null, new TLRPC.TL_error());
                return;
            }

            // An empty offset becomes null so the first page is requested, and the server's
            // next_start_id becomes the next offset.
            String next_start_id = TextUtils.isEmpty(req.offset) ? null : req.offset;
            GetStoryViewersInput input = new GetStoryViewersInput(null, storyId, next_start_id, req.limit);
            Disposable disposable = getStoryController().getStoryViewersObservable(input).subscribeWith(new DisposableObserver<MessangerOutput<GetStoryViewersOutput>>() {
                @Override
                public void onNext(MessangerOutput<GetStoryViewersOutput> parameter) {

                    if (parameter.data != null) {
                        TL_stories.StoryViewsList storyViewsList = new TL_stories.StoryViewsList();
                        // views_count is the number of viewers on this page, not a total across
                        // pages.
                        storyViewsList.views_count = parameter.data.viewers.size();
                        for (RubinoProfileObject object : parameter.data.viewers) {
                            TL_stories.StoryView storyView = new TL_stories.TL_storyView();
                            storyView.rubinoProfileObject = object;
                            storyViewsList.views.add(storyView);
                        }
                        storyViewsList.hasContinue = parameter.data.has_continue;
                        storyViewsList.next_offset = parameter.data.next_start_id;

                        onComplete.run(storyViewsList, null);
                    } else {
                        onComplete.run(null, new TLRPC.TL_error());
                    }
                }

                @Override
                public void onError(Throwable error) {
                    onComplete.run(null, new TLRPC.TL_error());

                }

                @Override
                public void onComplete() {

                }
            });
            // Without a main activity the subscription still runs but is not added to the
            // composite disposable.
            if (ApplicationLoader.applicationActivity != null)
                ApplicationLoader.applicationActivity.mainCompositeDisposable.add(disposable);

        });
        return 0;
    }

    /**
     * Looks up the peer stories loaded under this profile id and forwards its peer's dialog id;
     * profiles not in that map are ignored.
     */
    public void seenStoryNow(String id) {
        if (TextUtils.isEmpty(id))
            return;

        TL_stories.PeerStories peerStories = getMessagesController().getStoriesController().allStoriesByProfileMap.get(id);
        if (peerStories != null)
            seenStoryNow(DialogObject.getPeerDialogId(peerStories.peer));
    }

    /**
     * Marks the chat's stories seen up to its last story time; dialog id 0, or a chat with no
     * story object, does nothing.
     */
    public void seenStoryNow(long did) {
        if (did == 0)
            return;

        String dialogId = IdStorage.getInstance().getDialogId(did);
        ChatAbsObject absObject = getCoreMainClass().getAbsInstant(dialogId);
        if (absObject != null && absObject.story != null) {
            ServiceLocator.getInstance(currentAccount).getCoreMainClass().seenRubinoStory(dialogId, absObject.story.last_story_time);
        }
    }


    /**
     * Records a seen story on the stage queue; with a known story id the seen time is the item's
     * date, otherwise the chat's last story time.
     */
    public void seenStory(long did, TL_stories.PeerStories peerStories, TL_stories.StoryItem storyItem) {
        if (peerStories == null || did == 0)
            return;

        Utilities.stageQueue.postRunnable(() -> {
            String dialogId = IdStorage.getInstance().getDialogId(did);
            String profileId = peerStories.rubinoProfileId;
            String storyId = null;
            if (storyItem != null && storyItem.storyObject != null)
                storyId = storyItem.storyObject.id;

            // When the numeric id maps to no dialog id, neither the story controller nor the core
            // is updated.
            if (!TextUtils.isEmpty(dialogId)) {
                StoryController.getInstance(currentAccount).addStorySeen(true, storyId, profileId);
                if (storyId != null) {
                    ServiceLocator.getInstance(currentAccount).getCoreMainClass().seenRubinoStory(dialogId, storyItem.date);
                } else {
                    ChatAbsObject absObject = getCoreMainClass().getAbsInstant(dialogId);
                    if (absObject != null && absObject.story != null) {
                        ServiceLocator.getInstance(currentAccount).getCoreMainClass().seenRubinoStory(dialogId, absObject.story.last_story_time);
                    }
                }
            }

        });
    }

    /**
     * Marks a single story seen for a profile in both the single-story and the general seen
     * records; the story id passed may be null when the item has no story object.
     */
    public void seenSingleStory(String profileID, TL_stories.StoryItem storyItem) {
        if (TextUtils.isEmpty(profileID) || storyItem == null)
            return;

        Utilities.stageQueue.postRunnable(() -> {
            String storyId = null;
            if (storyItem.storyObject != null)
                storyId = storyItem.storyObject.id;

            StoryController.getInstance(currentAccount).addSingleStorySeen(true, storyId, profileID);
            StoryController.getInstance(currentAccount).addStorySeen(true, storyId, profileID);
        });
    }

    /**
     * Reply permission comes only from locally stored profile story info; with no stored info the
     * answer is false.
     */
    public boolean canReplyStory(String profileID) {
        if (TextUtils.isEmpty(profileID))
            return false;

        RubinoProfileObject object = new RubinoProfileObject(profileID);
        StoryController.ProfileStoryInfo storedProfileStoryIds = StoryController.getInstance(currentAccount).getInstantProfileStoryIdsWithLocal(object, null, false);
        return storedProfileStoryIds != null && storedProfileStoryIds.canReply;
    }

    public boolean checkHasStory(long did) {
        String dialogId = IdStorage.getInstance().getDialogId(did);
        return !TextUtils.isEmpty(dialogId) && getCoreMainClass().checkHasStory(dialogId);
    }

    /**
     * Deletes through the story controller on the stage queue; items without a story object are
     * ignored.
     */
    public void deleteStory(TL_stories.StoryItem storyItem) {
        if (storyItem == null)
            return;

        StoryObject storyObject = storyItem.storyObject;
        if (storyObject == null)
            return;

        Utilities.stageQueue.postRunnable(() -> {
            getStoryController().deleteStory(storyObject, null);
        });
    }

    /**
     * A null profile id counts as expired; otherwise the stored info, fetched even if expired, is
     * judged by the controller's validity check, and an invalid result means expired.
     */
    public boolean isRubinoStoryProfileExpired(String profileId) {
        if (profileId == null)
            return true;

        RubinoProfileObject object = new RubinoProfileObject(profileId);
        StoryController.ProfileStoryInfo info = StoryController.getInstance(currentAccount).getInstantProfileStoryIdsEvenIfExpired(object);
        return !StoryController.getInstance(currentAccount).isValidProfileInput(info);
    }
}
