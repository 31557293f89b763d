package ir.jallavan.ai.ui;
import android.net.Uri;
import android.os.Build;
import android.text.style.CharacterStyle;
import android.view.View;

import app.rbmain.a.R;
import ir.jallavan.ai.model.Ai_messages;
import ir.velsavan.iptv.fragment.rubino.RubinoBaseFragment;

import java.net.IDN;
import java.net.URLDecoder;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ChatObject;
import org.melriria.messenger.DialogObject;
import org.melriria.messenger.FileLog;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MediaController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.UserObject;
import org.melriria.messenger.Utilities;
import org.melriria.messenger.browser.Browser;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BottomSheet;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.Cells.ChatActionCell;
import org.melriria.ui.Components.AiEnterView;
import org.melriria.ui.Components.AlertsCreator;
import org.melriria.ui.Components.Bulletin;
import org.melriria.ui.Components.RecyclerListView;
import org.melriria.ui.Components.URLSpanReplacement;
import org.melriria.ui.PhotoViewer;

public class AiActivity extends RubinoBaseFragment implements NotificationCenter.NotificationCenterDelegate   {

    private BottomSheetProvider bottomSheetProvider = new BottomSheetProvider();

    private AiEnterView aiEnterView;
    private RecyclerListView chatListView;
    private void openClickableLink(CharacterStyle span, String url, boolean longPress, AiChatMessageCell cell, final MessageObject message) {
        if (longPress) {
            BottomSheet.Builder builder = new BottomSheet.Builder(getParentActivity(), false, bottomSheetProvider);
            // Only "video?" links are read as a timestamp. Any other url gets -1 and takes the
            // title branch below.
            int seconds = url.startsWith("video?") ? Utilities.parseInt(url) : -1;
            if (seconds >= 0) {
                builder.setTitle(AndroidUtilities.formatDuration(seconds, false));
            } else {
                String urlFinal = url;
                try {
                    Uri uri = Uri.parse(url);
                    // Shows an internationalized host in Unicode form. If this throws for any
                    // reason, such as a URI with no host, the error is logged and the raw url
                    // stays as the title.
                    urlFinal = Browser.replaceHostname(uri, IDN.toUnicode(uri.getHost(), IDN.ALLOW_UNASSIGNED));
                } catch (Exception e) {
                    FileLog.e(e, false);
                }
                try {
                    // URLDecoder turns '+' into a space, so each plus is first escaped as "%2b"
                    // and decodes back to itself. For example, "a+b" becomes "a%2bb", which
                    // decodes to "a+b".
                    urlFinal = URLDecoder.decode(urlFinal.replaceAll("\\+", "%2b"), "UTF-8");
                } catch (Exception e) {
                    FileLog.e(e);
                }
                builder.setTitle(urlFinal);
                builder.setTitleMultipleLines(true);
            }

            // Item 0 is Open and item 1 is Copy. Open calls back with longPress false, so it goes
            // through the short-press path and never reopens this sheet.
            builder.setItems(new CharSequence[]{LocaleController.getString("Open", R.string.Open), LocaleController.getString("Copy", R.string.Copy)}, (dialog, which) -> {
                if (which == 0) {
                    if (url.startsWith("video?")) {
                        didPressMessageUrl(span, false, message, cell);
                    } else {
                        openClickableLink(span, url, false, cell, message);
                    }
                } else if (which == 1) {
                    if (url.startsWith("video?") && message != null && !message.scheduled) {
                        boolean isVideo = message.isVideo() || message.isRoundVideo() || message.isVoice() || message.isMusic();
                        // Non-media messages fall back to the replied message, if there is one
                        MessageObject objectToSeek = message;
                        if (!isVideo && message.replyMessageObject != null) {
                            objectToSeek = message.replyMessageObject;
                        }
                        long dialogId = objectToSeek.getDialogId();
                        long messageId = objectToSeek.getId();
                        // For forwarded messages, saved_from_peer takes precedence over from_id.
                        // The from_id case uses channel_post as the message id.
                        if (objectToSeek.messageOwner.fwd_from != null) {
                            if (objectToSeek.messageOwner.fwd_from.saved_from_peer != null) {
                                dialogId = MessageObject.getPeerId(objectToSeek.messageOwner.fwd_from.saved_from_peer);
                                messageId = objectToSeek.messageOwner.fwd_from.saved_from_msg_id;
                            } else if (objectToSeek.messageOwner.fwd_from.from_id != null) {
                                dialogId = MessageObject.getPeerId(objectToSeek.messageOwner.fwd_from.from_id);
                                messageId = objectToSeek.messageOwner.fwd_from.channel_post;
                            }
                        }
                        String path;
                        if (DialogObject.isChatDialog(dialogId)) {
                            TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
                            path = ChatObject.getPublicUsername(chat);
                        } else {
                            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(dialogId);
                            path = UserObject.getPublicUsername(user);
                        }
                        return;
                    }
                    AndroidUtilities.addToClipboard(url);
                    // The toast text depends only on the first character of the copied url.
                    if (url.startsWith("@")) {
                        showToastMessage(LocaleController.getString("UsernameCopied", R.string.UsernameCopied));
                    } else if (url.startsWith("#") || url.startsWith("$")) {
                        showToastMessage(LocaleController.getString("HashtagCopied", R.string.HashtagCopied));
                    } else {
                        showToastMessage(LocaleController.getString("LinkCopied", R.string.LinkCopied));
                    }
                }
            });
            // Clears the pressed-link highlight however the sheet is dismissed, whether or not an
            // item was picked.
            builder.setOnPreDismissListener(dialog -> {
                if (cell != null) {
                    cell.resetPressedLink(-1);
                }
            });
            showDialog(builder.create());
        } else {
            // A url yielding a username opens the profile by its lowercased name only when it
            // starts with '@'. Other username links go through the external-url path. On a short
            // press, hashtags and cashtags that yield no username do nothing.
            String lowerCaseUrl = Browser.extractUsername(url);
            if (lowerCaseUrl != null) {
                lowerCaseUrl = lowerCaseUrl.toLowerCase();
                if (url.startsWith("@")) {
                    getMessagesController().openByUserName(lowerCaseUrl, this, 0);
                } else {
                    processExternalUrl(0, url, span, cell, false);
                }
            } else if (!url.startsWith("#") && !url.startsWith("$")) {
                processExternalUrl(0, url, span, cell, false);
            }
        }
    }

