/*
 * Renders a chat-cell block as a horizontally scrollable strip of cards built from an AI message
 * payload that carries lists of media, channels, profiles or hashtag posts. setMessageObject sizes
 * the cards by payload type, creates one ScrollableItem per valid entry and fills cards from
 * caches on the payload. It sends the rest to loadMediaItems or loadMediaItems2, which fill cards
 * when answers arrive and ignore answers for a message the cell no longer shows. draw clips to the
 * strip, applies the shared scrollX offset and paints only the visible cards, or a shimmer while a
 * batch fetch is pending. checkTouchEvent turns horizontal drags into scrolling and flings through
 * the Scroller, and turns taps into opening a card's target or pressing its button.
 */
package ir.jallavan.ai.ui.components;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.animation.LinearInterpolator;

import syviRel.proxy.DialogsProxy;
import syviRel.utilites.ChatConverter;
import syviRel.utilites.NumberUtils;

import androidx.core.graphics.ColorUtils;

import app.rbmain.a.R;

import io.reactivex.observers.DisposableObserver;

import ir.aaap.messengercore.CoreMainClass;
import ir.aaap.messengercore.model.ChatType;
import ir.aaap.messengercore.model.ObjectInfo;
import ir.jallavan.LoadListener;
import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.ChannelContent;
import ir.jallavan.ai.model.HashtagContent;
import ir.jallavan.ai.model.MediaContent;
import ir.jallavan.ai.model.ProfileContent;
import ir.jallavan.ai.utils.MessengerLoadListener;
import ir.jallavan.rubinonew.RubinoCore;
import ir.jallavan.rubinonew.model.RubinoPostList;
import ir.jallavan.rubinonew.model.RubinoProfileObject;
import ir.jallavan.rubinonew.model.api.PostIDObject;
import ir.jallavan.vod.domain.model.output.GetMediaListByIdOutput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.jallavan.vod.ui.activity.videoDetail.VodMediaDetailActivity;
import ir.velsavan.iptv.fragment.rubino.RubinoController;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.RubinoNewPostObject;
import ir.velsavan.iptv.presenter.MainClickHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.melriria.messenger.AccountInstance;
import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.ImageLocation;
import org.melriria.messenger.ImageReceiver;
import org.melriria.messenger.LocaleController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.MessagesController;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.UserConfig;
import org.melriria.messenger.Utilities;
import org.melriria.tgnet.TLRPC;
import org.melriria.ui.ActionBar.BaseFragment;
import org.melriria.ui.ActionBar.Theme;
import org.melriria.ui.Cells.AiChatMessageCell;
import org.melriria.ui.ChatActivity;
import org.melriria.ui.Components.AvatarDrawable;
import org.melriria.ui.Components.ButtonBounce;
import org.melriria.ui.Components.RadialProgress2;
import org.melriria.ui.Components.Scroller;
import org.melriria.ui.Components.StaticLayoutEx;

/**
 * Cards sit in equal columns of blockWidth separated by marginItems, with padding around them; the
 * strip is at most parentMaxWidth wide and scrolls when the cards do not fit.
 */
