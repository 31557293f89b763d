package ir.velsavan.iptv.apiMessanger;

import java.io.IOException;

import httplog.HttpLogger;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs the HTTP exchanges of one account through OkHttp's logging interceptor; each line is
 * prefixed with the account number.
 */
public class HttpLoggingMessanger implements Interceptor {

    private final HttpLoggingInterceptor interceptor;

    public HttpLoggingMessanger(int currentAccount, HttpLoggingInterceptor.Logger logger) {
        interceptor = new HttpLoggingInterceptor(message -> logger.log("[" + currentAccount + "] " + message));
    }

    public void setLevel(HttpLoggingInterceptor.Level level) {
        interceptor.setLevel(level);
    }

    public void setLevel(HttpLogger.Level level) {
        interceptor.setLevel(level.interceptorLevel);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return interceptor.intercept(chain);
    }
}
