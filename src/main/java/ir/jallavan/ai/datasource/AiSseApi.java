/*
 * Retrofit endpoint that POSTs a body to "sse" relative to the base url and streams the reply
 * unbuffered.
 */
package ir.jallavan.ai.datasource;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

public interface AiSseApi {
    @POST("sse")
    @Streaming
    Call<ResponseBody> connectToSse(@Body RequestBody requestBody);
}
