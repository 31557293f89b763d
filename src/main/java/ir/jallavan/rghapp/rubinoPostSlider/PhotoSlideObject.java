package ir.jallavan.rghapp.rubinoPostSlider;

import java.util.ArrayList;

/** The media of one post as slides, the slide now shown, and the height the slider should take. */
public class PhotoSlideObject {

    private final ArrayList<PhotoViewerObject> photos;
    private int currentIndex;
    /** Pixels. */
    public int reqCellHeight;

    public PhotoSlideObject(ArrayList<PhotoViewerObject> photos) {
        this.photos = photos != null ? photos : new ArrayList<>();
    }

    public ArrayList<PhotoViewerObject> getPhotos() {
        return photos;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }
}
