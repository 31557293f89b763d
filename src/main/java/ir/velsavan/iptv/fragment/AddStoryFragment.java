package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import app.rbmain.a.R;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rghapp.rubinoPostSlider.PhotoViewerObject;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.InputFileObject;
import ir.jallavan.rubinonew.model.InputPictureFileObject;
import ir.jallavan.rubinonew.model.InputVideoFileObject;
import ir.jallavan.rubinonew.model.PointPositionObject;
import ir.jallavan.rubinonew.model.PostToStoryObject;
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum;
import ir.jallavan.rubinonew.model.StoryPositionObject;
import ir.jallavan.rubinonew.model.api.AddStoryInput;
import ir.jallavan.rubinonew.model.api.AddStoryOutput;
import ir.jallavan.rubinonew.model.api.InputWidgetStoryObject;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.SendFileInput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.velsavan.iptv.helper.StoryController;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.model.RubinoRequestUploadFileInput;
import ir.velsavan.iptv.model.WidgetStoryObject;

/**
 * The last step of adding a story: shows the picture or video (or the shared post) full screen
 * and, on "Your story", uploads its files and publishes it with the social API's addStory. A
 * post shared to a story is published as the post's picture with a post widget over the whole
 * story. With withDefaultAccount the story goes to the account's default profile, otherwise to
 * the current one.
 */
public class AddStoryFragment extends BaseFragment {

    private static final int MAX_SIDE = 1920;
    private static final int THUMB_SIDE = 320;
    private static final int CHUNK_SIZE = 512 * 1024;

    private final boolean withDefaultAccount;
    private String path;
    private boolean isVideo;
    private final WidgetStoryObject widget;
    /** The story canvas' aspect as the caller measured it (height/width, or its inverse). */
    private final float ratio;

    private TextView shareButton;
    private boolean sending;

    public AddStoryFragment(boolean withDefaultAccount, String path, boolean isVideo) {
        this(withDefaultAccount, path, isVideo, null, 0);
    }

    public AddStoryFragment(boolean withDefaultAccount, String path, boolean isVideo, WidgetStoryObject widget, float ratio) {
        this.withDefaultAccount = withDefaultAccount;
        this.path = path;
        this.isVideo = isVideo;
        this.widget = widget;
        this.ratio = ratio;
        isFullScreen = true;
        isForceBlackTheme = true;
    }

    /** A story made from a widget only; a Post widget brings the post's current slide as media. */
    public AddStoryFragment(boolean withDefaultAccount, WidgetStoryObject widget, float ratio) {
        this(withDefaultAccount, null, false, widget, ratio);
        RubinoNewPostObject post = widget != null ? widget.rubinoPostObject : null;
        if (post != null && post.getPhotoSlideObject() != null && post.getPhotoSlideObject().getPhotos() != null) {
            int index = post.getPhotoSlideObject().getCurrentIndex();
            ArrayList<PhotoViewerObject> photos = post.getPhotoSlideObject().getPhotos();
            if (index >= 0 && index < photos.size()) {
                PhotoViewerObject photo = photos.get(index);
                this.path = photo.getDownloadFile().getPath();
                this.isVideo = photo.isVideo;
            }
        }
    }

