package org.melriria.ui.Components;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.Utilities;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BaseFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Random;

import app.rbmain.a.R;
import io.reactivex.disposables.CompositeDisposable;
import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.InputFileObject;
import ir.jallavan.rubinonew.model.InputPictureFileObject;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.RequestSendFileInput;
import ir.jallavan.rubinonew.model.api.RequestSendFileOutput;
import ir.jallavan.rubinonew.model.api.SendFileInput;
import ir.jallavan.rubinonew.model.api.SendFileOutput;
import ir.jallavan.rubinonew.model.api.UpdateProfileInput;
import ir.velsavan.iptv.insta.InstaDraftManager;
import ir.velsavan.iptv.messangerUploaderV2.MessengerDraftManagerV2;

/**
 * Sets a Rubino profile's avatar: the user picks a photo in the system picker, the photo is
 * scaled down to a JPEG, uploaded to the Rubino file server and set as the avatar of the current
 * profile; the uploaded file is then handed on as the account's messenger photo. The delegate
 * hears when the upload starts, its new URL or the failure, and (didUploadPhoto) first the local
 * sizes, then the uploaded files. Both uploads are kept in the draft managers under
 * rndSendingProfilePhoto, which tell the screens their progress and let a failed one be retried.
 */
public class RubinoImageUpdater {

    public interface RubinoImageUpdaterDelegate {
        /** The photo to set as the messenger avatar: first its local sizes only, then its uploaded files. */
        void didUploadPhoto(TLRPC.InputFile photo, TLRPC.InputFile photoSmall, TLRPC.InputFile video, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize);

        void didStartUploadRubinoAvatar();

        void didUploadedRubinoAvatar(String avatarUrl);

        void didFailedUploadPhoto();
    }

    private static final int REQUEST_PICK_PHOTO = 14;
    private static final int MAX_SIDE = 1280;
    private static final Random random = new Random();

    public BaseFragment parentFragment;

    private final int currentAccount;
    private final String profileId;
    private RubinoImageUpdaterDelegate delegate;
    /** The id of the current upload in the draft managers' sendingProfilePhotoMap. */
    public int rndSendingProfilePhoto;
    private TLRPC.PhotoSize bigSize, smallSize;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Only photos from the system picker are offered, so the video and search choices that
     * the flags would add are not available here.
     */
    public RubinoImageUpdater(int currentAccount, boolean allowVideo, String profileId, boolean searchAvailable) {
        this.currentAccount = currentAccount;
        this.profileId = profileId;
    }

