/*
 * Serves the app's media queries from an in-memory SQLite table and adds rows only through
 * addPhoto and addVideo. Each of these writes a real file, records its video facts with the
 * metadata retriever where needed, and then inserts one row through add. query narrows a request
 * to images or videos by looking at the URI path, and passes the caller's projection, selection,
 * arguments and sort order straight to SQLite. The resolver cannot change the store: insert,
 * update and delete do nothing.
 */
package testing;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The device's media store as the app's gallery reads it: a content provider for the "media"
 * authority over one table of files, whose rows a test adds with the small image or video files it
 * makes. Video facts (duration, size, a frame) are given to Robolectric's MediaMetadataRetriever,
 * as the host decodes no video.
 */
public class TestMediaStore extends ContentProvider {

    /**
     * Column names follow the MediaStore file columns that the gallery queries; _id is assigned by
     * AUTOINCREMENT.
     */
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, bucket_id INTEGER,"
            + " bucket_display_name TEXT, _data TEXT, date_modified INTEGER, datetaken INTEGER, orientation INTEGER,"
            + " width INTEGER, height INTEGER, _size INTEGER, duration INTEGER";

    private SQLiteDatabase db;

    public static TestMediaStore install() {
        return Robolectric.setupContentProvider(TestMediaStore.class, "media");
    }

    @Override
    public boolean onCreate() {
        // Passing null creates an in-memory database, so the rows exist only while this provider
        // instance does.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
        return true;
    }

    /** A JPEG of one colour in the camera folder, listed in the store; returns its path. */
    public String addPhoto(File dir, String name, int width, int height, int color) throws IOException {
        File file = new File(dir, name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A duration of 0 leaves the duration column NULL for photos.
        add(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, file, width, height, 0);
        return file.getPath();
    }

    /** A small video file listed in the store, its facts and first frame known to the retriever. */
    public String addVideo(File dir, String name, int width, int height, long durationMs) throws IOException {
        File file = new File(dir, name + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes 700 × 1024 = 716800 zero bytes, which is the value the row's _size column
            // records.
            out.write(new byte[700 * 1024]);
        }
        String path = file.getPath();
        // Metadata is keyed by the file path, so the retriever returns these facts only when it is
        // given this exact path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "800000");
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // Registers the blue frame at time 0.
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        add(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, file, width, height, durationMs);
        return path;
    }

    private void add(int mediaType, File file, int width, int height, long duration) {
        ContentValues values = new ContentValues();
        values.put("media_type", mediaType);
        values.put("bucket_id", 1);
        values.put("bucket_display_name", "Camera");
        values.put("_data", file.getPath());
        // date_modified is stored in seconds and datetaken in milliseconds; for example,
        // 1700000000123 ms becomes 1700000000.
        values.put("date_modified", file.lastModified() / 1000);
        values.put("datetaken", file.lastModified());
        values.put("orientation", 0);
        values.put("width", width);
        values.put("height", height);
        values.put("_size", file.length());
        // Only positive durations are stored, so any other value leaves the column NULL.
        if (duration > 0) {
            values.put("duration", duration);
        }
        db.insert("files", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null selection becomes "1", which matches every row. The parentheses keep an OR in the
        // caller's selection from binding to the added filter: "a=1 OR b=2" on an images URI
        // becomes "(a=1 OR b=2) AND media_type=1".
        String where = selection == null ? "1" : "(" + selection + ")";
        if (uri.getPath().contains("/images/")) {
            where += " AND media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (uri.getPath().contains("/video/")) {
            where += " AND media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        return db.query("files", projection, where, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returning null and, below, 0 means changes made through the resolver are never applied.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
