/*
 * Holds plain mutable data for the media editors: albums collect PhotoEntry objects, each entry
 * carries its file facts plus every edit result, and SavedFilterState holds the adjustment values.
 * PhotoEntry.copy gives a new entry with its own edit info, filter state, lists and tag maps,
 * while bitmaps, the crop state and the points and entities inside those containers stay shared.
 * resetForAddPost returns an entry to its gallery state in place. No method here reads MediaStore
 * or files.
 */
package ir.jallavan.rghapp;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;

import org.melriria.messenger.MediaController;
import org.melriria.messenger.VideoEditedInfo;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.Components.Point;

/**
 * The device media that the post and reel editors work on: one picked photo or video with its
 * edit results ({@link PhotoEntry}), the gallery albums read from MediaStore ({@link AlbumEntry})
 * and the filter values saved for an entry ({@link SavedFilterState}).
 */
public class RGHMediaHelper {

    /** One gallery album (a MediaStore bucket), newest media first. */
    public static class AlbumEntry {
        public int bucketId;
        public String bucketName;
        /** The album's cover: the first media added. */
        public PhotoEntry coverPhoto;
        public ArrayList<PhotoEntry> photos = new ArrayList<>();

        public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
            this.bucketId = bucketId;
            this.bucketName = bucketName;
            this.coverPhoto = coverPhoto;
        }