    private String getProfileId() {
        RubinoCore core = getRubinoCore();
        return withDefaultAccount ? core.getMyDefaultProfileId() : core.getMyCurrentProfileId();
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setBackgroundColor(Color.BLACK);
        actionBar.setItemsColor(Color.WHITE, false);
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) {
                    finishFragment();
                }
            }
        });

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackgroundColor(Color.BLACK);
        fragmentView = frameLayout;

        ImageView previewView = new ImageView(context);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        previewView.setImageBitmap(loadPreview(MAX_SIDE));
        frameLayout.addView(previewView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER, 0, 0, 0, 64));

        shareButton = new TextView(context);
        shareButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        shareButton.setTextColor(Color.BLACK);
        shareButton.setGravity(Gravity.CENTER);
        shareButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        shareButton.setText(LocaleController.getString(R.string.rubinoYourStory));
        shareButton.setBackground(Theme.createRubinoButtonBackgroundDrawable(20, Color.WHITE, 100));
        shareButton.setOnClickListener(v -> shareStory());
        frameLayout.addView(shareButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 12));
        shareButton.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
        return fragmentView;
    }

    /* Media */

    /** The picture, or the first frame of the video, scaled down so its longer side is at most maxSide. */
    private Bitmap loadPreview(int maxSide) {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (isVideo) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    bitmap = retriever.getFrameAtTime(0);
                } finally {
                    retriever.release();
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                int sample = 1;
                while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
                    sample *= 2;
                }
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        if (bitmap == null) {
            return null;
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side > maxSide) {
            float scale = maxSide / (float) side;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        return bitmap;
    }

    private static byte[] toJpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 87, out);
        return out.toByteArray();
    }

    private static byte[] readFile(String filePath) throws IOException {
        try (InputStream in = new FileInputStream(filePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private long readVideoDurationSeconds() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Long.parseLong(duration) / 1000;
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }

    /* Publishing */

    private void shareStory() {
        if (sending) {
            return;
        }
        Bitmap main = loadPreview(MAX_SIDE);
        if (main == null) {
            ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.rubinoSharePostError));
            return;
        }
        Bitmap thumbnail = loadPreview(THUMB_SIDE);
        int width = main.getWidth();
        int height = main.getHeight();
        if (widget != null && ratio > 0) {
            // A widget story is laid out on a story-shaped canvas as wide as the screen.
            float hwRatio = Math.max(ratio, 1f / ratio);
            width = AndroidUtilities.displaySize.x;
            height = Math.round(width * hwRatio);
        }
        final int storyWidth = width;
        final int storyHeight = height;
        final byte[] coverBytes = toJpeg(main);
        final byte[] thumbBytes = toJpeg(thumbnail != null ? thumbnail : main);

        setSending(true);
        if (isVideo) {
            byte[] videoBytes;
            try {
                videoBytes = readFile(path);
            } catch (Exception e) {
                FileLog.e(e);
                onFailed();
                return;
            }
            long duration = readVideoDurationSeconds();
            upload(videoBytes, "story.mp4", "mp4", RubinoRequestUploadFileInput.FileType.Video, videoFile ->
                    upload(coverBytes, "cover.jpg", "jpg", RubinoRequestUploadFileInput.FileType.Picture, cover ->
                            upload(thumbBytes, "thumbnail.jpg", "jpg", RubinoRequestUploadFileInput.FileType.Picture, thumb ->
                                    addStory(null, new InputVideoFileObject(videoFile, cover, thumb, duration), storyWidth, storyHeight))));
        } else {
            upload(coverBytes, "story.jpg", "jpg", RubinoRequestUploadFileInput.FileType.Picture, picture ->
                    upload(thumbBytes, "thumbnail.jpg", "jpg", RubinoRequestUploadFileInput.FileType.Picture, thumb ->
                            addStory(new InputPictureFileObject(picture, thumb), null, storyWidth, storyHeight)));
        }
    }

    private interface UploadCallback {
        void onUploaded(InputFileObject file);
    }

    /** Reserves a file on the server, sends the bytes in parts and hands on the received file. */
    private void upload(byte[] bytes, String fileName, String mime, RubinoRequestUploadFileInput.FileType type, UploadCallback callback) {
        RubinoCore core = getRubinoCore();
        String profileId = getProfileId();
        RequestSendFileInput input = new RequestSendFileInput();
        input.setFile_size((long) bytes.length);
        input.setFile_name(fileName);
        input.setMime(mime);
        input.setFile_type(type);
        core.requestSendFile(profileId, input, new LoadListener<RequestSendFileOutput>() {
            @Override
            public void onDidLoad(RequestSendFileOutput reserved) {
                if (reserved == null || reserved.getFile_id() == null || reserved.getUpload_url() == null || reserved.getHash_file_request() == null) {
                    onFailed();
                    return;
                }
                int totalParts = Math.max(1, (bytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
                sendPart(bytes, reserved, 1, totalParts, callback);
            }

            @Override
            public void onError(Exception e) {
                onFailed();
            }
        });
    }

    private void sendPart(byte[] bytes, RequestSendFileOutput reserved, int part, int totalParts, UploadCallback callback) {
        int from = (part - 1) * CHUNK_SIZE;
        byte[] chunk = Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + CHUNK_SIZE));
        SendFileInput input = new SendFileInput(part, totalParts, reserved.getHash_file_request(), reserved.getFile_id(), reserved.getUpload_url());
        getRubinoCore().sendBytes(getProfileId(), chunk, input, compositeDisposable, new LoadListener<SendFileOutput>() {
            @Override
            public void onDidLoad(SendFileOutput sent) {
                if (part < totalParts) {
                    sendPart(bytes, reserved, part + 1, totalParts, callback);
                } else if (sent == null || sent.getHash_file_receive() == null) {
                    onFailed();
                } else {
                    callback.onUploaded(new InputFileObject(reserved.getFile_id(), sent.getHash_file_receive()));
                }
            }

            @Override
            public void onError(Exception e) {
                onFailed();
            }
        });
    }

    private void addStory(InputPictureFileObject pictureFile, InputVideoFileObject videoFile, int width, int height) {
        String profileId = getProfileId();
        AddStoryInput input = new AddStoryInput(pictureFile, videoFile, videoFile != null ? RubinoFileTypeEnum.Video : RubinoFileTypeEnum.Picture,
                new Random().nextInt(Integer.MAX_VALUE), width, height, createWidgets(), null, null, null);
        compositeDisposable.add(getRubinoCore().addStory(profileId, input)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<MessangerOutput<AddStoryOutput>>() {
                    @Override
                    public void onNext(MessangerOutput<AddStoryOutput> output) {
                        if (output.status != MessangerOutput.EnumStatus.OK || output.data == null) {
                            onFailed();
                            return;
                        }
                        // My own new story counts as seen, so my avatar opens it without a ring.
                        StoryController.getInstance(currentAccount).addToProfileStoryStatusMap(profileId, StoryController.ProfileStoryStatusEnum.SeenStory);
                        getNotificationCenter().postNotificationName(NotificationCenter.rubinoStorySent, output.data.getStory());
                        ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.rubinoStoryAdded));
                        finishFragment();
                    }

                    @Override
                    public void onError(Throwable e) {
                        onFailed();
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    /**
     * The widget sent with the story. A Post widget names the shared post and covers the story,
     * or sits where the camera placed it; other widget kinds are not made on this screen.
     */
    private ArrayList<InputWidgetStoryObject> createWidgets() {
        if (widget == null || widget.type != WidgetStoryObject.WidgetTypeEnum.Post || widget.rubinoPostObject == null
                || widget.rubinoPostObject.getPost() == null) {
            return null;
        }
        RubinoNewPostObject post = widget.rubinoPostObject;
        StoryPositionObject position;
        if (widget.position != null) {
            position = new StoryPositionObject(new PointPositionObject(widget.position.x, widget.position.y),
                    widget.position.width, widget.position.height, widget.position.rotation);
        } else {
            position = new StoryPositionObject(new PointPositionObject(0.5f, 0.5f), 1f, 1f, 0f);
        }
        String creatorId = post.getPost().getCreator() != null ? post.getPost().getCreator().getId() : null;
        PostToStoryObject postToStory = new PostToStoryObject(post.getPost().getId(), creatorId, post.getProfileIDFromPost(), post.getPost().getTrack_id());
        ArrayList<InputWidgetStoryObject> widgets = new ArrayList<>();
        widgets.add(InputWidgetStoryObject.postToStory(position, postToStory));
        return widgets;
    }

    private void onFailed() {
        AndroidUtilities.runOnUIThread(() -> {
            setSending(false);
            if (getContext() != null) {
                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.rubino_error));
            }
        });
    }

    private void setSending(boolean value) {
        sending = value;
        if (shareButton != null) {
            shareButton.setEnabled(!value);
            shareButton.setAlpha(value ? 0.5f : 1f);
            shareButton.setText(LocaleController.getString(value ? R.string.rubinoStorySending : R.string.rubinoYourStory));
        }
    }

    @Override
    public boolean onBackPressed() {
        // Leaving while the story is being sent would drop the upload half way.
        return !sending;
    }
}
