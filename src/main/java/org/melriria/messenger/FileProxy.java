/*
 * Sends an account's profile-photo request over MessengerNetwork as JSON and turns the answer into
 * TLRPC objects for a RequestDelegate. Each outcome (success, network error, or an exception while
 * building or sending) calls the delegate and then tells MessengerDraftManagerV2 whether the
 * upload of req.file was sent or failed.
 */
package org.melriria.messenger;

import org.json.JSONObject;
import org.melriria.tgnet.RequestDelegate;
import org.melriria.tgnet.TLRPC;

import ir.aaap.messengercore.network.Network;
import ir.velsavan.iptv.messangerUploaderV2.MessengerDraftManagerV2;

/** File requests of an account on the messenger API. */
public class FileProxy {

    private final int currentAccount;

    public FileProxy(int account) {
        currentAccount = account;
    }

    /**
     * Makes the uploaded files the account's profile photo (method "uploadAvatar"). The delegate
     * gets a {@link TLRPC.TL_photos_photo} whose id is the new avatar's id, or an error; the
     * photo's upload kept in MessengerDraftManagerV2 is then marked done or failed.
     */
    public void sendUploadPhotoReq(TLRPC.TL_photos_uploadProfilePhoto req, RequestDelegate onComplete) {
        try {
            JSONObject input = new JSONObject();
            // Flag bit 1 sends the photo ids as strings; without a small file, the main file id is
            // also sent as the thumbnail id.
            if ((req.flags & 1) != 0 && req.file != null) {
                input.put("main_file_id", String.valueOf(req.file.id));
                input.put("thumbnail_file_id", String.valueOf(req.smallFile != null ? req.smallFile.id : req.file.id));
            }
            if ((req.flags & 2) != 0 && req.video != null) {
                input.put("video_file_id", String.valueOf(req.video.id));
                // The start time (bit 4) is sent only inside the video branch, so it also needs
                // bit 2 and a video.
                if ((req.flags & 4) != 0) {
                    input.put("video_start_ts", req.video_start_ts);
                }
            }
            MessengerNetwork.getInstance(currentAccount).send("uploadAvatar", input, new Network.ResponseListener() {
                @Override
                public void onResponse(String result) {
                    // A photo object is always passed on success; if the body lacks data.avatar or
                    // fails to parse, its id is left as the new Photo has it.
                    TLRPC.TL_photos_photo photos = new TLRPC.TL_photos_photo();
                    photos.photo = new TLRPC.Photo();
                    try {
                        JSONObject data = new JSONObject(result).optJSONObject("data");
                        JSONObject avatar = data != null ? data.optJSONObject("avatar") : null;
                        if (avatar != null) {
                            photos.photo.id = Utilities.parseLong(avatar.optString("avatar_id"));
                        }
                    } catch (Exception e) {
                        FileLog.e(e);
                    }
                    // The delegate is called before the draft manager is told, here and in both
                    // error paths.
                    onComplete.run(photos, null);
                    MessengerDraftManagerV2.getInstance(currentAccount).onSent(req.file);
                }

                @Override
                public void onError(Exception error) {
                    TLRPC.TL_error tlError = new TLRPC.TL_error();
                    tlError.text = error.getMessage();
                    onComplete.run(null, tlError);
                    MessengerDraftManagerV2.getInstance(currentAccount).onFailed(req.file);
                }
            });
        } catch (Exception e) {
            // Errors thrown while building the JSON or starting the send take the same path as
            // onError.
            FileLog.e(e);
            TLRPC.TL_error tlError = new TLRPC.TL_error();
            tlError.text = e.getMessage();
            onComplete.run(null, tlError);
            MessengerDraftManagerV2.getInstance(currentAccount).onFailed(req.file);
        }
    }
}
