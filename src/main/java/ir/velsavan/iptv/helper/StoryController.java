package ir.velsavan.iptv.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.model.ChatType;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.LiveStatusEnum;
import ir.jallavan.rubinonew.model.StoryReplyStatusEnum;
import ir.jallavan.rubinonew.model.api.story.AddViewStoryInput;
import ir.jallavan.rubinonew.model.api.story.AddViewStoryOutput;
import ir.jallavan.rubinonew.model.api.story.DeleteStoryInput;
import ir.jallavan.rubinonew.model.api.story.DeleteStoryOutput;
import ir.jallavan.rubinonew.model.api.story.GetStoriesInput;
import ir.jallavan.rubinonew.model.api.story.GetStoriesOutput;
import ir.jallavan.rubinonew.network.ApiRequestRubinoRx;
import ir.velsavan.iptv.model.GetProfilesStoryStatusOutput;
import ir.velsavan.iptv.model.GetStoryViewersInput;
import ir.velsavan.iptv.model.GetStoryViewersOutput;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.RubinoProfileObject;
import ir.velsavan.iptv.model.StoryObject;
import syviRel.ServiceLocator;

/**
 * Per account, what is known about the stories of profiles: whether a profile has stories and
 * whether they were seen, the ids of its current stories (fetched with the social API's
 * getStories and kept for {@link #CACHE_SECONDS}), and which stories this account has viewed.
 */
public class StoryController {

    /** Whether a profile has stories, as the server reports it in relation_status.story_status. */
    public enum ProfileStoryStatusEnum {
        NoStory,
        SeenStory,
        NotSeenStory,
        Unknown
    }

    /** One story of a profile, equal to another with the same id. */
    public static class StoryIdObject {

        public final String id;

        public StoryIdObject(String id) {
            this.id = id;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof StoryIdObject && Objects.equals(id, ((StoryIdObject) o).id);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }
    }

    /** The current stories of one profile, as last fetched. updateTime is in seconds. */
    public static class ProfileStoryInfo {
        public String profileId;
        public ArrayList<StoryIdObject> storyIdsObject = new ArrayList<>();
        public int updateTime;
        public String chat_object_guid;
        public ChatType chat_object_type;
        public boolean canReply;
    }

    /** How long fetched story ids are used before they are fetched again. */
    private static final int CACHE_SECONDS = 5 * 60;

    private static final StoryController[] instances = new StoryController[3];