public class AiScrollableList extends AiCellLayout implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Outer rectangle of the strip in the coordinates passed to draw; besides clipping, touch
     * handling uses it to decide whether a touch lands on the strip and where the card columns
     * start.
     */
    private final RectF backgroundBounds = new RectF();
    /**
     * Cards in drawing order from left to right; setMessageObject fills it by walking the source
     * list backwards, so the source's first entry ends up last here.
     */
    private final ArrayList<ScrollableItem> items = new ArrayList<>();
    /**
     * Drives the fling after a drag; computeScroll copies its position into scrollX on every
     * frame.
     */
    private final Scroller scroller;
    private final ShimmerHorizontalView shimmerHorizontalView;
    /**
     * Layout variant copied from the payload: 0 and 2 use 120 dp wide, 218 dp tall images, 1 uses
     * 90 dp circles, 3 and 4 use 54 dp circles in 130 dp cards with a button; fetching also
     * differs per value, and -1 means nothing has been bound yet.
     */
    private int type = -1;
    /**
     * Image size of each card; ScrollableItem reads these in its constructor, so they must be set
     * before any card is created.
     */
    private int imageWidth, imageHeight;
    /**
     * Width the strip actually takes, capped at parentMaxWidth and returned by getTotalWidth.
     */
    private int maxWidth;
    /**
     * Width of all cards and the gaps between them, without the outer padding.
     */
    private int listScrollWidth;
    private int blockWidth;
    private int marginItems;
    private int padding;
    /**
     * Largest scrollX, that is how far the cards overflow the inner width; zero or less when
     * everything fits.
     */
    private float maxScrollX;
    private int parentMaxWidth;

    /**
     * Account index taken from the bound message, used for controller and notification lookups.
     */
    private int currentAccount;

    /**
     * True once a horizontal drag has passed touch slop; from then on each move scrolls the strip
     * and the parent is told not to intercept.
     */
    private boolean scrolling;
    /**
     * Set when loading ends so the next draw recomputes maxWidth, because loadMediaItems2 can
     * remove cards whose posts did not come back.
     */
    private boolean invalidateItemsWidth;
    private VelocityTracker velocityTracker;
    /**
     * Scroll offset in pixels, kept between 0 and maxScrollX; 0 shows the right end of the strip
     * and maxScrollX the left end, so a freshly bound strip opens at its right edge.
     */
    private float scrollX;
    /**
     * Last touch position; lx moves forward on every scrolling move so that each move scrolls only
     * by its own delta.
     */
    private float lx;
    private float ly;
    /**
     * True while a gesture that began inside the strip may still turn into a horizontal scroll; a
     * mostly vertical drag clears it.
     */
    private boolean maybeScrolling;
    /**
     * True while a batch fetch is pending; draw then paints the shimmer instead of the cards.
     */
    private boolean isLoadingData;
    /**
     * Set by findPressedItem when the touch point falls on a card's button rectangle.
     */
    private boolean buttonPressed;

    /**
     * The Scroller and the shimmer are created once per cell layout and reused for every message
     * bound to it.
     */
    public AiScrollableList(AiChatMessageCell parent) {
        super(parent);
        scroller = new Scroller(parent.getContext());
        shimmerHorizontalView = new ShimmerHorizontalView();
    }

    /**
     * Pending batch request for media entities, disposed when another message is bound so that a
     * late answer cannot reach it.
     */
    private DisposableObserver<MessangerOutput<GetMediaListByIdOutput>> lastFetchDataReq;
    /**
     * Message currently bound; callbacks compare its id with the id they were started for and drop
     * mismatches.
     */
    private MessageObject msg;

    /**
     * Rebinds the list to a new message. It first undoes the previous binding: the loading flag
     * and shimmer are reset, old cards release their images and are discarded, and a pending batch
     * request is disposed. Then it sizes cards by type, builds them from the first non-empty list
     * among medias, channels, profiles and hashtags, and starts fetching whatever the payload's
     * caches could not supply.
     */
    @Override
    public void setMessageObject(MessageObject messageObject, int parentWidth) {
        currentAccount = messageObject.currentAccount;
        this.msg = messageObject;
        isLoadingData = false;
        shimmerHorizontalView.stopShimmer(false);
        parentMaxWidth = parentWidth;
        for (int a = 0; a < items.size(); a++) {
            items.get(a).detach();
        }
        items.clear();
        if (lastFetchDataReq != null && !lastFetchDataReq.isDisposed()) {
            lastFetchDataReq.dispose();
            lastFetchDataReq = null;
        }
        // The cast is unchecked, so the message's AI payload must be an Ai_messageMediaVodList.
        Ai_messages.Ai_messageMediaVodList media = (Ai_messages.Ai_messageMediaVodList) MessageObject.getAiMessage(messageObject);
        type = media.type;
        // Per-type geometry; for types 0 and 2 the image height is raised to 218 dp after the
        // shared 120 dp assignment. Any other type value keeps the sizes of the previous binding.
        if (type == 0 || type == 2) {
            imageHeight = imageWidth = blockWidth = AndroidUtilities.dp(120);
            imageHeight = AndroidUtilities.dp(218);
            marginItems = AndroidUtilities.dp(9);
            padding = AndroidUtilities.dp(8);
        } else if (type == 1) {
            imageHeight = imageWidth = blockWidth = AndroidUtilities.dp(90);
            marginItems = AndroidUtilities.dp(18);
            padding = AndroidUtilities.dp(16);
        } else if (type == 4 || type == 3) {
            blockWidth = AndroidUtilities.dp(130);
            imageHeight = imageWidth = AndroidUtilities.dp(54);
            marginItems = AndroidUtilities.dp(8);
            padding = AndroidUtilities.dp(12);
        }
        // totalHeight becomes the tallest card plus top and bottom padding; type 3 cards are 54 +
        // 52 + 42 + 2 × 8 = 164 dp tall, which gives 164 + 24 = 188 dp.
        totalHeight = 0;
        // Cards still waiting for data, keyed by media id, channel guid or profile id, depending
        // on which list is in use.
        Map<String, ScrollableItem> loadMedias = new HashMap<>();
        // Hashtag post cards still waiting for data, keyed by (post id, profile id) pairs because
        // the post fetch needs both.
        Map<Pair<String, String>, ScrollableItem> loadPosts2 = new HashMap<>();
        // Only the first non-empty list is shown; later lists in this chain are ignored even when
        // filled.
        if (!media.medias.isEmpty()) {
            // Walking backwards puts the source's first entry last in items, which is the
            // rightmost column and the one visible at scrollX 0.
            for (int a = media.medias.size() - 1; a >= 0; a--) {
                MediaContent mediaContent = media.medias.get(a);
                if (mediaContent != null && !TextUtils.isEmpty(mediaContent.media_id)) {
                    ScrollableItem item = new ScrollableItem(cell);
                    totalHeight = Math.max(item.height() + padding * 2, totalHeight);
                    items.add(item);
                    VodMediaEntity vodMediaEntity = null;
                    // Entities cached on the payload by an earlier fetch are applied at once, so
                    // rebinding the same message needs no request.
                    if (media.vodMediaEntitiesMap != null) {
                        vodMediaEntity = media.vodMediaEntitiesMap.get(mediaContent.media_id);
                    }
                    if (vodMediaEntity != null) {
                        item.setItem(vodMediaEntity);
                    } else {
                        loadMedias.put(mediaContent.media_id, item);
                    }
                }
            }
        } else if (!media.channels.isEmpty()) {
            for (int a = media.channels.size() - 1; a >= 0; a--) {
                ChannelContent channelContent = media.channels.get(a);
                if (channelContent != null && !TextUtils.isEmpty(channelContent.channel_guid)) {
                    ScrollableItem item = new ScrollableItem(cell);
                    totalHeight = Math.max(item.height() + padding * 2, totalHeight);
                    items.add(item);
                    // Channel cards always wait for a fetch, as the payload has no cache for them.
                    loadMedias.put(channelContent.channel_guid, item);
                }
            }
        } else if (!media.profiles.isEmpty()) {
            for (int a = media.profiles.size() - 1; a >= 0; a--) {
                ProfileContent profileContent = media.profiles.get(a);
                // Repeated profile ids are skipped, so each profile gets one card.
                if (profileContent != null && !TextUtils.isEmpty(profileContent.profile_id) && !loadMedias.containsKey(profileContent.profile_id)) {
                    ScrollableItem item = new ScrollableItem(cell);
                    totalHeight = Math.max(item.height() + padding * 2, totalHeight);
                    items.add(item);
                    loadMedias.put(profileContent.profile_id, item);
                }
            }
        } else if (!media.hashtags.isEmpty()) {
            Map<String, RubinoNewPostObject> map = media.hashtagPostsMap;
            for (int a = media.hashtags.size() - 1; a >= 0; a--) {
                HashtagContent hashtagContent = media.hashtags.get(a);
                // Both ids are required because posts are fetched and matched by the pair.
                if (hashtagContent != null && !TextUtils.isEmpty(hashtagContent.post_id) && !TextUtils.isEmpty(hashtagContent.post_profile_id)) {
                    ScrollableItem item = new ScrollableItem(cell);
                    totalHeight = Math.max(item.height() + padding * 2, totalHeight);
                    items.add(item);
                    RubinoNewPostObject newPostObject = null;
                    if (map != null) {
                        newPostObject = map.get(hashtagContent.post_id);
                    }
                    if (newPostObject != null) {
                        item.setItem(newPostObject);
                    } else {
                        loadPosts2.put(new Pair<>(hashtagContent.post_id, hashtagContent.post_profile_id), item);
                    }
                }
            }
        }
        // Width is computed once all cards exist; 5 type 1 cards at density 1 give 5 × 90 + 4 × 18
        // = 522 px, and a 300 px parent makes maxWidth min(522 + 32, 300) = 300.
        calculateScrollWidth();
        maxWidth = Math.min(listScrollWidth + padding * 2, parentMaxWidth);
        // Only one fetch path runs, matching the single list used above.
        if (!loadMedias.isEmpty()) {
            loadMediaItems(messageObject.getId(), loadMedias, media);
        } else if (!loadPosts2.isEmpty()) {
            loadMediaItems2(messageObject.getId(), loadPosts2, media);
        }
    }

    /**
     * Sums the card widths and the gaps between neighbours: n cards have n − 1 gaps.
     */
    private void calculateScrollWidth() {
        listScrollWidth = (blockWidth * items.size()) + (marginItems * (items.size() - 1));
    }

    /**
     * Fetches hashtag posts in a single request of (post id, profile id) pairs and shows the
     * shimmer meanwhile. Answers for a message no longer bound are dropped. Matched posts fill
     * their cards and go into hashtagPostsMap; cards whose pair did not come back are removed from
     * the strip, and leaving the loading state marks the width for recomputation so the strip
     * shrinks to the remaining cards.
     */
    private void loadMediaItems2(long messageId, Map<Pair<String, String>, ScrollableItem> loadPosts2, Ai_messages.Ai_messageMediaVodList media) {
        if (loadPosts2.isEmpty()) {
            return;
        }
        // An earlier batch request is cancelled before a new one starts.
        if (lastFetchDataReq != null && !lastFetchDataReq.isDisposed()) {
            lastFetchDataReq.dispose();
        }
        // Only type 2 fetches posts; for any other type these cards keep no item.
        if (type == 2) {
            setLoading(true);
            RubinoCore rubinoCore = AccountInstance.getInstance(currentAccount).getRubinoCore();
            Set<Pair<String, String>> keys = loadPosts2.keySet();
            ArrayList<PostIDObject> list = new ArrayList<>();
            for (Pair<String, String> key : keys) {
                PostIDObject postIDObject = new PostIDObject(key.first, key.second);
                list.add(postIDObject);
            }
            rubinoCore.getPostsByIdsObservable(list).subscribeWith(new DisposableObserver<RubinoPostList>() {
                @Override
                public void onNext(RubinoPostList posts) {
                    if (msg == null || msg.getId() != messageId) {
                        return;
                    }
                    if (posts.getPosts() != null) {
                        if (media.hashtagPostsMap == null) {
                            media.hashtagPostsMap = new HashMap<>();
                        }
                        for (RubinoNewPostObject rubinoNewPostObject : posts.getPosts()) {
                            if (rubinoNewPostObject.getPost() == null) {
                                continue;
                            }
                            // The key is rebuilt from the returned post, so a post matches only
                            // when both its id and its owner's profile id equal a requested pair.
                            Pair<String, String> key = new Pair<>(rubinoNewPostObject.getPost().getId(), rubinoNewPostObject.getProfileIDFromPost());
                            ScrollableItem item = loadPosts2.get(key);
                            if (item != null) {
                                // keys is a live view of loadPosts2, so removing a matched key
                                // also removes its entry; what remains afterwards are the pairs
                                // that got no answer.
                                keys.remove(key);
                                item.setItem(rubinoNewPostObject);
                                media.hashtagPostsMap.put(rubinoNewPostObject.getPost().getId(), rubinoNewPostObject);
                            }
                        }
                        // Cards for unanswered pairs are taken out of items so no empty card stays
                        // in the strip.
                        for (Pair<String, String> key : keys) {
                            ScrollableItem item = loadPosts2.get(key);
                            if (item != null) {
                                items.remove(item);
                            }
                        }
                    }
                    // Loading is switched off on the UI thread because that stops an animator and
                    // invalidates the cell.
                    AndroidUtilities.runOnUIThread(()->{
                        setLoading(false);
                    });
                }

                @Override
                public void onError(Throwable e) {
                    // On failure only the flag is cleared, so the next draw paints the cards
                    // instead of the shimmer.
                    isLoadingData = false;
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    /**
     * Switches between loading and loaded. Entering starts the shimmer; leaving stops it with a
     * redraw and sets invalidateItemsWidth so that draw recomputes maxWidth for a possibly changed
     * card count.
     */
    private void setLoading(boolean state) {
        if (state) {
            isLoadingData = true;
            shimmerHorizontalView.startShimmer();
        } else {
            isLoadingData = false;
            shimmerHorizontalView.stopShimmer(true);
            invalidateItemsWidth = true;
        }
    }

    /**
     * Fetches data for cards keyed by a single id, with a different source per type: type 0 asks
     * the AI controller for all media ids in one request behind the shimmer, type 4 refreshes each
     * channel on its own and type 3 loads each profile on its own. In each path an answer for a
     * message that is no longer bound is ignored, and a card is filled only when the returned id
     * matches one that was requested.
     */
    private void loadMediaItems(long messageId, Map<String, ScrollableItem> loadMedias, Ai_messages.Ai_messageMediaVodList media) {
        if (loadMedias.isEmpty()) {
            return;
        }
        if (lastFetchDataReq != null && !lastFetchDataReq.isDisposed()) {
            lastFetchDataReq.dispose();
        }
        if (type == 0) {
            setLoading(true);
            ArrayList<String> ids = new ArrayList<>(loadMedias.keySet());
            // DataListener keeps the message id so the callback can tell whether the cell still
            // shows that message.
            lastFetchDataReq = AccountInstance.getInstance(currentAccount).getAiController().getMediaListByIds(ids, new DataListener(messageId) {
                @Override
                public void onResponse(ArrayList<VodMediaEntity> result) {
                    if (msg == null || msg.getId() != msgId) {
                        return;
                    }
                    if (result != null) {
                        // Results are cached on the payload so a later bind of the same message
                        // fills cards without a request.
                        if (media.vodMediaEntitiesMap == null) {
                            media.vodMediaEntitiesMap = new HashMap<>();
                        }
                        for (VodMediaEntity vodMediaEntity : result) {
                            String mediaId = vodMediaEntity.getMediaId();
                            // Entities without a media id cannot be matched to a card and are
                            // skipped.
                            if (TextUtils.isEmpty(mediaId)) {
                                continue;
                            }
                            ScrollableItem item = loadMedias.get(mediaId);
                            if (item != null) {
                                item.setItem(vodMediaEntity);
                                media.vodMediaEntitiesMap.put(mediaId, vodMediaEntity);
                            }
                        }
                        AndroidUtilities.runOnUIThread(()->{
                            setLoading(false);
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (msg == null || msg.getId() != msgId) {
                        return;
                    }
                    AndroidUtilities.runOnUIThread(()->{
                        setLoading(false);
                    });
                }
            });
            // Adding the request to the activity's composite disposable ties its lifetime to the
            // activity as well as to this list.
            if (ApplicationLoader.applicationActivity != null) {
                ApplicationLoader.applicationActivity.mainCompositeDisposable.add(lastFetchDataReq);
            }
        } else if (type == 4) {
            // Each channel guid is refreshed separately; the callback receives the guid, reads the
            // now-cached object info and converts it into a chat for the card.
            CoreMainClass coreMainClass = AccountInstance.getInstance(currentAccount).getCoreMainClass();
            Set<String> keys = loadMedias.keySet();
            for (String key : keys) {
                coreMainClass.refreshObjectInfo(key, ChatType.Channel, false, new MessengerLoadListener<String>(messageId) {
                    @Override
                    public void onDidLoad(String result) {
                        if (msg == null || msg.getId() != messageId) {
                            return;
                        }
                        ObjectInfo objectInfo = coreMainClass.getObjectInfoInstant(result);
                        ScrollableItem item = loadMedias.get(result);
                        // A card is filled only when the info exists, carries channel details and
                        // the guid belongs to a requested card.
                        if (objectInfo != null && objectInfo.channelInfo != null && item != null) {
                            CoreMainClass cor = AccountInstance.getInstance(currentAccount).getCoreMainClass();
                            item.setItem(ChatConverter.convertChannelGroup(cor, cor.getAbsInstant(objectInfo.channelInfo.channel_guid), cor.getChatInstant(objectInfo.channelInfo.channel_guid)));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                }, false);
            }
        } else if (type == 3) {
            // Profiles load one by one without the shimmer, so each card fills in as soon as its
            // own answer arrives.
            RubinoCore rubinoCore = AccountInstance.getInstance(currentAccount).getRubinoCore();
            Set<String> ids = loadMedias.keySet();
            for (String id : ids) {
                rubinoCore.getProfileInfo(id, null, false, new MessengerLoadListener<RubinoProfileObject>(messageId) {
                    @Override
                    public void onDidLoad(RubinoProfileObject result) {
                        if (msg == null || msg.getId() != messageId) {
                            return;
                        }
                        if (result != null) {
                            // The card is looked up by the id the profile reports, so an answer
                            // for an id that was not requested is dropped.
                            ScrollableItem item = loadMedias.get(result.getId());
                            if (item == null) {
                                return;
                            }
                            item.setItem(result);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
            }
        }
    }

    /**
     * Re-attaches each card's image receiver and subscribes to relation-status changes. For type 3
     * every profile card is refreshed from the core's profile cache, picking up follow changes
     * made while detached. An unfinished load restarts the shimmer, since detaching stopped it.
     */
    @Override
    public void onAttachedToWindow() {
        for (int a = 0; a < items.size(); a++) {
            items.get(a).attach();
        }
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.rubinoRelationStatusChanged);
        if (type == 3) {
            for (ScrollableItem item : items) {
                if (item.item instanceof RubinoProfileObject) {
                    String id = ((RubinoProfileObject) item.item).getId();
                    RubinoProfileObject profileObject = AccountInstance.getInstance(currentAccount).getRubinoCore().getProfileFromMap(id);
                    if (profileObject != null) {
                        item.setItem(profileObject);
                    }
                }
            }
        }
        if (isLoadingData) {
            shimmerHorizontalView.startShimmer();
        }
    }

    /**
     * Counterpart of onAttachedToWindow: releases images, unsubscribes and stops the shimmer
     * without asking for a redraw.
     */
    @Override
    public void onDetachedFromWindow() {
        for (int a = 0; a < items.size(); a++) {
            items.get(a).detach();
        }
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.rubinoRelationStatusChanged);
        shimmerHorizontalView.stopShimmer(false);
    }

    @Override
    public void draw(Canvas canvas) {
        draw(canvas, 0, 0);
    }

    /**
     * Paints the strip at (x, y). Each frame first advances a running fling, recomputes the card
     * widths and applies a pending maxWidth change, then clamps scrollX before drawing, so a list
     * that shrank cannot leave the offset past its last card.
     */
    @Override
    public void draw(Canvas canvas, int x, int y) {
        if (msg == null || cell == null) {
            return;
        }
        computeScroll();
        calculateScrollWidth();
        if (invalidateItemsWidth) {
            maxWidth = Math.min(listScrollWidth + padding * 2, parentMaxWidth);
            invalidateItemsWidth = false;
        }
        backgroundBounds.set(x, y, x + maxWidth, y + totalHeight);

        // Overflow of the cards past the inner width; 522 px of cards in a 300 px strip with 16 px
        // padding gives 522 − 268 = 254.
        maxScrollX = listScrollWidth - (maxWidth - padding * 2);
        scrollX = Utilities.clamp(scrollX, maxScrollX, 0);

        canvas.save();
        canvas.clipRect(backgroundBounds);
        canvas.translate(x, y + padding);
        if (!isLoadingData) {
            // draggingX is the left edge of card 0: at scrollX = maxScrollX it equals padding, and
            // at scrollX = 0 the cards shift left by maxScrollX so the right end shows; with the
            // 254 px example card 0 starts at 16 − 254 = −238.
            float draggingX = padding + scrollX - maxScrollX;

            // Only columns overlapping the clip are drawn: dividing by the column stride gives the
            // first and last indices, the range gets one extra column on the right and is cut to
            // the list bounds; with left 0, draggingX −238 and a 108 px stride the first index is
            // floor(238 / 108) = 2.
            int startItem = (int) Math.floor((backgroundBounds.left - draggingX) / (float) (blockWidth + marginItems));
            int endItem = (int) Math.ceil((backgroundBounds.right - draggingX) / (float) (blockWidth + marginItems));
            for (int a = Math.max(0, startItem); a < Math.min(endItem + 1, items.size()); a++) {
                ScrollableItem item = items.get(a);
                if (item == null) {
                    continue;
                }
                canvas.save();
                // Each card draws in its own space, starting at its column's left edge below the
                // strip's top padding.
                canvas.translate(a * (blockWidth + marginItems) + draggingX, 0);
                item.draw(canvas);
                canvas.restore();
            }
        } else {
            // While loading, placeholders replace all cards.
            shimmerHorizontalView.drawShimmer(canvas);
        }
        canvas.restore();
    }

    /**
     * Routes a touch to the handler for its action and returns whether the strip consumes it. The
     * pressed card is looked up for every event, and that lookup also sets buttonPressed when the
     * point is on the card's button.
     */
    @Override
    public boolean checkTouchEvent(MotionEvent event) {
        if (cell == null) return false;
        final int action = event.getAction();
        final ScrollableItem selected = findPressedItem(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return handleActionDown(event, selected);

            case MotionEvent.ACTION_MOVE:
                return handleActionMove(event);

            case MotionEvent.ACTION_UP:
                return handleActionUp(event, selected);

            case MotionEvent.ACTION_CANCEL:
                return handleActionCancel();
        }
        return false;
    }

    /**
     * Walks the columns from card 0 with the same left edge draw uses, stepping by block width
     * plus margin, and returns the first card whose column holds the touch while it is vertically
     * inside the strip; gaps and points outside give null. buttonX is relative to the column while
     * buttonY was stored in strip coordinates by the card's draw, so the button test adds drawingX
     * only to x.
     */
    private ScrollableItem findPressedItem(MotionEvent event) {
        float drawingX = backgroundBounds.left + padding + scrollX - maxScrollX;

        for (ScrollableItem item : items) {
            if (event.getX() >= drawingX && event.getX() <= drawingX + blockWidth
                    && event.getY() >= backgroundBounds.top && event.getY() < backgroundBounds.bottom) {
                if (event.getX() >= item.buttonX + drawingX
                        && event.getX() <= item.buttonX + drawingX + item.buttonRectF.width()
                        && event.getY() >= item.buttonY && event.getY() <= item.buttonY + item.buttonRectF.height()) {
                    buttonPressed = true;
                }
                return item;
            }
            drawingX += blockWidth + marginItems;
        }
        return null;
    }

    /**
     * Stops a running fling, records the start point and claims the gesture only when it begins
     * inside the strip. buttonPressed is cleared after checkTouchEvent's lookup, so whether the
     * button was hit is decided again from the position of the up event.
     */
    private boolean handleActionDown(MotionEvent event, ScrollableItem selected) {
        scroller.abortAnimation();
        lx = event.getX();
        ly = event.getY();
        maybeScrolling = backgroundBounds.contains(lx, ly);
        scrolling = false;
        buttonPressed = false;
        recycleVelocityTracker();
        velocityTracker = VelocityTracker.obtain();
        if (maybeScrolling && !buttonPressed && selected != null) {
            // Starts the bounce effect of the card under the finger.
            selected.bounce.setPressed(true);
        }
        return maybeScrolling;
    }

    /**
     * Decides the direction once movement passes touch slop: mostly horizontal starts scrolling
     * and stops the parent from intercepting, mostly vertical gives up the gesture and lets the
     * parent scroll. After scrolling starts, each move scrolls by the distance since the previous
     * move.
     */
    private boolean handleActionMove(MotionEvent event) {
        // Movement is recorded even before the direction is known, so a later fling uses the whole
        // gesture.
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        if (!maybeScrolling) {
            return false;
        }

        float dx = Math.abs(event.getX() - lx);
        float dy = Math.abs(event.getY() - ly);

        if (!scrolling && dx >= AndroidUtilities.touchSlop && dx > dy) {
            scrolling = true;
            setParentScrollingEnabled(false);
        } else if (!scrolling && dy >= AndroidUtilities.touchSlop && dy > dx) {
            maybeScrolling = false;
            setParentScrollingEnabled(true);
            return false;
        }

        if (scrolling) {
            scroll(lx - event.getX());
            lx = event.getX();
            return true;
        }
        return false;
    }

    /**
     * A finished drag becomes a fling; otherwise a release on a card counts as a tap, which opens
     * the card or triggers its button when the release lands on it. Touch state is reset either
     * way and the return value tells whether it was a drag.
     */
    private boolean handleActionUp(MotionEvent event, ScrollableItem selected) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        boolean wasScrolling = scrolling;
        if (wasScrolling) {
            flingIfNeeded();
        } else if (selected != null) {
            if (buttonPressed) {
                didPressButtonItem(selected, selected.item);
            } else {
                didPressedItem(selected.item);
            }
        }
        resetTouchState();
        return wasScrolling;
    }

    private boolean handleActionCancel() {
        resetTouchState();
        return false;
    }

    /**
     * Velocity is measured per 500 ms and its sign is flipped twice, so the fling runs with the
     * raw x velocity and a rightward swipe raises scrollX just like a rightward drag. The bounds
     * are left open because computeScroll clamps each step.
     */
    private void flingIfNeeded() {
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(500);
            int velocity = (int) -velocityTracker.getXVelocity();
            scroller.fling((int) scrollX, 0, -velocity, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0);
        }
    }

    /**
     * Clears the gesture flags, gives scrolling back to the parent, frees the velocity tracker and
     * releases every card's pressed state.
     */
    private void resetTouchState() {
        scrolling = false;
        maybeScrolling = false;
        buttonPressed = false;
        setParentScrollingEnabled(true);
        recycleVelocityTracker();
        unselectBlocks();
    }

    /**
     * Enabling parent scrolling means letting the parent intercept touches again.
     */
    private void setParentScrollingEnabled(boolean enabled) {
        if (cell != null && cell.getParent() != null) {
            cell.getParent().requestDisallowInterceptTouchEvent(!enabled);
        }
    }

    /**
     * VelocityTracker instances are pooled, so each obtained tracker is recycled once and the
     * field cleared.
     */
    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Handles a tap on a card's button. For a chat it joins when the current user is not a member
     * and leaves otherwise, switches the label at once and requests a layout; for a profile it
     * asks the controller for a follow dialog, which may be null, and shows it.
     */
    private void didPressButtonItem(ScrollableItem item, Object object) {
        if (object instanceof TLRPC.Chat && ApplicationLoader.applicationActivity != null) {
            final TLRPC.Chat chat = (TLRPC.Chat) object;
            final BaseFragment fragment = ApplicationLoader.applicationActivity.getLastFragment();
            final TLRPC.User currentUser = UserConfig.getInstance(currentAccount).getCurrentUser();
            if (DialogsProxy.getInstance(currentAccount).isNotInChat(chat)) {
                MessagesController.getInstance(currentAccount).addUserToChat(chat.id, currentUser, 0, null, fragment, null);
                item.buttonState = 1;
            } else {
                MessagesController.getInstance(currentAccount).deleteParticipantFromChat(chat.id, currentUser, chat, null, true, false);
                item.buttonState = 0;
            }
            item.updateButtonState();
            cell.requestLayout();
        } else if (object instanceof RubinoProfileObject) {
            RubinoProfileObject profile = ((RubinoProfileObject) object);
            Dialog dialog = RubinoController.getInstance(UserConfig.selectedAccount).onFollowButtonInProfileClicked(profile, null, profile.getTrack_id());
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Opens the target of a tapped card, chosen by the class of its item: media detail for a
     * VodMediaEntity, the chat screen for a chat when the controller allows it, the profile for a
     * profile object, and the related-posts or reels view for a post. A card whose data has not
     * arrived has a null item and does nothing.
     */
    private void didPressedItem(Object object) {
        if (object instanceof VodMediaEntity && ApplicationLoader.applicationActivity != null) {
            VodMediaEntity vodMediaEntity = (VodMediaEntity) object;
            ApplicationLoader.applicationActivity.presentFragment(new VodMediaDetailActivity(vodMediaEntity.getMediaId(), null, vodMediaEntity.getMediaType() == VodMediaEntity.MediaType.EPISODE, vodMediaEntity.getTrackId()));
        } else if (object instanceof TLRPC.Chat && ApplicationLoader.applicationActivity != null) {
            Bundle args = new Bundle();
            args.putInt("chat_id", ((TLRPC.Chat) object).id);
            BaseFragment fragment = ApplicationLoader.applicationActivity.getLastFragment();
            if (MessagesController.getInstance(currentAccount).checkCanOpenChat(args, fragment)) {
                ApplicationLoader.applicationActivity.presentFragment(new ChatActivity(args));
            }
        } else if (object instanceof RubinoProfileObject) {
            RubinoProfileObject profileObject = (RubinoProfileObject) object;
            MainClickHandler clickHandler = new MainClickHandler();
            clickHandler.onRubinoProfileClick(profileObject, profileObject.getTrack_id());
        } else if (object instanceof RubinoNewPostObject) {
            RubinoNewPostObject newPostObject = (RubinoNewPostObject) object;
            // A post wrapper without its post has no id to open.
            if (newPostObject.getPost() != null) {
                MainClickHandler clickHandler = new MainClickHandler();
                clickHandler.openRubinoPostRelatedOrReelsFromMessenger(newPostObject.getPost().getId(), newPostObject.getProfileIDFromPost(), newPostObject.getPost().getTrack_id(), newPostObject.isMulti(), newPostObject.isVideoFirstFile());
            }
        }
    }

    /**
     * Advances a running fling: copies the scroller position into scrollX, clamps it and schedules
     * the next frame; once the fling has ended nothing happens.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollX = scroller.getCurrX();
            scrollX = Utilities.clamp(scrollX, maxScrollX, 0);
            cell.postInvalidateOnAnimation();
        }
    }

    /**
     * Moves the strip by a finger delta; px is old x minus new x, so dragging right gives a
     * negative px and a larger scrollX.
     */
    private void scroll(float px) {
        scrollX = Utilities.clamp(scrollX - px, maxScrollX, 0);
        cell.invalidateOutbounds();
    }

    @Override
    public int getTotalWidth() {
        return maxWidth;
    }

    private void unselectBlocks() {
        for (int a = 0; a < items.size(); a++) {
            ScrollableItem item = items.get(a);
            item.bounce.setPressed(false);
        }
    }

    /**
     * Keeps profile cards in step with relation changes: for type 3 the first argument is taken as
     * a profile id and each card showing that profile is refreshed from the core's cache.
     */
    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.rubinoRelationStatusChanged) {
            if (type == 3) {
                String profileID = ((String) args[0]);
                for (ScrollableItem item : items) {
                    if (item.item instanceof RubinoProfileObject && ((RubinoProfileObject) item.item).getId().equals(profileID)) {
                        RubinoProfileObject profileObject = AccountInstance.getInstance(currentAccount).getRubinoCore().getProfileFromMap(profileID);
                        if (profileObject != null) {
                            item.setItem(profileObject);
                        }
                    }
                }
            }
        }
    }

    /**
     * Batch-media listener that remembers which message its request was made for, so the callback
     * can discard stale answers.
     */
    private static abstract class DataListener implements LoadListener<ArrayList<VodMediaEntity>> {

        protected long msgId;


        public DataListener(long messageId) {
            this.msgId = messageId;
        }

    }

    /**
     * Loading placeholder for the strip: an endless animator sweeps a light band across a fixed
     * row of rounded rectangles, invalidating the cell on each step.
     */
    public class ShimmerHorizontalView {
        /**
         * Number of placeholder rectangles, independent of how many cards are loading.
         */
        private final int itemCount = 3;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private ValueAnimator animator;
        private float shimmerX;
        {
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Builds a fresh gradient each frame, 400 px wide and centred on shimmerX, and paints the
         * placeholders with it at block width, spaced by padding, as tall as the strip minus its
         * padding. The shader is cleared afterwards so the paint keeps no stale gradient.
         */
        private void drawShimmer(Canvas canvas) {
            LinearGradient gradient = new LinearGradient(
                    shimmerX - 200, 0,
                    shimmerX + 200, 0,
                    new int[]{0x4DE5E5E5, 0x80F5F5F5, 0x4DE5E5E5},
                    null,
                    Shader.TileMode.CLAMP
            );
            paint.setShader(gradient);

            for (int i = 0; i < itemCount; i++) {
                float left = i * (blockWidth + padding);
                float right = left + blockWidth;
                canvas.drawRoundRect(left, 0, right, 0 + totalHeight - padding * 2, AndroidUtilities.dp(16), AndroidUtilities.dp(16), paint);
            }

            paint.setShader(null);
        }

        /**
         * Starts the sweep unless it is already running; shimmerX goes from −300 to 300 past
         * maxWidth in 1.2 s and repeats, so the 400 px band fully enters and leaves the strip.
         * maxWidth is read only here, so later width changes do not alter the sweep range.
         */
        public void startShimmer() {
            if (animator != null && animator.isRunning()) return;

            animator = ValueAnimator.ofFloat(-300, maxWidth + 300);
            animator.setDuration(1200);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animation -> {
                shimmerX = (float) animation.getAnimatedValue();
                cell.invalidate();
            });
            animator.start();
        }

        /**
         * Cancels and drops the animator; a redraw is requested only when asked, so detaching does
         * not invalidate the cell.
         */
        public void stopShimmer(boolean invalidate) {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            if (cell != null && invalidate) {
                cell.invalidate();
            }
        }

    }

    /**
     * One card of the strip: holds its bound item, image receiver and text layouts for title,
     * description and button, and draws itself in column coordinates. Its size and style follow
     * the outer list's type and sizes at construction, and its button position is written during
     * draw for later hit testing.
     */
    private class ScrollableItem {
        private final TextPaint titlePaint, descriptionPaint, buttonTextPaint;
        private final RectF buttonRectF;
        private final Paint buttonBackgroundPaint, borderPaint;
        private final int[] gradientButtonColors = new int[]{Theme.getAiGradientStartColor(), Theme.getAiGradientEndColor()};
        private final RectF borderRect = new RectF();
        private final AvatarDrawable avatarDrawable = new AvatarDrawable();
        private final ImageReceiver imageReceiver = new ImageReceiver();
        public final ButtonBounce bounce;
        /**
         * Bound data object, one of the classes setItem recognises, or null while its fetch is
         * pending.
         */
        private Object item;
        private RadialProgress2 radialProgress;
        private int innerPadding;
        private StaticLayout descriptionLayout, buttonTextLayout, titleLayout;
        private int buttonState; // 0=Follow, 1=Following, 2=Requested
        private LinearGradient gradient;
        private String buttonText, description;
        private CharSequence title;
        private Drawable additionalIcon;
        /**
         * Button position from the last draw: buttonX relative to the column, buttonY in strip
         * coordinates; both are zero until drawn.
         */
        private int buttonY, buttonX;

        /**
         * Reads type, imageWidth, imageHeight and blockWidth from the outer list, so it must run
         * after setMessageObject has set them. The image receiver redraws the cell once a bitmap
         * is set; type 0 adds a centred 48 dp progress indicator, while types 1, 3 and 4 get
         * circular images and 8 dp inner padding.
         */
        protected ScrollableItem(AiChatMessageCell cell) {
            imageReceiver.setDelegate((imageReceiver, set, thumb, memCache) -> {
                if (set) {
                    cell.invalidate();
                }
            });
            imageReceiver.setImageCoords(0, 0, imageWidth, imageHeight);
            imageReceiver.setRoundRadius(AndroidUtilities.dp(16));
            bounce = new ButtonBounce(cell);
            if (type == 0) {
                radialProgress = new RadialProgress2(cell);
                radialProgress.setMiniIcon(4, false, false);
                radialProgress.setIcon(0, false, false);
                radialProgress.setColorKeys(Theme.key_chat_mediaLoaderPhoto, Theme.key_chat_mediaLoaderPhotoSelected, Theme.key_chat_mediaLoaderPhotoIcon, Theme.key_chat_mediaLoaderPhotoIconSelected);
                radialProgress.setProgressRect((imageReceiver.getImageWidth() - AndroidUtilities.dp(48)) / 2f, (imageReceiver.getImageHeight() - AndroidUtilities.dp(48)) / 2f, (imageReceiver.getImageWidth() + AndroidUtilities.dp(48)) / 2f, (imageReceiver.getImageHeight() + AndroidUtilities.dp(48)) / 2f);
                innerPadding = AndroidUtilities.dp(0);
            } else if (type == 1 || type == 4 || type == 3) {
                // A round radius equal to the image height turns the square image into a circle.
                imageReceiver.setRoundRadius(imageHeight);
                innerPadding = AndroidUtilities.dp(8);
            }

            // Initialize TextPaints
            titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            titlePaint.setTextSize(AndroidUtilities.dp(14));
            titlePaint.setColor(Color.WHITE);
            titlePaint.setTypeface(Theme.getAiTypeFaceRegular());

            descriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            descriptionPaint.setTextSize(AndroidUtilities.dp(12));
            descriptionPaint.setColor(ColorUtils.setAlphaComponent(Color.WHITE, 179)); // 70% opacity
            descriptionPaint.setTypeface(Theme.getAiTypeFaceRegular());

            buttonTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            buttonTextPaint.setTextSize(AndroidUtilities.dp(14));
            buttonTextPaint.setColor(Color.WHITE);
            buttonTextPaint.setTypeface(Theme.getAiTypeFaceRegular());

            // Initialize Paints
            buttonRectF = new RectF();
            buttonBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // A card created while the cell is on screen attaches its image receiver now, as
            // onAttachedToWindow has already run.
            if (cell.isCellAttachedToWindow()) {
                attach();
            }
            // With empty texts no layouts are built here; draw retries on every frame.
            checkTitleText(blockWidth - innerPadding * 2);
            checkDescriptionText(blockWidth - innerPadding * 2);
            checkButtonTextLayout(blockWidth - innerPadding * 2);

            // Configure border paint
            if (needBorders()) {
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(ColorUtils.setAlphaComponent(Color.WHITE, 64));
                borderPaint.setStrokeWidth(AndroidUtilities.dp(1));
                // The border covers the card's full size.
                borderRect.set(0, 0, blockWidth, height());
            }
        }

        /**
         * Binds a data object and derives image, title, description, button state and corner icon
         * from its class; rebinding the identical object does nothing. Chats and profiles get a
         * verification mark appended to the title when flagged, while posts show only an image and
         * clear both texts.
         */
        private void setItem(Object object) {
            if (item == object) {
                return;
            }
            this.item = object;
            buttonX = buttonY = 0;
            additionalIcon = null;
            boolean hasVerifiedIcon = false;
            if (item instanceof VodMediaEntity) {
                VodMediaEntity vodMediaEntity = (VodMediaEntity) item;
                imageReceiver.setImage(vodMediaEntity.getPosterUrl(), "", null, null, 0L);
                title = vodMediaEntity.getTitle();
                description = vodMediaEntity.getShortDescription();
            } else if (item instanceof TLRPC.Chat) {
                TLRPC.Chat chat = (TLRPC.Chat) object;
                avatarDrawable.setInfo(chat);
                imageReceiver.setImage(ImageLocation.getForChat(chat, 1), "", avatarDrawable, null, null, 0);
                title = chat.title;
                hasVerifiedIcon = chat.verified;
                description = NumberUtils.toPersian(NumberUtils.toCuteStringWithHezarMellion(chat.participants_count)) + " عضو";
                // Button state 1 means the user is already in the chat.
                buttonState = !DialogsProxy.getInstance(currentAccount).isNotInChat(chat) ? 1 : 0;
                updateButtonState();
            } else if (item instanceof RubinoProfileObject) {
                RubinoProfileObject profile = (RubinoProfileObject) object;
                avatarDrawable.setInfo(profile.getId().hashCode(), profile.getName(), "");
                imageReceiver.setImage(ImageLocation.getForPath(profile.getThumbnail_avatar_url()), "", avatarDrawable, null, null, 0);
                title = profile.getUsername();
                hasVerifiedIcon = Boolean.TRUE.equals(profile.is_verified());
                description = profile.getName();
                // A pending follow request takes priority over the followed flag.
                if (profile.isFollowRequested()) {
                    buttonState = 2;
                } else {
                    buttonState = profile.isFollowed() ? 1 : 0;
                }
                updateButtonState();
            } else if (item instanceof RubinoNewPostObject) {
                RubinoNewPostObject postObject = (RubinoNewPostObject) object;
                imageReceiver.setImage(ImageLocation.getForPath(postObject.getPostThumbnail()), "", null, null, null, 0);
                if (postObject.getPost() != null) {
                    // Multi-file posts get the multi icon even when they also hold video;
                    // otherwise reels or a leading video get the reels icon.
                    if (postObject.isReels() || postObject.isVideoFirstFile() || postObject.isMulti()) {
                        if (postObject.isMulti()) {
                            additionalIcon = cell.getContext().getResources().getDrawable(R.drawable.ic_multi_file_rubino);
                            additionalIcon.setBounds(0, 0, AndroidUtilities.dp(16), AndroidUtilities.dp(16));
                        } else if (postObject.isReels() || postObject.isVideoFirstFile()) {
                            additionalIcon = cell.getContext().getResources().getDrawable(R.drawable.rubino_reels_explore);
                            additionalIcon.setBounds(0, 0, AndroidUtilities.dp(18), AndroidUtilities.dp(18));
                        }
                    } else {
                        additionalIcon = null;
                    }
                }
                title = null;
                description = null;
            }
            // Appends two spaces and puts the verification image span on the second, leaving the
            // first as a gap: a title of length 3 gives a string of length 5 with the span at
            // index 4, and without a title the span sits at index 0.
            if (hasVerifiedIcon) {
                CharSequence text2 = title != null ? title : "";
                SpannableString string = new SpannableString(text2 + "  ");
                ImageSpan span = RubinoController.getInstance(currentAccount).getImageSpanVerifyOrSale(true, false, false, 16, 2);
                if (span != null) {
                    int pos = title == null ? 0 : title.length() + 1;
                    string.setSpan(span, pos, pos + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    title = string;
                }
            }
        }

        /**
         * Maps buttonState to a label and background for button types: state 0 uses the gradient
         * shader, other states a translucent white fill. Type 4 has two labels and type 3 three;
         * other types set nothing. gradient can still be null before the first button layout,
         * which is why checkButtonTextLayout calls this again.
         */
        private void updateButtonState() {
            if (type == 4) {
                if (buttonState == 0) {
                    buttonText = "پیوستن";
                    buttonBackgroundPaint.setColor(Color.WHITE);
                    buttonBackgroundPaint.setShader(gradient);
                } else {
                    buttonText = "ترک کانال";
                    buttonBackgroundPaint.setShader(null);
                    buttonBackgroundPaint.setColor(Color.parseColor("#26FFFFFF"));
                }
            } else if (type == 3) {
                if (buttonState == 0) {
                    buttonText = LocaleController.getString(R.string.follow);
                    buttonBackgroundPaint.setColor(Color.WHITE);
                    buttonBackgroundPaint.setShader(gradient);
                } else if (buttonState == 1) {
                    buttonText = LocaleController.getString(R.string.following);
                    buttonBackgroundPaint.setShader(null);
                    buttonBackgroundPaint.setColor(Color.parseColor("#26FFFFFF"));
                } else {
                    buttonText = LocaleController.getString(R.string.request_send);
                    buttonBackgroundPaint.setShader(null);
                    buttonBackgroundPaint.setColor(Color.parseColor("#26FFFFFF"));
                }
            }
        }

        /**
         * Draws the card at its column origin: an optional border, then inside innerPadding the
         * centred image with progress and corner icon, and below it title, description and button
         * stacked top to bottom. Layouts are checked every frame so texts set after construction
         * appear once present.
         */
        protected void draw(Canvas canvas) {
            // Draw border if needed
            if (needBorders() && borderPaint != null) {
                canvas.drawRoundRect(borderRect, AndroidUtilities.dp(12), AndroidUtilities.dp(12), borderPaint);
            }

            // Draw media content
            canvas.save();
            // The image is centred in the padded width; for type 3 that is (130 − 16 − 54) / 2 =
            // 30 dp from the padded left edge.
            canvas.translate(innerPadding, innerPadding);

            // Center image horizontally
            int imageLeft = (blockWidth - innerPadding * 2 - imageWidth) / 2;
            canvas.save();
            canvas.translate(imageLeft, 0);
            imageReceiver.draw(canvas);
            if (radialProgress != null) {
                radialProgress.draw(canvas);
            }
            canvas.restore();
            if (additionalIcon != null) {
                canvas.save();
                // Places the icon 4 dp inside the image's top-right corner.
                canvas.translate(imageLeft + imageReceiver.getImageX2() - additionalIcon.getBounds().width() - AndroidUtilities.dp(4), AndroidUtilities.dp(4));
                additionalIcon.draw(canvas);
                canvas.restore();
            }
            checkTitleText(blockWidth - innerPadding * 2);
            checkDescriptionText(blockWidth - innerPadding * 2);
            checkButtonTextLayout(blockWidth - innerPadding * 2);
            int y = 0;
            // Draw title
            if (titleLayout != null) {
                // Text starts 8 dp below the image.
                y += (int) (imageReceiver.getImageY2() + AndroidUtilities.dp(8));
                canvas.save();
                canvas.translate(0, y);
                titleLayout.draw(canvas);
                canvas.restore();
                y += titleLayout.getHeight();
            }
            // Draw description
            if (descriptionLayout != null) {
                canvas.save();
                canvas.translate(0, y);
                descriptionLayout.draw(canvas);
                canvas.restore();
                y += descriptionLayout.getHeight() + AndroidUtilities.dp(8);
            }

            // Draw button
            if (buttonTextLayout != null) {
                canvas.save();
                canvas.translate(0, y);
                // Stored in strip coordinates for findPressedItem: the strip's top, its padding,
                // the stacked height and this card's inner padding.
                buttonY = (int) (backgroundBounds.top + padding + y + innerPadding);
                buttonX = innerPadding;
                canvas.drawRoundRect(buttonRectF, AndroidUtilities.dp(8), AndroidUtilities.dp(8), buttonBackgroundPaint);
                // The button rectangle is 8 dp taller than the text, so shifting by 4 dp centres
                // the text vertically.
                canvas.translate(0, AndroidUtilities.dp(4));
                buttonTextLayout.draw(canvas);
                canvas.restore();
            }

            canvas.restore();
        }

        /**
         * Builds a one-line, end-ellipsized title layout, centred for types 1, 3 and 4. It is
         * rebuilt only when missing or when the width differs, and not built while the title is
         * empty.
         */
        private void checkTitleText(int width) {
            if (titleLayout == null || titleLayout.getWidth() != width) {
                if (!TextUtils.isEmpty(title)) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        this.titleLayout = StaticLayout.Builder.obtain(title, 0, title.length(), titlePaint, width).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).setBreakStrategy(StaticLayout.BREAK_STRATEGY_SIMPLE).setAlignment(shouldBeCenterText() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL).build();
                    } else {
                        this.titleLayout = StaticLayoutEx.createStaticLayout(title, titlePaint, width, shouldBeCenterText() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END, width - AndroidUtilities.dp(16), 1, false);
                    }

                }
            }
        }

        /**
         * Same rules as the title layout, using the smaller description paint.
         */
        private void checkDescriptionText(int width) {
            if (descriptionLayout == null || descriptionLayout.getWidth() != width) {
                if (!TextUtils.isEmpty(description)) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        this.descriptionLayout = StaticLayout.Builder.obtain(description, 0, description.length(), descriptionPaint, width).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).setBreakStrategy(StaticLayout.BREAK_STRATEGY_SIMPLE).setAlignment(shouldBeCenterText() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL).build();
                    } else {
                        this.descriptionLayout = StaticLayoutEx.createStaticLayout(description, descriptionPaint, width, shouldBeCenterText() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END, width - AndroidUtilities.dp(16), 1, false);
                    }
                }
            }
        }

        /**
         * Rebuilds the label layout whenever the button text changes, sizes the button rectangle
         * to it plus 8 dp of height and recreates the gradient over that rectangle.
         * updateButtonState runs last so the paint takes the new gradient.
         */
        private void checkButtonTextLayout(int width) {
            if (!TextUtils.isEmpty(buttonText) && (buttonTextLayout == null || !buttonText.contentEquals(buttonTextLayout.getText()))) {
                if (Build.VERSION.SDK_INT >= 23) {
                    buttonTextLayout = StaticLayout.Builder.obtain(buttonText, 0, buttonText.length(), buttonTextPaint, width).setMaxLines(1).setEllipsize(TextUtils.TruncateAt.END).setBreakStrategy(StaticLayout.BREAK_STRATEGY_SIMPLE).setAlignment(shouldBeCenterText() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL).build();
                } else {
                    buttonTextLayout = StaticLayoutEx.createStaticLayout(buttonText, buttonTextPaint, width, shouldBeCenterText() ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1f, 0, false, TextUtils.TruncateAt.END, width - AndroidUtilities.dp(16), 1, false);
                }

                buttonRectF.set(0, 0, buttonTextLayout.getWidth(), buttonTextLayout.getHeight() + AndroidUtilities.dp(8));
                gradient = new LinearGradient(buttonRectF.left, buttonRectF.top, buttonRectF.right, buttonRectF.bottom, gradientButtonColors, new float[]{0.0f, 1.0f}, Shader.TileMode.CLAMP);
                updateButtonState();

            }
        }

        private void attach() {
            imageReceiver.onAttachedToWindow();
        }

        private void detach() {
            imageReceiver.onDetachedFromWindow();
        }

        /**
         * Card height is the image, 52 dp of text area except for type 2, 42 dp of button for
         * types 3 and 4, and inner padding on both sides; type 0 gives 218 + 52 = 270 dp and type
         * 2 only 218 dp.
         */
        public int height() {
            return imageHeight + (type != 2 ? AndroidUtilities.dp(52) : 0) + (needButton() ? AndroidUtilities.dp(42) : 0) + innerPadding * 2;
        }

        /**
         * Only types 3 and 4 reserve room for a button and draw one.
         */
        private boolean needButton() {
            return type == 4 || type == 3;
        }

        /**
         * Types 0 and 2 align text to the start; the others centre it.
         */
        public boolean shouldBeCenterText() {
            return type == 1 || type == 4 || type == 3;
        }

        public boolean needBorders() {
            return type == 4 || type == 3;
        }
    }
}
