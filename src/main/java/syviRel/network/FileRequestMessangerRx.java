package syviRel.network;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The per-account HTTP client for file transfers, with timeouts long enough for large bodies.
 */
public class FileRequestMessangerRx {

    private static final FileRequestMessangerRx[] instances = new FileRequestMessangerRx[3];

    public static synchronized FileRequestMessangerRx getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new FileRequestMessangerRx();
        }
        return instances[account];
    }

    final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .build();
}