    private final int currentAccount;
    private final Map<String, ProfileStoryStatusEnum> profileStoryStatusMap = new ConcurrentHashMap<>();
    private final Map<String, ProfileStoryStatusEnum> defaultProfileStoryStatusMap = new ConcurrentHashMap<>();
    private final Map<String, ProfileStoryInfo> profileStoryInfoMap = new ConcurrentHashMap<>();
    private final Map<String, RubinoProfileObject> profileMap = new ConcurrentHashMap<>();
    private final Set<String> seenStoryIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static synchronized StoryController getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new StoryController(account);
        }
        return instances[account];
    }

    private StoryController(int account) {
        currentAccount = account;
    }

    private RubinoCore getRubinoCore() {
        return ServiceLocator.getInstance(currentAccount).getRubinoCore();
    }

    private ApiRequestRubinoRx getApiRequest() {
        return ApiRequestRubinoRx.getInstance(currentAccount);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /* Story status */

    /** The status as seen by the current profile, else as seen by the default profile; null when unknown. */
    public ProfileStoryStatusEnum getProfileStoriesStatus(String profileId) {
        if (profileId == null) {
            return null;
        }
        ProfileStoryStatusEnum status = profileStoryStatusMap.get(profileId);
        return status != null ? status : defaultProfileStoryStatusMap.get(profileId);
    }

    public void addToProfileStoryStatusMap(String profileId, ProfileStoryStatusEnum status) {
        if (profileId != null && status != null) {
            profileStoryStatusMap.put(profileId, status);
        }
    }

    /** Statuses as seen by the account's default profile (the messenger's story list). */
    public void addToDefaultProfileStoryStatusMap(String profileId, ProfileStoryStatusEnum status) {
        if (profileId != null && status != null) {
            defaultProfileStoryStatusMap.put(profileId, status);
        }
    }

    /** True when the loaded profile reports a live broadcast in progress. */
    public boolean profileHasLive(String profileId) {
        if (profileId == null) {
            return false;
        }
        ir.jallavan.rubinonew.model.RubinoProfileObject profile = getRubinoCore().getProfileFromMap(profileId);
        return profile != null && profile.getRelation_status() != null
                && profile.getRelation_status().getLiveStatus() == LiveStatusEnum.InProgress;
    }

    /* Story ids */

    public ProfileStoryInfo getInstantProfileStoryIdsWithLocal(RubinoProfileObject profile, String storyId, boolean onlyNotSeen) {
        return getInstantProfileStoryIdsWithLocal(profile, storyId, onlyNotSeen, false);
    }

    /**
     * The stored story ids of the profile: null when none are stored or they are older than
     * {@link #CACHE_SECONDS} (unless evenIfExpired), when storyId is given and not among them, or
     * when onlyNotSeen is set and the profile has no unseen story.
     */
    public ProfileStoryInfo getInstantProfileStoryIdsWithLocal(RubinoProfileObject profile, String storyId, boolean onlyNotSeen, boolean evenIfExpired) {
        if (profile == null || profile.id == null) {
            return null;
        }
        ProfileStoryInfo info = profileStoryInfoMap.get(profile.id);
        if (info == null || (!evenIfExpired && !isValidProfileInput(info))) {
            return null;
        }
        if (storyId != null && !info.storyIdsObject.contains(new StoryIdObject(storyId))) {
            return null;
        }
        if (onlyNotSeen && getProfileStoriesStatus(profile.id) != ProfileStoryStatusEnum.NotSeenStory) {
            return null;
        }
        return info;
    }

    public ProfileStoryInfo getInstantProfileStoryIdsEvenIfExpired(RubinoProfileObject profile) {
        return getInstantProfileStoryIdsWithLocal(profile, null, false, true);
    }

    /** True for stored story ids that are not empty and not older than {@link #CACHE_SECONDS}. */
    public boolean isValidProfileInput(ProfileStoryInfo info) {
        return info != null && info.storyIdsObject != null && !info.storyIdsObject.isEmpty()
                && now() - info.updateTime < CACHE_SECONDS;
    }

    /** A profile met while loading stories, or the loaded social profile of that id. */
    public RubinoProfileObject getInstantProfile(String profileId) {
        if (profileId == null) {
            return null;
        }
        RubinoProfileObject profile = profileMap.get(profileId);
        if (profile == null) {
            ir.jallavan.rubinonew.model.RubinoProfileObject loaded = getRubinoCore().getProfileFromMap(profileId);
            if (loaded != null) {
                profile = loaded.createOldProfile();
                profileMap.put(profileId, profile);
            }
        }
        return profile;
    }

    public Observable<ProfileStoryInfo> getProfileStoriesObservable(RubinoProfileObject profile) {
        return getProfileStoriesObservable(profile, getRubinoCore().getMyCurrentProfileId());
    }

    /**
     * Fetches the profile's current stories as viewerProfileId sees them and stores their ids. The
     * profile's status becomes NoStory, SeenStory or NotSeenStory from the stories' seen flags.
     */
    public Observable<ProfileStoryInfo> getProfileStoriesObservable(RubinoProfileObject profile, String viewerProfileId) {
        if (profile == null || profile.id == null) {
            return Observable.error(new IllegalArgumentException("no profile"));
        }
        profileMap.put(profile.id, profile);
        return getApiRequest().getStories(new GetStoriesInput(profile.id, null), viewerProfileId)
                .map(output -> {
                    if (output.data == null) {
                        throw new IllegalStateException("no stories data");
                    }
                    ProfileStoryStatusEnum previous = profileStoryStatusMap.get(profile.id);
                    ProfileStoryInfo info = storeStories(profile.id, output.data);
                    ProfileStoryStatusEnum status = profileStoryStatusMap.get(profile.id);
                    if (Objects.equals(viewerProfileId, getRubinoCore().getMyDefaultProfileId())) {
                        addToDefaultProfileStoryStatusMap(profile.id, status);
                    }
                    if (!Objects.equals(viewerProfileId, getRubinoCore().getMyCurrentProfileId())) {
                        if (previous != null) {
                            profileStoryStatusMap.put(profile.id, previous);
                        } else {
                            profileStoryStatusMap.remove(profile.id);
                        }
                    }
                    return info;
                });
    }

    private ProfileStoryInfo storeStories(String profileId, GetStoriesOutput output) {
        ProfileStoryInfo info = new ProfileStoryInfo();
        info.profileId = profileId;
        info.updateTime = now();
        boolean anyNotSeen = false;
        List<ir.jallavan.rubinonew.model.StoryObject> stories = output.getStories();
        if (stories != null) {
            for (ir.jallavan.rubinonew.model.StoryObject story : stories) {
                if (story == null || story.getId() == null) {
                    continue;
                }
                info.storyIdsObject.add(new StoryIdObject(story.getId()));
                boolean seen = seenStoryIds.contains(story.getId())
                        || (story.getStoryRelationStatus() != null && story.getStoryRelationStatus().isSeen());
                anyNotSeen |= !seen;
                if (story.getChatGuid() != null) {
                    info.chat_object_guid = story.getChatGuid();
                    info.chat_object_type = chatTypeOf(story.getChatType());
                }
                if (story.getStorySettings() != null && story.getStorySettings().getReplyStatus() != null
                        && story.getStorySettings().getReplyStatus() != StoryReplyStatusEnum.Nobody) {
                    info.canReply = true;
                }
            }
        }
        profileStoryInfoMap.put(profileId, info);
        addToProfileStoryStatusMap(profileId, info.storyIdsObject.isEmpty() ? ProfileStoryStatusEnum.NoStory
                : anyNotSeen ? ProfileStoryStatusEnum.NotSeenStory : ProfileStoryStatusEnum.SeenStory);
        return info;
    }

    private static ChatType chatTypeOf(String name) {
        if (name == null) {
            return null;
        }
        try {
            return ChatType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * For each profile id, fetches its stories (as the default profile sees them) and sorts the
     * profiles that have stories into seen and not seen ones. A profile whose fetch fails is left
     * out.
     */
    public Observable<GetProfilesStoryStatusOutput> getProfilesStoryStatusObservable(ArrayList<String> profileIds) {
        String viewerProfileId = getRubinoCore().getMyDefaultProfileId();
        return Observable.fromIterable(new ArrayList<>(profileIds))
                .concatMap(profileId -> {
                    RubinoProfileObject cached = getInstantProfile(profileId);
                    return getProfileStoriesObservable(cached != null ? cached : new RubinoProfileObject(profileId), viewerProfileId)
                            .onErrorResumeNext(Observable.empty());
                })
                .toList()
                .map(infos -> {
                    GetProfilesStoryStatusOutput output = new GetProfilesStoryStatusOutput();
                    for (ProfileStoryInfo info : infos) {
                        ProfileStoryStatusEnum status = defaultProfileStoryStatusMap.get(info.profileId);
                        if (status == ProfileStoryStatusEnum.SeenStory) {
                            output.seen_profile_ids.add(info.profileId);
                        } else if (status == ProfileStoryStatusEnum.NotSeenStory) {
                            output.not_seen_profile_ids.add(info.profileId);
                        }
                    }
                    return output;
                })
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /** The profiles that viewed one of my stories, one page at a time. */
    public Observable<MessangerOutput<GetStoryViewersOutput>> getStoryViewersObservable(GetStoryViewersInput input) {
        String profileId = input.profile_id != null ? input.profile_id : getRubinoCore().getMyCurrentProfileId();
        return getApiRequest().getStoryViewers(new ir.jallavan.rubinonew.model.api.story.GetStoryViewersInput(input.story_id, input.start_id), profileId)
                .map(result -> {
                    MessangerOutput<GetStoryViewersOutput> output = new MessangerOutput<>();
                    output.status = result.status;
                    output.status_det = result.status_det;
                    if (result.data != null) {
                        GetStoryViewersOutput viewers = new GetStoryViewersOutput();
                        if (result.data.getViewers() != null) {
                            for (ir.jallavan.rubinonew.model.RubinoProfileObject viewer : result.data.getViewers()) {
                                viewers.viewers.add(viewer.createOldProfile());
                            }
                        }
                        viewers.has_continue = result.data.getHasContinue();
                        viewers.next_start_id = result.data.getNextStartId();
                        output.data = viewers;
                    }
                    return output;
                });
    }

    /* Seen and deleted stories */

    /**
     * Records that this account viewed one story of the profile, and tells the server when
     * sendToServer is set (once per story).
     */
    public void addSingleStorySeen(boolean sendToServer, String storyId, String profileId) {
        if (storyId == null || profileId == null) {
            return;
        }
        if (seenStoryIds.add(storyId) && sendToServer) {
            sendStoryView(storyId, profileId);
        }
    }

    /**
     * Records a viewed story (or, with a null storyId, the whole profile) and updates the
     * profile's status: SeenStory once none of its stored stories is left unseen (a story of a
     * profile whose stories were not fetched leaves the status as it is).
     */
    public void addStorySeen(boolean sendToServer, String storyId, String profileId) {
        if (profileId == null) {
            return;
        }
        if (storyId != null) {
            addSingleStorySeen(sendToServer, storyId, profileId);
        }
        ProfileStoryInfo info = profileStoryInfoMap.get(profileId);
        boolean allSeen = storyId == null || info != null;
        if (storyId != null && info != null) {
            for (StoryIdObject idObject : info.storyIdsObject) {
                allSeen &= seenStoryIds.contains(idObject.id);
            }
        }
        if (allSeen) {
            if (profileStoryStatusMap.containsKey(profileId)) {
                profileStoryStatusMap.put(profileId, ProfileStoryStatusEnum.SeenStory);
            }
            if (defaultProfileStoryStatusMap.containsKey(profileId)) {
                defaultProfileStoryStatusMap.put(profileId, ProfileStoryStatusEnum.SeenStory);
            }
        }
    }

    private void sendStoryView(String storyId, String profileId) {
        Set<String> ids = new HashSet<>();
        ids.add(storyId);
        getApiRequest().addViewStory(new AddViewStoryInput(ids, profileId), getRubinoCore().getMyCurrentProfileId())
                .subscribeWith(new DisposableObserver<MessangerOutput<AddViewStoryOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<AddViewStoryOutput> output) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        seenStoryIds.remove(storyId);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /** Deletes one of my stories on the server and drops it from the stored ids. */
    public void deleteStory(StoryObject story, LoadListener<Boolean> listener) {
        if (story == null || story.id == null) {
            return;
        }
        getApiRequest().deleteStory(new DeleteStoryInput(story.id), getRubinoCore().getMyCurrentProfileId())
                .subscribeWith(new DisposableObserver<MessangerOutput<DeleteStoryOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<DeleteStoryOutput> output) {
                        ProfileStoryInfo info = story.profile_id == null ? null : profileStoryInfoMap.get(story.profile_id);
                        if (info != null) {
                            info.storyIdsObject.remove(new StoryIdObject(story.id));
                            if (info.storyIdsObject.isEmpty()) {
                                addToProfileStoryStatusMap(story.profile_id, ProfileStoryStatusEnum.NoStory);
                            }
                        }
                        if (listener != null) {
                            listener.onDidLoad(true);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            listener.onError(e instanceof Exception ? (Exception) e : new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
