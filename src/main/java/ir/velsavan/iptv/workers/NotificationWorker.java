/*
 * Polls the messenger API for one account's notifications as a self-rescheduling background job.
 * Each run reads its account number and retry count from input data, builds a Retrofit client
 * against a base url chosen by that retry count, sends getNotifications with the state saved by
 * the last run, and passes every returned notification to the Aseman notification service. The
 * server's next call time and new state are stored in preferences, and a run enqueues the next one
 * whether it succeeds or fails, under one unique work name per account. A failed HTTP call
 * advances the retry count, which rebuilds the client and is carried into the next run to pick the
 * next base url.
 */
package ir.velsavan.iptv.workers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.RxWorker;
import androidx.work.WorkerParameters;

import api.MessengerService;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import functions.Mapper;

import httplog.HttpLogger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.Single;

import ir.iranlms.asemannotificationlibrary.AsemanNotificationService;
import ir.velsavan.iptv.ApplicationLoader;
import ir.velsavan.iptv.ServerUrls;
import ir.velsavan.iptv.apiMessanger.ApiTransformers;
import ir.velsavan.iptv.apiMessanger.HttpLoggingMessanger;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.messanger.DataCenterManager;
import ir.velsavan.iptv.model.DataOutputV5;
import ir.velsavan.iptv.model.GetDcsOutput;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.MessengerInput;
import ir.velsavan.iptv.model.messenger.GetNotificationsInput;
import ir.velsavan.iptv.model.messenger.GetNotificationsOutput;
import ir.velsavan.iptv.model.messenger.NotificationObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import json.TypedValue;
import json.TypedValueAdapter;

import log.Logger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.appp.messenger.Utilities;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import work.DelayedWorkRequest;
import work.WorkConstraints;
import work.WorkScheduler;

@SuppressLint("RestrictedApi")
public class NotificationWorker extends RxWorker {

    /**
     * Replaced each time rebuildApiClient runs, so calls made after a retry go to the newly chosen
     * base url.
     */
    private MessengerService apiService;
    private final ApiTransformers transformer = new ApiTransformers();
    private final String authToken;
    private int retryCount = 0;
    /**
     * Delay in seconds before the next run; it starts from the stored server value, defaulting to
     * 3600, and is then overwritten by the response or reset to 3600 when the response has no
     * data.
     */
    private long nextCallDelay;
    private final String notificationState;
    @SuppressLint("NewApi")
    private final int accountNumber;

    public NotificationWorker(
            Context context,
            WorkerParameters workerParams) {
        super(context, workerParams);
        // The account number must be set before rebuildApiClient runs, because that method reads
        // preferences and logs for this account.
        accountNumber = getInputData().getInt("account_number", 0);
        retryCount = getInputData().getInt("retry_count", 0);
        rebuildApiClient();
        authToken = AppPreferences.getInstance(accountNumber).getString(AppPreferences.Key.auth1);
        nextCallDelay = AppPreferences.getInstance(accountNumber).getLong(AppPreferences.Key.lastNotificationWorkerDuration, 3600);
        // The state returned by the previous run, or null when none is stored, is sent back with
        // the next getNotifications request.
        notificationState = AppPreferences.getInstance(accountNumber).getStringOrDefault(AppPreferences.Key.lastNotificationWorkerState, null);
    }

