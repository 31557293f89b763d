package httplog;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * HTTP exchange logging settings: Level says how much of each exchange is logged.
 */
public class HttpLogger {

    public enum Level {
        NONE(HttpLoggingInterceptor.Level.NONE),
        BODY(HttpLoggingInterceptor.Level.BODY);

        /** The same level for OkHttp's logging interceptor. */
        public final HttpLoggingInterceptor.Level interceptorLevel;

        Level(HttpLoggingInterceptor.Level interceptorLevel) {
            this.interceptorLevel = interceptorLevel;
        }
    }
}
