/*
 * Each post being sent is a Sending kept in sendings under its rnd. That map is guarded by its own
 * lock, while the Sending's fields are moved forward by the answer callbacks. readAndUpload turns
 * every picked entry into a MediaFiles off the main thread and flattens their files into one
 * queue. uploadNext then walks that queue one file at a time: it gets a slot, and sendPart sends
 * the file's chunks in order. queueIndex moves on only when a file is fully received, and addPost
 * runs when the queue is done. fail only marks the Sending, so retrySendPost can resume at
 * queueIndex, while clear sets cancelled so that late callbacks start nothing new.
 */
package ir.jallavan.rubinonew;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.Utilities;
import org.melriria.messenger.VideoEditedInfo;
import org.melriria.ui.Components.Point;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import app.rbmain.a.R;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rghapp.RGHMediaHelper;
import ir.jallavan.rghapp.rubinoPostSlider.PostTagObject;
import ir.jallavan.rubinonew.model.InputFileObject;
import ir.jallavan.rubinonew.model.InputPictureFileObject;
import ir.jallavan.rubinonew.model.InputPostFileObject;
import ir.jallavan.rubinonew.model.InputPostTag;
import ir.jallavan.rubinonew.model.InputVideoFileObject;
import ir.jallavan.rubinonew.model.PointPositionObject;
import ir.jallavan.rubinonew.model.PostProduct;
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum;
import ir.jallavan.rubinonew.model.api.AddPostInput;
import ir.jallavan.rubinonew.model.api.AddPostOutput;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.SendFileInput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.jallavan.rubinonew.network.ApiRequestRubinoRx;
import ir.velsavan.iptv.insta.RubinoDraftManager.RubinoSendingPost;
import ir.velsavan.iptv.insta.RubinoDraftManager.RubinoSendingPost.SendingStatus;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.model.RubinoRequestUploadFileInput;

/**
 * Publishes prepared posts of one account. For each media of a post it uploads the files the
 * server wants (a picture and its thumbnail; a video, its cover and the cover's thumbnail): each
 * file gets an upload slot through RubinoCore.requestSendFile and is then sent in chunks through
 * RubinoCore.sendBytes; the last chunk's answer names the received file. With all files in place
 * the post is added through RubinoCore.addPost. Steps run one after another, driven by the
 * answers on the main thread; file reading and image encoding run on the Rubino queue. Every
 * step is reported to RubinoUploadMetrics; success posts rubinoPostSent(rnd, post). The media are
 * sent as edited: a picture as its filtered still with the paint layer over it, a video cut and
 * muted as set in the editor, with the chosen cover. A post whose sending fails stays, marked
 * failed, until retrySendPost sends it again (same rnd) or clear drops it.
 */
public class SendPostHelperNew {

    /**
     * Chunk size in bytes, 524,288. A file of 1,300,000 bytes goes in 3 parts, and the last part
     * is 251,424 bytes.
     */
    private static final int CHUNK_SIZE = 512 * 1024;
    private static final SendPostHelperNew[] instances = new SendPostHelperNew[3];

