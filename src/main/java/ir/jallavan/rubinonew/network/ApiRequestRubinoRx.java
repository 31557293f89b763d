/*
 * Sends the calls of a remote JSON API through Retrofit, OkHttp and RxJava 2, and post-processes
 * the replies. Each endpoint method wraps its input in a RubinoBaseInput envelope that carries
 * auth, a profile id, the method name and a background flag, and calls makeDataEnc. It then chains
 * scheduling, the V5 decryptor and a retry helper, and for most endpoints also
 * addServerErrorHandler, which raises ApiServerException on any non-OK status after handling
 * client messages, toasts, alerts and auth reset. Every HTTP call passes through the interCeptor
 * field, which stores successful cacheable replies in CacheDatabaseHelper and serves unexpired
 * entries while the device is offline. getInstance keeps one instance per account index, from 0 to
 * 2, and loads auth lazily from preferences.
 */
package ir.jallavan.rubinonew.network;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import syviRel.utilites.AppFavorUtils;

import app.rbmain.a.R;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import ir.jallavan.rubinonew.SendPostHelperNew;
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
import ir.velsavan.iptv.apiIPTV.FaildRequestHandler;
import ir.velsavan.iptv.apiMessanger.ApiServerException;
import ir.velsavan.iptv.apiMessanger.HttpLoggingMessanger;
import ir.velsavan.iptv.apiMessanger.NoInternetException;
import ir.velsavan.iptv.apiMessanger.RxHelper;
import ir.velsavan.iptv.appUpdate.UpdateUtils;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.helper.CacheDatabaseHelper;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.messanger.DataCenterManager;
import ir.velsavan.iptv.model.ApiCacheObject;
import ir.velsavan.iptv.model.DataOutputV5;
import ir.velsavan.iptv.model.Link;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.BaseController;
import org.melriria.messenger.UserConfig;
import org.melriria.messenger.Utilities;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Per-account request gateway; currentAccount from BaseController selects the preferences, API
 * cache database and SendPostHelperNew used for that account.
 */
public class ApiRequestRubinoRx extends BaseController {

    /**
     * Shared by all instances; every endpoint chain takes at least one scheduler or retry
     * transformer from it.
     */
    static RxHelper rxHelper = new RxHelper();

    public static int counter = 0;
    /**
     * Unique ids of client_show_message payloads already acted on. The set is static, so a message
     * handled for one account is also suppressed for the others, and it is guarded by
     * synchronizing on the set itself.
     */
    static Set<String> showedClientMessagesIds = new HashSet<>();
    /**
     * One slot per account index, so getInstance accepts only 0, 1 or 2; any other index fails
     * with ArrayIndexOutOfBoundsException.
     */
    private static final ApiRequestRubinoRx[] Instance = new ApiRequestRubinoRx[3];

    /**
     * Main service with a 20 s connect timeout and 25 s read and write timeouts. setRestApiService
     * replaces it, but observables already built keep the service they were created from,
     * including across retries.
     */
    RestApiRubinoRx restApiService;
    /**
     * Same interceptors as restApiService, with a 60 s write timeout and a 90 s cap on the whole
     * call; only sendFile uses it.
     */
    RestApiRubinoRx fileUploadApiService;
    /**
     * Set in the constructor. The interceptor uses it as the charset when a JSON body names none,
     * and for non-JSON bodies when decoding response text for the cache.
     */
    private Charset UTF8 = null;
    /**
     * Session token copied into each envelope and handed to the decryptor. Empty means not loaded;
     * while it is empty, getInstance refills it from preferences.
     */
    public String auth = "";
    long debugDelay = 3;
    /**
     * Time in ms of the last service rebuild; increaseApiServerIfNeeded compares against it to
     * allow at most one rebuild per 3 s.
     */
    private long lastTimeIncreased = 0;

    /**
     * Starts at 1, so no issued id is 0 or negative; cancelRequest and removeOnDone ignore ids
     * below 1, which lets 0 mark an unset id.
     */
    private final AtomicInteger networkReqNumber = new AtomicInteger(1);
    /**
     * Observers registered through addRequest, keyed by id. It is concurrent, so clear can walk
     * the keys while cancelRequest removes them.
     */
    private final Map<Integer, DisposableObserver> requestMap = new ConcurrentHashMap<>();

    /**
     * Outcome of the signature check: null until a check reads the signature, then fixed for the
     * life of the instance.
     */
    Boolean isSignOk = null;
    /**
     * Application interceptor that runs for every call on both clients. It adds the JSON content
     * type, stops the call when the signature check fails and rotates the server on failure. It
     * also writes successful cacheable replies to the API cache and, when offline, answers from
     * that cache.
     */
    Interceptor interCeptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // The header is added before chain.proceed, and because this interceptor comes first,
            // the logging interceptor also sees it.
            Request.Builder builder = chain.request().newBuilder();

            Request request = builder
                    .addHeader("Content-Type", "application/json")
                    .build();
            int applicationCode = ApplicationLoader.applicationContext.getApplicationInfo().flags;

            // a build with an unknown signature behaves as if the server never answers
            if (!isSigntureOk()) {
                throw new SocketTimeoutException();
            }

            // The app version forms part of the cache key, so entries written by one version are
            // never read back by another.
            String versionName = UpdateUtils.getAppVersion(ApplicationLoader.applicationContext);
            // The body is copied into a local buffer so its text can serve as the cache key; the
            // request itself still goes out through chain.proceed.
            Buffer requestBuffer = new Buffer();
            if (request.body() != null) {
                request.body().writeTo(requestBuffer);
            }

            // Defaults to the UTF-8 field; it is replaced below only for JSON bodies that declare
            // their own charset.
            Charset charset = UTF8;
            MediaType contentType = request.body() != null ? request.body().contentType() : null;
            String url = request.url().toString();
            // Starts empty, so a request without a body or with a non-JSON body still has a
            // non-null key. All such requests share one key per app version.
            String urlBody = "";
            // Matches only the subtype json, for example application/json or application/json;
            // charset=utf-8. charset(UTF8) returns the declared charset or UTF-8 when none is
            // given.
            if (contentType != null && contentType.subtype() != null && contentType.subtype().equals("json")) {
                charset = contentType.charset(UTF8);
                urlBody = requestBuffer.readString(charset);
            }
            // Decided from the URL alone before the call, since canCache reads nothing else.
            boolean canCache = canCache(url);

            // A transport failure is held instead of thrown, so the offline cache fallback below
            // still gets a chance to answer.
            IOException exception = null;
            Response response = null;
            ApiCacheObject cacheObject = null;