    /**
     * state picks the Browser.openUrl overload. Values other than 0, 1 and 2 do nothing. multiple,
     * or a url that needs confirmation, routes through the open-url alert instead.
     */
    private void processExternalUrl(int state, String url, CharacterStyle span, AiChatMessageCell cell, boolean multiple) {
        if (!multiple && !AndroidUtilities.shouldShowUrlInAlert(url)) {
            if (state == 0) {
                Browser.openUrl(getParentActivity(), url);
            } else if (state == 1) {
                Browser.openUrl(getParentActivity(), url, false, false);
            } else if (state == 2) {
                Browser.openUrl(getParentActivity(), url, false);
            }
        } else {
            if (state == 0 || state == 2) {
                if (span instanceof URLSpanReplacement) {
                    int flags = ((URLSpanReplacement) span).getTextStyleRun().flags;
                }
                AlertsCreator.showOpenUrlAlert(AiActivity.this, url, true, true, true);
            } else if (state == 1) {
                AlertsCreator.showOpenUrlAlert(AiActivity.this, url, true, true, false);
            }
        }
    }

    /**
     * Only AI-generated images are saved, and a missing photo size returns silently. The file name
     * is the message id, so id 42 becomes "42.jpg".
     */
    private void downloadMessageFile(MessageObject message) {
        if(message != null && MessageObject.getAiMessage(message) instanceof Ai_messages.Ai_imageGeneratedMessage)
        {
            Ai_messages.Ai_imageGeneratedMessage aiImage=(Ai_messages.Ai_imageGeneratedMessage) MessageObject.getAiMessage(message);
            TLRPC.PhotoSize photoSize=aiImage.generatedPhotoSize;
            if(photoSize == null) return;
            String filename=message.getId()+".jpg";
            MediaController.saveBytesToFile(photoSize.bytes, getParentActivity(), filename, "JPEG",() -> {

                showToastMessage(LocaleController.getString(R.string.PhotoSavedHint));
            });
        }
    }