    /**
     * One helper per account, made on first use; account must be 0, 1 or 2 to fit the array.
     */
    public static synchronized SendPostHelperNew getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new SendPostHelperNew(account);
        }
        return instances[account];
    }

    private final int currentAccount;
    /** The posts being sent, by rnd. */
    private final HashMap<Integer, Sending> sendings = new HashMap<>();

    private SendPostHelperNew(int account) {
        currentAccount = account;
    }

    /** One file to upload: its bytes and how the server should see it. */
    private static class UploadFile {
        byte[] bytes;
        String name;
        String mime;
        RubinoRequestUploadFileInput.FileType type;
        /**
         * The status reported to metrics while this file is sent, and recorded as failedStage if
         * it fails.
         */
        SendingStatus stage;
        /**
         * Set only after the last chunk's answer carries hash_file_receive; addPost reads it to
         * build the post.
         */
        InputFileObject result;
    }

    /** The files of one media item of the post. */
    private static class MediaFiles {
        RGHMediaHelper.PhotoEntry entry;
        /**
         * Pictures fill main and thumbnail; videos fill main, cover and coverThumbnail. The unused
         * ones stay null and are left out of the queue.
         */
        UploadFile main;
        UploadFile thumbnail;
        UploadFile cover;
        UploadFile coverThumbnail;
    }

    /** The state of one post being sent. */
    private class Sending {
        final RubinoSendingPost post;
        final ArrayList<MediaFiles> media = new ArrayList<>();
        /**
         * Every file of every media in upload order; queueIndex is the next one to send.
         */
        final ArrayList<UploadFile> queue = new ArrayList<>();
        int queueIndex;
        /**
         * Only the latest request's id is kept; each new request overwrites it, so clear can
         * cancel just that one.
         */
        int requestId;
        /**
         * Checked before every new request, so answers that arrive after clear start nothing
         * further.
         */
        boolean cancelled;
        /** The step that failed; null while the post is being sent. */
        SendingStatus failedStage;

        Sending(RubinoSendingPost post) {
            this.post = post;
        }
    }

    /**
     * Registers the post and starts metrics before any work, so clear can already stop it while
     * its files are still being read.
     */
    public void prepareSendPostRubino(final RubinoSendingPost post) {
        // A post without media is ignored without any notice.
        if (post == null || post.entryList == null || post.entryList.isEmpty()) {
            return;
        }
        final Sending sending = new Sending(post);
        synchronized (sendings) {
            // An earlier post with the same rnd is replaced in the map.
            sendings.put(post.rnd, sending);
        }
        RubinoUploadMetrics.start(currentAccount, post);
        readAndUpload(sending);
    }

    private void readAndUpload(final Sending sending) {
        final RubinoSendingPost post = sending.post;
        RubinoUploadMetrics.onStage(currentAccount, SendingStatus.converting);
        // Video cutting, JPEG encoding and file reading run off the main thread. Their results go
        // back to it through runOnUIThread, where every network step starts.
        Utilities.rubinoQueue.postRunnable(() -> {
            try {
                for (RGHMediaHelper.PhotoEntry entry : post.entryList) {
                    sending.media.add(readMedia(entry, post.rnd));
                }
            } catch (IOException e) {
                // Media read before the failure are dropped, so a retry reads every entry again;
                // retrySendPost checks for this empty list.
                sending.media.clear();
                RubinoUploadMetrics.onFileReadError(currentAccount, e);
                AndroidUtilities.runOnUIThread(() -> fail(sending, SendingStatus.converting, e));
                return;
            }
            // The queue is built only after all media were read. For each media the order is main,
            // thumbnail, cover, cover thumbnail.
            for (MediaFiles files : sending.media) {
                addIfSet(sending.queue, files.main);
                addIfSet(sending.queue, files.thumbnail);
                addIfSet(sending.queue, files.cover);
                addIfSet(sending.queue, files.coverThumbnail);
            }
            AndroidUtilities.runOnUIThread(() -> uploadNext(sending));
        });
    }

    /** The posts whose sending failed; each stays here until it is sent again or cleared. */
    public ArrayList<RubinoSendingPost> getFailedPosts() {
        ArrayList<RubinoSendingPost> list = new ArrayList<>();
        synchronized (sendings) {
            for (Sending sending : sendings.values()) {
                // failedStage is null while a post is still in progress, so posts still sending
                // are not listed.
                if (sending.failedStage != null) {
                    list.add(sending.post);
                }
            }
        }
        return list;
    }

    /**
     * Sends a failed post again, as a new attempt of the same post (same rnd): the files already
     * received by the server are kept, and sending goes on from the step that failed.
     */
    public void retrySendPost(int rnd) {
        Sending sending;
        synchronized (sendings) {
            sending = sendings.get(rnd);
        }
        // Only a post marked failed can be retried; unknown rnds and posts still sending are
        // ignored.
        if (sending == null || sending.failedStage == null) {
            return;
        }
        sending.failedStage = null;
        RubinoUploadMetrics.start(currentAccount, sending.post);
        // No media means the failure came while reading, so reading starts over. Otherwise the
        // queue goes on at the file that failed, which asks for a fresh slot and starts again from
        // part 1.
        if (sending.media.isEmpty()) {
            readAndUpload(sending);
        } else {
            uploadNext(sending);
        }
    }

    private static void addIfSet(ArrayList<UploadFile> queue, UploadFile file) {
        if (file != null) {
            queue.add(file);
        }
    }

    private MediaFiles readMedia(RGHMediaHelper.PhotoEntry entry, int rnd) throws IOException {
        MediaFiles files = new MediaFiles();
        files.entry = entry;
        if (entry.isVideo) {
            // editedVideo gives null when nothing was cut or muted, and then the picked file is
            // sent as it is.
            File edited = editedVideo(entry, rnd);
            files.main = fromPath(edited != null ? edited.getPath() : entry.path, "mp4", RubinoRequestUploadFileInput.FileType.Video, SendingStatus.uploadingFile);
            // A cover chosen on the cover screen, else the frame the reel editor took as cover.
            Bitmap cover = entry.coverBitmap != null ? entry.coverBitmap : entry.editedInfo.coverPhotoBitmap != null ? entry.editedInfo.coverPhotoBitmap : entry.thumbBitmap;
            // Without any cover bitmap the video is sent with no cover file.
            if (cover != null) {
                files.cover = fromBitmap(cover, "cover_" + rnd, SendingStatus.uploadingCover);
            }
            // An in-memory thumbnail is encoded to JPEG; otherwise the thumbnail file on disk is
            // read as it is; with neither there is no thumbnail.
            if (entry.thumbBitmap != null) {
                files.coverThumbnail = fromBitmap(entry.thumbBitmap, "cover_thumb_" + rnd, SendingStatus.uploadingCoverThumbnail);
            } else if (entry.thumbPath != null) {
                files.coverThumbnail = fromPath(entry.thumbPath, "jpg", RubinoRequestUploadFileInput.FileType.Picture, SendingStatus.uploadingCoverThumbnail);
            }
        } else {
            // The filtered still when the editor made one, with the paint layer drawn over it.
            Bitmap picture = entry.bitmap != null ? entry.bitmap : BitmapFactory.decodeFile(entry.path);
            // A picture that cannot be decoded fails the whole read, which is reported as the
            // converting step.
            if (picture == null) {
                throw new IOException("no picture to send");
            }
            Bitmap paint = entry.fullPaintPath != null ? BitmapFactory.decodeFile(entry.fullPaintPath) : null;
            if (paint != null) {
                // The copy is mutable, which Canvas needs. The paint layer is stretched over the
                // full picture, whatever its own size.
                Bitmap merged = picture.copy(Bitmap.Config.ARGB_8888, true);
                new Canvas(merged).drawBitmap(paint, null, new Rect(0, 0, merged.getWidth(), merged.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
                picture = merged;
            }
            files.main = fromBitmap(picture, "picture_" + rnd, SendingStatus.uploadingFile);
            if (entry.thumbBitmap != null) {
                files.thumbnail = fromBitmap(entry.thumbBitmap, "thumb_" + rnd, SendingStatus.uploadingThumbnail);
            } else if (entry.thumbPath != null) {
                files.thumbnail = fromPath(entry.thumbPath, "jpg", RubinoRequestUploadFileInput.FileType.Picture, SendingStatus.uploadingThumbnail);
            }
        }
        return files;
    }

    /**
     * The video cut to the part kept in the editor (editedInfo's start and end times) and without
     * its sound tracks when muted, copied sample by sample without re-encoding; null when the video
     * is sent as picked.
     */
    private static File editedVideo(RGHMediaHelper.PhotoEntry entry, int rnd) throws IOException {
        VideoEditedInfo info = entry.editedInfo;
        // start and end are fractions of the length, and an end of 0 or 1 means no cut at the end.
        // With start 0 and end 0.8 the video is trimmed; with start 0 and end 1 it is not.
        boolean trimmed = info.start > 0 || info.end > 0 && info.end < 1;
        if (!trimmed && !info.muted) {
            return null;
        }
        // The file is named by rnd, so a retry overwrites the same cache file.
        File out = new File(ApplicationLoader.applicationContext.getCacheDir(), "video_" + rnd + ".mp4");
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(entry.path);
            muxer = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Tracks without a mime type are left out, and so are audio tracks when muted; -1
                // marks a track that is not copied.
                if (mime == null || info.muted && mime.startsWith("audio/")) {
                    tracks[i] = -1;
                    continue;
                }
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
                // The read buffer is 1 MiB or the largest sample size that any copied track
                // declares, whichever is larger.
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            // The rotation hint must be given before muxer.start().
            if (entry.orientation > 0) {
                muxer.setOrientationHint(entry.orientation);
            }
            muxer.start();
            // Seeking to the sync frame before startTime lets the cut begin on a frame that can be
            // decoded, so the samples between that frame and startTime are kept too.
            if (info.startTime > 0) {
                extractor.seekTo(info.startTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
            long firstTime = -1;
            int track;
            while ((track = extractor.getSampleTrackIndex()) >= 0) {
                long time = extractor.getSampleTime();
                // Samples of all tracks come interleaved by time, so the first one past endTime
                // ends the copy for every track.
                if (trimmed && info.endTime > 0 && time > info.endTime) {
                    break;
                }
                sample.offset = 0;
                sample.size = extractor.readSampleData(buffer, 0);
                if (sample.size < 0) {
                    break;
                }
                if (tracks[track] >= 0) {
                    // The cut starts at the key frame before the start, which becomes time 0.
                    if (firstTime < 0) {
                        firstTime = time;
                    }
                    // Say the key frame is at 4,000,000 µs: a sample at 4,500,000 µs gets time
                    // 500,000, and an earlier sample of another track is held at 0.
                    sample.presentationTimeUs = Math.max(0, time - firstTime);
                    // Only the key frame flag is carried over from the extractor.
                    sample.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(tracks[track], buffer, sample);
                }
                if (!extractor.advance()) {
                    break;
                }
            }
            muxer.stop();
        } catch (RuntimeException e) {
            // MediaExtractor and MediaMuxer fail with runtime exceptions; wrapping them lets
            // readAndUpload treat them as a read failure.
            throw new IOException("video not cut", e);
        } finally {
            extractor.release();
            if (muxer != null) {
                // An error on release is ignored, so it does not hide an exception already on its
                // way out.
                try {
                    muxer.release();
                } catch (RuntimeException ignore) {
                }
            }
        }
        return out;
    }

    private static UploadFile fromPath(String path, String mime, RubinoRequestUploadFileInput.FileType type, SendingStatus stage) throws IOException {
        if (path == null) {
            throw new IOException("no file to send");
        }
        File file = new File(path);
        UploadFile upload = new UploadFile();
        // The whole file is held in memory, since sendPart cuts its chunks from this array.
        upload.bytes = Files.readAllBytes(file.toPath());
        upload.name = file.getName();
        upload.mime = mime;
        upload.type = type;
        upload.stage = stage;
        return upload;
    }

    private static UploadFile fromBitmap(Bitmap bitmap, String name, SendingStatus stage) throws IOException {
        File file = new File(ApplicationLoader.applicationContext.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 87 goes to a cache file and is read back, so bitmaps then take the
            // same path as files on disk.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 87, out);
        }
        return fromPath(file.getAbsolutePath(), "jpg", RubinoRequestUploadFileInput.FileType.Picture, stage);
    }

    /**
     * Looked up on every call, so each step uses the account's RubinoCore as it is at that moment.
     */
    private RubinoCore core() {
        return AccountInstance.getInstance(currentAccount).getRubinoCore();
    }

    private void uploadNext(final Sending sending) {
        if (sending.cancelled) {
            return;
        }
        // With every queued file received, the post itself is added.
        if (sending.queueIndex >= sending.queue.size()) {
            addPost(sending);
            return;
        }
        final UploadFile file = sending.queue.get(sending.queueIndex);
        RubinoUploadMetrics.onStage(currentAccount, file.stage);
        RequestSendFileInput input = new RequestSendFileInput();
        input.setFile_size((long) file.bytes.length);
        input.setFile_name(file.name);
        input.setMime(file.mime);
        input.setFile_type(file.type);
        sending.requestId = core().requestSendFile(sending.post.profile_id, input, new LoadListener<RequestSendFileOutput>() {
            @Override
            public void onDidLoad(RequestSendFileOutput slot) {
                // An answer without a file id or upload url fails this file's step instead of
                // sending chunks.
                if (slot == null || slot.getFile_id() == null || slot.getUpload_url() == null) {
                    fail(sending, file.stage, new Exception("no upload slot"));
                    return;
                }
                // Ceiling division with at least one part: 1,048,576 bytes make exactly 2 parts,
                // and 0 bytes still send one empty chunk.
                int totalParts = Math.max(1, (file.bytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
                sendPart(sending, file, slot, 1, totalParts);
            }

            @Override
            public void onError(Exception e) {
                RubinoUploadMetrics.onRequestError(currentAccount, e);
                fail(sending, file.stage, e);
            }
        });
    }

    /**
     * cancelled is checked again before each part, so clear stops a file between two chunks.
     */
    private void sendPart(final Sending sending, final UploadFile file, final RequestSendFileOutput slot, final int part, final int totalParts) {
        if (sending.cancelled) {
            return;
        }
        // Part numbers start at 1, so part 2 covers bytes 524,288 up to 1,048,576 or the end of
        // the file.
        int from = (part - 1) * CHUNK_SIZE;
        int to = Math.min(file.bytes.length, from + CHUNK_SIZE);
        byte[] chunk = Arrays.copyOfRange(file.bytes, from, to);
        SendFileInput input = new SendFileInput(part, totalParts, slot.getHash_file_request(), slot.getFile_id(), slot.getUpload_url());
        sending.requestId = core().sendBytes(sending.post.profile_id, chunk, input, null, new LoadListener<SendFileOutput>() {
            @Override
            public void onDidLoad(SendFileOutput output) {
                RubinoUploadMetrics.onProgress(currentAccount);
                // Parts go one at a time; the next is sent only after the server answered this
                // one.
                if (part < totalParts) {
                    sendPart(sending, file, slot, part + 1, totalParts);
                    return;
                }
                // Only the last part's answer must carry hash_file_receive; earlier answers are
                // not checked.
                if (output == null || output.getHash_file_receive() == null) {
                    fail(sending, file.stage, new Exception("file not received"));
                    return;
                }
                file.result = new InputFileObject(slot.getFile_id(), output.getHash_file_receive());
                // queueIndex moves only here, after the file is fully received, so a retry never
                // sends a finished file again.
                sending.queueIndex++;
                uploadNext(sending);
            }

            @Override
            public void onError(Exception e) {
                RubinoUploadMetrics.onRequestError(currentAccount, e);
                fail(sending, file.stage, e);
            }
        });
    }

    private void addPost(final Sending sending) {
        final RubinoSendingPost post = sending.post;
        RubinoUploadMetrics.onStage(currentAccount, SendingStatus.sendingPost);
        AddPostInput input = new AddPostInput();
        ArrayList<InputPostFileObject> fileList = new ArrayList<>();
        LinkedHashSet<String> collaborators = new LinkedHashSet<>();
        for (MediaFiles files : sending.media) {
            RGHMediaHelper.PhotoEntry entry = files.entry;
            InputPostFileObject fileObject;
            if (entry.isVideo) {
                InputVideoFileObject video = new InputVideoFileObject();
                video.setMain(files.main.result);
                video.setCover(files.cover != null ? files.cover.result : null);
                video.setThumbnail_cover(files.coverThumbnail != null ? files.coverThumbnail.result : null);
                VideoEditedInfo info = entry.editedInfo;
                // This is the kept share of the video. With start 0.2 and end 0.7 it is 0.5, and a
                // duration of 30,000 becomes 15,000; an end of 0 or 1 counts as 1.
                float kept = (info.end > 0 && info.end < 1 ? info.end : 1) - Math.max(0, info.start);
                video.setDuration((long) (entry.duration * kept));
                fileObject = new InputPostFileObject(RubinoFileTypeEnum.Video, null, video, null, null, null);
            } else {
                InputPictureFileObject picture = new InputPictureFileObject();
                picture.setMain(files.main.result);
                picture.setThumbnail(files.thumbnail != null ? files.thumbnail.result : null);
                fileObject = new InputPostFileObject(RubinoFileTypeEnum.Picture, picture, null, null, null, null);
            }
            // tagList gives null rather than an empty list when there are no tags.
            fileObject.setTag_list(tagList(entry.taggedProfiles));
            if (entry.altText != null && !entry.altText.isEmpty()) {
                fileObject.setAlt_text(entry.altText);
            }
            // The collaborators of all media are merged into one list for the post; the
            // LinkedHashSet drops repeats and keeps the order they were first seen in.
            if (entry.collabProfiles != null) {
                for (PostTagObject tag : entry.collabProfiles.keySet()) {
                    if (tag != null && tag.profileId != null) {
                        collaborators.add(tag.profileId);
                    }
                }
            }
            fileList.add(fileObject);
        }
        if (post.selectedProducts != null && !post.selectedProducts.isEmpty()) {
            ArrayList<PostProduct> products = new ArrayList<>();
            for (String productId : post.selectedProducts) {
                products.add(new PostProduct(post.storeID, productId, null));
            }
            // Products are attached to the first media only, all of them with the post's storeID.
            fileList.get(0).setProduct_list(products);
        }
        RGHMediaHelper.PhotoEntry first = post.entryList.get(0);
        input.setFile_list(fileList);
        input.setCaption(post.caption);
        input.setType(post.show_type);
        input.setLocation_id(post.locationId);
        // The post's size is the size of its first media.
        input.setWidth(first.width);
        input.setHeight(first.height);
        input.setRnd(post.rnd);
        input.setCollaborators(collaborators.isEmpty() ? null : new ArrayList<>(collaborators));
        input.setPost_settings(post.post_settings);

        core().addPost(post.profile_id, input, new LoadListener<AddPostOutput>() {
            @Override
            public void onDidLoad(AddPostOutput output) {
                // Only success removes the post from the map; failures keep it for a retry.
                synchronized (sendings) {
                    sendings.remove(post.rnd);
                }
                RubinoUploadMetrics.onPublishSuccess(currentAccount);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.rubinoPostSent, post.rnd, output != null ? output.getPost() : null);
            }

            @Override
            public void onError(Exception e) {
                RubinoUploadMetrics.onRequestError(currentAccount, e);
                fail(sending, SendingStatus.sendingPost, e);
            }
        });
    }

    /** Tag positions are sent as fractions of the media size, from the point when it was measured. */
    private static ArrayList<InputPostTag> tagList(HashMap<PostTagObject, Point> tags) {
        if (tags == null || tags.isEmpty()) {
            return null;
        }
        ArrayList<InputPostTag> list = new ArrayList<>();
        for (Map.Entry<PostTagObject, Point> item : tags.entrySet()) {
            PostTagObject tag = item.getKey();
            if (tag == null) {
                continue;
            }
            Point point = item.getValue();
            PointPositionObject position;
            // Without a measured point, or with a parent size of zero, the tag's stored fractions
            // are used (0.5 and 0.5 unless set).
            if (point == null || point.parentWidth == 0 || point.parentHeight == 0) {
                position = new PointPositionObject(tag.xPositionPercent, tag.yPositionPercent);
            } else {
                // Clamped to 0..1, so a point dragged past the media's edge lands on the edge.
                position = new PointPositionObject(Math.max(0, Math.min(1, point.x / point.parentWidth)), Math.max(0, Math.min(1, point.y / point.parentHeight)));
            }
            list.add(new InputPostTag(position, tag.profileId));
        }
        return list;
    }

    /** The post stays, marked failed at the step, until retrySendPost or clear. */
    private void fail(Sending sending, SendingStatus stage, Exception e) {
        // Nothing is removed or cancelled here; setting failedStage is what lists the post in
        // getFailedPosts and lets retrySendPost take it.
        sending.failedStage = stage;
        ToastiLikeSnack.showL(ApplicationLoader.applicationContext, LocaleController.getString(R.string.rubinoSharePostError));
        RubinoUploadMetrics.onUploadFail(currentAccount, stage, e != null ? e.getMessage() : null);
    }

    /** Stops every post still being sent; their pending requests are cancelled. */
    public void clear() {
        ArrayList<Sending> list;
        synchronized (sendings) {
            // The map is copied and emptied under the lock, and cancelling happens outside it.
            list = new ArrayList<>(sendings.values());
            sendings.clear();
        }
        for (Sending sending : list) {
            // Failed posts are dropped as well, and each post counts as one cancel in metrics.
            sending.cancelled = true;
            // requestId stays 0 until the first request is made, and such a post has nothing to
            // cancel.
            if (sending.requestId > 0) {
                ApiRequestRubinoRx.getInstance(currentAccount).cancelRequest(sending.requestId);
            }
            RubinoUploadMetrics.onCancel(currentAccount);
        }
    }
}
