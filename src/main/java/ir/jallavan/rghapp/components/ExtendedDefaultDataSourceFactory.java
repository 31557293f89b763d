/*
 * Each call to createDataSource wraps one new upstream source from the base factory in a fresh
 * DefaultDataSource, so every source the player opens has its own listener set. Two listeners can
 * be attached to it: the caller's, when not null, and the shared DOWNLOAD_STATS. DOWNLOAD_STATS
 * only forwards byte counts for network reads, keyed by the request URI's string.
 */
package ir.jallavan.rghapp.components;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import ir.jallavan.rghapp.rubinoPostSlider.RubinoDownloadStats;

/**
 * Makes player data sources that read local files, assets and content URIs themselves and hand
 * network addresses to the given upstream factory, reporting transfers to the listener and the
 * bytes read from the network per file to {@link RubinoDownloadStats}.
 */
public class ExtendedDefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final TransferListener listener;
    private final DataSource.Factory baseDataSourceFactory;

    public ExtendedDefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        // Only the application context is kept, so the factory does not hold the passed Context
        // alive.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        DefaultDataSource dataSource = new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        // Added to every source, after the caller's listener, even when that listener is null.
        dataSource.addTransferListener(DOWNLOAD_STATS);
        return dataSource;
    }

    /**
     * One static instance is shared by all factories and sources; it keeps no state and ignores
     * every event except byte counts.
     */
    private static final TransferListener DOWNLOAD_STATS = new TransferListener() {
        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
            // Local file, asset and content reads report isNetwork false and are not counted; two
            // 8192-byte network reads of one URI give two calls of 8192 each.
            if (isNetwork) {
                RubinoDownloadStats.recordVideoChunk(dataSpec.uri.toString(), bytesTransferred);
            }
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }
    };
}
