package syviRel.network;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Posts JSON request bodies for one account and returns the raw HTTP reply. The target url is
 * given with each call.
 */
public class ApiRequestMessangerRx {

    interface RestApi {
        @POST
        Observable<Response<ResponseBody>> post(@Url String url, @Body RequestBody body);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final ApiRequestMessangerRx[] instances = new ApiRequestMessangerRx[3];

    public static synchronized ApiRequestMessangerRx getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new ApiRequestMessangerRx();
        }
        return instances[account];
    }

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .build();
    private RestApi restApi;

    public Observable<Response<ResponseBody>> send(String url, String jsonBody) {
        return getRestApi(url).post(url, RequestBody.create(JSON, jsonBody));
    }

    /** Retrofit needs a base url; the one of the first call is used (every call passes its own). */
    private synchronized RestApi getRestApi(String url) {
        if (restApi == null) {
            restApi = new Retrofit.Builder()
                    .baseUrl(url.endsWith("/") ? url : url + "/")
                    .client(client)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(RestApi.class);
        }
        return restApi;
    }
}