            try {
                // Continues into the logging interceptor, Stetho and the network; an IOException
                // from any of them is captured here.
                response = chain.proceed(request);
            } catch (IOException e) {
                exception = e;
            }

            // A thrown IOException and any non-2xx status both count as failure and may rotate the
            // server, at most once every 3 s.
            if (response == null || !response.isSuccessful()) {
                increaseApiServerIfNeeded();
            }

            //prepare for cache
            if (response != null && response.isSuccessful()) {
                // Only successful replies to cacheable URLs are stored; other successful replies
                // are returned without touching the cache.
                if (canCache) {
                    // Reading the body directly would consume it before Retrofit could convert it,
                    // so the bytes are first pulled into the source's buffer.
                    BufferedSource source = response.body().source();
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    // The clone is read here, leaving the original buffer full and unread for the
                    // caller.
                    Buffer buffer = source.buffer().clone();
                    String bodyStr = buffer.readString(charset);
                    // The expiry, in seconds, is taken first from the reply's own cache field. A
                    // body that does not parse as MessangerOutput leaves it null.
                    String cacheTime = null;
                    try {
                        cacheTime = ApplicationLoader.getGson().fromJson(bodyStr, MessangerOutput.class).cache;
                    } catch (Exception e) {

                    }
                    // Fallback source: a cacheTime key in the request body text. getFeedData and
                    // getExplorePosts set cacheTime on their envelopes for a first page.
                    if (cacheTime == null) {
                        if (urlBody != null && urlBody.contains("cacheTime")) {
                            try {
                                JSONObject jsonObject = new JSONObject(urlBody);
                                cacheTime = jsonObject.getString("cacheTime");
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }

                    // With neither source giving a value, nothing is stored and the response is
                    // returned as is.
                    if (cacheTime != null) {
                        Long expiredTime = 0L;
                        // A value that is not a whole number leaves expiredTime at 0, so the entry
                        // is stored already expiring at the current time.
                        try {
                            expiredTime = Long.parseLong(cacheTime);
                        } catch (Exception e) {

                        }
                        // Converts seconds to an absolute time in ms: cacheTime "600" at a current
                        // time of 1,000,000 ms gives 1,000,000 + 600 × 1000 = 1,600,000 ms.
                        expiredTime = System.currentTimeMillis() + (expiredTime * 1000);
                        // The key is the fixed "-", the request body text and the app version; the
                        // value is the raw response text with its expiry.
                        cacheObject = new ApiCacheObject("-", urlBody, versionName, bodyStr, expiredTime);
                        CacheDatabaseHelper.getInstance(currentAccount).addOrUpdateApiCache(cacheObject);
                    }
                }

                // Every successful response returns here, cached or not, so everything below runs
                // only after a failure.
                return response;
            }

            //Startcachefordown
            boolean isServerErrorThrown = false;
            // A 5xx reply without a transport error is turned into an IOException carrying the
            // error body. Reading it with string() consumes that body. Marking it as a server
            // error keeps the cache fallback out, since the server was reachable.
            if (response != null && exception == null) {
                int responseCode = response.code(); // HTTP status code
                if (responseCode >= 500 && responseCode < 600) {
                    isServerErrorThrown = true;
                    String error = response.body() != null ? response.body().string() : "Null Error Body";
                    exception = new IOException(error);
                }
            }

            // The cache is consulted only when the device reports no connection and no 5xx
            // occurred; a lookup error leaves cacheObject null.
            if (!isServerErrorThrown && FaildRequestHandler.isConnectedToInternet(ApplicationLoader.applicationActivity) == false) {
                try {
                    cacheObject = CacheDatabaseHelper.getInstance(currentAccount).getApiCache("-", urlBody, versionName);
                } catch (Exception e) {

                }
            }

            // An offline hit must have output and an expiry still in the future. For example, an
            // entry with expiredTime 1,600,000 is served at 1,500,000 ms but not at 1,700,000 ms.
            if (!isServerErrorThrown && FaildRequestHandler.isConnectedToInternet(ApplicationLoader.applicationActivity) == false && cacheObject != null && cacheObject.output != null && cacheObject.expiredTime > System.currentTimeMillis()) {
                String output = cacheObject.output;
                Response.Builder builder1 = new Response.Builder();
                // With no charset in the media type, OkHttp 3 encodes the cached text as UTF-8.
                ResponseBody body = ResponseBody.create(MediaType.parse("application/json"), output);
                // A synthetic 200 reply tagged with a fromCache header lets callers tell it apart
                // from a network reply; the logger and the network never see it.
                Response build1 = builder1.request(request)
                        .protocol(Protocol.HTTP_2)
                        .message("")
                        .code(200)
                        .body(body)
                        .addHeader("fromCache", "")
                        .build();
                return build1;
            }
            //endcachefordown
            if (FaildRequestHandler.isConnectedToInternet(ApplicationLoader.applicationActivity) == false) {
                // Offline without a usable cache entry always ends in NoInternetException, even
                // after a 5xx or a transport error.
                throw new NoInternetException("No internet connection. Please check your network.");
            }
            // Online, a held transport or 5xx error is rethrown. Otherwise the response is a
            // non-2xx reply outside 5xx, such as a 404, and it goes on to Retrofit.
            if (exception != null) throw exception;
            return response;
        }
    };

    /**
     * A URL is cacheable unless it contains the API URL that DataCenterManager reports; an unset
     * (empty) one, which every URL contains, excludes none.
     */
    boolean canCache(String url) {
        String apiUrl = DataCenterManager.getInstance().getApiUrl();
        return apiUrl.isEmpty() || !url.contains(apiUrl);
    }

