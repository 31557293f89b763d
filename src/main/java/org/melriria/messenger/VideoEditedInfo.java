package org.melriria.messenger;

import android.graphics.Bitmap;

/** How a picked video is to be cut, cropped, sized and encoded, and the cover chosen for it. */
public class VideoEditedInfo {

    /** Trim as fractions of the duration (0..1) and as times in microseconds. */
    public float start;
    public float end;
    public long startTime;
    public long endTime;

    public String originalPath;
    public int originalWidth;
    public int originalHeight;
    public int originalBitrate;
    /** Milliseconds. */
    public long originalDuration;

    public int resultWidth;
    public int resultHeight;
    public int rotationValue;
    public int bitrate;
    public int framerate = 30;
    public boolean muted;

    /** Milliseconds after trimming, and the expected file size in bytes. */
    public long estimatedDuration;
    public long estimatedSize;

    public MediaController.CropState cropState = new MediaController.CropState();
    public String paintPath;

    public Bitmap coverPhotoBitmap;
    /** Where the cover frame was taken, in microseconds. */
    public long coverPhotoTime;
    /** The timeline's scroll position when the trim was set. */
    public int swipeX;

    /** A sticker, text or drawing placed on the media, in fractions of its size. */
    public static class MediaEntity {
        public byte type;
        public float x;
        public float y;
        public float rotation;
        public float width;
        public float height;
        public String text = "";

        public MediaEntity copy() {
            MediaEntity entity = new MediaEntity();
            entity.type = type;
            entity.x = x;
            entity.y = y;
            entity.rotation = rotation;
            entity.width = width;
            entity.height = height;
            entity.text = text;
            return entity;
        }
    }
}
