/*
 * Wraps the Rubino post, comment, feed and explore calls of ApiRequestRubinoRx for one account and
 * one viewer profile, and turns raw PostObject responses into RubinoNewPostObject instances. Most
 * request methods subscribe a DisposableObserver, register it with the caller's
 * CompositeDisposable and report back through a LoadListener or NotificationCenter; the
 * Observable-returning methods leave subscription to the caller and only map the response.
 * Converted posts are cached in postMap by post id and count as fresh for 300000 ms. Like,
 * bookmark and comment-like actions change the passed objects and the cache before the server
 * answers and roll back on failure. Per-id observer maps let a newer toggle cancel the request
 * still running for the same post or comment, and viewFeedPosts batches viewed post ids before
 * reporting them.
 */
package ir.jallavan.rubinonew;

import android.text.TextUtils;

import syviRel.utilites.NumberUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import ir.aaap.messengercore.LoadListener;
import ir.aaap.messengercore.exceptions.InputException;
import ir.jallavan.rubinonew.model.PostObject;
import ir.jallavan.rubinonew.model.PostStatistics;
import ir.jallavan.rubinonew.model.RubinoHashtagObject;
import ir.jallavan.rubinonew.model.RubinoPostCommentObject;
import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.AddPostCommentInput;
import ir.jallavan.rubinonew.model.api.AddPostCommentOutput;
import ir.jallavan.rubinonew.model.api.AddPostInput;
import ir.jallavan.rubinonew.model.api.AddPostOutput;
import ir.jallavan.rubinonew.model.api.AddPostViewInput;
import ir.jallavan.rubinonew.model.api.BoostTypeEnum;
import ir.jallavan.rubinonew.model.api.CommentAction;
import ir.jallavan.rubinonew.model.api.CommentType;
import ir.jallavan.rubinonew.model.api.ExistStatusEnum;
import ir.jallavan.rubinonew.model.api.ExplorePostTopicObject;
import ir.jallavan.rubinonew.model.api.FeedPartTypeEnum;
import ir.jallavan.rubinonew.model.api.GetBookmarkedPostsInput;
import ir.jallavan.rubinonew.model.api.GetBoostUrlInput;
import ir.jallavan.rubinonew.model.api.GetBoostUrlOutput;
import ir.jallavan.rubinonew.model.api.GetExplorePostTopicsInput;
import ir.jallavan.rubinonew.model.api.GetExplorePostTopicsOutput;
import ir.jallavan.rubinonew.model.api.GetExplorePostsInput;
import ir.jallavan.rubinonew.model.api.GetExplorePostsOutput;
import ir.jallavan.rubinonew.model.api.GetFeedDataInput;
import ir.jallavan.rubinonew.model.api.GetFeedDataOutput;
import ir.jallavan.rubinonew.model.api.GetPostByShareLinkInput;
import ir.jallavan.rubinonew.model.api.GetPostByShareLinkOutput;
import ir.jallavan.rubinonew.model.api.GetPostCommentsInput;
import ir.jallavan.rubinonew.model.api.GetPostCommentsOutput;
import ir.jallavan.rubinonew.model.api.GetPostsByIdsInput;
import ir.jallavan.rubinonew.model.api.GetPostsByIdsOutput;
import ir.jallavan.rubinonew.model.api.GetPostsOutput;
import ir.jallavan.rubinonew.model.api.GetProfilePostsInput;
import ir.jallavan.rubinonew.model.api.GetRelatedPostsInput;
import ir.jallavan.rubinonew.model.api.GetRelatedPostsOutput;
import ir.jallavan.rubinonew.model.api.GetShareLinkInput;
import ir.jallavan.rubinonew.model.api.GetShareLinkOutput;
import ir.jallavan.rubinonew.model.api.PostActionData;
import ir.jallavan.rubinonew.model.api.PostActionEnum;
import ir.jallavan.rubinonew.model.api.PostActionInput;
import ir.jallavan.rubinonew.model.api.PostActionOutput;
import ir.jallavan.rubinonew.model.api.PostCollaboratorActionInput;
import ir.jallavan.rubinonew.model.api.PostCollaboratorActionOutput;
import ir.jallavan.rubinonew.model.api.PostCommentActionInput;
import ir.jallavan.rubinonew.model.api.PostCommentActionOutput;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.rubinonew.model.api.PostPositionObject;
import ir.jallavan.rubinonew.model.api.ProfilePostType;
import ir.jallavan.rubinonew.model.api.RelatedLocationEnum;
import ir.jallavan.rubinonew.model.api.ReportModelEnum;
import ir.jallavan.rubinonew.model.api.ReportRecordInput;
import ir.jallavan.rubinonew.model.api.SearchHashTagInput;
import ir.jallavan.rubinonew.model.api.SearchHashTagOutput;
import ir.jallavan.rubinonew.model.api.SearchLocationInput;
import ir.jallavan.rubinonew.model.api.SearchLocationOutput;
import ir.jallavan.rubinonew.model.api.SearchPostInput;
import ir.jallavan.rubinonew.model.api.SearchPostUsageEnum;
import ir.jallavan.rubinonew.model.api.SetPostFeedbackInput;
import ir.jallavan.rubinonew.model.api.SetPostFeedbackOutput;
import ir.jallavan.rubinonew.model.api.UpdatePostInput;
import ir.jallavan.rubinonew.model.api.UpdatePostOutput;
import ir.jallavan.rubinonew.model.api.UpdatePostShareCountInput;
import ir.jallavan.rubinonew.model.api.ViewFeedDataInput;
import ir.jallavan.rubinonew.model.api.ViewFeedDataOutput;
import ir.jallavan.rubinonew.network.ApiRequestRubinoRx;
import ir.velsavan.iptv.apiMessanger.ApiServerException;
import ir.velsavan.iptv.apiMessanger.NoInternetException;
import ir.velsavan.iptv.fragment.rubino.RubinoController;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.Components.AlertsCreator;

public class PostUtils {
    /**
     * Account index handed to setPost, comment setup and the getInstance lookups of
     * NotificationCenter, RubinoController and ApiRequestRubinoRx, so converted objects and those
     * singletons belong to this account.
     */
    private final int currentAccount;
    /**
     * Viewer profile id, sent with most requests as the acting profile; it differs from the
     * profileId parameters several methods take, which name the owner of a post.
     * getPostByShareLink calls isEmpty on it, so it must not be null there.
     */
    private final String profileId;
    /**
     * May be null, in which case processPostList converts and caches posts but skips the creators'
     * story status update.
     */
    private final ProfileUseCase profileUseCase;
    /**
     * In-flight like request per post id; likePostAction disposes the stored one before sending a
     * new like or unlike for the same post, and the entry is removed on completion or on a
     * non-server error.
     */
    private final ConcurrentHashMap<String, DisposableObserver> likePostObserverMap = new ConcurrentHashMap<>();
    /**
     * In-flight bookmark request per post id, handled the same way as likePostAction's map but by
     * bookmarkPostAction.
     */
    private final ConcurrentHashMap<String, DisposableObserver> bookmarkPostObserverMap = new ConcurrentHashMap<>();
    /**
     * In-flight like or unlike request per comment id; updateCommentOnLikeUnlikeComment disposes
     * the stored one, and postCommentAction stores the new one afterwards.
     */
    private final ConcurrentHashMap<String, DisposableObserver> likeCommentObserverMap = new ConcurrentHashMap<>();
    /**
     * Queue of viewed posts waiting for viewFeedPosts to report them, keyed by post id so a post
     * seen twice is queued once; entries leave only after a successful send.
     */
    private final ConcurrentHashMap<String, PostIDObject> viewFeedDataMap = new ConcurrentHashMap<>();
    /**
     * Cache of converted posts keyed by post id, each stamped with its insert time.
     * getFromPostMapIfExist ignores entries 300000 ms or older, while the like and bookmark paths
     * read the map directly regardless of age.
     */
    private final Map<String, RubinoNewPostObject> postMap = new HashMap<>();
    /**
     * Maps an id to a post id for callers; as a ConcurrentHashMap it rejects null keys and values,
     * so both arguments of addToJustSeenPostMap must be non-null.
     */
    private final ConcurrentHashMap<String, String> justSeenProfilePostMap = new ConcurrentHashMap<>();
    /**
     * Set while a viewFeedData batch is outstanding; viewFeedPosts returns early while it is true,
     * so a second batch is not started on top of the first.
     */
    private boolean isSendingViewFeedPosts;

    public PostUtils(int currentAccount, String profileId, ProfileUseCase profileUseCase) {
        this.currentAccount = currentAccount;
        this.profileId = profileId;
        this.profileUseCase = profileUseCase;
    }

    /**
     * The second argument is the key and postId the value, so getJustSeenPostID(id) later returns
     * the postId stored here.
     */
    public void addToJustSeenPostMap(String postId, String id) {
        justSeenProfilePostMap.put(id, postId);
    }


    /**
     * Returns null for an id never stored or already removed.
     */
    public String getJustSeenPostID(String id) {
        return justSeenProfilePostMap.get(id);
    }

    public void removeJustSeenPost(String id) {
        justSeenProfilePostMap.remove(id);
    }

    /**
     * Wraps one post in a list so the size limit and time stamp of the list version apply to it as
     * well.
     */
    private void addToPostMap(RubinoNewPostObject postObject) {
        ArrayList<RubinoNewPostObject> posts = new ArrayList<>();
        posts.add(postObject);
        postObject.setUpdateTime(System.currentTimeMillis());
        addToPostMap(posts);
    }

    /**
     * Once more than 1000 entries are held, the whole cache is dropped before inserting, rather
     * than evicting single entries: with 1001 cached posts, adding one more leaves a map of just
     * that post. A post already cached under the same id is replaced and its time refreshed.
     */
    private void addToPostMap(ArrayList<RubinoNewPostObject> posts) {
        if (postMap.size() > 1000)
            postMap.clear();
        for (RubinoNewPostObject rubinoPostObject : posts) {
            rubinoPostObject.setUpdateTime(System.currentTimeMillis());
            postMap.put(rubinoPostObject.getPost().getId(), rubinoPostObject);
        }
    }