    public void setDelegate(RubinoImageUpdaterDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Without an avatar the picker opens at once. With one, a menu offers a new photo or deleting
     * the current one, which runs onDeleteAvatar.
     */
    public void openMenu(boolean hasAvatar, Runnable onDeleteAvatar, DialogInterface.OnDismissListener onDismiss) {
        if (!hasAvatar || parentFragment == null || parentFragment.getParentActivity() == null) {
            openGallery();
            return;
        }
        CharSequence[] items = {
                LocaleController.getString("ChoosePhoto", R.string.ChoosePhoto),
                LocaleController.getString("DeletePhoto", R.string.DeletePhoto)
        };
        AlertDialog dialog = new AlertDialog.Builder(parentFragment.getParentActivity())
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        openGallery();
                    } else if (onDeleteAvatar != null) {
                        onDeleteAvatar.run();
                    }
                })
                .create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    private void openGallery() {
        if (parentFragment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            parentFragment.startActivityForResult(intent, REQUEST_PICK_PHOTO);
        } catch (ActivityNotFoundException e) {
            FileLog.e(e);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        byte[] bytes = readScaledJpeg(data.getData());
        if (bytes == null) {
            fail();
            return;
        }
        rndSendingProfilePhoto = random.nextInt(Integer.MAX_VALUE) + 1;
        int rnd = rndSendingProfilePhoto;
        bigSize = localSize(rnd, 0);
        smallSize = localSize(rnd, 1);
        if (delegate != null) {
            delegate.didStartUploadRubinoAvatar();
            delegate.didUploadPhoto(null, null, null, 0, null, bigSize, smallSize);
        }
        InstaDraftManager.getInstance(currentAccount).send(rnd, () -> upload(rnd, bytes));
    }

    private static TLRPC.PhotoSize localSize(int rnd, int localId) {
        TLRPC.PhotoSize size = new TLRPC.PhotoSize();
        size.location = new TLRPC.FileLocation();
        size.location.volume_id = rnd;
        size.location.local_id = localId;
        return size;
    }

    private byte[] readScaledJpeg(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = ApplicationLoader.applicationContext.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 87, out);
            bitmap.recycle();
            return out.toByteArray();
        } catch (Exception e) {
            FileLog.e(e);
            return null;
        }
    }

    /**
     * Reserves a file, sends the bytes as one part, then sets the file as the profile's avatar
     * (the same file serves as main picture and thumbnail).
     */
    private void upload(int rnd, byte[] bytes) {
        RubinoCore core = AccountInstance.getInstance(currentAccount).getRubinoCore();
        RequestSendFileInput input = new RequestSendFileInput();
        input.setFile_size((long) bytes.length);
        input.setFile_name("avatar.jpg");
        core.requestSendFile(profileId, input, new LoadListener<RequestSendFileOutput>() {
            @Override
            public void onDidLoad(RequestSendFileOutput reserved) {
                if (reserved == null || reserved.getFile_id() == null || reserved.getUpload_url() == null || reserved.getHash_file_request() == null) {
                    fail(rnd);
                    return;
                }
                SendFileInput part = new SendFileInput(1, 1, reserved.getHash_file_request(), reserved.getFile_id(), reserved.getUpload_url());
                core.sendBytes(profileId, bytes, part, disposables, new LoadListener<SendFileOutput>() {
                    @Override
                    public void onDidLoad(SendFileOutput sent) {
                        if (sent == null || sent.getHash_file_receive() == null) {
                            fail(rnd);
                            return;
                        }
                        InputFileObject file = new InputFileObject(reserved.getFile_id(), sent.getHash_file_receive());
                        setAvatar(core, rnd, file);
                    }

                    @Override
                    public void onError(Exception e) {
                        fail(rnd);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                fail(rnd);
            }
        });
    }

    private void setAvatar(RubinoCore core, int rnd, InputFileObject file) {
        UpdateProfileInput input = new UpdateProfileInput();
        input.setAvatar_file(new InputPictureFileObject(file, file));
        input.setUpdated_parameters(Collections.singleton("avatar_file"));
        core.updateCurrentProfile(input, new LoadListener<RubinoProfileObject>() {
            @Override
            public void onDidLoad(RubinoProfileObject profile) {
                if (profile == null) {
                    fail(rnd);
                    return;
                }
                AndroidUtilities.runOnUIThread(() -> {
                    InstaDraftManager.getInstance(currentAccount).onSent(rnd);
                    if (delegate != null) {
                        delegate.didUploadedRubinoAvatar(profile.getMain_avatar_url());
                    }
                    setMessengerPhoto(rnd, file);
                });
            }

            @Override
            public void onError(Exception e) {
                fail(rnd);
            }
        });
    }

    /** Hands the uploaded file on as the messenger photo (big and small alike). */
    private void setMessengerPhoto(int rnd, InputFileObject file) {
        TLRPC.InputFile photo = new TLRPC.InputFile();
        photo.id = Utilities.parseLong(file.getFile_id());
        MessengerDraftManagerV2.getInstance(currentAccount).send(rnd, photo, () -> {
            if (delegate != null) {
                delegate.didUploadPhoto(photo, photo, null, 0, null, bigSize, smallSize);
            }
        });
    }

    private void fail() {
        AndroidUtilities.runOnUIThread(() -> {
            if (delegate != null) {
                delegate.didFailedUploadPhoto();
            }
        });
    }

    private void fail(int rnd) {
        AndroidUtilities.runOnUIThread(() -> {
            InstaDraftManager.getInstance(currentAccount).onFailed(rnd);
            if (delegate != null) {
                delegate.didFailedUploadPhoto();
            }
        });
    }
}
