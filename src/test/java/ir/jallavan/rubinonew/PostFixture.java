/*
 * Puts the app in a signed-in state and seeds profiles and posts through RubinoCore calls rather
 * than the UI. boot sets up LaunchActivity and then writes an auth value for account 0, while
 * otherAccount writes one for account 1 and returns that account's core. addPost runs three
 * asynchronous calls in a fixed order: request an upload slot, send the bytes, then add the post.
 * Each call reports into one AtomicReference, which is polled with waitFor and cleared between
 * steps. Any onError fails the test with an AssertionError.
 */
package ir.jallavan.rubinonew;

import android.graphics.Bitmap;

import org.melriria.ui.LaunchActivity;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.InputFileObject;
import ir.jallavan.rubinonew.model.InputPictureFileObject;
import ir.jallavan.rubinonew.model.InputPostFileObject;
import ir.jallavan.rubinonew.model.PostTypeEnum;
import ir.jallavan.rubinonew.model.RubinoFileTypeEnum;
import ir.jallavan.rubinonew.model.api.AddPostInput;
import ir.jallavan.rubinonew.model.api.AddPostOutput;
import ir.jallavan.rubinonew.model.api.CreateProfileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.SendFileInput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.velsavan.iptv.helper.AppPreferences;
import io.reactivex.disposables.CompositeDisposable;

import static ir.jallavan.rubinonew.Screens.waitFor;

/** Boots the program signed in, with a profile of its own and posts made through the app's own calls. */
final class PostFixture {

    private PostFixture() {
    }

    static LaunchActivity boot(String auth) {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The auth value goes into account 0's preferences after the activity is set up.
        AppPreferences.getInstance(0).putString(AppPreferences.Key.auth1, auth);
        return activity;
    }

    /** The core of a second signed-in account of the program (another person, for others' posts). */
    static RubinoCore otherAccount(String auth) {
        AppPreferences.getInstance(1).putString(AppPreferences.Key.auth1, auth);
        // Account index 1 has its own preferences and core, separate from the booted account 0.
        return org.melriria.messenger.AccountInstance.getInstance(1).getRubinoCore();
    }

    static void createProfile(RubinoCore core, String username) throws InterruptedException {
        CreateProfileInput input = new CreateProfileInput();
        input.setUsername(username);
        input.setName(username);
        // No listener is passed; completion is found by polling until the core reports a current
        // profile id.
        core.createProfile(input, null);
        waitFor(() -> core.getMyCurrentProfileId() != null);
    }

    /** Uploads a small picture and adds a post of it (caption given), as the send-post pipeline does. */
    static String addPost(RubinoCore core, String caption, String... collaborators) throws InterruptedException {
        // An 8 by 8 solid-colour bitmap, compressed to PNG, keeps the upload small; the width and
        // height set on the post below match these 8 by 8 pixels.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        // Read once and used by all three calls, so createProfile must already have run on this
        // core.
        String profileId = core.getMyCurrentProfileId();
        AtomicReference<Object> result = new AtomicReference<>();
        RequestSendFileInput request = new RequestSendFileInput();
        request.setMime("png");
        request.setFile_size((long) bytes.size());
        core.requestSendFile(profileId, request, listener(result));
        waitFor(() -> result.get() != null);
        // getAndSet(null) empties the shared slot, so the next waitFor waits for the send result
        // rather than seeing this one.
        RequestSendFileOutput slot = (RequestSendFileOutput) result.getAndSet(null);
        core.sendBytes(profileId, bytes.toByteArray(), new SendFileInput(1, 1, slot.getHash_file_request(), slot.getFile_id(), slot.getUpload_url()), new CompositeDisposable(), listener(result));
        waitFor(() -> result.get() != null);
        // The file reference pairs the slot's file id with the hash that the send step returned.
        InputFileObject file = new InputFileObject(slot.getFile_id(), ((SendFileOutput) result.getAndSet(null)).getHash_file_receive());
        ArrayList<InputPostFileObject> files = new ArrayList<>();
        // The same uploaded file serves as both picture arguments.
        files.add(new InputPostFileObject(RubinoFileTypeEnum.Picture, new InputPictureFileObject(file, file), null, null, null, null));
        AddPostInput input = new AddPostInput();
        input.setFile_list(files);
        input.setCaption(caption);
        input.setType(PostTypeEnum.Simple);
        input.setWidth(8);
        input.setHeight(8);
        // Collaborators are set only when some are given; otherwise the field is left untouched.
        if (collaborators.length > 0) {
            input.setCollaborators(new ArrayList<>(java.util.Arrays.asList(collaborators)));
        }
        core.addPost(profileId, input, listener(result));
        waitFor(() -> result.get() != null);
        // Last step, so the result is read without clearing; returns the new post's id.
        return ((AddPostOutput) result.get()).getPost().getId();
    }

    @SuppressWarnings("unchecked")
    private static <T> LoadListener<T> listener(AtomicReference<Object> result) {
        return new LoadListener<T>() {
            @Override
            public void onDidLoad(T value) {
                result.set(value);
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        };
    }
}
