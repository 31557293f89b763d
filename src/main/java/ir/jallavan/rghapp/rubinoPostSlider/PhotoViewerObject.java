package ir.jallavan.rghapp.rubinoPostSlider;

import java.io.File;
import java.util.ArrayList;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.Utilities;

/**
 * One slide of a post: a picture, or a video with its cover picture ({@link #imageObject}). The
 * file is kept on disk under {@link #getFileDownloadedName()} once loaded.
 */
public class PhotoViewerObject {

    /** A size the server may report when it does not know the file's real size. */
    private static final long UNKNOWN_SIZE = 399868928L;

    public String postId;
    /** The remote address of the picture or video. */
    public String filePath;
    public boolean isVideo;
    public boolean isReel;
    public int width;
    public int height;
    /** Seconds. */
    public int duration;
    /** Bytes; {@link #UNKNOWN_SIZE} or less than 1 when unknown. */
    public long size;
    /** For a video: its cover picture. */
    public PhotoViewerObject imageObject;
    public ArrayList<PostTagObject> postTags;
    public String altText;
    /** What the slide shows about its download, e.g. "downloaded". */
    public String downloadString;

    public void setForPicture(String postId, String url) {
        this.postId = postId;
        this.filePath = url;
        this.isVideo = false;
        this.imageObject = null;
    }

    public void setForVideo(String postId, String coverUrl, String videoUrl, int width, int height, int duration, boolean isReel) {
        this.postId = postId;
        this.filePath = videoUrl;
        this.isVideo = true;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.isReel = isReel;
        if (coverUrl != null) {
            imageObject = new PhotoViewerObject();
            imageObject.setForPicture(postId, coverUrl);
        } else {
            imageObject = null;
        }
    }

    /** True when size is a real file size rather than unknown. */
    public static boolean isUsableRealSize(long size) {
        return size > 0 && size != UNKNOWN_SIZE;
    }

    /** The file name on disk: the post id and a hash of the address, with the media's extension. */
    public String getFileDownloadedName() {
        String key = filePath != null ? Utilities.MD5(filePath) : "none";
        return (postId != null ? postId : "post") + "_" + key + (isVideo ? ".mp4" : ".jpg");
    }

    public File getDownloadFile() {
        File dir = new File(ApplicationLoader.applicationContext.getCacheDir(), "rubino");
        dir.mkdirs();
        return new File(dir, getFileDownloadedName());
    }

    public boolean checkIsFileExist() {
        File file = getDownloadFile();
        return file.exists() && file.length() > 0;
    }
}
