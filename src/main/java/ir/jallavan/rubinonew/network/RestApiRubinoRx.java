/*
 * Declares the Retrofit endpoints the app uses to call the Rubino service, each a POST whose full
 * address is passed in at call time instead of being fixed in an annotation. Every method except
 * sendFile wraps its typed payload in RubinoBaseInput, and every method decodes the reply into
 * MessangerOutput parameterised with its own output type, so the request and response envelopes
 * are shared by all calls. Retrofit builds the implementation from this interface, and callers
 * choose the URL for each call themselves. The interface keeps no state and enforces no order
 * between calls.
 */
package ir.jallavan.rubinonew.network;

import io.reactivex.Observable;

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
import ir.jallavan.rubinonew.model.api.CloseFriendActionInput;
import ir.jallavan.rubinonew.model.api.CloseFriendActionOutput;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.jallavan.rubinonew.model.api.CreateProfileOutput;
import ir.jallavan.rubinonew.model.api.GetBlockedProfilesInput;
import ir.jallavan.rubinonew.model.api.GetBookmarkedPostsInput;
import ir.jallavan.rubinonew.model.api.GetBoostUrlInput;
import ir.jallavan.rubinonew.model.api.GetBoostUrlOutput;
import ir.jallavan.rubinonew.model.api.GetEventsInput;
import ir.jallavan.rubinonew.model.api.GetEventsOutput;
import ir.jallavan.rubinonew.model.api.GetExplorePostTopicsInput;
import ir.jallavan.rubinonew.model.api.GetExplorePostTopicsOutput;
import ir.jallavan.rubinonew.model.api.GetExplorePostsInput;
import ir.jallavan.rubinonew.model.api.GetExplorePostsOutput;
import ir.jallavan.rubinonew.model.api.GetFeedDataInput;
import ir.jallavan.rubinonew.model.api.GetFeedDataOutput;
import ir.jallavan.rubinonew.model.api.GetMetricsConfigInput;
import ir.jallavan.rubinonew.model.api.GetMetricsConfigOutput;
import ir.jallavan.rubinonew.model.api.GetMyCloseFriendsInput;
import ir.jallavan.rubinonew.model.api.GetMyCloseFriendsOutput;
import ir.jallavan.rubinonew.model.api.GetMyProfileListInput;
import ir.jallavan.rubinonew.model.api.GetMyProfileListOutput;
import ir.jallavan.rubinonew.model.api.GetPostByShareLinkInput;
import ir.jallavan.rubinonew.model.api.GetPostByShareLinkOutput;
import ir.jallavan.rubinonew.model.api.GetPostCommentLikesInput;
import ir.jallavan.rubinonew.model.api.GetPostCommentLikesOutput;
import ir.jallavan.rubinonew.model.api.GetPostCommentsInput;
import ir.jallavan.rubinonew.model.api.GetPostCommentsOutput;
import ir.jallavan.rubinonew.model.api.GetPostLikesInput;
import ir.jallavan.rubinonew.model.api.GetPostsByIdsInput;
import ir.jallavan.rubinonew.model.api.GetPostsByIdsOutput;
import ir.jallavan.rubinonew.model.api.GetPostsOutput;
import ir.jallavan.rubinonew.model.api.GetProfileAdminsInput;
import ir.jallavan.rubinonew.model.api.GetProfileAdminsOutput;
import ir.jallavan.rubinonew.model.api.GetProfileByUsernameInput;
import ir.jallavan.rubinonew.model.api.GetProfileByUsernameOutput;
import ir.jallavan.rubinonew.model.api.GetProfileFollowersInput;
import ir.jallavan.rubinonew.model.api.GetProfileFollowersOutput;
import ir.jallavan.rubinonew.model.api.GetProfileInfoInput;
import ir.jallavan.rubinonew.model.api.GetProfileInfoOutput;
import ir.jallavan.rubinonew.model.api.GetProfilePostsInput;
import ir.jallavan.rubinonew.model.api.GetProfileSettingInput;
import ir.jallavan.rubinonew.model.api.GetProfileSettingOutput;
import ir.jallavan.rubinonew.model.api.GetRelatedPostsInput;
import ir.jallavan.rubinonew.model.api.GetRelatedPostsOutput;
import ir.jallavan.rubinonew.model.api.GetSettingAdminPermissionsInput;
import ir.jallavan.rubinonew.model.api.GetSettingAdminPermissionsOutput;
import ir.jallavan.rubinonew.model.api.GetShareLinkInput;
import ir.jallavan.rubinonew.model.api.GetShareLinkOutput;
import ir.jallavan.rubinonew.model.api.GetSuggestedProfilesInput;
import ir.jallavan.rubinonew.model.api.GetSuggestedProfilesOutput;
import ir.jallavan.rubinonew.model.api.PostActionInput;
import ir.jallavan.rubinonew.model.api.PostActionOutput;
import ir.jallavan.rubinonew.model.api.PostCollaboratorActionInput;
import ir.jallavan.rubinonew.model.api.PostCollaboratorActionOutput;
import ir.jallavan.rubinonew.model.api.PostCommentActionInput;
import ir.jallavan.rubinonew.model.api.PostCommentActionOutput;
import ir.jallavan.rubinonew.model.api.ProfileActionInput;
import ir.jallavan.rubinonew.model.api.ProfileActionOutput;
import ir.jallavan.rubinonew.model.api.ProfileAdminActionInput;
import ir.jallavan.rubinonew.model.api.ProfileAdminActionOutput;
import ir.jallavan.rubinonew.model.api.RemoveProfileInput;
import ir.jallavan.rubinonew.model.api.RemoveProfileOutput;
import ir.jallavan.rubinonew.model.api.ReportRecordInput;
import ir.jallavan.rubinonew.model.api.ReportRecordOutput;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.RubinoBaseInput;
import ir.jallavan.rubinonew.model.api.SearchHashTagInput;
import ir.jallavan.rubinonew.model.api.SearchHashTagOutput;
import ir.jallavan.rubinonew.model.api.SearchLocationInput;
import ir.jallavan.rubinonew.model.api.SearchLocationOutput;
import ir.jallavan.rubinonew.model.api.SearchPostInput;
import ir.jallavan.rubinonew.model.api.SearchProfileInput;
import ir.jallavan.rubinonew.model.api.SearchProfileOutput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.jallavan.rubinonew.model.api.SetPostFeedbackInput;
import ir.jallavan.rubinonew.model.api.SetPostFeedbackOutput;
import ir.jallavan.rubinonew.model.api.SetProfileAdminInput;
import ir.jallavan.rubinonew.model.api.SetProfileAdminOutput;
import ir.jallavan.rubinonew.model.api.SetProfileFeedbackInput;
import ir.jallavan.rubinonew.model.api.SetProfileFeedbackOutput;
import ir.jallavan.rubinonew.model.api.SetProfileSettingInput;
import ir.jallavan.rubinonew.model.api.SettingMessageOwnerActionInput;
import ir.jallavan.rubinonew.model.api.SettingMessageOwnerActionOutput;
import ir.jallavan.rubinonew.model.api.TrackClientMetricsInput;
import ir.jallavan.rubinonew.model.api.TrackClientMetricsOutput;
import ir.jallavan.rubinonew.model.api.UpdatePostInput;
import ir.jallavan.rubinonew.model.api.UpdatePostOutput;
import ir.jallavan.rubinonew.model.api.UpdatePostShareCountInput;
import ir.jallavan.rubinonew.model.api.UpdateProfileInput;
import ir.jallavan.rubinonew.model.api.UpdateProfileOutput;
import ir.jallavan.rubinonew.model.api.ViewFeedDataInput;
import ir.jallavan.rubinonew.model.api.ViewFeedDataOutput;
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
import ir.velsavan.iptv.model.MessangerOutput;

