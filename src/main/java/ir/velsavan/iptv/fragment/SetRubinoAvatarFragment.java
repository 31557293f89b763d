/*
 * Runs a setup step that asks the user for a profile picture, with the title text working as a
 * skip action. Picking and uploading are done by a RubinoImageUpdater, whose delegate is installed
 * in setupProfileAvatar. Upload callbacks and NotificationCenter events drive the progress and
 * retry views inside a RubinoAddAvatarCell. The events are registered in onFragmentCreate and
 * removed in onFragmentDestroy. When the updater reports uploaded files, the fragment sends an
 * upload-profile-photo request, rebuilds the cached user's photo, renames local files to the
 * server-assigned paths and stores the user. Deleting goes through a confirmation dialog that sets
 * removeAvatar and calls onSaveClick.
 */
package ir.velsavan.iptv.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.rbmain.a.R;

import ir.aaap.messengercore.LoadListener;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.UpdateProfileInput;
import ir.velsavan.iptv.RubinoAddAvatarCell;
import ir.velsavan.iptv.fragment.rubino.RubinoBottomUpAlert;
import ir.velsavan.iptv.fragment.rubino.RubinoController;
import ir.velsavan.iptv.helper.GlideHelper;
import ir.velsavan.iptv.helper.ToastiLikeSnack;
import ir.velsavan.iptv.insta.InstaDraftManager;
import ir.velsavan.iptv.messangerUploaderV2.MessengerDraftManagerV2;
import ir.velsavan.iptv.model.Rubino;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.FileLoader;
import org.melriria.messenger.ImageLoader;
import org.melriria.messenger.ImageLocation;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.ActionBar;
import org.melriria.ui.ActionBar.ActionBarMenuItem;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Components.LayoutHelper;
import org.melriria.ui.Components.RubinoImageUpdater;
import org.melriria.ui.Components.ViewHelper;

public class SetRubinoAvatarFragment extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {
    private RubinoImageUpdater imageUpdater;
    private RubinoAddAvatarCell imageViewLayout;
    private ActionBarMenuItem editItem;
    private TextView addPictureButton;
    private TextView savePictureButton;
    private RubinoProfileObject profileObject;
    /**
     * Copied from the updater in didStartUploadRubinoAvatar. refreshUploadingView uses it as the
     * key into both draft managers' sendingProfilePhotoMap. It stays 0 until an upload starts.
     */
    private int rndSendingProfilePhoto = 0;
    /**
     * Menu item id passed to addItem and compared again in onItemClick.
     */
    private final int editButton=1;
    /**
     * Local small and big size locations recorded when the updater reports sizes without uploaded
     * files. After a later successful request, the files at these locations are renamed to the
     * server locations. While they are null those renames are skipped.
     */
    private TLRPC.FileLocation avatar;
    private TLRPC.FileLocation avatarBig;
    /**
     * Set only by the delete confirmation and read by onSaveClick. It is flipped back to false
     * after a non-null server reply.
     */
    boolean removeAvatar = false;

