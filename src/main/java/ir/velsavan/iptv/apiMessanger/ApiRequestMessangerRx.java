package ir.velsavan.iptv.apiMessanger;

import com.example.vod.vod.domain.model.input.GetCustomMenuItemsInput;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import ir.jallavan.vod.domain.model.input.ActionOnMediaInput;
import ir.jallavan.vod.domain.model.input.AddImpressionInput;
import ir.jallavan.vod.domain.model.input.GetListItemsInput;
import ir.jallavan.vod.domain.model.input.GetListingInput;
import ir.jallavan.vod.domain.model.input.GetPlayInfoInput;
import ir.jallavan.vod.domain.model.input.GetPlaySuggestedEpisodeInput;
import ir.jallavan.vod.domain.model.input.GetPropertyTypesInput;
import ir.jallavan.vod.domain.model.output.GetCustomMenuItemsOutput;
import ir.jallavan.vod.domain.model.output.GetListItemsOutput;
import ir.jallavan.vod.domain.model.output.GetListingOutput;
import ir.jallavan.vod.domain.model.output.GetMediaListByIdInput;
import ir.jallavan.vod.domain.model.output.GetMediaListByIdOutput;
import ir.jallavan.vod.domain.model.output.GetPlayInfoOutput;
import ir.jallavan.vod.domain.model.output.GetPlaySuggestedEpisodeOutput;
import ir.jallavan.vod.domain.model.output.GetPropertyTypesOutput;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.messanger.DataCenterManager;
import ir.velsavan.iptv.model.DataOutputV5;
import ir.velsavan.iptv.model.InstaGetHashTagsOutput;
import ir.velsavan.iptv.model.InstaGetListInput;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.MessengerInput;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The messenger API calls of one account (0..2). Every call POSTs a {@link MessengerInput}
 * envelope to DataCenterManager.getApiUrl(); the reply's result is decrypted and typed, and
 * delivered on the main thread. Replies with a status other than OK are delivered as items too
 * (callers check the status); transport failures are retried, then passed on as errors.
 */
public class ApiRequestMessangerRx {

    interface RestApi {
        @POST
        Observable<MessangerOutput<JsonElement>> send(@Url String url, @Body MessengerInput input);
    }

    private static final ApiRequestMessangerRx[] instances = new ApiRequestMessangerRx[3];

    /** The account's session token; empty until loaded, and reloaded by getInstance when empty. */
    public String auth = "";

    private final int currentAccount;
    private final RxHelper rxHelper = new RxHelper();
    private RestApi restApi;
    private String restApiUrl;

    public static synchronized ApiRequestMessangerRx getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new ApiRequestMessangerRx(account);
        }
        ApiRequestMessangerRx instance = instances[account];
        if (instance.auth == null || instance.auth.isEmpty()) {
            instance.auth = AppPreferences.getInstance(account).getAuth();
        }
        return instance;
    }

    private ApiRequestMessangerRx(int account) {
        currentAccount = account;
    }

    public Observable<MessangerOutput<GetListingOutput>> getListing(GetListingInput input) {
        return request("getListing", input, new TypeToken<DataOutputV5<GetListingOutput>>() {
        });
    }

    public Observable<MessangerOutput<GetCustomMenuItemsOutput>> getCustomMenuItems(GetCustomMenuItemsInput input) {
        return request("getCustomMenuItems", input, new TypeToken<DataOutputV5<GetCustomMenuItemsOutput>>() {
        });
    }

    public Observable<MessangerOutput<GetListItemsOutput>> getListItems(GetListItemsInput input) {
        return request("getListItems", input, new TypeToken<DataOutputV5<GetListItemsOutput>>() {
        });
    }

    public Observable<MessangerOutput<Object>> addImpressions(AddImpressionInput input) {
        return request("addImpressions", input, new TypeToken<DataOutputV5<Object>>() {
        });
    }

    public Observable<MessangerOutput<GetPropertyTypesOutput>> getPropertyTypes(GetPropertyTypesInput input) {
        return request("getPropertyTypes", input, new TypeToken<DataOutputV5<GetPropertyTypesOutput>>() {
        });
    }

    public Observable<MessangerOutput<GetMediaListByIdOutput>> getMediaListByIds(GetMediaListByIdInput input) {
        return request("getMediaListByIds", input, new TypeToken<DataOutputV5<GetMediaListByIdOutput>>() {
        });
    }

    public Observable<MessangerOutput<GetPlayInfoOutput>> getPlayInfo(GetPlayInfoInput input) {
        return request("getPlayInfo", input, new TypeToken<DataOutputV5<GetPlayInfoOutput>>() {
        });
    }

    public Observable<MessangerOutput<GetPlaySuggestedEpisodeOutput>> getPlaySuggestedEpisode(GetPlaySuggestedEpisodeInput input) {
        return request("getPlaySuggestedEpisode", input, new TypeToken<DataOutputV5<GetPlaySuggestedEpisodeOutput>>() {
        });
    }

    public Observable<MessangerOutput<Object>> actionOnMedia(ActionOnMediaInput input) {
        return request("actionOnMedia", input, new TypeToken<DataOutputV5<Object>>() {
        });
    }

    public Observable<MessangerOutput<InstaGetHashTagsOutput>> rubinoSearchHashTag(InstaGetListInput input) {
        return request("rubinoSearchHashTag", input, new TypeToken<DataOutputV5<InstaGetHashTagsOutput>>() {
        });
    }

    /**
     * Sends method with input. The envelope is built when the call is subscribed, with the auth
     * of that moment, and the same auth decrypts the reply.
     */
    @SuppressWarnings("unchecked")
    <T> Observable<MessangerOutput<T>> request(String method, Object input, TypeToken<DataOutputV5<T>> token) {
        Observable<MessangerOutput<T>> observable = Observable.defer(() -> {
            String url = DataCenterManager.getInstance().getApiUrl();
            if (url.isEmpty()) {
                return Observable.error(new IOException("No messenger API url is set"));
            }
            String callAuth = auth;
            MessengerInput messengerInput = new MessengerInput(callAuth);
            messengerInput.method = method;
            messengerInput.data = input;
            messengerInput.makeDataV5();
            return getRestApi(url).send(url, messengerInput).map(output -> {
                output.makeDataV5(token, callAuth);
                return (MessangerOutput<T>) (MessangerOutput<?>) output;
            });
        });
        return observable
                .compose(rxHelper.addRegularRetryAndDelay())
                .compose(rxHelper.applySchedulers());
    }

    /** The Retrofit service for url, built again when the setting points elsewhere. */
    synchronized RestApi getRestApi(String url) {
        if (restApi == null || !url.equals(restApiUrl)) {
            HttpLoggingMessanger logging = new HttpLoggingMessanger(currentAccount, message -> MyLog.e("LogAPIMessenger", message));
            logging.setLevel(MyLog.isDebugAble ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                            .header("Content-Type", "application/json")
                            .build()))
                    .addInterceptor(logging)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(25, TimeUnit.SECONDS)
                    .writeTimeout(25, TimeUnit.SECONDS)
                    .build();
            restApi = new Retrofit.Builder()
                    .baseUrl(url)
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(RestApi.class);
            restApiUrl = url;
        }
        return restApi;
    }
}