    public static void cancelWorker(Context context, int accountNumber) {
        // Uses the same per-account unique name as enqueueWorker, so only this account's scheduled
        // run is cancelled.
        WorkScheduler.getInstance(context).cancelUniqueWork(WORKER_NAME + accountNumber);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor calls rebuildApiClient.
     */
    Interceptor retryInterceptor = chain -> retryIntercept(chain);

    private void onRetry() {
        retryCount++;
        rebuildApiClient();
    }

    private ObservableSource mapToDataV5(TypeToken typeToken, String authToken, Observable observable) {
        return observable.map(new Mapper() {
            @Override
            public Object apply(Object o) throws Exception {
                if (o instanceof MessangerOutput) {
                    MessangerOutput output = (MessangerOutput) o;
                    output.makeDataV5(typeToken, authToken);
                }
                return o;
            }
        });
    }

    // On a failed call the next base url is taken before the error is passed on
    private Response retryIntercept(Interceptor.Chain chain) throws IOException {
        Response response = null;
        IOException ioException = null;
        // Every request is sent with a JSON Content-Type header.
        Request request = chain.request()
                .newBuilder().addHeader("Content-Type", "application/json")
                .build();
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            ioException = e;
        }

        // A transport error and a non-success status both advance the retry count; the current
        // call is not repeated, an IOException is rethrown, and an unsuccessful response is
        // returned as is.
        if (response == null || !response.isSuccessful()) {
            onRetry();
            if (ioException != null) {
                throw ioException;
            }
        }
        return response;
    }

    private void logApiMessage(String message) {
        Logger.log("LogAPIMessenger NotificationWorker " + AppPreferences.getInstance(accountNumber).getAccount().getName(), message);
    }

    static String WORKER_NAME = "NotificationWorker";

    public static void enqueueWorker(Context context, int accountNumber, ExistingWorkPolicy existingWorkPolicy, long delay) {
        // The public entry point always starts the retry count at 0.
        enqueueWorker(context, accountNumber, existingWorkPolicy, delay, 0);
    }

    private static void enqueueWorker(Context context, int accountNumber, ExistingWorkPolicy existingWorkPolicy, long delay, int retryCount) {
        if (Logger.debugEnabled) {
            // When debug logging is enabled, the delay is forced to 20 seconds whatever the caller
            // asked for.
            delay = 20;
            Logger.log("NotificationWorker", "scheduleNextWorker");
        }
        WorkConstraints constraints = new WorkConstraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        Data data = new Data.Builder()
                .putInt("account_number", accountNumber)
                .putInt("retry_count", retryCount)
                .build();
        DelayedWorkRequest request = new DelayedWorkRequest.Builder(NotificationWorker.class)
                .setInputData(data)
                .setConstraints(constraints)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .build();

        WorkScheduler.getInstance(context)
                .enqueueUniqueWork(WORKER_NAME + accountNumber, existingWorkPolicy, request);
    }

    private Observable requestApi(MessengerInput input, Integer count) throws Exception {
        input.makeDataV5();
        return apiService.sendRequest(input);
    }

    @Override
    public Single<ListenableWorker.Result> createWork() {
        // Without an auth token no request is made, but the next run is still scheduled with the
        // current delay and retry count, so polling resumes once a token is stored.
        if (TextUtils.isEmpty(authToken)) {
            Log.d(WORKER_NAME, "EmptyAuth");
            enqueueWorker(getApplicationContext(), accountNumber, ExistingWorkPolicy.REPLACE, nextCallDelay, retryCount);
            return Single.just(new ListenableWorker.Result.Failure());
        } else {

            return getNotifications()
                    .doOnNext(messangerOutput -> {
                        // A response without data sets the delay back to 3600 seconds and throws,
                        // which sends control to onErrorReturn below.
                        if (messangerOutput == null || messangerOutput.data == null) {
                            nextCallDelay = 3600;
                            throw new Exception("status: " + messangerOutput.status + " status_det: " + messangerOutput.status_det);
                        }
                        Log.e(WORKER_NAME, "done" + new Gson().toJson(messangerOutput));
                        for (NotificationObject notificationObject : messangerOutput.data.notifications) {
                            AsemanNotificationService.handleNotification(notificationObject, true);
                        }
                        // next_call_time from the server becomes the delay in seconds for the next
                        // run and is saved together with new_state, so the next worker instance
                        // picks both up in its constructor.
                        nextCallDelay = messangerOutput.data.next_call_time;
                        AppPreferences.getInstance(accountNumber).putLong(AppPreferences.Key.lastNotificationWorkerDuration, nextCallDelay);
                        AppPreferences.getInstance(accountNumber).putString(AppPreferences.Key.lastNotificationWorkerState, messangerOutput.data.new_state);

                    }).toList()
                    .<ListenableWorker.Result>map(messangerOutputs -> {
                        // toList waits for the stream to complete, so the next run is enqueued
                        // once, after all outputs are handled.
                        enqueueWorker(getApplicationContext(), accountNumber, ExistingWorkPolicy.REPLACE, nextCallDelay, retryCount);
                        return new ListenableWorker.Result.Success();
                    }).onErrorReturn(throwable -> {
                        Log.d(WORKER_NAME, "failed" + throwable.getMessage());
                        // A failed run still enqueues the next one, using the delay as it stood
                        // when the error occurred, so an error does not end polling.
                        enqueueWorker(getApplicationContext(), accountNumber, ExistingWorkPolicy.REPLACE, nextCallDelay, retryCount);
                        return new ListenableWorker.Result.Failure();
                    });
        }
    }