    /**
     * Returns null for unknown ids and for entries whose age has reached 300000 ms: an entry
     * stamped at time T is returned until T + 299999 ms and not from T + 300000 ms, though it
     * stays in the map until replaced or cleared.
     */
    public RubinoNewPostObject getFromPostMapIfExist(String postId) {
        RubinoNewPostObject post = postMap.get(postId);
        if (post == null || (System.currentTimeMillis() - post.getUpdateTime()) >= 300000L)
            return null;
        return post;
    }

    /**
     * Nothing is sent when compositeDisposable is null, and the listener is then never called. On
     * success the returned post is converted and cached through processPost before the listener
     * sees the output; errors reach the listener wrapped in a new Exception.
     */
    public void addPost(AddPostInput input, LoadListener<AddPostOutput> loadListener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (compositeDisposable != null) {
            compositeDisposable.add(apiRequestRubinoRx.addPost(input).subscribeWith(new DisposableObserver<MessangerOutput<AddPostOutput>>() {
                @Override
                public void onNext(MessangerOutput<AddPostOutput> value) {
                    processPost(value.data.getPost());
                    if (loadListener != null)
                        loadListener.onDidLoad(value.data);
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
    }

    /**
     * Sends the feedback as the viewer profile and hands the raw output to the listener without
     * touching the cache; a null compositeDisposable means no request and no callback.
     */
    public void setPostFeedback(SetPostFeedbackInput input, LoadListener<SetPostFeedbackOutput> loadListener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (compositeDisposable != null) {
            compositeDisposable.add(apiRequestRubinoRx.setPostFeedback(input, profileId).subscribeWith(new DisposableObserver<MessangerOutput<SetPostFeedbackOutput>>() {
                @Override
                public void onNext(MessangerOutput<SetPostFeedbackOutput> value) {
                    if (loadListener != null)
                        loadListener.onDidLoad(value.data);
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
    }

    /**
     * On success the edited post replaces its cached copy and rubinoPostEdited is posted with its
     * id through onPostUpdated, and only then does the listener get the output.
     */
    public void updatePost(UpdatePostInput input, LoadListener<UpdatePostOutput> loadListener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx, NotificationCenter notificationCenter) {
        if (compositeDisposable != null) {
            compositeDisposable.add(apiRequestRubinoRx.updatePost(input, profileId).subscribeWith(new DisposableObserver<MessangerOutput<UpdatePostOutput>>() {
                @Override
                public void onNext(MessangerOutput<UpdatePostOutput> value) {
                    onPostUpdated(value.data.getPost(), true, notificationCenter);
                    if (loadListener != null)
                        loadListener.onDidLoad(value.data);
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
    }

    /**
     * Refreshes the cached post from the server's answer without posting rubinoPostEdited, because
     * shouldNotify is false; failures are dropped.
     */
    public void addPostView(AddPostViewInput input, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx, NotificationCenter notificationCenter) {
        if (compositeDisposable != null) {
            compositeDisposable.add(apiRequestRubinoRx.addPostView(input, profileId).subscribeWith(new DisposableObserver<MessangerOutput<UpdatePostOutput>>() {
                @Override
                public void onNext(MessangerOutput<UpdatePostOutput> value) {
                    onPostUpdated(value.data.getPost(), false, notificationCenter);
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            }));
        }
    }

    /**
     * A null post from the server is ignored. Otherwise the post is reconverted and cached first,
     * so the cache already holds the new copy when the notification is posted; no notification
     * goes out without a NotificationCenter.
     */
    private void onPostUpdated(PostObject post, boolean shouldNotify, NotificationCenter notificationCenter) {
        if (post == null)
            return;
        processPost(post);
        if (shouldNotify && notificationCenter != null) {
            notificationCenter.postNotificationName(NotificationCenter.rubinoPostEdited, post.getId());
        }
    }

    /**
     * Behaves like addPostView but passes null as the NotificationCenter to onPostUpdated, so it
     * only refreshes the cached post; failures are dropped.
     */
    public void updatePostShareCount(
            UpdatePostShareCountInput input,
            CompositeDisposable compositeDisposable,
            ApiRequestRubinoRx apiRequestRubinoRx,
            NotificationCenter notificationCenter
    ) {
        if (compositeDisposable != null) {
            compositeDisposable.add(apiRequestRubinoRx.updatePostShareCount(input, profileId).subscribeWith(new DisposableObserver<MessangerOutput<UpdatePostOutput>>() {
                @Override
                public void onNext(MessangerOutput<UpdatePostOutput> value) {
                    onPostUpdated(value.data.getPost(), false, null);
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            }));
        }
    }

    /**
     * Both ids are required; if either is null or empty the listener gets an InputException and
     * nothing is sent. The Remove action is sent for a single post with the owner's id as the
     * acting profile, through ApiRequestRubinoRx.getInstance(currentAccount) rather than the
     * instance passed in.
     */
    public void deletePost(String postID, String profileIdOfPost, LoadListener<Integer> loadListener, ApiRequestRubinoRx apiRequestRubinoRx, CompositeDisposable compositeDisposable, NotificationCenter notificationCenter) {
        if (TextUtils.isEmpty(postID) || TextUtils.isEmpty(profileIdOfPost)) {
            if (loadListener != null)
                loadListener.onError(new InputException());
            return;
        }
        PostIDObject postIDObject = new PostIDObject(postID, profileIdOfPost);
        ArrayList<PostIDObject> postIDArrayList = new ArrayList<>();
        postIDArrayList.add(postIDObject);
        PostActionInput postActionInput = new PostActionInput(postIDArrayList, PostActionEnum.Remove, null);
        if (compositeDisposable != null) {
            compositeDisposable.add(ApiRequestRubinoRx.getInstance(currentAccount).postAction(postActionInput, profileIdOfPost).subscribeWith(new DisposableObserver<MessangerOutput<PostActionOutput>>() {
                @Override
                public void onNext(MessangerOutput<PostActionOutput> value) {
                    // The delete counts as done when the response lists no posts at all, or when
                    // its first post has is_deleted true; Objects.equals treats a null flag as not
                    // deleted. Example: posts = [] succeeds, posts = [{is_deleted: false}] fails.
                    boolean isSucceed = value.data.getPosts() == null || value.data.getPosts().size() == 0 || Objects.equals(value.data.getPosts().get(0).is_deleted(), true);
                    if (isSucceed) {
                        // On success the post leaves the cache, the listener gets 1, and
                        // rubinoPostDeleted is posted on the UI thread with the post id and owner
                        // id.
                        postMap.remove(postID);
                        if (loadListener != null)
                            loadListener.onDidLoad(1);
                        NotificationCenter.getInstance(currentAccount).postNotificationNameOnUIThread(NotificationCenter.rubinoPostDeleted, postID, profileIdOfPost == null ? "" : profileIdOfPost);
                    } else {
                        // A response naming the post without is_deleted true is reported as a bare
                        // Exception.
                        if (loadListener != null)
                            loadListener.onError(new Exception());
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
    }

    /**
     * Returns -1 and reports an InputException when there is no CompositeDisposable or either id
     * is empty; otherwise returns what addRequest gives for the observer. The profileId parameter
     * is the post owner placed in GetBoostUrlInput, while this.profileId is sent as the acting
     * profile.
     */
    public int getPostBoostUrl(
            String postId,
            String profileId,
            LoadListener<GetBoostUrlOutput> loadListener,
            ApiRequestRubinoRx apiRequestRubinoRx,
            CompositeDisposable compositeDisposable) {
        if (compositeDisposable == null || TextUtils.isEmpty(postId) || TextUtils.isEmpty(profileId)) {
            if (loadListener != null)
                loadListener.onError(new InputException());
            return -1;
        }

        DisposableObserver<MessangerOutput<GetBoostUrlOutput>> disposable = apiRequestRubinoRx.getBoostUrl(
                new GetBoostUrlInput(postId, profileId, BoostTypeEnum.Post),
                this.profileId).
                subscribeWith(new DisposableObserver<MessangerOutput<GetBoostUrlOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetBoostUrlOutput> value) {
                        if (loadListener != null) {
                            loadListener.onDidLoad(value.data);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadListener != null) {
                            loadListener.onError(new Exception(e));
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        compositeDisposable.add(disposable);
        return apiRequestRubinoRx.addRequest(disposable);
    }

    /**
     * Empty ids stop the call silently. rubinoPostDeleted is posted with the post and owner ids
     * before the report is sent, so listeners get it whatever the report's outcome, and
     * notificationCenter must be non-null for that.
     */
    public void reportPost(String postId, String profileId, int reportReasonId, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx, CompositeDisposable compositeDisposable) {
        if (TextUtils.isEmpty(postId) || TextUtils.isEmpty(profileId))
            return;
        ReportRecordInput reportRecordInput = new ReportRecordInput(postId, profileId, null, null, null, reportReasonId, ReportModelEnum.Post);
        notificationCenter.postNotificationName(NotificationCenter.rubinoPostDeleted, postId, profileId);
        reportRecord(reportRecordInput, apiRequestRubinoRx, compositeDisposable);
    }

    /**
     * Reports a comment under its own id with its post id included; unlike reportPost, no
     * notification is posted and the owner id is not checked.
     */
    public void reportComment(RubinoPostCommentObject comment, String profileIdOfComment, int reportReasonId, ApiRequestRubinoRx apiRequestRubinoRx, CompositeDisposable compositeDisposable) {
        if (comment == null)
            return;
        ReportRecordInput reportRecordInput = new ReportRecordInput(comment.getId(), profileIdOfComment, null, null, comment.getPost_id(), reportReasonId, ReportModelEnum.Comment);
        reportRecord(reportRecordInput, apiRequestRubinoRx, compositeDisposable);
    }

    /**
     * Shared sender for post and comment reports. A success shows the localized ReportSent toast
     * only when an application activity exists; errors are dropped, so callers get no feedback on
     * failure.
     */
    private void reportRecord(ReportRecordInput reportRecordInput, ApiRequestRubinoRx apiRequestRubinoRx, CompositeDisposable compositeDisposable) {
        if (compositeDisposable != null) {
            compositeDisposable.add(apiRequestRubinoRx.reportRecord(reportRecordInput, profileId).subscribeWith(new DisposableObserver<MessangerOutput>() {
                @Override
                public void onNext(MessangerOutput value) {
                    if (ApplicationLoader.applicationActivity != null)
                        ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, LocaleController.getString("ReportSent", app.rbmain.a.R.string.ReportSent));
                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onComplete() {

                }
            }));

        }
    }

    /**
     * Applies the bookmark change locally first, then sends it. Calls without a
     * CompositeDisposable and posts without a creator are skipped before any state changes;
     * rubinoNewPostObject and its post must be non-null, since both are read without checks.
     */
    public void bookmarkPostAction(RubinoNewPostObject rubinoNewPostObject, PostActionEnum postActionEnum, String source, CompositeDisposable compositeDisposable, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (compositeDisposable == null)
            return;
        if (rubinoNewPostObject.getPost().getCreator() == null)
            return;
        PostIDObject postIDObject = new PostIDObject(rubinoNewPostObject.getPost().getId(), rubinoNewPostObject.getProfileIDFromPost());
        ArrayList<PostIDObject> postIDObjects = new ArrayList<>();
        postIDObjects.add(postIDObject);
        PostActionData postActionData = null;
        // Tracking data is attached when the post has a track id or a source was given; if only
        // one of them is present, the other goes out as null.
        if (rubinoNewPostObject.getPost().getTrack_id() != null || source != null)
            postActionData = new PostActionData(rubinoNewPostObject.getPost().getTrack_id(), source);
        PostActionInput postActionInput = new PostActionInput(postIDObjects, postActionEnum, postActionData);
        // Any action other than Unbookmark marks the post bookmarked; the same value is then
        // copied to the postMap entry if one exists, which can be a different instance, and to
        // RubinoController's map.
        rubinoNewPostObject.setBookmarked(postActionEnum != PostActionEnum.Unbookmark);

        //update post from postMap
        RubinoNewPostObject rubinoNewPostObjectTemp = postMap.get(rubinoNewPostObject.getPost().getId());
        if (rubinoNewPostObjectTemp != null) {
            rubinoNewPostObjectTemp.setBookmarked(postActionEnum != PostActionEnum.Unbookmark);
        }

        //send notification to update bookmarked
        RubinoController.getInstance(currentAccount).updatePostBookmarkInMap(rubinoNewPostObject.getPost().getId(), rubinoNewPostObject.isBookmarked());
        // Listeners receive the post id and the new bookmarked flag on the UI thread before the
        // server has answered.
        notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoBookmarkPostChanged, rubinoNewPostObject.getPost().getId(), rubinoNewPostObject.isBookmarked());
        // A bookmark request still running for this post is disposed, so only the newest toggle
        // reaches its callbacks; a disposed observer gets neither onError nor onComplete, and its
        // map entry is overwritten below.
        if (bookmarkPostObserverMap.containsKey(rubinoNewPostObject.getPost().getId()) && bookmarkPostObserverMap.get(rubinoNewPostObject.getPost().getId()) != null) {
            bookmarkPostObserverMap.get(rubinoNewPostObject.getPost().getId()).dispose();
        }
        DisposableObserver<MessangerOutput<PostActionOutput>> bookmarkPostDisposableObserver = apiRequestRubinoRx.postAction(postActionInput, profileId).subscribeWith(new DisposableObserver<MessangerOutput<PostActionOutput>>() {
            @Override
            public void onNext(MessangerOutput<PostActionOutput> value) {
                // A successful response is reconverted and recached through processPostList, so
                // the server's version replaces the locally edited entry in postMap.
                if (value != null && value.data.getPosts() != null)
                    processPostList(value.data.getPosts());
            }

            @Override
            public void onError(Throwable e) {
                // A server-side error keeps the optimistic state and leaves the map entry in
                // place; only other throwables roll the change back.
                if (e instanceof ApiServerException) {
                    return;
                }
                bookmarkPostObserverMap.remove(rubinoNewPostObject.getPost().getId());
                // Rollback: a failed Unbookmark sets bookmarked back to true and any other failed
                // action sets it to false; the cached copy and the listeners then receive the
                // restored value.
                rubinoNewPostObject.setBookmarked(postActionEnum == PostActionEnum.Unbookmark);
                RubinoNewPostObject rubinoNewPostObjectTemp = postMap.get(rubinoNewPostObject.getPost().getId());
                if (rubinoNewPostObjectTemp != null) {
                    rubinoNewPostObjectTemp.setBookmarked(rubinoNewPostObject.isBookmarked());
                }
                notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoBookmarkPostChanged, rubinoNewPostObject.getPost().getId(), rubinoNewPostObject.isBookmarked());
            }

            @Override
            public void onComplete() {
                bookmarkPostObserverMap.remove(rubinoNewPostObject.getPost().getId());
            }
        });
        // Stored before joining the CompositeDisposable so the next toggle on this post can find
        // and dispose it.
        bookmarkPostObserverMap.put(rubinoNewPostObject.getPost().getId(), bookmarkPostDisposableObserver);
        compositeDisposable.add(bookmarkPostDisposableObserver);
    }

    /**
     * Returns silently when the post, its statistics or the action is null. Unlike the bookmark
     * path, a null CompositeDisposable still applies the local change and broadcast; only the
     * request is skipped.
     */
    public void likePostAction(RubinoNewPostObject rubinoNewPostObject, PostActionEnum postActionEnum, CompositeDisposable compositeDisposable, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (rubinoNewPostObject == null
                || rubinoNewPostObject.getPost() == null
                || rubinoNewPostObject.getPost().getPost_statistics() == null
                || postActionEnum == null)
            return;

        PostIDObject postIDObject = new PostIDObject(rubinoNewPostObject.getPost().getId(), rubinoNewPostObject.getProfileIDFromPost());
        ArrayList<PostIDObject> postIDObjects = new ArrayList<>();
        postIDObjects.add(postIDObject);
        PostActionData postActionData = null;
        // Only the track id is sent as extra data; likes pass no source.
        if (rubinoNewPostObject.getPost().getTrack_id() != null)
            postActionData = new PostActionData(rubinoNewPostObject.getPost().getTrack_id(), null);
        PostActionInput postActionInput = new PostActionInput(postIDObjects, postActionEnum, postActionData);

        //update fake like
        if (rubinoNewPostObject.getPost() != null && rubinoNewPostObject.getPost().getPost_statistics() == null) {
            rubinoNewPostObject.getPost().setPost_statistics(new PostStatistics());
        }
        // A null like_count counts as 0. Unlike stores NumberUtils.decrementIfPossibe of that
        // value and every other action stores incrementIfPossibe of it, so any action that is not
        // Unlike raises the count.
        long likeCount = rubinoNewPostObject.getPost() != null && rubinoNewPostObject.getPost().getPost_statistics() != null && rubinoNewPostObject.getPost().getPost_statistics().getLike_count() != null ? rubinoNewPostObject.getPost().getPost_statistics().getLike_count() : 0;
        if (postActionEnum == PostActionEnum.Unlike) {
            rubinoNewPostObject.getPost().getPost_statistics().setLike_count(NumberUtils.decrementIfPossibe(likeCount));
        } else {
            rubinoNewPostObject.getPost().getPost_statistics().setLike_count(NumberUtils.incrementIfPossibe(likeCount));
        }
        // The like count span is rebuilt right after the count changes so it matches the new
        // number.
        rubinoNewPostObject.createLikeCountSpan();

        // Only Like marks the post liked; any other action, Unlike included, leaves it unliked.
        rubinoNewPostObject.setLiked(postActionEnum == PostActionEnum.Like);

        //update postMap
        RubinoNewPostObject rubinoNewPostObjectTemp = postMap.get(rubinoNewPostObject.getPost().getId());
        // The cached copy, when present with statistics, receives the same liked flag and count
        // and rebuilds its span, so later lookups through postMap agree with what was just
        // broadcast.
        if (rubinoNewPostObjectTemp != null && rubinoNewPostObjectTemp.getPost() != null && rubinoNewPostObjectTemp.getPost().getPost_statistics() != null) {
            rubinoNewPostObjectTemp.setLiked(rubinoNewPostObject.isLiked());
            rubinoNewPostObjectTemp.getPost().getPost_statistics().setLike_count(rubinoNewPostObject.getPost().getPost_statistics().getLike_count());
            rubinoNewPostObjectTemp.createLikeCountSpan();
        }

        // Broadcasts the post id, liked flag and new count on the UI thread before the request is
        // sent.
        notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoLikePostChanged, rubinoNewPostObject.getPost().getId(), rubinoNewPostObject.isLiked(), rubinoNewPostObject.getPost().getPost_statistics().getLike_count());

        // Disposes a like request still running for this post, so its callbacks no longer run and
        // only the latest toggle reports back.
        if (likePostObserverMap.containsKey(rubinoNewPostObject.getPost().getId()) && likePostObserverMap.get(rubinoNewPostObject.getPost().getId()) != null) {
            likePostObserverMap.get(rubinoNewPostObject.getPost().getId()).dispose();
        }
        if (compositeDisposable != null) {
            DisposableObserver<MessangerOutput<PostActionOutput>> likePostDisposableObserver = apiRequestRubinoRx.postAction(postActionInput, profileId).subscribeWith(new DisposableObserver<MessangerOutput<PostActionOutput>>() {
                @Override
                public void onNext(MessangerOutput<PostActionOutput> value) {
                    // The server's version of the post replaces the cached one through
                    // processPostList.
                    if (value != null && value.data.getPosts() != null)
                        processPostList(value.data.getPosts());
                }

                @Override
                public void onError(Throwable e) {
                    // An ApiServerException leaves the optimistic like and the map entry in place.
                    if (e instanceof ApiServerException) {
                        return;
                    }
                    likePostObserverMap.remove(rubinoNewPostObject.getPost().getId());
                    // Rollback flips liked relative to the action: a failed Like leaves it false
                    // and a failed Unlike sets it true. The count then moves with
                    // incrementIfPossibe when liked is now true and decrementIfPossibe otherwise,
                    // the opposite way from the earlier step.
                    rubinoNewPostObject.setLiked(postActionEnum != PostActionEnum.Like);
                    if (rubinoNewPostObject.getPost() != null && rubinoNewPostObject.getPost().getPost_statistics() != null) {
                        if (rubinoNewPostObject.isLiked()) {
                            rubinoNewPostObject.getPost().getPost_statistics().setLike_count(NumberUtils.incrementIfPossibe(rubinoNewPostObject.getPost().getPost_statistics().getLike_count() != null ? rubinoNewPostObject.getPost().getPost_statistics().getLike_count() : 0));
                        } else {
                            rubinoNewPostObject.getPost().getPost_statistics().setLike_count(NumberUtils.decrementIfPossibe(rubinoNewPostObject.getPost().getPost_statistics().getLike_count() != null ? rubinoNewPostObject.getPost().getPost_statistics().getLike_count() : 0));
                        }
                    }
                    rubinoNewPostObject.createLikeCountSpan();
                    RubinoNewPostObject rubinoNewPostObjectTemp = postMap.get(rubinoNewPostObject.getPost().getId());
                    if (rubinoNewPostObjectTemp != null && rubinoNewPostObjectTemp.getPost() != null && rubinoNewPostObjectTemp.getPost().getPost_statistics() != null) {
                        rubinoNewPostObjectTemp.setLiked(rubinoNewPostObject.isLiked());
                        rubinoNewPostObjectTemp.getPost().getPost_statistics().setLike_count(rubinoNewPostObject.getPost().getPost_statistics().getLike_count());
                        rubinoNewPostObjectTemp.createLikeCountSpan();
                    } else {
                        // When the post is not cached, the rolled-back object itself is put into
                        // postMap with the current time.
                        addToPostMap(rubinoNewPostObject);
                    }
                    notificationCenter.postNotificationNameOnUIThread(NotificationCenter.rubinoLikePostChanged, rubinoNewPostObject.getPost().getId(), rubinoNewPostObject.isLiked(), rubinoNewPostObject.getPost().getPost_statistics().getLike_count());
                }

                @Override
                public void onComplete() {
                    likePostObserverMap.remove(rubinoNewPostObject.getPost().getId());
                }
            });
            // Stored before joining the CompositeDisposable so a later toggle on the same post can
            // dispose it.
            likePostObserverMap.put(rubinoNewPostObject.getPost().getId(), likePostDisposableObserver);
            compositeDisposable.add(likePostDisposableObserver);
        }
    }

    /**
     * Empties the three observer maps and the post cache without disposing any observer; running
     * requests stay owned by the CompositeDisposables they joined, and their later callbacks work
     * on the emptied maps. viewFeedDataMap, justSeenProfilePostMap and isSendingViewFeedPosts are
     * left as they are.
     */
    public void clear() {
        likePostObserverMap.clear();
        bookmarkPostObserverMap.clear();
        likeCommentObserverMap.clear();
        postMap.clear();
    }

    /**
     * Returns -1 without a CompositeDisposable, otherwise the addRequest result for the observer.
     * The search is sent without the viewer profile id.
     */
    public int getLocations(
            SearchLocationInput locationInput,
            LoadListener<SearchLocationOutput> loadListener,
            CompositeDisposable compositeDisposable,
            ApiRequestRubinoRx apiRequestRubinoRx
    ) {
        if (compositeDisposable == null) {
            return -1;
        }
        DisposableObserver<MessangerOutput<SearchLocationOutput>> disposable = apiRequestRubinoRx.searchLocation(locationInput).subscribeWith(new DisposableObserver<MessangerOutput<SearchLocationOutput>>() {
            @Override
            public void onNext(MessangerOutput<SearchLocationOutput> value) {
                if (loadListener != null)
                    loadListener.onDidLoad(value.data);
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null)
                    loadListener.onError(new Exception(e));
            }

            @Override
            public void onComplete() {

            }
        });
        compositeDisposable.add(disposable);
        return apiRequestRubinoRx.addRequest(disposable);
    }

    /**
     * Returns -1 without a CompositeDisposable, otherwise the addRequest result.
     */
    public int searchHashTag(SearchHashTagInput searchHashTagInput, LoadListener<SearchHashTagOutput> loadListener, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (compositeDisposable == null)
            return -1;

        // doOnNext comes before observeOn, so the hashtags' post count strings are built on the
        // thread the response arrives on, and only the listener calls move to the Android main
        // thread.
        DisposableObserver<MessangerOutput<SearchHashTagOutput>> disposable = apiRequestRubinoRx.searchHashTag(searchHashTagInput, profileId)
                .doOnNext(new Consumer<MessangerOutput<SearchHashTagOutput>>() {
                    @Override
                    public void accept(MessangerOutput<SearchHashTagOutput> messangerOutput) throws Exception {
                        if (messangerOutput.data.getHash_tags() != null) {
                            for (RubinoHashtagObject rubinoHashtagObject : messangerOutput.data.getHash_tags()) {
                                rubinoHashtagObject.createPostCountString();
                            }
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<SearchHashTagOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<SearchHashTagOutput> value) {
                        if (loadListener != null)
                            loadListener.onDidLoad(value.data);
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadListener != null)
                            loadListener.onError(new Exception(e));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        compositeDisposable.add(disposable);
        return apiRequestRubinoRx.addRequest(disposable);
    }

    /**
     * Refreshes the cached explore topics in RubinoAppPreferences, then posts
     * rubinoExploreTopicsUpdated on the main thread. compositeDisposable and rubinoAppPreferences
     * are used directly, so both must be non-null; errors are dropped.
     */
    public void callGetExploreTopics(CompositeDisposable compositeDisposable, RubinoAppPreferences rubinoAppPreferences, NotificationCenter notificationCenter, ApiRequestRubinoRx apiRequestRubinoRx) {
        // Filtering and storing run on the computation scheduler; the second observeOn moves only
        // the notification to the main thread.
        compositeDisposable.add(apiRequestRubinoRx.getExplorePostTopics(new GetExplorePostTopicsInput(), profileId)
                .observeOn(Schedulers.computation())
                .doOnNext(new Consumer<MessangerOutput<GetExplorePostTopicsOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetExplorePostTopicsOutput> getExplorePostTopicsOutputMessangerOutput) throws Exception {
                        if (getExplorePostTopicsOutputMessangerOutput != null && getExplorePostTopicsOutputMessangerOutput.data != null && getExplorePostTopicsOutputMessangerOutput.data.getTopics() != null) {
                            //filter main topics
                            GetExplorePostTopicsOutput topicsTabOutput = new GetExplorePostTopicsOutput();
                            topicsTabOutput.setTopics(new ArrayList<>());
                            for (ExplorePostTopicObject topic : getExplorePostTopicsOutputMessangerOutput.data.getTopics()) {
                                // Keeps only topics whose is_main is explicitly false; topics
                                // marked main and topics with no is_main value are left out.
                                // Example: flags [true, false, null, false] keep the second and
                                // fourth topics.
                                if (topic != null && topic.is_main() != null && Boolean.FALSE.equals(topic.is_main()))
                                    topicsTabOutput.getTopics().add(topic);
                            }
                            // Replaces whatever was stored for this viewer profile with the
                            // filtered list.
                            rubinoAppPreferences.setExplorePostTopics(profileId, topicsTabOutput);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<GetExplorePostTopicsOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetExplorePostTopicsOutput> getExplorePostTopicsOutputMessangerOutput) {
                        if (getExplorePostTopicsOutputMessangerOutput != null && getExplorePostTopicsOutputMessangerOutput.data != null && getExplorePostTopicsOutputMessangerOutput.data.getTopics() != null) {
                            // The notification is posted only when the response carried a topic
                            // list, the same condition under which the preferences were written.
                            notificationCenter.postNotificationName(NotificationCenter.rubinoExploreTopicsUpdated);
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
     * Serves topics from preferences unless isForce is set or nothing is stored yet; otherwise it
     * fetches, filters and stores them as callGetExploreTopics does, then emits what the
     * preferences now hold.
     */
    public Observable<GetExplorePostTopicsOutput> getExplorePostTopicsObservable(boolean isForce, RubinoAppPreferences rubinoAppPreferences, ApiRequestRubinoRx apiRequestRubinoRx) {
        GetExplorePostTopicsOutput localData = rubinoAppPreferences.getExplorePostTopics(profileId);
        if (localData != null && !isForce)
            return Observable.just(localData);

        // The network path filters on the computation scheduler and delivers on the Android main
        // thread, while the cached path through Observable.just emits on whichever thread
        // subscribes.
        return apiRequestRubinoRx.getExplorePostTopics(new GetExplorePostTopicsInput(), profileId).observeOn(Schedulers.computation())
                .doOnNext(new Consumer<MessangerOutput<GetExplorePostTopicsOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetExplorePostTopicsOutput> getExplorePostTopicsOutputMessangerOutput) throws Exception {
                    }
                })
                .flatMap(new Function<MessangerOutput<GetExplorePostTopicsOutput>, ObservableSource<GetExplorePostTopicsOutput>>() {
                    @Override
                    public ObservableSource<GetExplorePostTopicsOutput> apply(MessangerOutput<GetExplorePostTopicsOutput> getExplorePostTopicsOutputMessangerOutput) throws Exception {
                        if (getExplorePostTopicsOutputMessangerOutput != null && getExplorePostTopicsOutputMessangerOutput.data != null && getExplorePostTopicsOutputMessangerOutput.data.getTopics() != null) {
                            //filter main topics
                            GetExplorePostTopicsOutput topicsTabOutput = new GetExplorePostTopicsOutput();
                            topicsTabOutput.setTopics(new ArrayList<>());
                            for (ExplorePostTopicObject topic : getExplorePostTopicsOutputMessangerOutput.data.getTopics()) {
                                if (topic != null && topic.is_main() != null && Boolean.FALSE.equals(topic.is_main()))
                                    topicsTabOutput.getTopics().add(topic);
                            }
                            rubinoAppPreferences.setExplorePostTopics(profileId, topicsTabOutput);
                        }
                        // Re-reading the store means a response without topics still emits the
                        // previously stored topics when there are any; with nothing stored, the
                        // stream completes without a value.
                        GetExplorePostTopicsOutput storedTopics = rubinoAppPreferences.getExplorePostTopics(profileId);
                        return storedTopics != null ? Observable.just(storedTopics) : Observable.<GetExplorePostTopicsOutput>empty();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Builds the request with the viewer profile id and the profileID whose posts are wanted; an
     * empty startId is sent as null, and a null response maps to an empty RubinoPostList.
     */
    public Observable<RubinoPostList> getProfilePostsFromServer(
            String profileID,
            String startId,
            int count,
            ProfilePostType profilePostType,
            ApiRequestRubinoRx apiRequestRubinoRx
    ) {
        startId = TextUtils.isEmpty(startId) ? null : startId;
        GetProfilePostsInput getPostsInput = new GetProfilePostsInput(this.profileId, profileID, startId, count, profilePostType);
        long startTime = System.currentTimeMillis();
        if (MyLog.isDebugAble)
            MyLog.e("getProfilePostsLog", "start " + startTime);
        return apiRequestRubinoRx.getProfilePosts(getPostsInput)
                .map(messangerOutput -> {
                    if (messangerOutput == null || messangerOutput.data == null)
                        return new RubinoPostList();
                    return makePostObjectList(messangerOutput.data);
                });
    }

    /**
     * A null has_continue becomes false. Posts go through processPostList, so they are cached and
     * their creators' story status is refreshed; a null posts list returns only the paging fields.
     */
    private RubinoPostList makePostObjectList(GetPostsOutput output) {
        RubinoPostList rubinoPostList = new RubinoPostList();
        if (output == null)
            return rubinoPostList;
        rubinoPostList.setNextStartId(output.getNext_start_id());
        rubinoPostList.setHasContinue(output.getHas_continue() == null ? false : output.getHas_continue());
        if (output.getPosts() == null)
            return rubinoPostList;
        rubinoPostList.getPosts().addAll(processPostList(output.getPosts()));
        return rubinoPostList;
    }

    //make post list, make post map, update profile post status
    private ArrayList<RubinoNewPostObject> processPost(PostObject post) {
        // A null post yields an empty list, yet processPostList still runs, so the cache size
        // check in addToPostMap applies even then.
        ArrayList<PostObject> postObjectArrayList = new ArrayList<>();
        if (post != null)
            postObjectArrayList.add(post);
        return processPostList(postObjectArrayList);
    }

    //make post list, make post map, update profile post status
    private ArrayList<RubinoNewPostObject> processPostList(ArrayList<PostObject> postObjects) {
        // Conversion, caching and the story status update run in that order, and the returned list
        // keeps the input order. Creators are collected one per post as given, so a profile with
        // several posts appears several times in the list sent to processProfileStoryStatus.
        ArrayList<RubinoNewPostObject> rubinoNewPostObjects = new ArrayList<>();
        ArrayList<RubinoProfileObject> profiles = new ArrayList<>();
        if (postObjects != null) {
            int i = 0;
            for (PostObject postObject : postObjects) {
                //make post list
                RubinoNewPostObject rubinoNewPostObject = new RubinoNewPostObject();
                // The third setPost argument is 0 for the first four posts and i*50 afterwards:
                // index 3 gets 0, index 4 gets 200, index 10 gets 500.
                rubinoNewPostObject.setPost(postObject, currentAccount, i < 4 ? 0 : (i * 50));
                profiles.add(postObject.getCreator());
                rubinoNewPostObjects.add(rubinoNewPostObject);
                i++;
            }
        }

        //make post map
        addToPostMap(rubinoNewPostObjects);

        //update profile post status
        if (!profiles.isEmpty() && profileUseCase != null) {
            profileUseCase.processProfileStoryStatus(currentAccount, profiles);
        }
        return rubinoNewPostObjects;
    }

    /**
     * Explore posts are converted with setPostInExplore and cached, but they do not pass through
     * processPostList, so no story status update is made for their creators.
     */
    private RubinoPostList makePostObjectList(GetExplorePostsOutput output) {
        RubinoPostList rubinoPostList = new RubinoPostList();
        if (output != null) {
            rubinoPostList.setNextStartId(output.getNext_start_id());
            rubinoPostList.setHasContinue(output.getHas_continue() == null ? false : output.getHas_continue());
            if (output.getPosts() != null) {
                for (PostObject postObject : output.getPosts()) {
                    RubinoNewPostObject rubinoNewPostObject = new RubinoNewPostObject();
                    rubinoNewPostObject.setPostInExplore(postObject, currentAccount);
                    // Feedback buttons come from has_feedback_buttons keyed by post id and are
                    // cast to a raw ArrayList; posts without an entry get none.
                    if (output.getHas_feedback_buttons() != null && rubinoNewPostObject.getPost() != null && rubinoNewPostObject.getPost().getId() != null && output.getHas_feedback_buttons().containsKey(rubinoNewPostObject.getPost().getId())) {
                        rubinoNewPostObject.setFeedbackButtons((ArrayList) output.getHas_feedback_buttons().get(rubinoNewPostObject.getPost().getId()));
                    }
                    if (output.getExplore_show_types() != null) {
                        // explore_show_types is read as a list parallel to posts: the show type at
                        // the post's position is attached, and positions past the end of that list
                        // get none. Example: with three posts and show types [a, b], the third
                        // post gets no show type.
                        int index = output.getPosts().indexOf(postObject);
                        if (index >= 0 && index < output.getExplore_show_types().size()) {
                            String showType = output.getExplore_show_types().get(index);
                            rubinoNewPostObject.setExploreShowType(showType);
                        }
                    }
                    rubinoPostList.getPosts().add(rubinoNewPostObject);
                }
            }
        }
        addToPostMap(rubinoPostList.getPosts());
        return rubinoPostList;
    }

    /**
     * The main post becomes the selected post, converted directly without caching or story status
     * update, and inherits the feedback buttons of selectedPostObject when it has any. Related
     * posts go through processPostList and then pick up their own feedback buttons by id.
     */
    private RubinoPostList makePostObjectList(RubinoNewPostObject selectedPostObject, GetRelatedPostsOutput output) {
        RubinoPostList rubinoPostList = new RubinoPostList();
        if (output == null)
            return rubinoPostList;
        rubinoPostList.setNextStartId(output.getNext_start_id());
        rubinoPostList.setHasContinue(output.getHas_continue() == null ? false : output.getHas_continue());
        if (output.getMain_post() != null) {
            RubinoNewPostObject rubinoNewPostObject = new RubinoNewPostObject();
            rubinoNewPostObject.setPost(output.getMain_post(), currentAccount);

            if (selectedPostObject != null && selectedPostObject.getFeedbackButtons() != null) {
                rubinoNewPostObject.setFeedbackButtons(selectedPostObject.getFeedbackButtons());
            }

            rubinoPostList.setSelectedPost(rubinoNewPostObject);
        }
        if (output.getRelated_posts() != null) {
            rubinoPostList.getPosts().addAll(processPostList(output.getRelated_posts()));
            for (RubinoNewPostObject rubinoNewPostObject : rubinoPostList.getPosts()) {
                if (output.getHas_feedback_buttons() != null && rubinoNewPostObject.getPost() != null && rubinoNewPostObject.getPost().getId() != null && output.getHas_feedback_buttons().containsKey(rubinoNewPostObject.getPost().getId())) {
                    rubinoNewPostObject.setFeedbackButtons((ArrayList) output.getHas_feedback_buttons().get(rubinoNewPostObject.getPost().getId()));
                }
            }
        }
        return rubinoPostList;
    }

    /**
     * Posts are converted with the two-argument setPost and cached, without the story status
     * update of processPostList; a null output or posts list gives an empty result without paging
     * fields.
     */
    private RubinoPostList makePostObjectList(GetPostsByIdsOutput output) {
        RubinoPostList rubinoPostList = new RubinoPostList();
        ArrayList<RubinoNewPostObject> posts = new ArrayList<>();
        if (output == null)
            return rubinoPostList;
        if (output.getPosts() == null)
            return rubinoPostList;
        ArrayList<PostObject> postObjects = output.getPosts();
        if (postObjects != null) {
            for (PostObject postObject : postObjects) {
                RubinoNewPostObject rubinoNewPostObject = new RubinoNewPostObject();
                rubinoNewPostObject.setPost(postObject, currentAccount);
                posts.add(rubinoNewPostObject);
            }
        }

        addToPostMap(posts);

        rubinoPostList.getPosts().addAll(posts);
        return rubinoPostList;
    }

    /**
     * Converts feed parts in place: Post parts get a converted post stored on the part and cached,
     * SuggestedReelsPost parts get an array of converted posts, and other part types pass through
     * untouched. The returned list carries the same feed part objects.
     */
    public RubinoPostList makeFeedPartsList(GetFeedDataOutput output) {
        RubinoPostList rubinoPostList = new RubinoPostList();
        if (output == null)
            return rubinoPostList;
        rubinoPostList.setNextStartId(output.getNext_start_id());
        rubinoPostList.setHasContinue(output.getHas_continue() == null ? false : output.getHas_continue());
        if (output.getFeed_parts() == null)
            return rubinoPostList;

        for (int i = 0; i < output.getFeed_parts().size(); i++) {
            if (output.getFeed_parts().get(i).getType() == FeedPartTypeEnum.Post) {
                //make RubinoPostObject
                RubinoNewPostObject rubinoNewPostObject = new RubinoNewPostObject();
                // The index i counts every feed part, not just posts, so a Post at position 5 gets
                // 250 even when earlier parts were of other types; the first four positions get 0.
                rubinoNewPostObject.setPost(output.getFeed_parts().get(i).getPost(),
                        currentAccount, i < 4 ? 0 : (i * 50)
                );
                //add to post map
                output.getFeed_parts().get(i).setConvertedPost(rubinoNewPostObject);
                // Each feed post is cached on its own, stamped with the current time; the
                // suggested reels below are not put into postMap.
                addToPostMap(rubinoNewPostObject);
            } else if (output.getFeed_parts().get(i).getType() == FeedPartTypeEnum.SuggestedReelsPost) {
                // A part without suggested posts is skipped and keeps no converted array.
                if (output.getFeed_parts().get(i).getSuggested_posts() == null)
                    continue;
                output.getFeed_parts().get(i).setConvertedPostArray(new ArrayList<>());
                // At most the first six suggested posts are converted: with nine suggestions,
                // indexes 0 to 5 are kept and the other three dropped.
                for (int j = 0; j < Math.min(output.getFeed_parts().get(i).getSuggested_posts().size(), 6); j++) {
                    RubinoNewPostObject rubinoNewPostObject = new RubinoNewPostObject();
                    rubinoNewPostObject.setPost(output.getFeed_parts().get(i).getSuggested_posts().get(j), currentAccount);
                    output.getFeed_parts().get(i).getConvertedPostArray().add(rubinoNewPostObject);
                }
            }
        }

        rubinoPostList.setFeedParts(output.getFeed_parts());
        return rubinoPostList;
    }

    /**
     * An empty startId is sent as null while rootStartId is passed as given; conversion runs
     * inside map on the thread that delivers the response.
     */
    public Observable<RubinoPostList> getExplorePostsObservable(String rootStartId, String startId, ApiRequestRubinoRx apiRequestRubinoRx) {
        startId = TextUtils.isEmpty(startId) ? null : startId;
        GetExplorePostsInput input = new GetExplorePostsInput(rootStartId, startId);
        return apiRequestRubinoRx.getExplorePosts(input, profileId).map(messangerOutput -> {
            if (messangerOutput == null || messangerOutput.data == null)
                return new RubinoPostList();
            return makePostObjectList(messangerOutput.data);
        });
    }

    /**
     * Only startId is turned to null when empty; nextStartId is passed unchanged. The
     * makePostObjectList overload is chosen by the type of the response data.
     */
    public Observable<RubinoPostList> getBookmarkedPostsObservable(String startId, String nextStartId, ApiRequestRubinoRx apiRequestRubinoRx) {
        startId = TextUtils.isEmpty(startId) ? null : startId;
        GetBookmarkedPostsInput bookmarkedPostsInput = new GetBookmarkedPostsInput(startId, nextStartId);
        return apiRequestRubinoRx.getBookmarkedPosts(bookmarkedPostsInput, profileId).map(messangerOutput -> {
            if (messangerOutput == null || messangerOutput.data == null)
                return new RubinoPostList();
            return makePostObjectList(messangerOutput.data);
        });
    }

    /**
     * The profileId parameter is the post owner placed in the input, while this.profileId is the
     * acting profile. The logs record elapsed milliseconds from building the request to before and
     * after conversion.
     */
    public Observable<RubinoPostList> getRelatedPostObservable(RubinoNewPostObject oldRubinoNewPostObject, String postId, String profileId, String startId, String trackId, int postCount, RelatedLocationEnum relatedLocation, PostPositionObject position, ApiRequestRubinoRx apiRequestRubinoRx) {
        startId = TextUtils.isEmpty(startId) ? null : startId;
        GetRelatedPostsInput getPostsInput = new GetRelatedPostsInput(postId, profileId, startId, trackId, postCount, relatedLocation, position);
        long startTime = System.currentTimeMillis();
        MyLog.e("PostList", "getRelatedPostObservable " + (startTime));
        return apiRequestRubinoRx.getRelatedPosts(getPostsInput, this.profileId).map(messangerOutput -> {
            if (messangerOutput == null || messangerOutput.data == null)
                return new RubinoPostList();
            long endTime = System.currentTimeMillis();
            MyLog.e("PostList", "makePostObjectList 1 " + (endTime - startTime));
            RubinoPostList list = makePostObjectList(oldRubinoNewPostObject, messangerOutput.data);
            endTime = System.currentTimeMillis();
            MyLog.e("PostList", "makePostObjectList 2 " + (endTime - startTime));
            return list;
        });
    }


    /**
     * Unlike most request methods here, the search is subscribed even without a
     * CompositeDisposable; it is then tracked only by addRequest, whose result is returned.
     */
    public int searchPost(
            String text,
            String pageId,
            String searchSessionID,
            SearchPostUsageEnum searchPostUsageEnum,
            LoadListener<RubinoPostList> loadListener,
            CompositeDisposable compositeDisposable,
            ApiRequestRubinoRx apiRequestRubinoRx) {

        DisposableObserver<RubinoPostList> disposableObserver = searchPostObservable(text, pageId, searchSessionID, searchPostUsageEnum, apiRequestRubinoRx)
                .subscribeWith(new DisposableObserver<RubinoPostList>() {
                    @Override
                    public void onNext(RubinoPostList value) {
                        if (loadListener != null) {
                            loadListener.onDidLoad(value);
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
                });
        if (compositeDisposable != null)
            compositeDisposable.add(disposableObserver);
        return apiRequestRubinoRx.addRequest(disposableObserver);
    }

    /**
     * An empty pageId is sent as null; text and searchSessionID are passed as given.
     */
    public Observable<RubinoPostList> searchPostObservable(String text, String pageId, String searchSessionID, SearchPostUsageEnum searchPostUsageEnum, ApiRequestRubinoRx apiRequestRubinoRx) {
        pageId = TextUtils.isEmpty(pageId) ? null : pageId;
        SearchPostInput searchHangTagInput = new SearchPostInput(text, pageId, searchSessionID, searchPostUsageEnum);
        return apiRequestRubinoRx.searchPost(searchHangTagInput, profileId).map(messangerOutput -> {
            if (messangerOutput == null || messangerOutput.data == null)
                return new RubinoPostList();
            return makePostObjectList(messangerOutput.data);
        });
    }


    /**
     * Fetches posts by their id and owner pairs; the ids overload of makePostObjectList converts
     * and caches them.
     */
    public Observable<RubinoPostList> getPostsByIdsObservable(
            ArrayList<PostIDObject> postIDObjects,
            ApiRequestRubinoRx apiRequestRubinoRx
    ) {
        GetPostsByIdsInput getPostsByIdsInput = new GetPostsByIdsInput(postIDObjects);
        return apiRequestRubinoRx.getPostsByIds(getPostsByIdsInput, profileId).map(messangerOutput -> {
            if (messangerOutput == null || messangerOutput.data == null)
                return new RubinoPostList();
            return makePostObjectList(messangerOutput.data);
        });
    }

    /**
     * Returns 0 without a CompositeDisposable. The profileId parameter is the post owner, and the
     * returned URL is stored on postObject's post before any action runs; the Boolean flags are
     * unboxed, so none of them may be null.
     */
    public int getShareLink(RubinoNewPostObject postObject, String postId, String profileId, Boolean isForCopy, Boolean isDirectShare, Boolean isForQrCode, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (compositeDisposable == null)
            return 0;

        DisposableObserver<MessangerOutput<GetShareLinkOutput>> getShareLinkObserver = apiRequestRubinoRx.getShareLink(new GetShareLinkInput(profileId, postId), this.profileId).subscribeWith(new DisposableObserver<MessangerOutput<GetShareLinkOutput>>() {
            @Override
            public void onNext(MessangerOutput<GetShareLinkOutput> value) {
                if (value.data.getShare_url() == null || postObject.getPost() == null)
                    return;
                postObject.getPost().setShare_url(value.data.getShare_url());
                // Copying wins over the other flags. When not copying, a direct share only stores
                // the URL; otherwise isForQrCode picks the QR dialog over shareStringOrLink.
                // Example: isForCopy false, isDirectShare false, isForQrCode true shows the QR
                // dialog.
                if (isForCopy) {
                    new MainClickHandler().onCopyClicked(postObject.getPost().getShare_url());
                } else if (!isDirectShare) {
                    if (isForQrCode) {
                        AlertsCreator.showQrCodeDialog(ApplicationLoader.applicationActivity, postObject);
                    } else {
                        new MainClickHandler().shareStringOrLink((postObject.getPost().getShare_url()));
                    }
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        compositeDisposable.add(getShareLinkObserver);
        return apiRequestRubinoRx.addRequest(getShareLinkObserver);
    }

    /**
     * Returns 0 without a CompositeDisposable. An empty viewer profile id opens the Rubino tab
     * instead of resolving the link.
     */
    public int getPostByShareLink(String url, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx) {
        if (compositeDisposable == null)
            return 0;
        if (profileId.isEmpty()) {
            new MainClickHandler().openRubinoTab();
            return 0;
        }
        DisposableObserver<MessangerOutput<GetPostByShareLinkOutput>> observer = apiRequestRubinoRx.getPostByShareLink(new GetPostByShareLinkInput(url), profileId).subscribeWith(new DisposableObserver<MessangerOutput<GetPostByShareLinkOutput>>() {
            @Override
            public void onNext(MessangerOutput<GetPostByShareLinkOutput> value) {
                // Nothing is shown without an application activity. The status decides the
                // outcome: NoAccess opens the creator's profile with a follow hint when the post
                // is included and otherwise shows a no-access message; OK caches the post and
                // opens its related view; NotExists, a null response or an OK without a post shows
                // the no-post message. Other statuses show nothing.
                if (ApplicationLoader.applicationActivity == null)
                    return;
                if (value == null) {
                    ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, LocaleController.getString(app.rbmain.a.R.string.rubinoNoPost));
                } else if (value.data.getStatus() == ExistStatusEnum.NoAccess) {
                    if (value.data.getPost() != null) {
                        new MainClickHandler().openNewProfileOrRubinoTab(value.data.getPost().getCreator());
                        ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, LocaleController.getString("follow_to_access", app.rbmain.a.R.string.follow_to_access));
                    } else
                        ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, LocaleController.getString("no_access_to_post", app.rbmain.a.R.string.no_access_to_post));
                } else if (value.data.getStatus() == ExistStatusEnum.OK) {
                    if (value.data.getPost() == null) {
                        ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, LocaleController.getString(app.rbmain.a.R.string.rubinoNoPost));
                    } else {
                        RubinoNewPostObject rubinoNewPostObject = new RubinoNewPostObject();
                        rubinoNewPostObject.setPost(value.data.getPost(), currentAccount);
                        //add to post map
                        addToPostMap(rubinoNewPostObject);
                        new MainClickHandler().openRubinoPostRelated(rubinoNewPostObject, rubinoNewPostObject.getPost().getTrack_id());
                    }
                } else if (value.data.getStatus() == ExistStatusEnum.NotExists) {
                    ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, LocaleController.getString(app.rbmain.a.R.string.rubinoNoPost));
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        compositeDisposable.add(observer);
        return apiRequestRubinoRx.addRequest(observer);
    }

    // get comments or replies
    private int getComments(
            String postId,
            String profileId,
            String startId,
            String lastSeenId,
            String parentId,
            CommentType commentType,
            LoadListener<GetPostCommentsOutput> loadListener,
            CompositeDisposable compositeDisposable,
            ApiRequestRubinoRx apiRequestRubinoRx
    ) {
        // Returns 0 without a CompositeDisposable. An empty startId is sent as null; parentId
        // stays null for top-level comments and names the parent comment for replies.
        if (compositeDisposable == null)
            return 0;
        startId = TextUtils.isEmpty(startId) ? null : startId;
        GetPostCommentsInput getPostCommentsInput = new GetPostCommentsInput(this.profileId, postId, profileId, commentType, parentId, startId, lastSeenId);
        DisposableObserver<MessangerOutput<GetPostCommentsOutput>> disposable = apiRequestRubinoRx.getPostComments(getPostCommentsInput).
                subscribeWith(new DisposableObserver<MessangerOutput<GetPostCommentsOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<GetPostCommentsOutput> value) {
                        // Comments are prepared with setComment and marked as replies when the
                        // type is not Main before the listener sees them; a response without data
                        // produces no listener call at all.
                        if (loadListener != null && value.data != null)
                            loadListener.onDidLoad(makeCommentList(value.data, commentType != CommentType.Main));
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (loadListener != null) {
                            // When the cause is a NoInternetException, the received throwable is
                            // passed on as-is, cast to Exception; every other error is wrapped in
                            // a new Exception.
                            if (e.getCause() instanceof NoInternetException) {
                                loadListener.onError((Exception) e);
                            } else {
                                loadListener.onError(new Exception(e));
                            }
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
        compositeDisposable.add(disposable);
        return apiRequestRubinoRx.addRequest(disposable);
    }

    /**
     * Top-level comments: parentId is null and the type is Main, so the results are not marked as
     * replies.
     */
    public int getPostCommentsFromServer(
            String postId,
            String profileId,
            String startId,
            String lastSeenId,
            LoadListener<GetPostCommentsOutput> loadListener,
            CompositeDisposable compositeDisposable,
            ApiRequestRubinoRx apiRequestRubinoRx
    ) {
        return getComments(postId, profileId, startId, lastSeenId,
                null, CommentType.Main,
                loadListener, compositeDisposable, apiRequestRubinoRx);
    }

    /**
     * Replies under parentId; the type is Reply, so every returned comment is marked as a reply.
     */
    public int getCommentRepliesFromServer(
            String postId,
            String profileId,
            String startId,
            String lastSeenId,
            String parentId,
            LoadListener<GetPostCommentsOutput> loadListener,
            CompositeDisposable compositeDisposable,
            ApiRequestRubinoRx apiRequestRubinoRx
    ) {
        return getComments(postId, profileId, startId,
                lastSeenId, parentId,
                CommentType.Reply,
                loadListener, compositeDisposable,
                apiRequestRubinoRx
        );
    }

    /**
     * Returns 0 without a CompositeDisposable. Like and unlike change the comment locally in
     * onStart and revert on any error; pin and unpin only broadcast an expected state first and
     * the server's state later. rubinoPostCommentObject is read without a null check for these
     * actions.
     */
    public int postCommentAction(
            final PostCommentActionInput input,
            CompositeDisposable compositeDisposable,
            ApiRequestRubinoRx apiRequestRubinoRx,
            LoadListener<PostCommentActionOutput> loadListener,
            NotificationCenter notificationCenter,
            RubinoPostCommentObject rubinoPostCommentObject) {
        if (compositeDisposable == null)
            return 0;

        DisposableObserver<MessangerOutput<PostCommentActionOutput>> disposable = apiRequestRubinoRx.postCommentAction(input).subscribeWith(new DisposableObserver<MessangerOutput<PostCommentActionOutput>>() {
            @Override
            protected void onStart() {
                super.onStart();
                // onStart runs inside subscribeWith, before the observer is stored in
                // likeCommentObserverMap below, so updateCommentOnLikeUnlikeComment still finds
                // and disposes the previous request for this comment.
                if (input.getAction() == CommentAction.Like || input.getAction() == CommentAction.Unlike) {
                    updateCommentOnLikeUnlikeComment(input, rubinoPostCommentObject, notificationCenter);
                } else if (input.getAction() == CommentAction.Pin || input.getAction() == CommentAction.Unpin) {
                    if (rubinoPostCommentObject.getComment_status() != null) {
                        // The broadcast pin state is the opposite of the comment's stored
                        // is_pinned; the comment object itself is not changed.
                        notificationCenter.postNotificationName(NotificationCenter.rubinoPinCommentChanged, rubinoPostCommentObject.getId(), !rubinoPostCommentObject.getComment_status().is_pinned());
                    }
                }
            }

            @Override
            public void onNext(MessangerOutput<PostCommentActionOutput> value) {
                // A response without data reaches neither the notifications nor the listener.
                if (value.data == null)
                    return;

                // For Remove, the response post carries the new comment count: it is broadcast,
                // copied onto the cached post, and the removed comment is dropped from that post's
                // own comments list.
                if (input.getAction() == CommentAction.Remove) {
                    if (value.data.getPost() != null) {
                        notificationCenter.postNotificationName(NotificationCenter.rubinoCommentCountChangeNew, value.data.getPost());
                        updatePostOnDeleteComment(value.data.getPost(), rubinoPostCommentObject);
                    }
                } else if (value.data.getComment() != null) {
                    // For other actions the server's comment decides what is broadcast: its liked
                    // flag and count for like and unlike, its pinned flag for pin and unpin; the
                    // local rubinoPostCommentObject is not updated from it.
                    RubinoPostCommentObject commentObject = value.data.getComment();
                    if (commentObject.getComment_status() != null) {
                        if (input.getAction() == CommentAction.Like || input.getAction() == CommentAction.Unlike) {
                            if (commentObject.getComment_statistics() != null)
                                notificationCenter.postNotificationName(NotificationCenter.rubinoLikeCommentChanged, commentObject.getId(), commentObject.getComment_status().is_liked(), commentObject.getComment_statistics().getLike_count());
                        } else if (input.getAction() == CommentAction.Pin || input.getAction() == CommentAction.Unpin) {
                            notificationCenter.postNotificationName(NotificationCenter.rubinoPinCommentChanged, commentObject.getId(), commentObject.getComment_status().is_pinned());
                        }
                    }
                }

                // The listener is called after the notifications, also for actions that have no
                // branch above.
                if (loadListener != null)
                    loadListener.onDidLoad(value.data);
            }

            @Override
            public void onError(Throwable e) {
                if (loadListener != null) {
                    if (e.getCause() instanceof NoInternetException) {
                        loadListener.onError((Exception) e);
                    } else {
                        loadListener.onError(new Exception(e));
                    }
                }
                // For like and unlike the map entry is removed and the state reverted for any
                // error, server errors included, which differs from the post like path.
                if (input.getAction() == CommentAction.Like || input.getAction() == CommentAction.Unlike) {
                    likeCommentObserverMap.remove(rubinoPostCommentObject.getId());
                    if (rubinoPostCommentObject.getComment_status() != null) {
                        // revert the optimistic like state set in onStart
                        rubinoPostCommentObject.getComment_status().set_liked(!Boolean.TRUE.equals(rubinoPostCommentObject.getComment_status().is_liked()));
                        // The count is corrected only when one exists: if the flip left liked true
                        // it goes up, otherwise down, and the rebuilt like string and the
                        // broadcast use the corrected values.
                        if (rubinoPostCommentObject.getComment_statistics() != null && rubinoPostCommentObject.getComment_statistics().getLike_count() != null) {
                            if (Boolean.TRUE.equals(rubinoPostCommentObject.getComment_status().is_liked())) {
                                rubinoPostCommentObject.getComment_statistics().setLike_count(NumberUtils.incrementIfPossibe(rubinoPostCommentObject.getComment_statistics().getLike_count().intValue()));
                            } else {
                                rubinoPostCommentObject.getComment_statistics().setLike_count(NumberUtils.decrementIfPossibe(rubinoPostCommentObject.getComment_statistics().getLike_count().intValue()));
                            }
                            rubinoPostCommentObject.createLikeCountString();
                            notificationCenter.postNotificationName(NotificationCenter.rubinoLikeCommentChanged, rubinoPostCommentObject.getId(), rubinoPostCommentObject.getComment_status().is_liked(), rubinoPostCommentObject.getComment_statistics().getLike_count());
                        }
                    }
                } else if (input.getAction() == CommentAction.Pin || input.getAction() == CommentAction.Unpin) {
                    if (rubinoPostCommentObject.getComment_status() != null) {
                        notificationCenter.postNotificationName(NotificationCenter.rubinoPinCommentChanged, rubinoPostCommentObject.getId(), !rubinoPostCommentObject.getComment_status().is_pinned());
                    }
                }
            }

            @Override
            public void onComplete() {
                // Only like and unlike requests were stored, so only they are removed here.
                if (input.getAction() == CommentAction.Like || input.getAction() == CommentAction.Unlike) {
                    likeCommentObserverMap.remove(rubinoPostCommentObject.getId());
                }
            }
        });
        // Only like and unlike requests are tracked per comment id, so a pin, unpin or remove
        // never cancels another request.
        if (input.getAction() == CommentAction.Like || input.getAction() == CommentAction.Unlike) {
            likeCommentObserverMap.put(rubinoPostCommentObject.getId(), disposable);
        }
        compositeDisposable.add(disposable);
        return apiRequestRubinoRx.addRequest(disposable);
    }

    /**
     * Nothing is sent without a CompositeDisposable. On success, and only when a listener is
     * given, the new comment count is broadcast and the cached post updated before the listener
     * receives the output with its comment prepared.
     */
    public void addPostComment(
            AddPostCommentInput input,
            CompositeDisposable compositeDisposable,
            ApiRequestRubinoRx apiRequestRubinoRx,
            LoadListener<AddPostCommentOutput> loadListener,
            NotificationCenter notificationCenter
    ) {
        if (compositeDisposable != null)
            compositeDisposable.add(apiRequestRubinoRx.addPostComment(input).subscribeWith(new DisposableObserver<MessangerOutput<AddPostCommentOutput>>() {
                        @Override
                        public void onNext(MessangerOutput<AddPostCommentOutput> addPostCommentOutputMessangerOutput) {
                            if (loadListener == null || addPostCommentOutputMessangerOutput == null || addPostCommentOutputMessangerOutput.data == null)
                                return;
                            notificationCenter.postNotificationName(NotificationCenter.rubinoCommentCountChangeNew, addPostCommentOutputMessangerOutput.data.getPost());
                            // A Main comment passes its rnd, so the local placeholder with that
                            // rnd is swapped for the server's comment; a Reply passes null, so
                            // only the count changes and the reply is not added to the post's own
                            // comments. Other types get the broadcast but no update or callback.
                            if (input.getType() == CommentType.Main) {
                                updatePostOnAddComment(addPostCommentOutputMessangerOutput.data, input.getRnd());
                                loadListener.onDidLoad(makeCommentOutput(addPostCommentOutputMessangerOutput.data, false));
                            } else if (input.getType() == CommentType.Reply) {
                                updatePostOnAddComment(addPostCommentOutputMessangerOutput.data, null);
                                loadListener.onDidLoad(makeCommentOutput(addPostCommentOutputMessangerOutput.data, true));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (loadListener != null) {
                                loadListener.onError(new Exception(e));
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    })
            );
    }

    /**
     * Sends the collaborator action as the viewer profile; the success path calls the listener
     * directly, so it must be non-null, while the error path checks it.
     */
    public void postCollaboratorAction(PostCollaboratorActionInput input, CompositeDisposable compositeDisposable, ApiRequestRubinoRx apiRequestRubinoRx, LoadListener<PostCollaboratorActionOutput> loadListener) {
        if (compositeDisposable != null)
            compositeDisposable.add(apiRequestRubinoRx.postCollaboratorAction(input, profileId).subscribeWith(new DisposableObserver<MessangerOutput<PostCollaboratorActionOutput>>() {
                        @Override
                        public void onNext(MessangerOutput<PostCollaboratorActionOutput> value) {
                            loadListener.onDidLoad(value.data);
                        }

                        @Override
                        public void onError(Throwable e) {
                            if (loadListener != null) {
                                loadListener.onError(new Exception(e));
                            }
                        }

                        @Override
                        public void onComplete() {

                        }
                    })
            );
    }

    /**
     * An empty startId is sent as null, and a count of 0 or less is replaced by 30: count -1 is
     * sent as 30.
     */
    public Observable<RubinoPostList> getFeedDataObservable(
            String startId,
            int count,
            ApiRequestRubinoRx apiRequestRubinoRx) {
        startId = TextUtils.isEmpty(startId) ? null : startId;
        if (count <= 0)
            count = 30;
        GetFeedDataInput input = new GetFeedDataInput(startId, count);
        return apiRequestRubinoRx.getFeedData(input, profileId).map(messangerOutput -> {
            if (messangerOutput == null || messangerOutput.data == null)
                return new RubinoPostList();
            return makeFeedPartsList(messangerOutput.data);
        });
    }

    /**
     * Acts only on a cached post younger than 300000 ms that has statistics; otherwise the
     * response is ignored. output.getPost must be non-null since its id is read first. The
     * server's comment count replaces the cached one and the count span is rebuilt.
     */
    public void updatePostOnAddComment(AddPostCommentOutput output, Integer rnd) {
        PostObject postObject = output.getPost();
        RubinoPostCommentObject comment = output.getComment();
        RubinoNewPostObject rubinoNewPostObject = getFromPostMapIfExist(postObject.getId());
        if (rubinoNewPostObject == null || rubinoNewPostObject.getPost() == null || rubinoNewPostObject.getPost().getPost_statistics() == null) {
            return;
        }
        if (postObject.getPost_statistics() != null && postObject.getPost_statistics().getComment_count() != null) {
            Integer newCommentCount = postObject.getPost_statistics().getComment_count();
            rubinoNewPostObject.getPost().getPost_statistics().setComment_count(newCommentCount);
            rubinoNewPostObject.createCommentCountSpan();
        }

        // With an rnd, the first local comment carrying it is removed, and the loop stops at once
        // so the for-each does not keep iterating a list it has just changed.
        if (rnd != null) {
            for (RubinoPostCommentObject item : rubinoNewPostObject.getMyComments()) {
                if (item.isLocal() && item.getRnd() == rnd) {
                    rubinoNewPostObject.getMyComments().remove(item);
                    break;
                }
            }
        }
        // The server comment is appended only when both it and rnd exist, so replies, which pass a
        // null rnd, are never added here.
        if (comment == null || rnd == null) {
            return;
        }
        rubinoNewPostObject.getMyComments().add(comment);
    }

    /**
     * Prepares the returned comment in place with the account and reply flag and returns the same
     * output object.
     */
    private AddPostCommentOutput makeCommentOutput(AddPostCommentOutput output, boolean isReply) {
        if (output.getComment() != null) {
            output.getComment().setComment(currentAccount);
            output.getComment().setReply(isReply);
        }
        return output;
    }

    /**
     * Same cache and count rules as updatePostOnAddComment. The removed comment matches a list
     * item by rnd when both are local and by id when neither is local, so a local and a server
     * comment never match; only the first match is removed.
     */
    public void updatePostOnDeleteComment(PostObject postObject, RubinoPostCommentObject comment) {
        RubinoNewPostObject rubinoNewPostObject = getFromPostMapIfExist(postObject.getId());
        if (rubinoNewPostObject == null || rubinoNewPostObject.getPost() == null || rubinoNewPostObject.getPost().getPost_statistics() == null) {
            return;
        }
        if (postObject.getPost_statistics() != null && postObject.getPost_statistics().getComment_count() != null) {
            Integer newCommentCount = postObject.getPost_statistics().getComment_count();
            rubinoNewPostObject.getPost().getPost_statistics().setComment_count(newCommentCount);
            rubinoNewPostObject.createCommentCountSpan();
        }
        if (comment == null) {
            return;
        }
        for (RubinoPostCommentObject item : rubinoNewPostObject.getMyComments()) {
            if ((comment.isLocal() && item.isLocal() && comment.getRnd() == item.getRnd()) || (!comment.isLocal() && !item.isLocal() && Objects.equals(item.getId(), comment.getId()))) {
                rubinoNewPostObject.getMyComments().remove(item);
                break;
            }
        }
    }

    /**
     * Does nothing, not even disposing the earlier request, when the comment has no statistics or
     * no like count. Unlike lowers the count through decrementIfPossibe on its int value, every
     * other action raises it, and liked becomes true only for Like.
     */
    public void updateCommentOnLikeUnlikeComment(PostCommentActionInput input, RubinoPostCommentObject comment, NotificationCenter notificationCenter) {
        if (comment.getComment_statistics() == null || comment.getComment_statistics().getLike_count() == null) {
            return;
        }
        if (input.getAction() == CommentAction.Unlike) {
            comment.getComment_statistics().setLike_count(NumberUtils.decrementIfPossibe(comment.getComment_statistics().getLike_count().intValue()));
        } else {
            comment.getComment_statistics().setLike_count(NumberUtils.incrementIfPossibe(comment.getComment_statistics().getLike_count().intValue()));
        }
        comment.createLikeCountString();
        // The liked flag and broadcast happen only when a status object exists; the count change
        // above applies either way.
        if (comment.getComment_status() != null) {
            comment.getComment_status().set_liked(input.getAction() == CommentAction.Like);
            notificationCenter.postNotificationName(NotificationCenter.rubinoLikeCommentChanged,
                    comment.getId(), comment.getComment_status().is_liked(), comment.getComment_statistics().getLike_count());
        }

        // Cancels the previous like request for this comment so only the latest toggle reports
        // back; called from onStart, this runs before the new observer is stored.
        if (likeCommentObserverMap.containsKey(comment.getId()) && likeCommentObserverMap.get(comment.getId()) != null) {
            likeCommentObserverMap.get(comment.getId()).dispose();
        }
    }

    //set up comments and mark replies
    private GetPostCommentsOutput makeCommentList(GetPostCommentsOutput commentObjectOutput, boolean isReply) {
        // Changes the comments in place and returns the same output object; a null output or
        // comment list comes back unchanged.
        if (commentObjectOutput != null && commentObjectOutput.getComments() != null)
            for (int i = 0; i < commentObjectOutput.getComments().size(); i++) {
                commentObjectOutput.getComments().get(i).setComment(currentAccount);
                commentObjectOutput.getComments().get(i).setReply(isReply);
            }
        return commentObjectOutput;
    }

    /**
     * Queues the viewed post, if any, then sends only when forced or when more than 100 posts
     * wait, and not while a batch is outstanding; null with forceSend true flushes without adding.
     * Example: with 100 queued and forceSend false nothing is sent; the 101st post triggers a
     * batch of 100, leaving one queued.
     */
    public void viewFeedPosts(PostIDObject postIDObject, boolean forceSend, ApiRequestRubinoRx apiRequestRubinoRx, CompositeDisposable compositeDisposable) {
        if (postIDObject != null)
            viewFeedDataMap.put(postIDObject.getPost_id(), postIDObject);
        if (viewFeedDataMap.size() == 0 || (!forceSend && viewFeedDataMap.size() <= 100) || isSendingViewFeedPosts)
            return;
        ArrayList<PostIDObject> postIDObjects = new ArrayList<>();
        // Takes up to 100 entries in the map's iteration order, which does not follow the order in
        // which posts were queued.
        for (PostIDObject item : viewFeedDataMap.values()) {
            postIDObjects.add(item);
            if (postIDObjects.size() >= 100)
                break;
        }
        if (postIDObjects.size() == 0)
            return;
        // Set before subscribing and cleared in onNext, onError or on dispose. Ids arriving
        // meanwhile are only queued.
        isSendingViewFeedPosts = true;
        // doOnDispose clears the flag if the request is disposed before finishing, so a disposed
        // batch does not block later sends.
        DisposableObserver<MessangerOutput<ViewFeedDataOutput>> disposable = apiRequestRubinoRx.viewFeedData(new ViewFeedDataInput(postIDObjects), profileId).doOnDispose(() -> isSendingViewFeedPosts = false).subscribeWith(new DisposableObserver<MessangerOutput<ViewFeedDataOutput>>() {
            @Override
            public void onNext(MessangerOutput<ViewFeedDataOutput> value) {
                // Only the ids that were sent leave the queue, so posts queued meanwhile wait for
                // the next batch; on error nothing is removed and the same posts go out again on a
                // later call.
                if (postIDObjects != null)
                    for (PostIDObject postIDObject : postIDObjects) {
                        viewFeedDataMap.remove(postIDObject.getPost_id());
                    }
                isSendingViewFeedPosts = false;
            }

            @Override
            public void onError(Throwable e) {
                isSendingViewFeedPosts = false;
            }

            @Override
            public void onComplete() {

            }
        });

        // The observer is tracked only when the CompositeDisposable exists and is not disposed;
        // otherwise the request still runs untracked.
        if (compositeDisposable != null && !compositeDisposable.isDisposed())
            compositeDisposable.add(disposable);
    }
}
