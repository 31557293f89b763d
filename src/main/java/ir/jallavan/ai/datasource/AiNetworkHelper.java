/*
 * Implements the AI data source for one account over two transports. Ordinary requests go through
 * the injected Network object with the current auth token, a jsonHelper-built JSON body and the
 * default retry, and their replies are unwrapped from a "data" or "output" field into the
 * requested type for the caller's ResponseListener. sendMessage instead posts a V5 envelope to a
 * Retrofit "sse" endpoint and reads the reply as an event stream on stageQueue, passing each event
 * and every error to its StreamInterface on the UI thread. Both transports start from
 * DataCenterManager's AI API url, and setApiUrl refreshes both.
 */
package ir.jallavan.ai.datasource;

import android.util.Log;

import syviRel.model.MessangerInput2;
import syviRel.model.MessangerOutput2;

import ir.aaap.messengercore.JsonHelper;
import ir.aaap.messengercore.exceptions.NotificationException;
import ir.aaap.messengercore.network.Network;
import ir.aaap.messengercore.network.RetryObject;
import ir.jallavan.ai.model.AiSendMessageInput;
import ir.jallavan.ai.model.DeleteSessionInput;
import ir.jallavan.ai.model.DislikeFeedbackDetailInput;
import ir.jallavan.ai.model.DownloadImageInput;
import ir.jallavan.ai.model.DownloadImageOutput;
import ir.jallavan.ai.model.EditSessionsInput;
import ir.jallavan.ai.model.EmptyInput;
import ir.jallavan.ai.model.EmptyOutput;
import ir.jallavan.ai.model.GetChatHistoryInput;
import ir.jallavan.ai.model.GetChatHistoryOutput;
import ir.jallavan.ai.model.GetFeedbackIssuesOutput;
import ir.jallavan.ai.model.GetServiceAccessOutput;
import ir.jallavan.ai.model.GetSessionsInput;
import ir.jallavan.ai.model.GetSessionsOutput;
import ir.jallavan.ai.model.GetSettingsOutput;
import ir.jallavan.ai.model.GetWelcomeInput;
import ir.jallavan.ai.model.GetWelcomeOutput;
import ir.jallavan.ai.model.Location;
import ir.jallavan.ai.model.SendFeedbackInput;
import ir.jallavan.ai.model.SetSettingsInput;
import ir.jallavan.ai.model.SpeechToTextInput;
import ir.jallavan.ai.model.SpeechToTextOutput;
import ir.jallavan.ai.model.StopSessionStreamInput;
import ir.velsavan.iptv.apiMessanger.ApiRequestMessangerRx;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.messanger.DataCenterManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AiNetworkHelper implements AiDataSource {
    private final int currentAccount;
    private final Network network;
    private final JsonHelper jsonHelper;
    /**
     * Content type of the stream request body; RequestBody.create encodes the envelope text with
     * this UTF-8 charset.
     */
    private MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Null while the AI API url is empty; sendMessage checks it before every send.
     */
    private AiSseApi sseApi;
    /**
     * Only the most recent stream call is kept, which is all cancelStream can reach.
     */
    private Call<ResponseBody> sendMessageCall;

    public AiNetworkHelper(int currentAccount, Network network, JsonHelper jsonHelper) {
        this.currentAccount = currentAccount;

        this.network = network;
        this.jsonHelper = jsonHelper;
        // Network is pointed at the AI API url before the stream client is built from that same
        // url, so that url must already be set when the helper is constructed.
        this.network.init(DataCenterManager.getInstance().getAiApiUrl());
        setRestApiService();
    }

    /**
     * Rebuilds the stream client on each call and replaces sseApi; apart from the read timeout,
     * the client keeps OkHttp's default settings.
     */
    public void setRestApiService() {
        // A read timeout of 0 turns off OkHttp's read timeout, so a stream can stay open however
        // long the gaps between events are.
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.SECONDS);
        OkHttpClient client = b.build();
        // Retrofit requires this base url to end with "/" and throws IllegalArgumentException
        // otherwise; with ai.api.url unset (empty) there is no stream client, and a send fails
        // like any call that cannot reach the server.
        String url = DataCenterManager.getInstance().getAiApiUrl();
        if (url.isEmpty()) {
            sseApi = null;
            return;
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        sseApi = retrofit.create(AiSseApi.class);

    }

    @Override
    public int getSessions(GetSessionsInput input, ResponseListener<GetSessionsOutput> responseListener) throws Exception {
        // Returns Network's call id, usable with cancelCall, as each request method below does;
        // getListenerV5 unwraps the reply into a GetSessionsOutput.
        return network.sendV5OrV6(getAuth(), "getSessions", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, GetSessionsOutput.class));
    }

    @Override
    public int deleteSession(DeleteSessionInput input, ResponseListener<EmptyOutput> responseListener) throws Exception {
        return network.sendV5OrV6(getAuth(), "deleteSession", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, EmptyOutput.class));
    }

    @Override
    public int editSession(EditSessionsInput input, ResponseListener<EmptyOutput> responseListener) throws Exception {
        return network.sendV5OrV6(getAuth(), "editSession", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, EmptyOutput.class));

    }

    @Override
    public int getChatHistory(GetChatHistoryInput input, ResponseListener<GetChatHistoryOutput> responseListener) throws Exception {
        return network.sendV5OrV6(getAuth(), "getChatHistory", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, GetChatHistoryOutput.class));
    }

    @Override
    public int getWelcome(GetWelcomeInput input, ResponseListener<GetWelcomeOutput> responseListener) throws Exception {
        return network.sendV5OrV6(getAuth(), "getWelcome", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, GetWelcomeOutput.class));
    }

    @Override
    public int getSettings(EmptyInput input, ResponseListener<GetSettingsOutput> responseListener) throws Exception {
        return network.sendV5OrV6(getAuth(), "getSettings", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, GetSettingsOutput.class));
    }

    @Override
    public int setSettings(SetSettingsInput input, ResponseListener<EmptyOutput> responseListener) throws Exception {
        return network.sendV5OrV6(getAuth(), "setSettings", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, EmptyOutput.class));
    }

    @Override
    public void sendMessage(String session_id, String message, boolean is_support, boolean generate_image,
                            Location location, StreamInterface streamInterface) {
        // An earlier stream is cancelled before a new one starts; if it was still running, its own
        // listener then hears ERROR_TRY_AGAIN through onFailure or through the read loop's
        // IOException.
        cancelStream();
        // With no stream client, the listener still gets its error on the UI thread, just as it
        // would for a failed connection.
        if (sseApi == null) {
            AndroidUtilities.runOnUIThread(() -> streamInterface.onError(MessangerOutput2.EnumStatus.ERROR_TRY_AGAIN, MessangerOutput2.EnumStatusDet.SERVER_ERROR));
            return;
        }
        AiSendMessageInput input = new AiSendMessageInput();
        input.session_id = session_id;
        input.message = message;
        input.is_support = is_support;
        input.generate_image = generate_image;
        input.location=location;
        JSONObject dataJson = toJson(input);
        // The request fields are wrapped in the same unencrypted V5 envelope that AiNetworkImpl
        // builds for ordinary requests, carrying the current auth and account.
        JSONObject json = new MessangerInput2(getAuth(), currentAccount).getJsonObjectV5Undecrypted("sendMessage", dataJson);
        // The whole envelope, not just the message fields, forms the POST body sent to "sse".
        RequestBody body = RequestBody.create(JSON, json.toString());
        // Stored before enqueue so that a cancelStream arriving while the request is pending can
        // reach it.
        sendMessageCall = sseApi.connectToSse(body);
        sendMessageCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // On Android, Retrofit calls back on the main thread, so the blocking stream
                // reading is moved to stageQueue and only the listener calls go back to the UI
                // thread.
                Utilities.stageQueue.postRunnable(() -> {
                    ResponseBody responseBody = response.body();

                    try {
                        if (response.isSuccessful() && responseBody != null) {
                            // Get the "content-type" header value
                            String contentType = response.headers().get("content-type");
                            // This is a prefix match, so a value such as "text/event-stream;
                            // charset=utf-8" is also read as a stream.
                            if (contentType != null && contentType.startsWith("text/event-stream")) {
                                // Read and parse the stream on a background thread
                                try (BufferedReader reader = new BufferedReader(new InputStreamReader(responseBody.byteStream()))) {
                                    // Accumulates the data lines of the event being read until a
                                    // blank line ends it.
                                    StringBuilder currentData = new StringBuilder();
                                    String currentEvent = null;
                                    String line;
                                    // Worked example: the lines "event: token", "data: Hi" and ""
                                    // give onData("token", "Hi"); two data lines "data: a" and
                                    // "data: b" before the blank line give "ab". Lines with other
                                    // prefixes are skipped, and only a blank line delivers an
                                    // event.
                                    while ((line = reader.readLine()) != null) {
                                        if (line.startsWith("event:")) {
                                            // 6 is the length of "event:", and trim drops the
                                            // space after the colon.
                                            currentEvent = line.substring(6).trim();
                                        } else if (line.startsWith("data:")) {
                                            // 5 is the length of "data:"; several data lines are
                                            // joined with no separator.
                                            currentData.append(line.substring(5).trim());
                                        } else if (line.isEmpty()) {
                                            // End of an event's data
                                            String finalCurrentEvent = currentEvent;
                                            // The lambda needs effectively final copies, because
                                            // currentData and currentEvent are reset for the next
                                            // event right after posting.
                                            String finalNanoData = currentData.toString();
                                            // The event name is null when the block had no event
                                            // line of its own.
                                            AndroidUtilities.runOnUIThread(() ->
                                                    streamInterface.onData(finalCurrentEvent, finalNanoData)
                                            );
                                            currentData.setLength(0);
                                            // Resetting the name means a later block without an
                                            // event line reports null rather than this block's
                                            // name.
                                            currentEvent = null;
                                        }
                                    }
                                } catch (IOException e) {
                                    AndroidUtilities.runOnUIThread(() ->
                                            streamInterface.onError(MessangerOutput2.EnumStatus.ERROR_TRY_AGAIN, MessangerOutput2.EnumStatusDet.SERVER_ERROR)
                                    );

                                }
                            } else {

                                try {
                                    // A non-stream reply is read as a status envelope. A non-OK
                                    // status or an unparseable body calls onError; an OK status
                                    // gives no callback.
                                    MessangerOutput2 output = MessangerOutput2.getFromJson(new JSONObject(responseBody.string()), null, null);
                                    // A null output is treated like OK and gives no callback.
                                    if (output != null && output.status != MessangerOutput2.EnumStatus.OK) {
                                        AndroidUtilities.runOnUIThread(() ->
                                                streamInterface.onError(output.status, output.status_det)
                                        );
                                    }
                                } catch (Exception e) {
                                    // Logged under a fixed tag; the listener gets the same error
                                    // as a failed connection.
                                    MyLog.e("MyTag", "not json");
                                    AndroidUtilities.runOnUIThread(() ->
                                            streamInterface.onError(MessangerOutput2.EnumStatus.ERROR_TRY_AGAIN, MessangerOutput2.EnumStatusDet.SERVER_ERROR)
                                    );
                                }

                            }
                        } else {
                            // A non-2xx reply or a missing body is logged and reaches the listener
                            // as ERROR_TRY_AGAIN/SERVER_ERROR.
                            Log.e("SSE", "Failed to connect");
                            AndroidUtilities.runOnUIThread(() ->
                                    streamInterface.onError(MessangerOutput2.EnumStatus.ERROR_TRY_AGAIN, MessangerOutput2.EnumStatusDet.SERVER_ERROR)
                            );

                        }
                    } finally {
                        // Closing the body in finally releases the connection on every path,
                        // including after a read error.
                        if (responseBody != null) {
                            responseBody.close();
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

                AndroidUtilities.runOnUIThread(() ->
                        streamInterface.onError(MessangerOutput2.EnumStatus.ERROR_TRY_AGAIN, MessangerOutput2.EnumStatusDet.SERVER_ERROR)
                );
            }
        });
    }

    @Override
    public int downloadImage(DownloadImageInput input, ResponseListener<DownloadImageOutput> responseListener) throws Exception {
        // Each reply type here is the class passed to getListenerV5, so changing an output model
        // changes what parseDataV5 fills.
        return network.sendV5OrV6(getAuth(), "downloadImage", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, DownloadImageOutput.class));
    }

    @Override
    public int speechToText(SpeechToTextInput input, ResponseListener<SpeechToTextOutput> responseListener) throws Exception {
        return network.sendV5OrV6(getAuth(), "speechToText", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, SpeechToTextOutput.class));
    }

    @Override
    public int getServiceAccess(EmptyInput input, ResponseListener<GetServiceAccessOutput> listener) throws Exception {
        return network.sendV5OrV6(getAuth(), "getServiceAccess", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(listener, GetServiceAccessOutput.class));
    }

    @Override
    public int sendFeedback(SendFeedbackInput input, ResponseListener<EmptyOutput> responseListener) throws Exception {
        return network.sendV5OrV6(getAuth(), "sendFeedback", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, EmptyOutput.class));

    }

    @Override
    public int sendDislikeFeedbackDetail(DislikeFeedbackDetailInput input, ResponseListener<EmptyOutput> responseListener) throws Exception {
        // Sent under the method name "setFeedbackDetail", not under the Java method's name.
        return network.sendV5OrV6(getAuth(), "setFeedbackDetail", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(responseListener, EmptyOutput.class));

    }

    @Override
    public int stopSessionStream(StopSessionStreamInput input, ResponseListener<EmptyOutput> listener) throws Exception {
        return network.sendV5OrV6(getAuth(), "stopSessionStream", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(listener, EmptyOutput.class));
    }

    @Override
    public int getFeedbackIssues(EmptyInput input, ResponseListener<GetFeedbackIssuesOutput> listener) throws Exception {
        return network.sendV5OrV6(getAuth(), "getFeedbackIssues", toJson(input), RetryObject.getDefaultRetry(), getListenerV5(listener, GetFeedbackIssuesOutput.class));

    }

    @Override
    public void cancelCall(int callId) {
        // The id is one returned by a request method; the stream is not affected.
        network.cancelCall(callId);
    }

    @Override
    public void cancelStream() {
        // Only the latest call is reached; cancelling one that has already finished changes
        // nothing.
        if (sendMessageCall != null) sendMessageCall.cancel();
    }

    @Override
    public void setApiUrl(String url) {
        // The stream client is rebuilt too; it reads the same AI API url from DataCenterManager.
        network.setMessengerUrl(url);
        setRestApiService();
    }


    private String getAuth() {
        // Read on every call, so the next request uses a changed token without rebuilding this
        // helper.
        return ApiRequestMessangerRx.getInstance(currentAccount).auth;
    }

    private JSONObject toJson(Object object) {
        // A null input, or a jsonHelper result that org.json cannot parse, gives null, which is
        // then passed on as the request data.
        if (object == null) return null;
        try {
            return new JSONObject(jsonHelper.toJson(object));
        } catch (JSONException e) {
            MyLog.handleException(e);
        }
        return null;
    }

    /**
     * Adapts Network's string callback to a typed listener. A null listener or a null reply is
     * ignored, and a parse failure, or an exception thrown by the listener's own onResponse, goes
     * to onError. A NotificationException reaches neither callback.
     */
    private <T> Network.ResponseListener getListenerV5(ResponseListener<T> listener, Class<T> classType) {
        return new Network.ResponseListener() {

            @Override
            public void onResponse(String strResult) {
                if (listener != null && strResult != null)
                    try {
                        T resultObject = parseDataV5(strResult, classType);
                        listener.onResponse(resultObject);
                    } catch (Exception e) {
                        if (!(e instanceof NotificationException)) // a NotificationException is only logged
                        {
                            listener.onError(e);
                        } else {
                            MyLog.handleException(e);
                        }
                    }
            }

            @Override
            public void onError(Exception error) {
                if (listener != null)
                    listener.onError(error);
            }
        };
    }

    /**
     * Picks the reply's "data" field, else "output", else an empty string, and hands that text to
     * jsonHelper. For example, {"data":{"x":1}} is parsed from {"x":1}, and "data" wins when both
     * fields are present.
     */
    private <T> T parseDataV5(String strResponse, Class<T> tClass) throws Exception {
        String strData;
        // A reply that is not a JSON object throws here, and getListenerV5 turns that into
        // onError.
        JSONObject jsonResponse = new JSONObject(strResponse);

        if (jsonResponse.has("data")) {
            strData = jsonResponse.getString("data");
        } else if (jsonResponse.has("output")) {
            strData = jsonResponse.getString("output");
        } else {
            strData = "";
        }
        return jsonHelper.fromJson(strData, tClass);
    }
}