    public <T> ObservableTransformer<T, T> dataV5Transformer(final TypeToken typeToken, String authToken) {
        return upstream -> mapToDataV5(typeToken, authToken, upstream);
    }

    public Observable<MessangerOutput<GetNotificationsOutput>> getNotifications() {
        GetNotificationsInput getNotificationsInput = new GetNotificationsInput();
        getNotificationsInput.state = notificationState;
        MessengerInput messengerInput = new MessengerInput(authToken);
        messengerInput.method = "getNotifications";
        messengerInput.data = getNotificationsInput;
        // Starting from just(0) and flatMapping defers the request until subscription; the output
        // then passes through the scheduler, output and data transformers in that order.
        return Observable.just(0)
                .flatMap(integer -> requestApi(messengerInput, integer))
                .compose(transformer.schedulersTransformer())
                .compose(transformer.outputTransformer())
                .compose(dataV5Transformer(new TypeToken<DataOutputV5<GetNotificationsOutput>>() {
                }, authToken));
    }

    public void rebuildApiClient() {
        String url = null;
        String getDataCenterOutputObject = AppPreferences.getInstance(accountNumber).getString(AppPreferences.Key.getDataCenterOutputObject);
        if (getDataCenterOutputObject != null && !getDataCenterOutputObject.isEmpty()) {
            try {
                GetDcsOutput getDcsOutput = ApplicationLoader.getGson().fromJson(getDataCenterOutputObject, GetDcsOutput.class);
                if (getDcsOutput != null && getDcsOutput.default_api_urls != null && getDcsOutput.default_api_urls.size() > 0) {
                    // The url rotates with the retry count, e.g. with 3 stored urls and retryCount
                    // 4 the index is 4 % 3 = 1.
                    url = getDcsOutput.default_api_urls.get(retryCount % getDcsOutput.default_api_urls.size());
                    Logger.log("NotificationWorker", " json "+url);
                } else {
                    // A stored value without a url list picks a random built-in url instead.
                    url = ServerUrls.defaultApiUrls.get(Utilities.random.nextInt(ServerUrls.defaultApiUrls.size()));
                    Logger.log("NotificationWorker", " random 1 "+url);
                }
            } catch (Exception e) {
                // an unreadable stored value falls back to the app's messenger API url below
            }
        }
        // Reached when nothing is stored or the stored value could not be parsed.
        if (url == null) {
            url = DataCenterManager.getInstance().getApiUrl();
            Logger.log("NotificationWorker", " setting "+url);
        }
        HttpLoggingMessanger interceptor = new HttpLoggingMessanger(accountNumber, this::logApiMessage);
        // Request and response bodies are logged only when debug logging is enabled.
        if (Logger.debugEnabled) {
            interceptor.setLevel(HttpLogger.Level.BODY);
        } else {
            interceptor.setLevel(HttpLogger.Level.NONE);
        }
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(retryInterceptor)
                .addNetworkInterceptor(new StethoInterceptor())
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(25, TimeUnit.SECONDS)
                .writeTimeout(25, TimeUnit.SECONDS)
                .build();

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(TypedValue.class, new TypedValueAdapter())
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(okHttpClient)
                .build();

        apiService = retrofit.create(MessengerService.class);
    }
}