import java.util.HashMap;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Because every method returns an RxJava Observable, the Retrofit instance that creates this
 * interface needs an RxJava 2 call adapter, and its converter must handle both envelopes. With the
 * standard adapter a request is sent only on subscription and once per subscriber, and a non-2xx
 * status or transport failure arrives as onError rather than as an envelope. Retrofit rejects a
 * null url argument when it builds the request.
 */
public interface RestApiRubinoRx {

    /**
     * Even a caller that ignores the returned AddImpressionIdsOutput must subscribe, since under
     * the standard adapter an Observable that is never subscribed sends nothing.
     */
    @POST
    Observable<MessangerOutput<AddImpressionIdsOutput>> addImpressionIds(@Url String url, @Body RubinoBaseInput<AddImpressionIdsInput> input);

    @POST
    Observable<MessangerOutput<AddPostCommentOutput>> addPostComment(@Url String url, @Body RubinoBaseInput<AddPostCommentInput> input);

    /**
     * Decodes into UpdatePostOutput, the same reply type as updatePost and updatePostShareCount,
     * so a field change in that type alters all three decodings.
     */
    @POST
    Observable<MessangerOutput<UpdatePostOutput>> addPostView(@Url String url, @Body RubinoBaseInput<AddPostViewInput> input);

    /**
     * This call, along with addViewStory, deleteStory, getFeedStories, getMyArchivedStories,
     * getStories and getStoryViewers, takes its input and output types from the story model
     * package rather than the main api package.
     */
    @POST
    Observable<MessangerOutput<AddStoryOutput>> addStory(@Url String url, @Body RubinoBaseInput<AddStoryInput> input);

