/*
 * A single process-wide loader decodes images for ImageReceivers and keeps them in an LRU memory
 * cache sized in bytes. loadImageForImageReceiver answers from the cache at once, or else picks a
 * source (a url fetched through FileLoader, a local path, bytes embedded in a photo size, or a
 * cached file location). It decodes that source on a two-thread pool with power-of-two
 * downsampling, then caches and delivers the image on the UI thread. Two static helpers draw a
 * cropped, centred thumbnail and save a scaled bitmap as a new local photo size.
 */
package org.melriria.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import org.melriria.tgnet.TLRPC;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads images for {@link ImageReceiver}s, keeps them in a memory cache, and makes and saves scaled copies. */
public class ImageLoader {

    private static volatile ImageLoader Instance;

    private final LruCache<String, BitmapDrawable> memCache;
    private final ExecutorService decodeExecutor = Executors.newFixedThreadPool(2);

    public static ImageLoader getInstance() {
        ImageLoader localInstance = Instance;
        if (localInstance == null) {
            synchronized (ImageLoader.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new ImageLoader();
                }
            }
        }
        return localInstance;
    }

    public ImageLoader() {
        // Budget in bytes: an eighth of the heap limit, capped at 64 MiB, so a 256 MiB heap gives
        // 32 MiB. sizeOf counts each bitmap's bytes, so the units match.
        int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 64L * 1024 * 1024);
        memCache = new LruCache<String, BitmapDrawable>(maxSize) {
            @Override
            protected int sizeOf(String key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    /** Puts the image cached under oldKey under newKey as well, so a renamed file keeps its cached image. */
    public void replaceImageInCache(String oldKey, String newKey, ImageLocation newLocation, boolean post) {
        // With post true, the same work is redone on the UI thread with post false.
        if (post) {
            AndroidUtilities.runOnUIThread(() -> replaceImageInCache(oldKey, newKey, newLocation, false));
            return;
        }
        BitmapDrawable drawable = memCache.get(oldKey);
        if (drawable != null && newKey != null) {
            memCache.remove(oldKey);
            memCache.put(newKey, drawable);
        }
    }

    /**
     * Shows the image of the location in the receiver: at once from the memory cache, otherwise
     * after it is read (downloading a url first) and decoded on a background thread.
     */
    void loadImageForImageReceiver(ImageReceiver receiver, ImageLocation location, String key, String filter, int guid) {
        // A cache hit is delivered right away, on the calling thread.
        BitmapDrawable cached = memCache.get(key);
        if (cached != null) {
            receiver.setImageBitmapByKey(cached, key, ImageReceiver.TYPE_IMAGE, true, guid);
            return;
        }
        int maxSide = getMaxSide(filter);
        // Sources are tried in this order and only the first one present is used; if none is
        // present, nothing is delivered.
        if (location.path != null && (location.path.startsWith("http://") || location.path.startsWith("https://"))) {
            // Naming the download by the MD5 of the url lets repeated requests for one url share
            // one cached file and one running download.
            String fileName = Utilities.MD5(location.path) + ".jpg";
            FileLoader.getInstance(UserConfig.selectedAccount).loadFile(location.path, fileName, file -> {
                // A failed or cancelled download gives null, and the receiver gets nothing.
                if (file != null) {
                    decodeAndDeliver(receiver, () -> decodeFile(file.getAbsolutePath(), maxSide), key, guid);
                }
            });
        } else if (location.path != null) {
            decodeAndDeliver(receiver, () -> decodeFile(location.path, maxSide), key, guid);
        } else if (location.photoSize != null && location.photoSize.bytes != null) {
            byte[] bytes = location.photoSize.bytes;
            decodeAndDeliver(receiver, () -> BitmapFactory.decodeByteArray(bytes, 0, bytes.length), key, guid);
        } else if (location.location != null) {
            // If no file with that name is in the cache folder, decoding yields null and nothing
            // is delivered.
            File file = FileLoader.getPathToAttach(location.location, true);
            decodeAndDeliver(receiver, () -> decodeFile(file.getAbsolutePath(), maxSide), key, guid);
        }
    }

    private interface Decoder {
        Bitmap decode();
    }

    private void decodeAndDeliver(ImageReceiver receiver, Decoder decoder, String key, int guid) {
        decodeExecutor.execute(() -> {
            Bitmap bitmap = null;
            try {
                // Throwable is caught, so an OutOfMemoryError while decoding ends this task
                // without a delivery.
                bitmap = decoder.decode();
            } catch (Throwable e) {
                FileLog.e(e, false);
            }
            if (bitmap == null) {
                return;
            }
            BitmapDrawable drawable = new BitmapDrawable(ApplicationLoader.applicationContext.getResources(), bitmap);
            AndroidUtilities.runOnUIThread(() -> {
                memCache.put(key, drawable);
                receiver.setImageBitmapByKey(drawable, key, ImageReceiver.TYPE_IMAGE, false, guid);
            });
        });
    }

    /** A filter "w_h" (in dp) bounds the decoded size; without one images are kept under 2048 px. */
    private static int getMaxSide(String filter) {
        if (filter != null) {
            String[] parts = filter.split("_");
            if (parts.length >= 2) {
                int w = Utilities.parseInt(parts[0]);
                int h = Utilities.parseInt(parts[1]);
                if (w > 0 && h > 0) {
                    // Example: filter "100_50" gives dp(100); a filter without two positive
                    // numbers falls back to 2048 pixels.
                    return AndroidUtilities.dp(Math.max(w, h));
                }
            }
        }
        return 2048;
    }

    private static Bitmap decodeFile(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while halving once more still leaves a side at or above maxSide.
        // Example: 5000x3000 with maxSide 1024 goes 1, 2, 4 and stops at 5000/8 = 625, decoding
        // about 1250x750.
        while (options.outWidth / (sample * 2) >= maxSide || options.outHeight / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A width x height bitmap showing the source scaled to cover it (times {@code scale}) and
     * moved by translateX/translateY pixels from the centre.
     */
    public static Bitmap generateThumbnail(Bitmap source, float scale, float translateX, float translateY, int width, int height) {
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The larger ratio makes the source cover the whole target and crops the other axis.
        // Example: 200x100 into 100x100 at scale 1 gives max(0.5, 1) = 1, cutting 50 pixels from
        // each side.
        float cover = Math.max(width / (float) source.getWidth(), height / (float) source.getHeight()) * scale;
        Matrix matrix = new Matrix();
        // Centres the source on the origin, scales it there, then moves its centre to the target
        // centre plus the translation.
        matrix.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
        matrix.postScale(cover, cover);
        matrix.postTranslate(width / 2f + translateX, height / 2f + translateY);
        canvas.drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }

    /**
     * Scales the bitmap to fit maxWidth x maxHeight (not below minWidth x minHeight), saves it
     * under a new local file location and returns the photo size that names it; with
     * {@code cache} the size also carries the saved bytes.
     */
    public static TLRPC.PhotoSize scaleAndSaveImage(Bitmap bitmap, Bitmap.CompressFormat format, float maxWidth, float maxHeight, int quality, boolean cache, int minWidth, int minHeight) {
        if (bitmap == null) {
            return null;
        }
        float photoW = bitmap.getWidth();
        float photoH = bitmap.getHeight();
        if (photoW == 0 || photoH == 0) {
            return null;
        }
        // The larger ratio makes both sides fit. Example: 4000x3000 into 1280x1280 gives 3.125 and
        // 1280x960.
        float scaleFactor = Math.max(photoW / maxWidth, photoH / maxHeight);
        // If that leaves a side under the minimum, the smaller ratio is used so both sides reach
        // it, even past the maximum: with a 1000x1000 minimum the same photo uses min(4, 3) = 3
        // and becomes 1333x1000.
        if (minWidth != 0 && minHeight != 0 && (photoW / scaleFactor < minWidth || photoH / scaleFactor < minHeight)) {
            scaleFactor = Math.min(photoW / minWidth, photoH / minHeight);
        }
        // A factor below 1 is raised to 1, so images are never enlarged.
        scaleFactor = Math.max(scaleFactor, 1);
        int w = Math.max(1, (int) (photoW / scaleFactor));
        int h = Math.max(1, (int) (photoH / scaleFactor));
        // The source is reused when no resize is needed, and only a copy is recycled below, so the
        // caller's bitmap is left alone.
        Bitmap scaled = w == bitmap.getWidth() && h == bitmap.getHeight() ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);

        TLRPC.PhotoSize size = new TLRPC.PhotoSize();
        size.location = new TLRPC.FileLocation();
        // getPathToAttach builds the cache file name from these two ids, and the name ends in .jpg
        // whatever the format.
        size.location.volume_id = Integer.MIN_VALUE;
        size.location.local_id = SharedConfig.getLastLocalId();
        size.w = w;
        size.h = h;
        File file = FileLoader.getPathToAttach(size, true);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Compresses into memory first, so the same bytes can be written to the file and, with
            // cache, kept in the size.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            scaled.compress(format, quality, bytes);
            bytes.writeTo(stream);
            if (cache) {
                size.bytes = bytes.toByteArray();
            }
        } catch (Exception e) {
            FileLog.e(e);
            // Any compress or write error is logged and gives null instead of a size.
            return null;
        } finally {
            if (scaled != bitmap) {
                scaled.recycle();
            }
        }
        return size;
    }
}