    /**
     * Reads the first signing certificate of the installed package, hashes its char string with
     * Utilities.MD5 and compares the hash with three fixed values.
     * ApplicationLoader.applicationActivity must be set for the read to succeed.
     */
    private boolean isSigntureOk() {
        if (isSignOk != null) {
            return isSignOk;
        }
        // stays true when the signature cannot be read; only a successful check is cached
        boolean signOk = true;
        try {
            PackageInfo packageInfo = ApplicationLoader.applicationActivity.getPackageManager().getPackageInfo(ApplicationLoader.applicationActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = packageInfo.signatures;
            String sign = Utilities.MD5(signatures[0].toCharsString());
            // A match and a mismatch are both stored in isSignOk, so after a mismatch every later
            // request on this instance fails in the interceptor.
            signOk = isSignOk = "e2f5cf10c6c6b7dde85985d87e9fe79e".equals(sign)
                    || "f7921b1cc89cfac2a2a6a6632c2a79d8".equals(sign)
                    || "a72d9d8f04402d8ac4c54534c26c8234".equals(sign);
        } catch (Exception e) {

        }
        return signOk;
    }

    /**
     * Resets the instance for its account: it optionally drops auth, clears the account's
     * SendPostHelperNew and disposes every observer registered through addRequest.
     */
    public void clear(boolean clearAuth) {
        if(clearAuth) {
            this.auth = "";
        }
        SendPostHelperNew.getInstance(currentAccount).clear();
        // Walking the live key set while cancelRequest removes keys is allowed because requestMap
        // is a ConcurrentHashMap. The final clear also drops entries added in the meantime,
        // without disposing them.
        Set<Integer> keys = requestMap.keySet();
        for ( Integer key : keys){
            cancelRequest(key);
        }
        requestMap.clear();
    }

    /**
     * Registers an observer so that clear or cancelRequest can dispose it later. The returned id,
     * counting up from 1, is the handle for cancelRequest and removeOnDone.
     */
    public int addRequest(DisposableObserver observer) {
        int id = networkReqNumber.getAndIncrement();
        requestMap.put(id, observer);
        return id;
    }

    /**
     * Disposes the observer if it is still live and forgets it; unknown ids and ids below 1 are
     * ignored.
     */
    public void cancelRequest(int id) {
        if (id > 0) {
            DisposableObserver observer = requestMap.get(id);
            if (observer != null) {
                if (!observer.isDisposed())
                    observer.dispose();
                requestMap.remove(id);
            }
        }
    }

    /**
     * Forgets the observer without disposing it, for requests that have already ended; unknown ids
     * and ids below 1 are ignored.
     */
    public void removeOnDone(int id) {
        if (id > 0) {
            DisposableObserver observer = requestMap.get(id);
            if (observer != null) {
                requestMap.remove(id);
            }
        }
    }

    /**
     * Rotation index into getApiUrls. increaseApiServerIfNeeded increments it, and getCurrentUrl
     * reads it modulo the URL count.
     */
    public int apiCounter = 0;

    public ApiRequestRubinoRx(int currentAccount) {
        super(currentAccount);
        // UTF8 must be set before setRestApiService, so the interceptor has a charset by the time
        // any request runs. StandardCharsets is used only on API 19 and later.
        UTF8 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? StandardCharsets.UTF_8 : Charset.forName("UTF-8");
        setRestApiService();
    }


    /**
     * Builds both Retrofit services from scratch against getCurrentUrl. It runs from the
     * constructor and again on each throttled server rotation.
     */
    public void setRestApiService() {
        // Logs through MyLog under a tag that includes the account's user guid; full bodies are
        // logged only when MyLog.isDebugAble is set.
        HttpLoggingMessanger httpLoggingInterceptor = new HttpLoggingMessanger(currentAccount, new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                MyLog.e("LogAPIRubino" + " network " + AppPreferences.getInstance(currentAccount).getMyUserGuid(),message);
            }
        });
        if (MyLog.isDebugAble) {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        } else {
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        }

        // Order matters here. interCeptor runs first, so the logger sees the header it adds and
        // never sees replies it serves from cache; Stetho sits at the network level.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interCeptor)
                .addInterceptor(httpLoggingInterceptor)
                .addNetworkInterceptor(new StethoInterceptor())
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .build();


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getCurrentUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build();
        this.restApiService = retrofit.create(RestApiRubinoRx.class);