    /**
     * The url can be absolute, in which case it replaces the base URL's scheme and host, or
     * relative, in which case Retrofit resolves it against the base URL.
     */
    @POST
    Observable<MessangerOutput<AddUsageTimeOutput>> addUsageTime(@Url String url, @Body RubinoBaseInput<AddUsageTimeInput> input);

    @POST
    Observable<MessangerOutput<AddViewStoryOutput>> addViewStory(@Url String url, @Body RubinoBaseInput<AddViewStoryInput> input);

    @POST
    Observable<MessangerOutput<CloseFriendActionOutput>> closeFriendAction(@Url String url, @Body RubinoBaseInput<CloseFriendActionInput> input);

    /**
     * Each subscription repeats the POST, so retrying this Observable or sharing it cold among
     * several subscribers can send the create request more than once.
     */
    @POST
    Observable<MessangerOutput<CreateProfileOutput>> createProfile(@Url String url, @Body RubinoBaseInput<CreateProfileInput> input);

    @POST
    Observable<MessangerOutput<DeleteStoryOutput>> deleteStory(@Url String url, @Body RubinoBaseInput<DeleteStoryInput> input);

    /**
     * Decodes with GetPostCommentLikesOutput, the same reply type as getPostCommentLikes and
     * getPostLikes, so any change to that type's fields affects all three calls.
     */
    @POST
    Observable<MessangerOutput<GetPostCommentLikesOutput>> getBlockedProfiles(@Url String url, @Body RubinoBaseInput<GetBlockedProfilesInput> input);

    /**
     * Decodes into GetPostsOutput, which getProfilePosts and searchPost also use, so all three
     * calls depend on one response shape.
     */
    @POST
    Observable<MessangerOutput<GetPostsOutput>> getBookmarkedPosts(@Url String url, @Body RubinoBaseInput<GetBookmarkedPostsInput> input);

    @POST
    Observable<MessangerOutput<GetBoostUrlOutput>> getBoostUrl(@Url String url, @Body RubinoBaseInput<GetBoostUrlInput> input);

    @POST
    Observable<MessangerOutput<GetEventsOutput>> getEvents(@Url String url, @Body RubinoBaseInput<GetEventsInput> input);

    @POST
    Observable<MessangerOutput<GetExplorePostTopicsOutput>> getExplorePostTopics(@Url String url, @Body RubinoBaseInput<GetExplorePostTopicsInput> input);

    @POST
    Observable<MessangerOutput<GetExplorePostsOutput>> getExplorePosts(@Url String url, @Body RubinoBaseInput<GetExplorePostsInput> input);

    @POST
    Observable<MessangerOutput<GetFeedDataOutput>> getFeedData(@Url String url, @Body RubinoBaseInput<GetFeedDataInput> input);

    @POST
    Observable<MessangerOutput<GetFeedStoriesOutput>> getFeedStories(@Url String url, @Body RubinoBaseInput<GetFeedStoriesInput> input);

    /**
     * Uses the SearchLocationInput and SearchLocationOutput pair, so a caller builds a
     * search-location request to use this method.
     */
    @POST
    Observable<MessangerOutput<SearchLocationOutput>> getLocations(@Url String url, @Body RubinoBaseInput<SearchLocationInput> input);

    /**
     * GetMetricsConfigOutput is a separate type from the TrackClientMetricsOutput returned by
     * trackClientMetrics, and nothing in this interface passes one into the other.
     */
    @POST
    Observable<MessangerOutput<GetMetricsConfigOutput>> getMetricsConfig(@Url String url, @Body RubinoBaseInput<GetMetricsConfigInput> input);

    @POST
    Observable<MessangerOutput<GetMyArchivedStoriesOutput>> getMyArchivedStories(@Url String url, @Body RubinoBaseInput<GetMyArchivedStoriesInput> input);

    @POST
    Observable<MessangerOutput<GetMyCloseFriendsOutput>> getMyCloseFriends(@Url String url, @Body RubinoBaseInput<GetMyCloseFriendsInput> input);

    @POST
    Observable<MessangerOutput<GetMyProfileListOutput>> getMyProfileList(@Url String url, @Body RubinoBaseInput<GetMyProfileListInput> input);