    /**
     * Scans only the currently attached children and returns the first match. When messageObject
     * is given, matching is by id. Otherwise ChatActionCells are matched on volume_id and
     * local_id, first against photoThumbs and then against the first video size of the action
     * photo.
     */
    private PhotoViewer.PlaceProviderObject getPlaceForPhoto(MessageObject messageObject, TLRPC.FileLocation fileLocation, boolean isAvatar, boolean closing) {
        int count = chatListView.getChildCount();

        for (int a = 0; a < count; a++) {
            ImageReceiver imageReceiverFinal = null;
            View view = chatListView.getChildAt(a);
            if (view instanceof AiChatMessageCell) {
                if (messageObject != null) {
                    AiChatMessageCell cell = (AiChatMessageCell) view;
                    MessageObject message = cell.getMessageObject();
                    if (message != null && message.getId() == messageObject.getId()) {
                        imageReceiverFinal = cell.getPhotoImage();
                    }
                }

            }
            else if (view instanceof ChatActionCell) {
                ChatActionCell cell = (ChatActionCell) view;
                MessageObject message = cell.getMessageObject();
                if (message != null) {
                    if (messageObject != null) {
                        if (message.getId() == messageObject.getId()) {
                            imageReceiverFinal = cell.getPhotoImage();
                        }
                    } else if (fileLocation != null && message.photoThumbs != null) {
                        for (int i = 0; i < message.photoThumbs.size(); i++) {
                            TLRPC.PhotoSize photoSize = message.photoThumbs.get(i);
                            if (photoSize.location == null || photoSize.location.volume_id != fileLocation.volume_id || photoSize.location.local_id != fileLocation.local_id) {
                                continue;
                            }
                            imageReceiverFinal = cell.getPhotoImage();
                            break;
                        }
                        if (imageReceiverFinal == null && message.messageOwner != null && message.messageOwner.action != null && message.messageOwner.action.photo != null && message.messageOwner.action.photo.video_sizes != null && !message.messageOwner.action.photo.video_sizes.isEmpty()) {
                            TLRPC.VideoSize videoSize = message.messageOwner.action.photo.video_sizes.get(0);
                            if (videoSize.location != null && videoSize.location.volume_id == fileLocation.volume_id && videoSize.location.local_id == fileLocation.local_id) {
                                imageReceiverFinal = cell.getPhotoImage();
                            }
                        }
                    }
                }
            }
            if (imageReceiverFinal != null) {
                // When closing, an image whose bottom edge is less than 4dp from the list top is
                // treated as scrolled away. Returning null here ends the whole scan, not just this
                // child.
                if (closing && view.getY() + imageReceiverFinal.getImageY2() < AndroidUtilities.dp(4)) {
                    return null;
                }
                int[] coords = new int[2];
                view.getLocationInWindow(coords);
                PhotoViewer.PlaceProviderObject object = new PhotoViewer.PlaceProviderObject();
                object.viewX = coords[0];
                // Below API 21, the status bar height is subtracted from the window y coordinate.
                object.viewY = coords[1] - (Build.VERSION.SDK_INT >= 21 ? 0 : AndroidUtilities.statusBarHeight);
                object.parentView = chatListView;
                object.animatingImageView = null;
                object.imageReceiver = imageReceiverFinal;
                // A thumb bitmap is supplied only for avatars.
                object.thumb = isAvatar ? imageReceiverFinal.getBitmapSafe() : null;
                object.radius = imageReceiverFinal.getRoundRadius();
                // This negative clip matches the 4dp threshold used above for the closing check.
                object.clipTopAddition = -AndroidUtilities.dp(4);
                return object;
            }
        }
        return null;
    }
    @Override
    public boolean onFragmentCreate() {
        openDefaultSession();
        // Every observer added here stays registered until it is removed for the same id.
        getNotificationCenter().addObserver(this, NotificationCenter.newStreamMsgReceived);
        getNotificationCenter().addObserver(this, NotificationCenter.onStreamMsgUpdate);
        getNotificationCenter().addObserver(this, NotificationCenter.onStreamMsgEnd);
        getNotificationCenter().addObserver(this, NotificationCenter.onStreamMsgError);
        getNotificationCenter().addObserver(this, NotificationCenter.sessionListNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.streamSessionCreated);
        getNotificationCenter().addObserver(this, NotificationCenter.aiGeneratedImageLoaded);
        Bulletin.addDelegate(this, new Bulletin.Delegate() {
            @Override
            public int getBottomOffset(int tag) {
                // Bulletins sit 12dp above the enter view, or at the bottom edge while that view
                // is null.
                return aiEnterView != null ? aiEnterView.getMeasuredHeight() + AndroidUtilities.dp(12) : 0;
            }
        });
        return super.onFragmentCreate();
    }

}
