// Stand-in for the vendor library ir.iranlms.asemnavideoplayerlibrary (no registry serves it):
// only the member the app calls, the nested PlayerBaseFragment.CacheDataSourceFactory.
package ir.iranlms.asemnavideoplayerlibrary.player;

import android.content.Context;

import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The video player screen of the library; the app uses only its caching data source.
 */
public class PlayerBaseFragment {

    /**
     * Media data sources that keep what they read in a disk cache of at most maxCacheSize bytes,
     * written in files of at most maxFileSize bytes; cached parts are read from disk.
     */
    public static class CacheDataSourceFactory implements DataSource.Factory {

        private static SimpleCache cache;

        private final DefaultDataSourceFactory upstreamFactory;
        private final long maxFileSize;
        private final SimpleCache simpleCache;

        public CacheDataSourceFactory(Context context, long maxCacheSize, long maxFileSize) {
            this.upstreamFactory = new DefaultDataSourceFactory(context, context.getPackageName());
            this.maxFileSize = maxFileSize;
            this.simpleCache = getCache(context, maxCacheSize);
        }

        /** One cache per process: a cache directory may be opened only once. */
        private static synchronized SimpleCache getCache(Context context, long maxCacheSize) {
            if (cache == null) {
                cache = new SimpleCache(new File(context.getCacheDir(), "media"),
                        new LeastRecentlyUsedCacheEvictor(maxCacheSize), new ExoDatabaseProvider(context));
            }
            return cache;
        }

        @Override
        public DataSource createDataSource() {
            return new CacheDataSource(simpleCache, upstreamFactory.createDataSource(), new FileDataSource(),
                    new CacheDataSink(simpleCache, maxFileSize),
                    CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
        }
    }
}