    @POST
    Observable<MessangerOutput<GetPostByShareLinkOutput>> getPostByShareLink(@Url String url, @Body RubinoBaseInput<GetPostByShareLinkInput> input);

    /**
     * Shares its output type with getPostLikes and getBlockedProfiles, so the caller must read the
     * envelope's data in the same way for each of them.
     */
    @POST
    Observable<MessangerOutput<GetPostCommentLikesOutput>> getPostCommentLikes(@Url String url, @Body RubinoBaseInput<GetPostCommentLikesInput> input);

    @POST
    Observable<MessangerOutput<GetPostCommentsOutput>> getPostComments(@Url String url, @Body RubinoBaseInput<GetPostCommentsInput> input);

    @POST
    Observable<MessangerOutput<GetPostCommentLikesOutput>> getPostLikes(@Url String url, @Body RubinoBaseInput<GetPostLikesInput> input);

    @POST
    Observable<MessangerOutput<GetPostsByIdsOutput>> getPostsByIds(@Url String url, @Body RubinoBaseInput<GetPostsByIdsInput> input);

    /**
     * Profile admin handling is split across this call, getSettingAdminPermissions,
     * setProfileAdmin and profileAdminAction, and each has its own input and output pair.
     */
    @POST
    Observable<MessangerOutput<GetProfileAdminsOutput>> getProfileAdmins(@Url String url, @Body RubinoBaseInput<GetProfileAdminsInput> input);

    @POST
    Observable<MessangerOutput<GetProfileByUsernameOutput>> getProfileByUsername(@Url String url, @Body RubinoBaseInput<GetProfileByUsernameInput> input);

    @POST
    Observable<MessangerOutput<GetProfileFollowersOutput>> getProfileFollowers(@Url String url, @Body RubinoBaseInput<GetProfileFollowersInput> input);

    @POST
    Observable<MessangerOutput<GetProfileInfoOutput>> getProfileInfo(@Url String url, @Body RubinoBaseInput<GetProfileInfoInput> input);

    /**
     * Returns the same GetPostsOutput as getBookmarkedPosts and searchPost, so one parsing path
     * can serve all three.
     */
    @POST
    Observable<MessangerOutput<GetPostsOutput>> getProfilePosts(@Url String url, @Body RubinoBaseInput<GetProfilePostsInput> input);

    /**
     * Shares GetProfileSettingOutput with setProfileSetting, so the reply to a set can be read
     * with the same code as a get.
     */
    @POST
    Observable<MessangerOutput<GetProfileSettingOutput>> getProfileSetting(@Url String url, @Body RubinoBaseInput<GetProfileSettingInput> input);

    @POST
    Observable<MessangerOutput<GetRelatedPostsOutput>> getRelatedPosts(@Url String url, @Body RubinoBaseInput<GetRelatedPostsInput> input);

    @POST
    Observable<MessangerOutput<GetSettingAdminPermissionsOutput>> getSettingAdminPermissions(@Url String url, @Body RubinoBaseInput<GetSettingAdminPermissionsInput> input);

    @POST
    Observable<MessangerOutput<GetShareLinkOutput>> getShareLink(@Url String url, @Body RubinoBaseInput<GetShareLinkInput> input);

    @POST
    Observable<MessangerOutput<GetStoriesOutput>> getStories(@Url String url, @Body RubinoBaseInput<GetStoriesInput> input);

    @POST
    Observable<MessangerOutput<GetStoryViewersOutput>> getStoryViewers(@Url String url, @Body RubinoBaseInput<GetStoryViewersInput> input);

    @POST
    Observable<MessangerOutput<GetSuggestedProfilesOutput>> getSuggestedProfiles(@Url String url, @Body RubinoBaseInput<GetSuggestedProfilesInput> input);

    /**
     * The method name differs from its model types, SettingMessageOwnerActionInput and
     * SettingMessageOwnerActionOutput. When tracing this call, search for those types as well as
     * the method name.
     */
    @POST
    Observable<MessangerOutput<SettingMessageOwnerActionOutput>> messageReceiverAction(@Url String url, @Body RubinoBaseInput<SettingMessageOwnerActionInput> input);

    @POST
    Observable<MessangerOutput<PostActionOutput>> postAction(@Url String url, @Body RubinoBaseInput<PostActionInput> input);

    @POST
    Observable<MessangerOutput<PostCollaboratorActionOutput>> postCollaboratorAction(@Url String url, @Body RubinoBaseInput<PostCollaboratorActionInput> input);

    @POST
    Observable<MessangerOutput<PostCommentActionOutput>> postCommentAction(@Url String url, @Body RubinoBaseInput<PostCommentActionInput> input);

