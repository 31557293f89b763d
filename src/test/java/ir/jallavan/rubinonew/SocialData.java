/*
 * Builds the tests' starting data by calling RubinoCore as the app does. Each helper starts an
 * asynchronous call whose listener fills an AtomicReference, then blocks in waitFor until it is
 * set. profile must run first, since it selects the account and signs it in. upload reserves a
 * file and then sends its bytes. reels and story build on upload, and reels uploads one video and
 * cover that all of its posts share. Any API error becomes an AssertionError through the private
 * Listener base.
 */
package ir.jallavan.rubinonew;

import static testing.TestViews.waitFor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.android.schedulers.AndroidSchedulers;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.InputFileObject;
import ir.jallavan.rubinonew.model.InputPictureFileObject;
import ir.jallavan.rubinonew.model.InputPostFileObject;
import ir.jallavan.rubinonew.model.InputVideoFileObject;
import ir.jallavan.rubinonew.model.PostObject;
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum;
import ir.jallavan.rubinonew.model.StoryObject;
import ir.jallavan.rubinonew.model.api.AddPostInput;
import ir.jallavan.rubinonew.model.api.AddPostOutput;
import ir.jallavan.rubinonew.model.api.AddStoryInput;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.SendFileInput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.velsavan.iptv.helper.AppPreferences;
import ir.velsavan.iptv.model.RubinoRequestUploadFileInput;
import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.UserConfig;

/** Profiles, posts and stories made through the app's own API calls, for the tests' starting state. */
public final class SocialData {

    private SocialData() {
    }

    /** Selects the account, signs it in with auth and creates its profile username; returns its core. */
    public static RubinoCore profile(int account, String auth, String username) throws InterruptedException {
        // The selected account and its auth are set before that account's core is fetched and
        // used.
        UserConfig.selectedAccount = account;
        AppPreferences.getInstance(account).putString(AppPreferences.Key.auth1, auth);
        RubinoCore core = AccountInstance.getInstance(account).getRubinoCore();
        CreateProfileInput input = new CreateProfileInput();
        input.setUsername(username);
        input.setName(username);
        // There is no listener, so completion is found by polling until the current profile
        // carries the new username.
        core.createProfile(input, null);
        waitFor(() -> core.getMyCurrentProfile() != null && username.equals(core.getMyCurrentProfile().getUsername()));
        return core;
    }

    /** Uploads the bytes as one part and returns the file as addPost/addStory take it. */
    public static InputFileObject upload(RubinoCore core, byte[] bytes, String mime, RubinoRequestUploadFileInput.FileType type) throws InterruptedException {
        AtomicReference<InputFileObject> file = new AtomicReference<>();
        RequestSendFileInput input = new RequestSendFileInput();
        input.setFile_size((long) bytes.length);
        // The mime doubles as the extension, e.g. "mp4" gives "file.mp4".
        input.setFile_name("file." + mime);
        input.setMime(mime);
        input.setFile_type(type);
        // Two calls in sequence: requestSendFile returns a file id, request hash and upload URL,
        // and only in its callback are the bytes sent with them.
        core.requestSendFile(null, input, new Listener<RequestSendFileOutput>() {
            @Override
            public void onDidLoad(RequestSendFileOutput reserved) {
                // 1, 1 sends the bytes as part 1 of 1.
                core.sendBytes(null, bytes, new SendFileInput(1, 1, reserved.getHash_file_request(), reserved.getFile_id(), reserved.getUpload_url()), null,
                        new Listener<SendFileOutput>() {
                            @Override
                            public void onDidLoad(SendFileOutput sent) {
                                // The reserved file id and the hash returned by the send form the
                                // file reference that posts and stories take.
                                file.set(new InputFileObject(reserved.getFile_id(), sent.getHash_file_receive()));
                            }
                        });
            }
        });
        waitFor(() -> file.get() != null);
        return file.get();
    }

    /** Adds a reel (a video post) of the current profile with the caption. */
    public static PostObject reel(RubinoCore core, String caption) throws InterruptedException {
        return reels(core, caption, 1);
    }

    /** Adds count reels of the current profile with the caption, all of one uploaded video; returns the last. */
    public static PostObject reels(RubinoCore core, String caption, int count) throws InterruptedException {
        // Uploaded once; every post in the loop below reuses this video and cover.
        InputFileObject video = upload(core, new byte[2048], "mp4", RubinoRequestUploadFileInput.FileType.Video);
        InputFileObject cover = upload(core, new byte[64], "jpg", RubinoRequestUploadFileInput.FileType.Picture);
        PostObject last = null;
        for (int i = 0; i < count; i++) {
            last = post(core, caption, new InputPostFileObject(RubinoFileTypeEnum.Video, null, new InputVideoFileObject(video, cover, cover, 5L), null, null, null));
        }
        return last;
    }

    private static PostObject post(RubinoCore core, String caption, InputPostFileObject file) throws InterruptedException {
        AddPostInput input = new AddPostInput();
        // Wrapped in an ArrayList because List.of gives a fixed list.
        input.setFile_list(new ArrayList<>(java.util.List.of(file)));
        input.setCaption(caption);
        // Every post made here is a Reels post of 720 by 1280.
        input.setType(PostTypeEnum.Reels);
        input.setWidth(720);
        input.setHeight(1280);
        AtomicReference<PostObject> post = new AtomicReference<>();
        core.addPost(core.getMyCurrentProfileId(), input, new Listener<AddPostOutput>() {
            @Override
            public void onDidLoad(AddPostOutput output) {
                post.set(output.getPost());
            }
        });
        waitFor(() -> post.get() != null);
        return post.get();
    }

    /** Adds a picture story of the current profile. */
    public static StoryObject story(RubinoCore core) throws InterruptedException {
        InputFileObject picture = upload(core, new byte[512], "jpg", RubinoRequestUploadFileInput.FileType.Picture);
        AtomicReference<StoryObject> story = new AtomicReference<>();
        // addStory is an Rx stream; its output is delivered on the Android main thread, where
        // story.set runs.
        core.addStory(null, new AddStoryInput(new InputPictureFileObject(picture, picture), null, RubinoFileTypeEnum.Picture, 1, 720, 1280, null, null, null, null))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(output -> story.set(output.data.getStory()));
        waitFor(() -> story.get() != null);
        return story.get();
    }

    /**
     * Subclasses give only onDidLoad; any error fails the test.
     */
    private abstract static class Listener<T> implements LoadListener<T> {
        @Override
        public void onError(Exception e) {
            throw new AssertionError(e);
        }
    }
}