    public SetRubinoAvatarFragment(RubinoProfileObject profileObject) {
        this.profileObject = profileObject;
        // The updater is tied to this profile's id. Its delegate and parentFragment are set later,
        // in setupProfileAvatar.
        imageUpdater = new RubinoImageUpdater(currentAccount,false,profileObject.getId(),false);
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        // The back arrow is hidden, so the title text, which shows the skip string, is the way out
        // until an avatar exists.
        actionBar.getBackButton().setVisibility(View.GONE);
        actionBar.setTitle(LocaleController.getString(R.string.skip));
        actionBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        editItem = actionBar.createMenu().addItem(editButton, LocaleController.getString(R.string.rubinoActionEdit));
        // Hidden until didUploadedRubinoAvatar reveals it. It is hidden again when the avatar is
        // removed.
        editItem.setVisibility(View.GONE);

        actionBar.getTitleTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Skipping closes the screen without sending any profile change.
                finishFragment();
            }
        });

        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == editButton) {
                    showAvatarDialog();
                }
            }
        });

        FrameLayout rootLayout = new FrameLayout(context);
        fragmentView = rootLayout;

        TextView alertTextView = ViewHelper.createTextViewBlack(context, 20, false);
        alertTextView.setText(LocaleController.getString("rubino_add_profile_picture", R.string.rubino_add_profile_picture));
        alertTextView.setGravity(Gravity.CENTER);
        alertTextView.setTypeface(Theme.getRubinoTypeFaceRegular());
        rootLayout.addView(alertTextView, LayoutHelper.createFrame(-1, -2, Gravity.TOP | Gravity.CENTER, 0, 24, 0, 0));

        TextView pictureDescriptionTextview = ViewHelper.createTextViewBlack(context, 14, false);
        pictureDescriptionTextview.setText(LocaleController.getString("rubino_profile_picture_description", R.string.rubino_profile_picture_description));
        pictureDescriptionTextview.setGravity(Gravity.CENTER);
        pictureDescriptionTextview.setTypeface(Theme.getRubinoTypeFaceRegular());
        rootLayout.addView(pictureDescriptionTextview, LayoutHelper.createFrame(-1, -2, Gravity.TOP | Gravity.CENTER, 16, 79, 16, 0));

        // The cell is built with the parent activity, not the context argument. Its imageView,
        // progressView and retry views are changed directly throughout this class.
        imageViewLayout = new RubinoAddAvatarCell();
        imageViewLayout.createView(getParentActivity());
        rootLayout.addView(imageViewLayout.view, LayoutHelper.createFrame(180, -2, Gravity.CENTER_HORIZONTAL, 16, 181, 16, 0));

        // Both buttons share this frame at the same position and size. Only one is visible at a
        // time: add at first, save after a successful upload.
        FrameLayout buttonsRootLayout = new FrameLayout(context);
        addPictureButton = ViewHelper.createTextViewRubino(context, 14, Color.WHITE, false);
        addPictureButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        addPictureButton.setGravity(Gravity.CENTER);
        addPictureButton.setText(LocaleController.getString("rubino_add_profile_picture", R.string.rubino_add_profile_picture));
        addPictureButton.setEnabled(true);
        addPictureButton.setBackground(Theme.createRubinoButtonBackgroundDrawable(8, Theme.getColor(Theme.key_chats_actionBackground), 100));
        buttonsRootLayout.addView(addPictureButton, LayoutHelper.createFrame(-1, 40, Gravity.CENTER, 0, 0, 0, 0));

        rootLayout.addView(buttonsRootLayout, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM, 16, 0, 16, 16));

        savePictureButton = ViewHelper.createTextViewRubino(context, 14, Color.WHITE, false);
        savePictureButton.setTypeface(Theme.getRubinoTypeFaceRegular());
        savePictureButton.setGravity(Gravity.CENTER);
        savePictureButton.setText(LocaleController.getString("save", R.string.save));
        savePictureButton.setEnabled(true);
        savePictureButton.setBackground(Theme.createRubinoButtonBackgroundDrawable(8, Theme.getColor(Theme.key_chats_actionBackground), 100));
        buttonsRootLayout.addView(savePictureButton, LayoutHelper.createFrame(-1, 40, Gravity.CENTER, 0, 0, 0, 0));
        savePictureButton.setVisibility(View.GONE);


        View line = new View(context);
        line.setBackgroundColor(Color.parseColor("#DEDEDE"));
        // Thin divider placed 72 above the bottom edge, separating the content from the button
        // area.
        rootLayout.addView(line, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 0.5f, Gravity.BOTTOM, 0, 0, 0, 72));

        // Must run after imageViewLayout exists, because it sets the placeholder image on it. It
        // also installs the updater delegate before any picker result arrives.
        setupProfileAvatar();

        addPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAvatarClick();
            }
        });

        savePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save only closes the screen. onSaveClick is reached only through the delete
                // confirmation.
                finishFragment();
            }
        });
        return fragmentView;
    }

    @Override
    public void onFragmentDestroy() {
        // This list of six must mirror the one in onFragmentCreate, so the notification center
        // keeps no reference to the destroyed fragment.
        getNotificationCenter().removeObserver(this, NotificationCenter.myInstaUploadProfileDone);
        getNotificationCenter().removeObserver(this, NotificationCenter.myInstaUploadProfileRefreshView);
        getNotificationCenter().removeObserver(this, NotificationCenter.myInstaUploadProfilePhotoProgressView);

        getNotificationCenter().removeObserver(this, NotificationCenter.myMessengerUploadProfileDone);
        getNotificationCenter().removeObserver(this, NotificationCenter.myMessengerUploadProfileRefreshView);
        getNotificationCenter().removeObserver(this, NotificationCenter.myMessengerUploadProfilePhotoProgressView);

        super.onFragmentDestroy();
    }

    @Override
    public boolean onFragmentCreate() {
        // Both Insta and messenger upload events are observed because refreshUploadingView checks
        // both draft managers for the pending photo.
        getNotificationCenter().addObserver(this, NotificationCenter.myInstaUploadProfileDone);
        getNotificationCenter().addObserver(this, NotificationCenter.myInstaUploadProfileRefreshView);
        getNotificationCenter().addObserver(this, NotificationCenter.myInstaUploadProfilePhotoProgressView);

        getNotificationCenter().addObserver(this, NotificationCenter.myMessengerUploadProfileDone);
        getNotificationCenter().addObserver(this, NotificationCenter.myMessengerUploadProfileRefreshView);
        getNotificationCenter().addObserver(this, NotificationCenter.myMessengerUploadProfilePhotoProgressView);

        return super.onFragmentCreate();
    }

    private void setupProfileAvatar() {
        // The placeholder stays until didUploadedRubinoAvatar loads the URL as a circle.
        // onSaveClick restores it after a removal.
        imageViewLayout.imageView.setImageResource(R.drawable.rubino_profile_placeholder);
        imageUpdater.setDelegate(new RubinoImageUpdater.RubinoImageUpdaterDelegate() {
            @Override
            public void didUploadedRubinoAvatar(String avatarUrl) {
                // Switches to the saved state: progress hidden, edit item and save button shown,
                // skip title and add button hidden. onSaveClick with removeAvatar reverses these
                // same four visibility changes.
                GlideHelper.loadCircle(getContext(), imageViewLayout.imageView, avatarUrl);
                imageViewLayout.progressView.setVisibility(View.INVISIBLE);
                editItem.setVisibility(View.VISIBLE);
                actionBar.getTitleTextView().setVisibility(View.GONE);
                savePictureButton.setVisibility(View.VISIBLE);
                addPictureButton.setVisibility(View.GONE);
            }

            @Override
            public void didUploadPhoto(TLRPC.InputFile photo, TLRPC.InputFile photoSmall, TLRPC.InputFile video, double videoStartTimestamp, String videoPath, TLRPC.PhotoSize bigSize, TLRPC.PhotoSize smallSize) {
                // All handling is posted to the UI thread, so avatar and avatarBig are written and
                // read only there.
                AndroidUtilities.runOnUIThread(() -> {
                    // Either both photo parts or a video means files were uploaded and a request
                    // is sent. Otherwise only local sizes arrived, and they are kept for the later
                    // rename. For example, photo set but photoSmall null with no video goes to the
                    // else branch, which reads smallSize and bigSize.
                    if ((photo != null && photoSmall != null) || video != null) {
                        TLRPC.TL_photos_uploadProfilePhoto req = new TLRPC.TL_photos_uploadProfilePhoto();
                        if (photo != null && photoSmall != null) {
                            req.file = photo;
                            req.smallFile = photoSmall;
                            // Flag bit 1 marks file and smallFile as present. Bit 2 marks video,
                            // and bit 4 marks video_start_ts, so serialization writes only the
                            // optional fields that were filled.
                            req.flags |= 1;
                        }
                        if (video != null) {
                            req.video = video;
                            req.flags |= 2;
                            req.video_start_ts = videoStartTimestamp;
                            req.flags |= 4;
                        }
                        // The response is posted back to the UI thread as well, because it mutates
                        // the user and storage and posts UI notifications.
                        getAccountInstance().getFileProxy().sendUploadPhotoReq(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                            if (error == null) {
                                // Prefers the controller's user and makes it the config's current
                                // user. Otherwise it falls back to the config's user and puts it
                                // into the controller. If both are null it returns before the
                                // notifications and saveConfig.
                                TLRPC.User user = getMessagesController().getUser(getUserConfig().getClientUserId());
                                if (user == null) {
                                    user = getUserConfig().getCurrentUser();
                                    if (user == null) {
                                        return;
                                    }
                                    getMessagesController().putUser(user, false);
                                } else {
                                    getUserConfig().setCurrentUser(user);
                                }
                                // The cast assumes every error-free response is a TL_photos_photo.
                                TLRPC.TL_photos_photo photos = (TLRPC.TL_photos_photo) response;
                                ArrayList<TLRPC.PhotoSize> sizes = photos.photo.sizes;
                                // Picks the returned sizes nearest 150 and 800 for the small and
                                // big photo. Either can be null, which leaves that photo field
                                // unset and skips its rename.
                                TLRPC.PhotoSize small = FileLoader.getClosestPhotoSizeWithSize(sizes, 150);
                                TLRPC.PhotoSize big = FileLoader.getClosestPhotoSizeWithSize(sizes, 800);
                                TLRPC.VideoSize videoSize;
                                // Only the first video size is used. Without one, the video rename
                                // below is skipped.
                                if (!photos.photo.video_sizes.isEmpty()) {
                                    videoSize = photos.photo.video_sizes.get(0);
                                } else {
                                    videoSize = null;
                                }
                                // A new photo object replaces the user's old one, so any field not
                                // assigned here keeps its default.
                                TLRPC.TL_userProfilePhoto photo1 = new TLRPC.TL_userProfilePhoto();
                                user.photo = photo1;
                                user.photo.photo_id = photos.photo.id;
                                if (small != null) {
                                    user.photo.photo_small = small.location;
                                }
                                if (big != null) {
                                    user.photo.photo_big = big.location;
                                }

                                // Moves the cached small file to the new location's path and
                                // re-keys the memory cache entry. Keys have the form
                                // volume_local@50_50, so volume 7, local 3 gives "7_3@50_50". The
                                // result of renameTo is not checked.
                                if (small != null && avatar != null) {
                                    File destFile = FileLoader.getPathToAttach(small, true);
                                    File src = FileLoader.getPathToAttach(avatar, true);
                                    src.renameTo(destFile);
                                    String oldKey = avatar.volume_id + "_" + avatar.local_id + "@50_50";
                                    String newKey = small.location.volume_id + "_" + small.location.local_id + "@50_50";
                                    ImageLoader.getInstance().replaceImageInCache(oldKey, newKey, ImageLocation.getForUserOrChat(user, 1), false);
                                }

                                // The big file is renamed the same way, but no cache key is moved
                                // for it.
                                if (big != null && avatarBig != null) {
                                    File destFile = FileLoader.getPathToAttach(big, true);
                                    File src = FileLoader.getPathToAttach(avatarBig, true);
                                    src.renameTo(destFile);
                                }

                                if (videoSize != null && videoPath != null) {
                                    // The video file at videoPath is moved to the attach path for
                                    // the returned video size, with an mp4 extension.
                                    File destFile = FileLoader.getPathToAttach(videoSize, "mp4", true);
                                    File src = new File(videoPath);
                                    src.renameTo(destFile);
                                }

                                // Stored photos for the user are cleared before the updated user
                                // is written back. That way the old photo list does not sit beside
                                // the new photo.
                                getMessagesStorage().clearUserPhotos(user.id);
                                ArrayList<TLRPC.User> users = new ArrayList<>();
                                users.add(user);
                                getMessagesStorage().putUsersAndChats(users, null, false, true);
                            }
                            // Posted whenever a response arrives and the early return was not
                            // taken. An error skips the user and storage updates but still reaches
                            // these lines and saveConfig.
                            getNotificationCenter().postNotificationName(NotificationCenter.updateInterfaces, MessagesController.UPDATE_MASK_ALL);
                            getNotificationCenter().postNotificationName(NotificationCenter.mainUserInfoChanged);
                            getUserConfig().saveConfig(true);
                        }));
                    } else {
                        // Locations come from the size objects. If this branch has not run before
                        // the files arrive, avatar stays null and the renames are skipped.
                        avatar = smallSize.location;
                        avatarBig = bigSize.location;
                    }
                });
            }

            @Override
            public void didStartUploadRubinoAvatar() {
                // Keeps the updater's key so refreshUploadingView and retry look up this exact
                // upload.
                rndSendingProfilePhoto = imageUpdater.rndSendingProfilePhoto;
                imageViewLayout.progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void didFailedUploadPhoto() {
                // Failure only hides the spinner. Retry views come from refreshUploadingView after
                // a refresh notification.
                imageViewLayout.progressView.setVisibility(View.INVISIBLE);
            }
        });
        imageUpdater.parentFragment = this;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.myInstaUploadProfilePhotoProgressView) {
            imageViewLayout.progressView.setVisibility(View.VISIBLE);
        }else if (id == NotificationCenter.myInstaUploadProfileRefreshView) {
            refreshUploadingView();
        }else if (id == NotificationCenter.myMessengerUploadProfilePhotoProgressView) {
            imageViewLayout.progressView.setVisibility(View.VISIBLE);
        } else if (id == NotificationCenter.myMessengerUploadProfileRefreshView) {
            refreshUploadingView();
        }else if (id == NotificationCenter.myMessengerUploadProfileDone) {
            imageViewLayout.progressView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Looks up the current key in the Insta and messenger draft managers. For each entry with
     * hasError it shows the retry views and hides progress. If both report errors, the second
     * setOnClickListener replaces the first. A missing entry, for example key 0 before any upload
     * started, changes nothing.
     */
    void refreshUploadingView(){
        InstaDraftManager.SendingProfilePhoto sendingProfilePhoto = InstaDraftManager.getInstance(currentAccount).sendingProfilePhotoMap.get(rndSendingProfilePhoto);
        if (sendingProfilePhoto != null && sendingProfilePhoto.hasError) {
            imageViewLayout.retryTextView.setVisibility(View.VISIBLE);
            imageViewLayout.retryDescriptionTextView.setVisibility(View.VISIBLE);
            imageViewLayout.progressView.setVisibility(View.INVISIBLE);
            imageViewLayout.retryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry hides the retry views and shows progress before asking the manager to
                    // resend under the same key.
                    imageViewLayout.retryTextView.setVisibility(View.GONE);
                    imageViewLayout.retryDescriptionTextView.setVisibility(View.GONE);
                    imageViewLayout.progressView.setVisibility(View.VISIBLE);
                    InstaDraftManager.getInstance(currentAccount).retry(rndSendingProfilePhoto);
                }
            });
        }

        MessengerDraftManagerV2.SendingProfilePhoto sendingProfileM = MessengerDraftManagerV2.getInstance(currentAccount).sendingProfilePhotoMap.get(rndSendingProfilePhoto);
        if (sendingProfileM != null && sendingProfileM.hasError) {
            imageViewLayout.retryTextView.setVisibility(View.VISIBLE);
            imageViewLayout.retryDescriptionTextView.setVisibility(View.VISIBLE);
            imageViewLayout.progressView.setVisibility(View.INVISIBLE);
            imageViewLayout.retryTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageViewLayout.retryTextView.setVisibility(View.GONE);
                    imageViewLayout.retryDescriptionTextView.setVisibility(View.GONE);
                    imageViewLayout.progressView.setVisibility(View.VISIBLE);
                    MessengerDraftManagerV2.getInstance(currentAccount).retry(rndSendingProfilePhoto);
                }
            });
        }
    }

    private void showAvatarDialog() {
        ArrayList<Rubino.AlertItem> items = new ArrayList<>();
        // The alert is built from the list while it is still empty, so notifyDataSetChanged
        // follows the adds. The parent is the activity's last fragment, not necessarily this one.
        RubinoBottomUpAlert alert = RubinoBottomUpAlert.createRubinoDialogItems(ApplicationLoader.applicationActivity.getLastFragment(), "", items);
        items.add(new Rubino.AlertItem(LocaleController.getString("ChoosePhoto", R.string.ChoosePhoto), R.drawable.msg_photos, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choose photo leaves the alert open. Delete dismisses it right after showing the
                // confirmation.
                openGallery();
            }
        }));
        items.add(new Rubino.AlertItem(LocaleController.getString("DeletePhoto", R.string.DeletePhoto), R.drawable.msg_delete, Color.RED, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
                alert.dismiss();
            }
        }));
        alert.listAdapter.notifyDataSetChanged();
        showDialog(alert);
    }

    private void onAvatarClick() {
        // Opens the picker only when the profile's main avatar URL is null or empty; otherwise the
        // add button does nothing. profileObject is the object passed to the constructor and is
        // not refreshed here after uploads.
        String avatarUrl = profileObject.getMain_avatar_url();
        if (avatarUrl == null || avatarUrl.isEmpty()) {
            openGallery();
        }
    }

    /**
     * Sends the profile update; clears the avatar when removeAvatar is set.
     */
    private void onSaveClick() {
        // With a pending removal, the UI returns to the add state before the request is sent,
        // whatever the reply turns out to be.
        if (removeAvatar) {
            editItem.setVisibility(View.GONE);
            actionBar.getTitleTextView().setVisibility(View.VISIBLE);
            savePictureButton.setVisibility(View.GONE);
            addPictureButton.setVisibility(View.VISIBLE);
        }

        // When removeAvatar is false the input goes out with no updated parameters set.
        UpdateProfileInput input = new UpdateProfileInput();
        if (removeAvatar) {
            // updated_parameters names the fields to change. Listing avatar_file with a null value
            // asks for the avatar to be cleared.
            Set<String> updated_parameters = new HashSet<>();
            input.setAvatar_file(null);
            updated_parameters.add("avatar_file");
            input.setUpdated_parameters(updated_parameters);
        }
        getRubinoCore().updateCurrentProfile(input, new LoadListener<RubinoProfileObject>() {
            @Override
            public void onDidLoad(RubinoProfileObject output) {
                // A null output does nothing. Otherwise the placeholder returns, the core is told
                // avatar_file changed, and the flag flips from true to false so the next call does
                // not remove again.
                if (output != null) {
                    if (removeAvatar) {
                        imageViewLayout.imageView.setImageResource(R.drawable.rubino_profile_placeholder);
                        Set<String> updated_parameters = new HashSet<>();
                        updated_parameters.add("avatar_file");
                        getRubinoCore().onMyRubinoProfileUpdated(output, updated_parameters);
                        removeAvatar = !removeAvatar;
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // Only a toast is shown. The add-state UI set earlier stays, and removeAvatar
                // stays true.
                ToastiLikeSnack.showL(getContext(), LocaleController.getString(R.string.error_on_edit_details));
            }
        });
    }

    private void openGallery() {
        // The runnable passed to openMenu calls deleteProfilePhoto; when it runs is decided by the
        // updater.
        imageUpdater.openMenu(false, new Runnable() {
            @Override
            public void run() {
                RubinoController.getInstance(currentAccount).deleteProfilePhoto();
            }
        }, null);
    }

    // Asks for confirmation before removing the Rubino avatar
    private void showDeleteDialog() {
        RubinoController.getInstance(currentAccount);
        RubinoController.showRubinoCenterDialog(true, new SpannableString(LocaleController.getString("AreYouSureDeletePhoto", R.string.AreYouSureDeletePhoto)), LocaleController.getString("DeletePhoto", R.string.DeletePhoto), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag must be set before onSaveClick reads it.
                removeAvatar = true;
                onSaveClick();
            }
        });
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        // Every request code is forwarded to the updater without filtering, so results of pickers
        // it opened reach it.
        imageUpdater.onActivityResult(requestCode, resultCode, data);
    }
}