    @POST
    Observable<MessangerOutput<ProfileActionOutput>> profileAction(@Url String url, @Body RubinoBaseInput<ProfileActionInput> input);

    @POST
    Observable<MessangerOutput<ProfileAdminActionOutput>> profileAdminAction(@Url String url, @Body RubinoBaseInput<ProfileAdminActionInput> input);

    @POST
    Observable<MessangerOutput<RemoveProfileOutput>> removeProfile(@Url String url, @Body RubinoBaseInput<RemoveProfileInput> input);

    @POST
    Observable<MessangerOutput<ReportRecordOutput>> reportRecord(@Url String url, @Body RubinoBaseInput<ReportRecordInput> input);

    /**
     * Sends the normal RubinoBaseInput envelope through the converter, unlike sendFile, which
     * posts a raw body with caller-supplied headers.
     */
    @POST
    Observable<MessangerOutput<RequestSendFileOutput>> requestSendFile(@Url String url, @Body RubinoBaseInput<RequestSendFileInput> input);

    /**
     * The Java method name is never sent to the server. As with every method here, only the url
     * argument and the body decide what is called, so renaming the method changes nothing on the
     * wire.
     */
    @POST
    Observable<MessangerOutput<AddPostOutput>> rubinoAddPost(@Url String url, @Body RubinoBaseInput<AddPostInput> input);

    @POST
    Observable<MessangerOutput<SearchHashTagOutput>> searchHashTag(@Url String url, @Body RubinoBaseInput<SearchHashTagInput> input);

    /**
     * Search results arrive as GetPostsOutput, not as a search-specific type.
     */
    @POST
    Observable<MessangerOutput<GetPostsOutput>> searchPost(@Url String url, @Body RubinoBaseInput<SearchPostInput> input);

    @POST
    Observable<MessangerOutput<SearchProfileOutput>> searchProfile(@Url String url, @Body RubinoBaseInput<SearchProfileInput> input);

    /**
     * The only method that does not use RubinoBaseInput. The RequestBody is written as-is without
     * the converter, so the caller sets its media type and contents, and each HashMap entry
     * becomes a request header. Retrofit rejects a null map or a null key or value. The reply
     * still goes through the converter as MessangerOutput of SendFileOutput.
     */
    @POST
    Observable<MessangerOutput<SendFileOutput>> sendFile(@Url String url, @Body RequestBody body, @HeaderMap HashMap<String, String> headers);

    @POST
    Observable<MessangerOutput<SetPostFeedbackOutput>> setPostfeedback(@Url String url, @Body RubinoBaseInput<SetPostFeedbackInput> input);

    @POST
    Observable<MessangerOutput<SetProfileAdminOutput>> setProfileAdmin(@Url String url, @Body RubinoBaseInput<SetProfileAdminInput> input);

    @POST
    Observable<MessangerOutput<SetProfileFeedbackOutput>> setProfileFeedback(@Url String url, @Body RubinoBaseInput<SetProfileFeedbackInput> input);

    /**
     * Decodes its reply as GetProfileSettingOutput, the same type getProfileSetting returns, not a
     * type specific to setting.
     */
    @POST
    Observable<MessangerOutput<GetProfileSettingOutput>> setProfileSetting(@Url String url, @Body RubinoBaseInput<SetProfileSettingInput> input);

    @POST
    Observable<MessangerOutput<TrackClientMetricsOutput>> trackClientMetrics(@Url String url, @Body RubinoBaseInput<TrackClientMetricsInput> input);

    /**
     * Shares UpdatePostOutput with addPostView and updatePostShareCount, so the three calls return
     * replies of the same shape.
     */
    @POST
    Observable<MessangerOutput<UpdatePostOutput>> updatePost(@Url String url, @Body RubinoBaseInput<UpdatePostInput> input);

    /**
     * Like every non-file call, a second subscription sends a second request, so re-subscribing
     * here posts the share-count update again.
     */
    @POST
    Observable<MessangerOutput<UpdatePostOutput>> updatePostShareCount(@Url String url, @Body RubinoBaseInput<UpdatePostShareCountInput> input);

    @POST
    Observable<MessangerOutput<UpdateProfileOutput>> updateProfile(@Url String url, @Body RubinoBaseInput<UpdateProfileInput> input);

    /**
     * Nothing in this interface links this call to getFeedData, so any ordering between fetching
     * feed data and reporting it as viewed is up to the caller.
     */
    @POST
    Observable<MessangerOutput<ViewFeedDataOutput>> viewFeedData(@Url String url, @Body RubinoBaseInput<ViewFeedDataInput> input);
}