        /**
         * Appends as given, with no check for duplicates or a matching bucketId, so the list's
         * order is the caller's order.
         */
        public void addPhoto(PhotoEntry photoEntry) {
            photos.add(photoEntry);
        }
    }

    /** The filter and adjustment values of the reel editor, kept so a new edit starts from them. */
    public static class SavedFilterState {
        /**
         * A new state holds all zeros, and blurExcludePoint is null.
         */
        public float luxValue;
        public float brightnessValue;
        public float contrastValue;
        public float warmthValue;
        public float saturationValue;
        public float fadeValue;
        public int tintShadowsColor;
        public int tintShadowsIntensity;
        public int tintHighlightsColor;
        public int tintHighlightsIntensity;
        public float highlightsValue;
        public float shadowsValue;
        public float vignetteValue;
        public float sharpenValue;
        public int blurType;
        public float blurExcludeSize;
        /**
         * copyFilterState copies this reference, so copies share one Point.
         */
        public Point blurExcludePoint;
        public float blurExcludeBlurSize;
        public float blurAngle;
        public int filterId;
        public float filterSize;
        public float whiteSurfaceAlphaSize;
    }

    /** A picked photo or video and everything the editors decided about it. */
    public static class PhotoEntry {
        /**
         * bucketId and imageId are only stored here; nothing in this class looks entries up by
         * them.
         */
        public int bucketId;
        public int imageId;
        public long dateTaken;
        public String path;
        /** Rotation in degrees; 0 for videos. */
        public int orientation;
        /**
         * The photo's rotation before it became a video; resetForAddPost restores orientation from
         * it.
         */
        public int originalOrientation;
        /** Milliseconds; 0 for photos. */
        public int duration;
        public boolean isVideo;
        public int width;
        public int height;
        /** Bytes. */
        public long size;

        public boolean isReel;
        /** Set when a photo was turned into a video; originalPath then holds the photo. */
        public boolean isVideoFromImage;
        public boolean needToGenerateVideo;
        /**
         * Cleared by resetForAddPost after path is restored from it.
         */
        public String originalPath;

        /**
         * Bitmaps are shared, not copied, by copy() and dropped by resetForAddPost.
         */
        public Bitmap bitmap;
        public Bitmap thumbBitmap;
        public String thumbPath;
        public Bitmap coverBitmap;
        public boolean coverEdited;
        public String altText;

        /**
         * Starts non-null; copy and reset each give the entry a fresh object.
         */
        public VideoEditedInfo editedInfo = new VideoEditedInfo();
        /**
         * Held by reference: copy shares it and reset sets it to null.
         */
        public MediaController.CropState cropState;
        public SavedFilterState savedFilterState = new SavedFilterState();

        public String paintPath;
        public String fullPaintPath;
        public String croppedPaintPath;
        /**
         * May be null; copy keeps null as null and otherwise makes a new list over the same
         * elements.
         */
        public ArrayList<VideoEditedInfo.MediaEntity> mediaEntities;
        public ArrayList<VideoEditedInfo.MediaEntity> croppedMediaEntities;
        public ArrayList<TLRPC.InputDocument> stickers;
        public long averageDuration;

        /** Tagged people and collaborators with their places; the temp maps hold unconfirmed edits. */
        public HashMap<PostTagObject, Point> taggedProfiles = new HashMap<>();
        public HashMap<PostTagObject, Point> collabProfiles = new HashMap<>();
        /**
         * The temp maps start empty and are copied and cleared alongside the confirmed ones.
         */
        public HashMap<PostTagObject, Point> tempTaggedProfiles = new HashMap<>();
        public HashMap<PostTagObject, Point> tempCollabProfiles = new HashMap<>();

        /**
         * For a photo, orientationOrDuration is its rotation in degrees; for a video, its duration
         * in milliseconds.
         */
        public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, long orientationOrDuration, boolean isVideo, int width, int height, long size) {
            this.bucketId = bucketId;
            this.imageId = imageId;
            this.dateTaken = dateTaken;
            this.path = path;
            this.isVideo = isVideo;
            // Only one of duration and orientation is set; the other stays 0. A video of 90000 ms
            // gives duration 90000 and orientation 0, with the long narrowed to int.
            if (isVideo) {
                this.duration = (int) orientationOrDuration;
            } else {
                this.orientation = (int) orientationOrDuration;
            }
            this.width = width;
            this.height = height;
            this.size = size;
        }

        /** A copy for a new post: its own edit info, filter state and tag maps. */
        public PhotoEntry copy() {
            // The constructor keeps only one of orientation and duration, so both are set again
            // below; a video made from a photo thus keeps its rotation.
            PhotoEntry entry = new PhotoEntry(bucketId, imageId, dateTaken, path, isVideo ? duration : orientation, isVideo, width, height, size);
            entry.orientation = orientation;
            entry.originalOrientation = originalOrientation;
            entry.duration = duration;
            entry.isReel = isReel;
            entry.isVideoFromImage = isVideoFromImage;
            entry.needToGenerateVideo = needToGenerateVideo;
            entry.originalPath = originalPath;
            entry.bitmap = bitmap;
            entry.thumbBitmap = thumbBitmap;
            entry.thumbPath = thumbPath;
            entry.coverBitmap = coverBitmap;
            entry.coverEdited = coverEdited;
            entry.altText = altText;
            // A field-by-field copy, so assigning fields on the copy leaves the source's
            // VideoEditedInfo alone; the crop state and cover bitmap it points to are still
            // shared.
            entry.editedInfo = copyEditedInfo(editedInfo);
            // Shared with the source entry, so changes made through this object show in both.
            entry.cropState = cropState;
            entry.savedFilterState = copyFilterState(savedFilterState);
            entry.paintPath = paintPath;
            entry.fullPaintPath = fullPaintPath;
            entry.croppedPaintPath = croppedPaintPath;
            // New lists with the same elements: adding or removing on the copy does not touch the
            // source, but each entity and sticker object is shared.
            entry.mediaEntities = mediaEntities != null ? new ArrayList<>(mediaEntities) : null;
            entry.croppedMediaEntities = croppedMediaEntities != null ? new ArrayList<>(croppedMediaEntities) : null;
            entry.stickers = stickers != null ? new ArrayList<>(stickers) : null;
            entry.averageDuration = averageDuration;
            // The copy's maps were created empty by its field initialisers; putAll fills them with
            // the same keys and Points.
            entry.taggedProfiles.putAll(taggedProfiles);
            entry.collabProfiles.putAll(collabProfiles);
            entry.tempTaggedProfiles.putAll(tempTaggedProfiles);
            entry.tempCollabProfiles.putAll(tempCollabProfiles);
            return entry;
        }

        /**
         * Drops every edit so the entry can be picked again as it is in the gallery: a photo turned
         * into a video becomes the photo again.
         */
        public void resetForAddPost() {
            // path must be restored before originalPath is cleared below; without an originalPath,
            // the current path is kept.
            if (isVideoFromImage) {
                if (originalPath != null) {
                    path = originalPath;
                }
                isVideo = false;
                // originalOrientation itself is left as is, as are size, dimensions, ids and
                // dateTaken.
                orientation = originalOrientation;
                duration = 0;
            }
            isVideoFromImage = false;
            needToGenerateVideo = false;
            originalPath = null;
            isReel = false;
            bitmap = null;
            thumbBitmap = null;
            thumbPath = null;
            coverBitmap = null;
            coverEdited = false;
            altText = null;
            // New objects replace the old ones rather than clearing them, so any holder of the
            // previous edit info or filter state keeps its values.
            editedInfo = new VideoEditedInfo();
            cropState = null;
            savedFilterState = new SavedFilterState();
            paintPath = null;
            fullPaintPath = null;
            croppedPaintPath = null;
            mediaEntities = null;
            croppedMediaEntities = null;
            stickers = null;
            averageDuration = 0;
            // The maps are cleared in place and stay the same objects; a copy made earlier owns
            // its own maps and is unaffected.
            taggedProfiles.clear();
            collabProfiles.clear();
            tempTaggedProfiles.clear();
            tempCollabProfiles.clear();
        }

        /**
         * Always returns a new object, a default one for a null source, so the caller never shares
         * the state itself; only blurExcludePoint is shared.
         */
        private static SavedFilterState copyFilterState(SavedFilterState source) {
            SavedFilterState state = new SavedFilterState();
            if (source == null) {
                return state;
            }
            state.luxValue = source.luxValue;
            state.brightnessValue = source.brightnessValue;
            state.contrastValue = source.contrastValue;
            state.warmthValue = source.warmthValue;
            state.saturationValue = source.saturationValue;
            state.fadeValue = source.fadeValue;
            state.tintShadowsColor = source.tintShadowsColor;
            state.tintShadowsIntensity = source.tintShadowsIntensity;
            state.tintHighlightsColor = source.tintHighlightsColor;
            state.tintHighlightsIntensity = source.tintHighlightsIntensity;
            state.highlightsValue = source.highlightsValue;
            state.shadowsValue = source.shadowsValue;
            state.vignetteValue = source.vignetteValue;
            state.sharpenValue = source.sharpenValue;
            state.blurType = source.blurType;
            state.blurExcludeSize = source.blurExcludeSize;
            state.blurExcludePoint = source.blurExcludePoint;
            state.blurExcludeBlurSize = source.blurExcludeBlurSize;
            state.blurAngle = source.blurAngle;
            state.filterId = source.filterId;
            state.filterSize = source.filterSize;
            state.whiteSurfaceAlphaSize = source.whiteSurfaceAlphaSize;
            return state;
        }

        /**
         * Always returns a new object; a null source gives a default one. Fields not assigned
         * below keep the values a new VideoEditedInfo starts with.
         */
        private static VideoEditedInfo copyEditedInfo(VideoEditedInfo source) {
            VideoEditedInfo info = new VideoEditedInfo();
            if (source == null) {
                return info;
            }
            info.start = source.start;
            info.end = source.end;
            info.startTime = source.startTime;
            info.endTime = source.endTime;
            info.originalPath = source.originalPath;
            info.originalWidth = source.originalWidth;
            info.originalHeight = source.originalHeight;
            info.originalBitrate = source.originalBitrate;
            info.originalDuration = source.originalDuration;
            info.resultWidth = source.resultWidth;
            info.resultHeight = source.resultHeight;
            info.rotationValue = source.rotationValue;
            info.bitrate = source.bitrate;
            info.framerate = source.framerate;
            info.muted = source.muted;
            info.estimatedDuration = source.estimatedDuration;
            info.estimatedSize = source.estimatedSize;
            // cropState and coverPhotoBitmap are copied as references, so these objects stay
            // shared with the source.
            info.cropState = source.cropState;
            info.paintPath = source.paintPath;
            info.coverPhotoBitmap = source.coverPhotoBitmap;
            info.coverPhotoTime = source.coverPhotoTime;
            info.swipeX = source.swipeX;
            return info;
        }
    }
}