        // newBuilder keeps the first client's interceptors and connection pool, raising only the
        // write timeout and adding a 90 s limit on the whole call.
        OkHttpClient client2 = client.newBuilder()
                .writeTimeout(60L, TimeUnit.SECONDS)
                .callTimeout(90L, TimeUnit.SECONDS)
                .build();
        Retrofit retrofit2 = new Retrofit.Builder()
                .baseUrl(getCurrentUrl())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client2)
                .build();
        this.fileUploadApiService = retrofit2.create(RestApiRubinoRx.class);
    }

    /**
     * Creates the instance for an account index once, using double-checked creation under the
     * class lock. On every call it then refills auth from preferences while auth is empty, so a
     * token cleared by INVALID_AUTH or clear(true) is reloaded on the next getInstance.
     */
    public static ApiRequestRubinoRx getInstance(int num) {
        ApiRequestRubinoRx localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (ApiRequestRubinoRx.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new ApiRequestRubinoRx(num);
                }
            }
        }
        if (localInstance.auth.length() == 0) {
            localInstance.auth = localInstance.getAppPreferences().getAuth();
        }
        return localInstance;
    }


    /**
     * Transformer that calls makeDataV5 in place on each MessangerOutput emission, using the
     * TypeToken that describes the DataOutputV5 payload; other emissions pass through unchanged.
     */
    public <T> ObservableTransformer<T, T> addDecryptorV5(TypeToken token, String auth) {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> source) {
                // The auth used is the value captured when the endpoint method ran, not the
                // field's value at the time of emission.
                return source.map(new Function<T, T>() {
                    @Override
                    public T apply(T t) throws Exception {
                        if (t instanceof MessangerOutput) {
                            ((MessangerOutput) t).makeDataV5(token, auth);
                        }
                        return t;
                    }
                });
            }
        };
    }

    /**
     * Transformer that runs handlingOnResponse on each MessangerOutput. Its ApiServerException
     * becomes onError for the subscriber, and because it is composed after the retry transformers,
     * that error is not retried.
     */
    public <T> ObservableTransformer<T, T> addServerErrorHandler() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> observable) {
                return observable.map(new Function<T, T>() {
                    @Override
                    public T apply(T t) throws Exception {

                        if (t instanceof MessangerOutput) {
                            handlingOnResponse((MessangerOutput) t);
                        }
                        return t;
                    }
                });
            }
        };
    }



    /**
     * Opens the link of a server-sent client_show_message on the main thread after 500 ms. A
     * message with a non-empty unique_id is acted on at most once per process; a message without
     * an id is opened every time it arrives.
     */
    public void handleClientShowMessage(MessangerOutput messangerOutput) {
        if (messangerOutput == null || messangerOutput.client_show_message == null) {
            return;
        }
        try {
            if (messangerOutput.client_show_message.unique_id != null && !messangerOutput.client_show_message.unique_id.isEmpty()) {
                synchronized (showedClientMessagesIds) {
                    // The id is recorded before the link opens, so a failure inside onLinkClick
                    // does not lead to a second attempt.
                    if (!showedClientMessagesIds.add(messangerOutput.client_show_message.unique_id)) {
                        return;
                    }
                }
            }

            // Subscribed at once; delay waits on RxJava's computation scheduler and then hops to
            // the main thread, and any error there is dropped.
            DisposableObserver observer = Observable.just(0)
                    .delay(500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Integer>() {
                        @Override
                        public void onNext(Integer integer) {
                            try {
                                MainClickHandler mainClickHandler = new MainClickHandler();
                                mainClickHandler.onLinkClick(messangerOutput.client_show_message.link);
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });

            // Adding the observer to the activity's composite ties its disposal to the activity.
            // With no activity, the delayed task still runs, untracked.
            if (ApplicationLoader.applicationActivity != null) {
                ApplicationLoader.applicationActivity.mainCompositeDisposable.add(observer);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Shows a client_toast_message as a custom snack on the main thread after 100 ms. Messages
     * without text are ignored, and unlike show messages, toasts are not de-duplicated.
     */
    public void handleClientToastMessage(MessangerOutput messangerOutput) {
        if (messangerOutput == null || messangerOutput.client_toast_message == null || messangerOutput.client_toast_message.message == null) {
            return;
        }
        try {
            DisposableObserver observer = Observable.just(0)
                    .delay(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableObserver<Integer>() {
                        @Override
                        public void onNext(Integer integer) {
                            try {
                                // The duration is in seconds, so 3 becomes 3000 ms; 0 or a
                                // negative value falls back to 500 ms.
                                ToastiLikeSnack.showMessageCustomUi(messangerOutput.client_toast_message.message, R.drawable.ic_vod_info_circle, messangerOutput.client_toast_message.duration > 0 ? messangerOutput.client_toast_message.duration * 1000 : 500);
                            } catch (Exception e) {

                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
            if (ApplicationLoader.applicationActivity != null) {
                ApplicationLoader.applicationActivity.mainCompositeDisposable.add(observer);
            }
        } catch (Exception e) {

        }

    }




    /**
     * Maps an error reply to a UI reaction by status and status_det. Only the first matching
     * branch runs, and any other combination produces no UI action.
     */
    public void handleErrors(MessangerOutput messangerOutput) {
        if (messangerOutput == null) {
            return;
        }
        // The alert statuses need message_data; the alert is wrapped in a Link of type alert and
        // opened on the last fragment.
        if (messangerOutput.message_data != null && (messangerOutput.status == MessangerOutput.EnumStatus.ERROR_MESSAGE_IGN || messangerOutput.status == MessangerOutput.EnumStatus.ERROR_MESSAGE_TRY)) {
            try {
                // Checked before scheduling; onNext reads applicationActivity again on the main
                // thread.
                if (ApplicationLoader.applicationActivity != null) {
                    Link link = new Link();
                    link.type = Link.LinkTypeEnum.alert;
                    link.alert_data = messangerOutput.message_data;

                    Observable.just(0)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new DisposableObserver<Integer>() {
                                @Override
                                public void onNext(Integer integer) {
                                    MainClickHandler mainClickHandler = new MainClickHandler();
                                    mainClickHandler.onLinkClick(ApplicationLoader.applicationActivity.getLastFragment(), link);
                                }

                                @Override
                                public void onError(Throwable e) {

                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }
            } catch (Exception e) {

            }
        } else if (messangerOutput != null && messangerOutput.status == MessangerOutput.EnumStatus.ERROR_GENERIC && messangerOutput.status_det == MessangerOutput.EnumStatusDet.TOO_REQUESTS) {
            // Rate limiting shows a fixed long toast on the main thread; this subscription is not
            // added to any composite.
            Observable.just(0)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new DisposableObserver<Integer>() {
                        @Override
                        public void onNext(Integer integer) {
                            ToastiLikeSnack.showL(ApplicationLoader.applicationActivity, "استفاده بیش از حد مجاز");
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else if (messangerOutput != null && messangerOutput.status == MessangerOutput.EnumStatus.ERROR_ACTION && messangerOutput.status_det == MessangerOutput.EnumStatusDet.NOT_REGISTERED) {
            // nothing is done for an unregistered user
        } else if (messangerOutput != null && messangerOutput.status == MessangerOutput.EnumStatus.ERROR_ACTION && messangerOutput.status_det == MessangerOutput.EnumStatusDet.USERNAME_NOT_EXIST) {
            // A missing username opens the username setup screen through getRubinoController on
            // the UI thread.
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    getRubinoController().showRubinoSetUsernameActivity();
                }
            });
        } else if (messangerOutput != null && messangerOutput.status == MessangerOutput.EnumStatus.ERROR_ACTION && messangerOutput.status_det == MessangerOutput.EnumStatusDet.INVALID_AUTH) {
            // Notifies the core class and clears auth here, so the next getInstance reloads the
            // token from preferences.
            getCoreMainClass().onInvalidAuth();
            this.auth = "";
        }
    }

    /**
     * Runs for every reply that passes through addServerErrorHandler. Show and toast messages are
     * handled first, even on OK replies. Any non-OK status then triggers a throttled server
     * rotation, the UI reaction from handleErrors and an ApiServerException carrying status and
     * status_det.
     */
    private void handlingOnResponse(MessangerOutput messangerOutput) throws ApiServerException {
        handleClientShowMessage(messangerOutput);
        handleClientToastMessage(messangerOutput);
        if (messangerOutput == null || messangerOutput.status != MessangerOutput.EnumStatus.OK) {
            increaseApiServerIfNeeded();
            handleErrors(messangerOutput);
            throw new ApiServerException(messangerOutput.status, messangerOutput.status_det);
        }
    }

    /**
     * Throttled rotation. A call more than 3000 ms after the last rotation increments apiCounter
     * and rebuilds both services; with lastTimeIncreased starting at 0, the first failure always
     * rotates. For example, calls at 10,000 and 11,500 ms rotate once, and a third at 13,100 ms
     * rotates again.
     */
    private void increaseApiServerIfNeeded() {
        long timeDiff = System.currentTimeMillis() - lastTimeIncreased;
        if (timeDiff > 3000) {
            lastTimeIncreased = System.currentTimeMillis();
            apiCounter++;
            setRestApiService();
        }
    }

    /**
     * apiCounter modulo the list size picks the URL. The list holds one entry, so apiCounter 5
     * gives 5 % 1 = 0, and a rebuild targets the same URL.
     */
    private String getCurrentUrl() {
        int currentIndex = apiCounter % getApiUrls().size();
        return getApiUrls().get(currentIndex);
    }

    /**
     * Builds a fresh list on every call; the order of entries sets the rotation order.
     */
    private ArrayList<String> getApiUrls() {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(AppFavorUtils.rubinoUrlNew);
        return urls;
    }

    /**
     * Becomes the is_background flag. It is true unless the user config is loaded, this account is
     * the selected one and an activity exists in the foreground.
     */
    private boolean getIsBackGround(){
        if(!UserConfig.getInstance(currentAccount).isConfigLoaded() || currentAccount != UserConfig.selectedAccount || ApplicationLoader.applicationActivity == null || ApplicationLoader.applicationActivity.isInBackGround){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Shape shared by the endpoints: an envelope with auth and a profile id, then data holding the
     * method name, input and background flag, then makeDataEnc once data is complete. Here the
     * profile id is taken from the input and cleared on the caller's object, so it travels only in
     * the envelope.
     */
    public Observable<MessangerOutput<AddPostOutput>> addPost(AddPostInput addPostInput) {

        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, addPostInput.getProfile_id());
        addPostInput.setProfile_id(null);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "addPost";
        rubinoBaseInput.data.input = addPostInput;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        // The URL is read once, when the method runs. Auth, is_background and URL stay fixed for
        // the observable's lifetime, including retries.
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<AddPostOutput>> observable = restApiService.rubinoAddPost(currentUrl, rubinoBaseInput);

        // Composition order is schedulers, then decryption, then retry, then the error handler. A
        // decryption failure therefore lies upstream of the retry, while an ApiServerException
        // does not.
        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<AddPostOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());

    }

    /**
     * Unlike addPost, the profile id arrives as a separate argument and the input object is left
     * unchanged. The service method is setPostfeedback, spelled as it stands.
     */
    public Observable<MessangerOutput<SetPostFeedbackOutput>> setPostFeedback(SetPostFeedbackInput input, String profile_id) {

        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "setPostFeedback";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<SetPostFeedbackOutput>> observable = restApiService.setPostfeedback(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<SetPostFeedbackOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());

    }

    /**
     * Sends method reportRecord for the given profile. A non-OK reply reaches the subscriber as
     * ApiServerException, after any client message, toast or alert has been scheduled.
     */
    public Observable<MessangerOutput<ReportRecordOutput>> reportRecord(ReportRecordInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "reportRecord";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();

        Observable<MessangerOutput<ReportRecordOutput>> observable = restApiService.reportRecord(currentUrl, rubinoBaseInput);
        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<ReportRecordOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }

    /**
     * Sends method deleteStory; the TypeToken names DeleteStoryOutput, matching the declared
     * return type.
     */
    public Observable<MessangerOutput<DeleteStoryOutput>> deleteStory(DeleteStoryInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "deleteStory";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<DeleteStoryOutput>> deleteStoryObservable = restApiService.deleteStory(currentUrl, rubinoBaseInput);

        deleteStoryObservable = deleteStoryObservable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<DeleteStoryOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return deleteStoryObservable.compose(addServerErrorHandler());
    }

    /**
     * Sends method addViewStory. A non-OK reply still rotates the server and may raise alerts
     * through handlingOnResponse, like any endpoint that has the error handler.
     */
    public Observable<MessangerOutput<AddViewStoryOutput>> addViewStory(AddViewStoryInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "addViewStory";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<AddViewStoryOutput>> seenStoryObservable = restApiService.addViewStory(currentUrl, rubinoBaseInput);

        seenStoryObservable = seenStoryObservable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<AddViewStoryOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return seenStoryObservable.compose(addServerErrorHandler());

    }

    /**
     * Sends method getStoryViewers with the caller's input as is; only the profile id goes into
     * the envelope separately.
     */
    public Observable<MessangerOutput<GetStoryViewersOutput>> getStoryViewers(GetStoryViewersInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getStoryViewers";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetStoryViewersOutput>> getStoryViewersObservable = restApiService.getStoryViewers(currentUrl, rubinoBaseInput);

        getStoryViewersObservable = getStoryViewersObservable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetStoryViewersOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return getStoryViewersObservable.compose(addServerErrorHandler());
    }

    /**
     * The Java name and the wire name differ here: the method string sent is getStoryFeed.
     */
    public Observable<MessangerOutput<GetFeedStoriesOutput>> getFeedStories(GetFeedStoriesInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getStoryFeed";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetFeedStoriesOutput>> getFeedStoriesObservable = restApiService.getFeedStories(currentUrl, rubinoBaseInput);

        getFeedStoriesObservable = getFeedStoriesObservable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetFeedStoriesOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return getFeedStoriesObservable.compose(addServerErrorHandler());
    }

    /**
     * Sends method addStory on the main service with its 25 s write timeout; only sendFile uses
     * the upload client.
     */
    public Observable<MessangerOutput<AddStoryOutput>> addStory(AddStoryInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "addStory";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<AddStoryOutput>> addStoryObservable = restApiService.addStory(currentUrl, rubinoBaseInput);

        addStoryObservable = addStoryObservable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<AddStoryOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return addStoryObservable.compose(addServerErrorHandler());

    }

    /**
     * Sends method getStories with RxHelper's scheduler transformer, as in addPost.
     */
    public Observable<MessangerOutput<GetStoriesOutput>> getStories(GetStoriesInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getStories";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetStoriesOutput>> getStoriesObservable = restApiService.getStories(currentUrl, rubinoBaseInput);

        getStoriesObservable = getStoriesObservable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetStoriesOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return getStoriesObservable.compose(addServerErrorHandler());
    }

    /**
     * The wire name is getArchivedMyStories, with the word order differing from the Java method
     * name.
     */
    public Observable<MessangerOutput<GetMyArchivedStoriesOutput>> getMyArchivedStories(GetMyArchivedStoriesInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getArchivedMyStories";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetMyArchivedStoriesOutput>> storiesObservable = restApiService.getMyArchivedStories(currentUrl, rubinoBaseInput);

        storiesObservable = storiesObservable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetMyArchivedStoriesOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return storiesObservable.compose(addServerErrorHandler());
    }


    /**
     * The profile id moves from the input to the envelope and is cleared on the input, as in
     * addPost. This request goes through the main service; the byte upload goes through sendFile.
     */
    public Observable<MessangerOutput<RequestSendFileOutput>> requestSendFile(RequestSendFileInput requestSendFileInput) {

        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, requestSendFileInput.getProfile_id());
        requestSendFileInput.setProfile_id(null);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "requestSendFile";
        rubinoBaseInput.data.input = requestSendFileInput;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<RequestSendFileOutput>> observable = restApiService.requestSendFile(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<RequestSendFileOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }

    /**
     * Uploads raw bytes to the given url on the upload service. No envelope, encryption or
     * decryptor is involved, and auth travels as a header taken from authValue rather than from
     * the auth field.
     */
    public Observable<MessangerOutput<SendFileOutput>> sendFile(String url, String authValue, byte[] bytes, HashMap<String, String> headers) throws IOException {
        // A null map is replaced with a new one; a non-null map belongs to the caller and gains
        // the auth entry.
        headers = headers == null ? new HashMap<>() : headers;
        headers.put("auth", authValue);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), bytes);
        // These values go to addRetryAndDelay together with a log tag; how they space the retries
        // is decided there.
        int[] period = {0, 2, 5, 10, 20};
        // subscribeOn comes after the retry here, but it applies to the whole upstream wherever it
        // is placed, so the call runs on the io scheduler; no observeOn is added.
        return fileUploadApiService.sendFile(url, requestBody, headers)
                .compose(rxHelper.addRetryAndDelay("SendPostNew sendFile ", period)).subscribeOn(Schedulers.io())
                .compose(addServerErrorHandler());
    }

    /**
     * The profile id moves from the input to the envelope. The service method is getLocations,
     * while the wire name is searchLocation.
     */
    public Observable<MessangerOutput<SearchLocationOutput>> searchLocation(SearchLocationInput input) {

        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, input.getProfile_id());
        input.setProfile_id(null);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "searchLocation";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<SearchLocationOutput>> observable = restApiService.getLocations(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<SearchLocationOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Subscribes on the io scheduler with no observeOn, so results and errors arrive on a
     * background thread; a caller that updates views has to switch threads.
     */
    public Observable<MessangerOutput<SearchHashTagOutput>> searchHashTag(SearchHashTagInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "searchHashTag";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<SearchHashTagOutput>> observable = restApiService.searchHashTag(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<SearchHashTagOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method profileAction with the same io-only threading as searchHashTag.
     */
    public Observable<MessangerOutput<ProfileActionOutput>> profileAction(ProfileActionInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "profileAction";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<ProfileActionOutput>> observable = restApiService.profileAction(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<ProfileActionOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method profileAdminAction with io-only threading; the input object is not changed.
     */
    public Observable<MessangerOutput<ProfileAdminActionOutput>> profileAdminAction(ProfileAdminActionInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "profileAdminAction";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<ProfileAdminActionOutput>> observable = restApiService.profileAdminAction(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<ProfileAdminActionOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getEvents with io-only threading and the regular retry policy.
     */
    public Observable<MessangerOutput<GetEventsOutput>> getEvents(GetEventsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getEvents";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetEventsOutput>> observable = restApiService.getEvents(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetEventsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method removeProfile with io-only threading; an INVALID_AUTH reply clears auth through
     * handleErrors, as on every endpoint with the error handler.
     */
    public Observable<MessangerOutput<RemoveProfileOutput>> removeProfile(RemoveProfileInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "removeProfile";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<RemoveProfileOutput>> observable = restApiService.removeProfile(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<RemoveProfileOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method postAction with io-only threading.
     */
    public Observable<MessangerOutput<PostActionOutput>> postAction(PostActionInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "postAction";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<PostActionOutput>> observable = restApiService.postAction(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<PostActionOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method postCollaboratorAction with RxHelper's scheduler transformer rather than
     * io-only threading.
     */
    public Observable<MessangerOutput<PostCollaboratorActionOutput>> postCollaboratorAction(PostCollaboratorActionInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "postCollaboratorAction";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<PostCollaboratorActionOutput>> observable = restApiService.postCollaboratorAction(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<PostCollaboratorActionOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Passes null as the profile id; this is the only envelope in the class built with a fixed
     * null profile.
     */
    public Observable<MessangerOutput<GetMyProfileListOutput>> getMyProfileList(GetMyProfileListInput input) {

        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, null);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getMyProfileList";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetMyProfileListOutput>> observable = restApiService.getMyProfileList(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetMyProfileListOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * The profile id moves out of the input. Emits GetPostsOutput, the same type as
     * getBookmarkedPosts and searchPost, with io-only threading.
     */
    public Observable<MessangerOutput<GetPostsOutput>> getProfilePosts(GetProfilePostsInput input) {

        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, input.getProfile_id());
        input.setProfile_id(null);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getProfilePosts";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostsOutput>> observable = restApiService.getProfilePosts(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * The profile id moves from the input to the envelope, and RxHelper's scheduler transformer is
     * applied.
     */
    public Observable<MessangerOutput<GetPostCommentsOutput>> getPostComments(GetPostCommentsInput input) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, input.getProfile_id());
        input.setProfile_id(null);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getPostComments";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostCommentsOutput>> observable = restApiService.getPostComments(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostCommentsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getShareLink for the given profile.
     */
    public Observable<MessangerOutput<GetShareLinkOutput>> getShareLink(GetShareLinkInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getShareLink";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetShareLinkOutput>> observable = restApiService.getShareLink(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetShareLinkOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getPostByShareLink; the reply is decrypted into GetPostByShareLinkOutput.
     */
    public Observable<MessangerOutput<GetPostByShareLinkOutput>> getPostByShareLink(GetPostByShareLinkInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getPostByShareLink";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostByShareLinkOutput>> observable = restApiService.getPostByShareLink(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostByShareLinkOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getPostsByIds with io-only threading.
     */
    public Observable<MessangerOutput<GetPostsByIdsOutput>> getPostsByIds(GetPostsByIdsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getPostsByIds";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostsByIdsOutput>> observable = restApiService.getPostsByIds(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostsByIdsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }

    /**
     * A null start_id marks the first page, and only then is cacheTime set to 600 s. For example,
     * a cacheable first-page reply at 1,000,000 ms with no cache field of its own is stored with
     * an expiry of 1,600,000 ms; later pages carry no cacheTime.
     */
    public Observable<MessangerOutput<GetFeedDataOutput>> getFeedData(GetFeedDataInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getFeedData";
        rubinoBaseInput.data.input = input;
        if (input.getStart_id() == null) {
            rubinoBaseInput.cacheTime = 600L;
        }
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetFeedDataOutput>> observable = restApiService.getFeedData(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetFeedDataOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }

    /**
     * Sends method getPostCommentLikes with io-only threading.
     */
    public Observable<MessangerOutput<GetPostCommentLikesOutput>> getPostCommentLikes(GetPostCommentLikesInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getPostCommentLikes";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostCommentLikesOutput>> observable = restApiService.getPostCommentLikes(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostCommentLikesOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }

    /**
     * Reuses GetPostCommentLikesOutput as the result type for method getPostLikes.
     */
    public Observable<MessangerOutput<GetPostCommentLikesOutput>> getPostLikes(GetPostLikesInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getPostLikes";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostCommentLikesOutput>> observable = restApiService.getPostLikes(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostCommentLikesOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }

    /**
     * The profile id moves from the input to the envelope and is cleared on the caller's object.
     */
    public Observable<MessangerOutput<PostCommentActionOutput>> postCommentAction(PostCommentActionInput input) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, input.getProfile_id());
        input.setProfile_id(null);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "postCommentAction";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<PostCommentActionOutput>> observable = restApiService.postCommentAction(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<PostCommentActionOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Same profile id handling as postCommentAction; sends method addPostComment.
     */
    public Observable<MessangerOutput<AddPostCommentOutput>> addPostComment(AddPostCommentInput input) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, input.getProfile_id());
        input.setProfile_id(null);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "addPostComment";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<AddPostCommentOutput>> observable = restApiService.addPostComment(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<AddPostCommentOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method closeFriendAction for the given profile with RxHelper's scheduler transformer.
     */
    public Observable<MessangerOutput<CloseFriendActionOutput>> closeFriendAction(CloseFriendActionInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "closeFriendAction";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<CloseFriendActionOutput>> observable = restApiService.closeFriendAction(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<CloseFriendActionOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }



    /**
     * Sends method searchProfile with io-only threading.
     */
    public Observable<MessangerOutput<SearchProfileOutput>> searchProfile(SearchProfileInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "searchProfile";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<SearchProfileOutput>> observable = restApiService.searchProfile(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<SearchProfileOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());


        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getProfileInfo with RxHelper's scheduler transformer.
     */
    public Observable<MessangerOutput<GetProfileInfoOutput>> getProfileInfo(GetProfileInfoInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getProfileInfo";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetProfileInfoOutput>> observable = restApiService.getProfileInfo(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetProfileInfoOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getBookmarkedPosts and emits GetPostsOutput with io-only threading.
     */
    public Observable<MessangerOutput<GetPostsOutput>> getBookmarkedPosts(GetBookmarkedPostsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getBookmarkedPosts";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostsOutput>> observable = restApiService.getBookmarkedPosts(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * The same first-page rule as getFeedData: cacheTime is 600 s only when start_id is null.
     */
    public Observable<MessangerOutput<GetExplorePostsOutput>> getExplorePosts(GetExplorePostsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getExplorePosts";
        rubinoBaseInput.data.input = input;
        if (input.getStart_id() == null) {
            rubinoBaseInput.cacheTime = 600L;
        }
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetExplorePostsOutput>> observable = restApiService.getExplorePosts(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetExplorePostsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method searchPost; its result type GetPostsOutput is shared with the other post-list
     * endpoints.
     */
    public Observable<MessangerOutput<GetPostsOutput>> searchPost(SearchPostInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "searchPost";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostsOutput>> observable = restApiService.searchPost(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getRelatedPosts with io-only threading.
     */
    public Observable<MessangerOutput<GetRelatedPostsOutput>> getRelatedPosts(GetRelatedPostsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getRelatedPosts";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetRelatedPostsOutput>> observable = restApiService.getRelatedPosts(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetRelatedPostsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getExplorePostTopics with RxHelper's scheduler transformer.
     */
    public Observable<MessangerOutput<GetExplorePostTopicsOutput>> getExplorePostTopics(GetExplorePostTopicsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getExplorePostTopics";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetExplorePostTopicsOutput>> observable = restApiService.getExplorePostTopics(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetExplorePostTopicsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method updateProfile for the given profile.
     */
    public Observable<MessangerOutput<UpdateProfileOutput>> updateProfile(UpdateProfileInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "updateProfile";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<UpdateProfileOutput>> observable = restApiService.updateProfile(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<UpdateProfileOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method createProfile; it also takes a profile id, which goes into the envelope like
     * any other.
     */
    public Observable<MessangerOutput<CreateProfileOutput>> createProfile(CreateProfileInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "createProfile";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<CreateProfileOutput>> observable = restApiService.createProfile(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<CreateProfileOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getMyCloseFriends with RxHelper's scheduler transformer.
     */
    public Observable<MessangerOutput<GetMyCloseFriendsOutput>> getMyCloseFriends(GetMyCloseFriendsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getMyCloseFriends";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetMyCloseFriendsOutput>> observable = restApiService.getMyCloseFriends(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetMyCloseFriendsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Takes no input from the caller; an empty GetProfileSettingInput is sent.
     */
    public Observable<MessangerOutput<GetProfileSettingOutput>> getProfileSetting(String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getProfileSetting";
        rubinoBaseInput.data.input = new GetProfileSettingInput();
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetProfileSettingOutput>> observable = restApiService.getProfileSetting(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetProfileSettingOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Emits GetProfileSettingOutput, the same type that getProfileSetting returns.
     */
    public Observable<MessangerOutput<GetProfileSettingOutput>> setProfileSetting(SetProfileSettingInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "setProfileSetting";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetProfileSettingOutput>> observable = restApiService.setProfileSetting(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetProfileSettingOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sent as settingMessageOwnerAction through the service method messageReceiverAction, with
     * io-only threading.
     */
    public Observable<MessangerOutput<SettingMessageOwnerActionOutput>> settingMessageOwnerAction(SettingMessageOwnerActionInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "settingMessageOwnerAction";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<SettingMessageOwnerActionOutput>> observable = restApiService.messageReceiverAction(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<SettingMessageOwnerActionOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method viewFeedData with RxHelper's scheduler transformer.
     */
    public Observable<MessangerOutput<ViewFeedDataOutput>> viewFeedData(ViewFeedDataInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "viewFeedData";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<ViewFeedDataOutput>> observable = restApiService.viewFeedData(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<ViewFeedDataOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }

    /**
     * Sends method updatePost; the result type UpdatePostOutput is shared with addPostView and
     * updatePostShareCount.
     */
    public Observable<MessangerOutput<UpdatePostOutput>> updatePost(UpdatePostInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "updatePost";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<UpdatePostOutput>> observable = restApiService.updatePost(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<UpdatePostOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method addPostView and decrypts the reply as UpdatePostOutput.
     */
    public Observable<MessangerOutput<UpdatePostOutput>> addPostView(AddPostViewInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "addPostView";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<UpdatePostOutput>> observable = restApiService.addPostView(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<UpdatePostOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method updatePostShareCount and also decrypts the reply as UpdatePostOutput.
     */
    public Observable<MessangerOutput<UpdatePostOutput>> updatePostShareCount(UpdatePostShareCountInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "updatePostShareCount";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<UpdatePostOutput>> observable = restApiService.updatePostShareCount(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<UpdatePostOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getSuggestedProfiles with io-only threading.
     */
    public Observable<MessangerOutput<GetSuggestedProfilesOutput>> getSuggestedProfiles(GetSuggestedProfilesInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getSuggestedProfiles";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetSuggestedProfilesOutput>> observable = restApiService.getSuggestedProfiles(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetSuggestedProfilesOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }



    /**
     * Sends method getBlockedProfiles; the result type is GetPostCommentLikesOutput, as for
     * getPostLikes.
     */
    public Observable<MessangerOutput<GetPostCommentLikesOutput>> getBlockedProfiles(GetBlockedProfilesInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getBlockedProfiles";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetPostCommentLikesOutput>> observable = restApiService.getBlockedProfiles(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetPostCommentLikesOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }

    /**
     * Sends method getProfileByUsername with io-only threading.
     */
    public Observable<MessangerOutput<GetProfileByUsernameOutput>> getProfileByUsername(GetProfileByUsernameInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getProfileByUsername";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetProfileByUsernameOutput>> observable = restApiService.getProfileByUsername(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetProfileByUsernameOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }

    /**
     * Sends method getProfileFollowers with io-only threading.
     */
    public Observable<MessangerOutput<GetProfileFollowersOutput>> getProfileFollowers(GetProfileFollowersInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getProfileFollowers";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetProfileFollowersOutput>> observable = restApiService.getProfileFollowers(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetProfileFollowersOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }

    /**
     * Sends method getSettingAdminPermissions with RxHelper's scheduler transformer.
     */
    public Observable<MessangerOutput<GetSettingAdminPermissionsOutput>> getSettingAdminPermissions(GetSettingAdminPermissionsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getSettingAdminPermissions";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetSettingAdminPermissionsOutput>> observable = restApiService.getSettingAdminPermissions(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetSettingAdminPermissionsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }

    /**
     * Sends method getProfileAdmins with io-only threading.
     */
    public Observable<MessangerOutput<GetProfileAdminsOutput>> getProfileAdmins(GetProfileAdminsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getProfileAdmins";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetProfileAdminsOutput>> observable = restApiService.getProfileAdmins(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetProfileAdminsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }

    /**
     * Sends method setProfileAdmin with RxHelper's scheduler transformer.
     */
    public Observable<MessangerOutput<SetProfileAdminOutput>> setProfileAdmin(SetProfileAdminInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "setProfileAdmin";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<SetProfileAdminOutput>> observable = restApiService.setProfileAdmin(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<SetProfileAdminOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method addImpressionIds with the full chain of scheduling, decryption, retry and error
     * handling.
     */
    public Observable<MessangerOutput<AddImpressionIdsOutput>> addImpressionIds(AddImpressionIdsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "addImpressionIds";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<AddImpressionIdsOutput>> observable = restApiService.addImpressionIds(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<AddImpressionIdsOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());

        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method addUsageTime with the full chain.
     */
    public Observable<MessangerOutput<AddUsageTimeOutput>> addUsageTime(AddUsageTimeInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "addUsageTime";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<AddUsageTimeOutput>> observable = restApiService.addUsageTime(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<AddUsageTimeOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Neither retried nor passed through addServerErrorHandler. A non-OK reply is emitted as a
     * normal value, and no client message, toast, alert, status-based rotation or auth reset
     * follows; the interceptor still rotates on HTTP failure.
     */
    public Observable<MessangerOutput<TrackClientMetricsOutput>> trackClientMetrics(TrackClientMetricsInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "trackClientMetrics";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<TrackClientMetricsOutput>> observable = restApiService.trackClientMetrics(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<TrackClientMetricsOutput>>() {
                }, auth));
        return observable;
    }


    /**
     * Retried through addRetryAndDelay(1, 5) instead of the regular policy, and, like
     * trackClientMetrics, has no error handler, so the subscriber sees any non-OK status on the
     * emitted value.
     */
    public Observable<MessangerOutput<GetMetricsConfigOutput>> getMetricsConfig(GetMetricsConfigInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getMetricsConfig";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetMetricsConfigOutput>> observable = restApiService.getMetricsConfig(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetMetricsConfigOutput>>() {
                }, auth))
                .compose(rxHelper.addRetryAndDelay(1, 5));
        return observable;
    }


    /**
     * Sends method setProfileFeedback with io-only threading.
     */
    public Observable<MessangerOutput<SetProfileFeedbackOutput>> setProfileFeedback(SetProfileFeedbackInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "setProfileFeedback";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<SetProfileFeedbackOutput>> observable = restApiService.setProfileFeedback(currentUrl, rubinoBaseInput);

        observable = observable
                .subscribeOn(Schedulers.io())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<SetProfileFeedbackOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }


    /**
     * Sends method getBoostUrl with RxHelper's scheduler transformer and the full error handling.
     */
    public Observable<MessangerOutput<GetBoostUrlOutput>> getBoostUrl(GetBoostUrlInput input, String profile_id) {
        RubinoBaseInput rubinoBaseInput = new RubinoBaseInput<>(auth, profile_id);

        rubinoBaseInput.data = new RubinoBaseInput.DataV5<>();
        rubinoBaseInput.data.method = "getBoostUrl";
        rubinoBaseInput.data.input = input;
        rubinoBaseInput.data.is_background = getIsBackGround();
        rubinoBaseInput.makeDataEnc();
        String currentUrl = getCurrentUrl();
        Observable<MessangerOutput<GetBoostUrlOutput>> observable = restApiService.getBoostUrl(currentUrl, rubinoBaseInput);

        observable = observable
                .compose(rxHelper.applySchedulers())
                .compose(addDecryptorV5(new TypeToken<DataOutputV5<GetBoostUrlOutput>>() {
                }, auth))
                .compose(rxHelper.addRegularRetryAndDelay());
        return observable.compose(addServerErrorHandler());
    }
}
