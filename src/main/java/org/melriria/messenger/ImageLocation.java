package org.melriria.messenger;

import org.melriria.tgnet.TLObject;
import org.melriria.tgnet.TLRPC;

/** Where an image comes from: a url or file path, a photo size (its bytes or its file), or a file location. */
public class ImageLocation {

    public static final int TYPE_BIG = 0;
    public static final int TYPE_SMALL = 1;

    public String path;
    public TLRPC.PhotoSize photoSize;
    public TLRPC.FileLocation location;

    public static ImageLocation getForPath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        ImageLocation imageLocation = new ImageLocation();
        imageLocation.path = path;
        return imageLocation;
    }

    public static ImageLocation getForPhoto(TLRPC.PhotoSize photoSize, TLRPC.Photo photo) {
        if (photoSize == null || photoSize.bytes == null && photoSize.location == null) {
            return null;
        }
        ImageLocation imageLocation = new ImageLocation();
        imageLocation.photoSize = photoSize;
        imageLocation.location = photoSize.location;
        return imageLocation;
    }

    /** The user's profile photo, small or big, when the user has one. */
    public static ImageLocation getForUser(TLRPC.User user, int type) {
        if (user == null || user.photo == null) {
            return null;
        }
        TLRPC.FileLocation fileLocation = type == TYPE_BIG ? user.photo.photo_big : user.photo.photo_small;
        if (fileLocation == null) {
            return null;
        }
        ImageLocation imageLocation = new ImageLocation();
        imageLocation.location = fileLocation;
        return imageLocation;
    }

    /** Chats carry no photo of their own here; they show their placeholder avatar. */
    public static ImageLocation getForChat(TLRPC.Chat chat, int type) {
        return null;
    }

    public static ImageLocation getForUserOrChat(TLObject object, int type) {
        if (object instanceof TLRPC.User) {
            return getForUser((TLRPC.User) object, type);
        }
        if (object instanceof TLRPC.Chat) {
            return getForChat((TLRPC.Chat) object, type);
        }
        return null;
    }

    /** A key naming this image in the memory cache. */
    public String getKey() {
        if (path != null) {
            return Utilities.MD5(path);
        }
        if (location != null) {
            return location.volume_id + "_" + location.local_id;
        }
        if (photoSize != null && photoSize.bytes != null) {
            return "stripped" + java.util.Arrays.hashCode(photoSize.bytes);
        }
        return null;
    }
}
