/*
 * Keeps one controller per account index and turns VOD API calls into RxJava streams for the UI.
 * Listing and menu replies are reshaped as they pass through: listings keep only cast, media and
 * link-item lists, and the menu loses its first Listing link whose id_name is "home". List-item
 * pages are cached in memory by list id, so a later call without a search phrase is answered from
 * the cache until clearListItems empties it. Media impressions collect in a map keyed by
 * impression key and go out in one batch once more than 20 are held, or when sendImpressions is
 * called.
 */
package ir.jallavan.vod;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.example.vod.vod.domain.model.input.GetCustomMenuItemsInput;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import ir.jallavan.vod.domain.model.LinkItem;
import ir.jallavan.vod.domain.model.ListObject;
import ir.jallavan.vod.domain.model.input.AddImpressionInput;
import ir.jallavan.vod.domain.model.input.GetListItemsInput;
import ir.jallavan.vod.domain.model.input.GetListingInput;
import ir.jallavan.vod.domain.model.output.GetCustomMenuItemsOutput;
import ir.jallavan.vod.domain.model.output.GetListItemsOutput;
import ir.jallavan.vod.domain.model.output.GetListingOutput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.apiMessanger.ApiRequestMessangerRx;
import ir.velsavan.iptv.logger.MyLog;
import ir.velsavan.iptv.model.MessangerOutput;
import ir.velsavan.iptv.model.VodImpressionObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.melriria.messenger.ApplicationLoader;
import org.melriria.messenger.BaseController;

public class VodController extends BaseController {
    /**
     * One slot per account index, filled lazily by getInstance; the array length means only
     * accounts 0 to 2 are valid.
     */
    private static final VodController[] Instance = new VodController[3];
    private String channelId = "RubikaVod";
    ArrayList<Integer> notificationIds = new ArrayList<>();
    /**
     * List-item results keyed by list id, filled and extended in getListItems and emptied only by
     * clearListItems; entries are mutated in place when later search pages are merged in.
     */
    private final Map<String, GetListItemsOutput> listItemsResults = new HashMap<>();
    /**
     * Pending impressions keyed by VodImpressionObject.getKey(), so a second impression with the
     * same key replaces the first instead of being counted twice.
     */
    private final HashMap<String, VodImpressionObject> impressionObjectHashMap = new HashMap<>();

    public VodController(int accountNum) {
        super(accountNum);
        currentAccount = accountNum;
    }

    public static VodController getInstance(int account) {
        // The slot is checked once without the lock and again inside the class lock, so concurrent
        // first calls for one account create a single controller; an account outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        VodController localInstance = Instance[account];
        if (localInstance == null) {
            synchronized (VodController.class) {
                localInstance = Instance[account];
                if (localInstance == null) Instance[account] = localInstance = new VodController(account);
            }
        }
        return localInstance;
    }

    public void showNotification(VodMediaEntity media) {

    }

    public void clearNotifications() {
        MyLog.e("VodController", "clearVodNotiticiations 2");
        NotificationManager notificationManager =
                (NotificationManager) ApplicationLoader.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationIds != null) {
            // Every stored id is cancelled with the system notification manager, and the list is
            // then emptied so the same ids are not cancelled again.
            for (Integer notificationId : notificationIds) notificationManager.cancel(notificationId);
            notificationIds.clear();
        }
    }


    /**
     * Emits one GetListingOutput built fresh from the reply, holding only lists of type Cast,
     * Media or LinkItem in server order; a reply with no data or no lists emits an empty listing
     * rather than an error, whatever the reply status.
     */
    public Observable<GetListingOutput> getListing(String id_name) {
        GetListingInput input = new GetListingInput(id_name);
        Observable observable = ApiRequestMessangerRx.getInstance(currentAccount).getListing(input)
                .flatMap(new Function<MessangerOutput<GetListingOutput>, Observable<GetListingOutput>>() {
                    @Override
                    public Observable<GetListingOutput> apply(MessangerOutput<GetListingOutput> output) throws Exception {
                        ArrayList<ListObject> resultLists = new ArrayList<>();
                        GetListingOutput getListingOutput = new GetListingOutput(resultLists);
                        if (output.data != null && output.data.getLists() != null)
                            for (ListObject list : output.data.getLists()) {
                                if (list.getType() == ListObject.ListObjectType.Cast || list.getType() == ListObject.ListObjectType.Media || list.getType() == ListObject.ListObjectType.LinkItem) {
                                    resultLists.add(list);
                                }
                            }
                        return Observable.just(getListingOutput);
                    }
                });
        return observable;
    }

    /**
     * Passes the server reply through unchanged except that the first Listing link item whose
     * listing id_name is "home" is taken out of its link list before subscribers see it.
     */
    public Observable<MessangerOutput<GetCustomMenuItemsOutput>> getMenuItems() {
        GetCustomMenuItemsInput input = new GetCustomMenuItemsInput();
        Observable observable = ApiRequestMessangerRx.getInstance(currentAccount).getCustomMenuItems(input)
                .doOnNext(new Consumer<MessangerOutput<GetCustomMenuItemsOutput>>() {
                    @Override
                    public void accept(MessangerOutput<GetCustomMenuItemsOutput> output) throws Exception {
                        if (output.data != null && output.data.getLinkItems() != null) {
                            for (LinkItem linkItem : output.data.getLinkItems()) {
                                if (linkItem.getType() == LinkItem.LinkItemType.Listing) {
                                    if (linkItem.getListing() != null && linkItem.getListing().getId_name() != null)
                                        if (linkItem.getListing().getId_name().equals("home")) {
                                            output.data.getLinkItems().remove(linkItem);
                                            // Leaving the loop right after the removal keeps the
                                            // for-each iterator from stepping over a modified
                                            // list, which would throw
                                            // ConcurrentModificationException; it also means at
                                            // most one such item is removed.
                                            break;
                                        }
                                }
                            }
                        }
                    }
                });
        return observable;
    }

    public Observable<GetListItemsOutput> getListItems(ListObject listObject, String searchPhrase, boolean isFirstItems) {
        // Without a search phrase a cached result for this list id is returned at once, ignoring
        // isFirstItems; a search phrase always goes to the server.
        if (TextUtils.isEmpty(searchPhrase)) {
            GetListItemsOutput listItemsOutput = listItemsResults.get(listObject.getList_id());
            if (listItemsOutput != null)
                return Observable.just(listItemsOutput);
        }

        GetListItemsInput input = new GetListItemsInput(listObject.getList_id(), listObject.getType(), searchPhrase, isFirstItems);
        Observable observable = ApiRequestMessangerRx.getInstance(currentAccount).getListItems(input)
                .map(new Function<MessangerOutput<GetListItemsOutput>, GetListItemsOutput>() {
                    @Override
                    public GetListItemsOutput apply(MessangerOutput<GetListItemsOutput> output) throws Exception {
                        // An OK status yields the data; any other status ends the stream with an
                        // error whose message is the status_det name, so callers see failures
                        // through onError.
                        if (output.status == MessangerOutput.EnumStatus.OK) {
                            return output.data;
                        } else {
                            throw new Exception(output.status_det.name());
                        }
                    }
                }).doOnNext(new Consumer<GetListItemsOutput>() {
                    @Override
                    public void accept(GetListItemsOutput getListItemsOutputNow) throws Exception {
                        // Search pages are merged into the cached entry: with no entry the page
                        // becomes it, otherwise items of the list's type are appended and paging
                        // fields come from the newest page. Example: a cached Media entry of 10
                        // items plus a page of 10 with hasContinue false leaves one entry of 20
                        // items whose hasContinue is false.
                        if (!TextUtils.isEmpty(searchPhrase)) {
                            GetListItemsOutput getListItemsOutput = listItemsResults.get(listObject.getList_id());
                            if (getListItemsOutput == null) {
                                listItemsResults.put(listObject.getList_id(), getListItemsOutputNow);
                            } else {
                                if (listObject.getType() == ListObject.ListObjectType.Media) {
                                    if (getListItemsOutputNow.getMedias() != null) {
                                        if (getListItemsOutput.getMedias() == null) {
                                            getListItemsOutput.setMedias(new ArrayList<VodMediaEntity>());
                                        }
                                        getListItemsOutput.getMedias().addAll(getListItemsOutputNow.getMedias());
                                    }
                                } else if (listObject.getType() == ListObject.ListObjectType.Cast) {
                                    if (getListItemsOutputNow.getCasts() != null) {
                                        if (getListItemsOutput.getCasts() == null) {
                                            getListItemsOutput.setCasts(new ArrayList<>());
                                        }
                                        getListItemsOutput.getCasts().addAll(getListItemsOutputNow.getCasts());
                                    }
                                } else if (listObject.getType() == ListObject.ListObjectType.LinkItem) {
                                    if (getListItemsOutputNow.getLinkItems() != null) {
                                        if (getListItemsOutput.getLinkItems() == null) {
                                            getListItemsOutput.setLinkItems(new ArrayList<LinkItem>());
                                        }
                                        getListItemsOutput.getLinkItems().addAll(getListItemsOutputNow.getLinkItems());
                                    }
                                }
                                getListItemsOutput.setHasContinue(getListItemsOutputNow.getHasContinue());
                                getListItemsOutput.setNextStartId(getListItemsOutputNow.getNextStartId());
                            }
                        } else {
                            // A fetch without a search phrase only runs on a cache miss, and its
                            // page becomes the cached entry for this list id.
                            listItemsResults.put(listObject.getList_id(), getListItemsOutputNow);
                        }

                    }
                });
        return observable;
    }

    /**
     * Drops every cached result, so the next call for any list without a search phrase goes to the
     * server.
     */
    public void clearListItems() {
        listItemsResults.clear();
    }

    private void sendImpressionsToServer(ArrayList<VodImpressionObject> vodImpressionObjects) {
        // A null or empty batch sends nothing.
        if (vodImpressionObjects == null || vodImpressionObjects.isEmpty()) {
            return;
        }
        syviRel.utilites.MyLog.e("Impression2", vodImpressionObjects.size() + " impressions sent to server");
        AddImpressionInput input = new AddImpressionInput(vodImpressionObjects);
        // The batch goes out as one AddImpressionInput; both callbacks are empty, so neither
        // success nor failure changes any state here and the batch is not kept for a retry.
        ApiRequestMessangerRx.getInstance(currentAccount).addImpressions(input)
                .subscribe(output -> {
                }, error -> {
                });
    }

    public void addImpressions(ArrayList<VodMediaEntity> mediaEntities) {
        // A null list is ignored; each entity becomes an impression carrying its track id and
        // media id.
        if (mediaEntities == null) return;
        for (VodMediaEntity mediaEntity : mediaEntities) {
            VodImpressionObject impressionObject = new VodImpressionObject();
            impressionObject.track_id = mediaEntity.getTrackId();
            impressionObject.media_id = mediaEntity.getMediaId();
            impressionObjectHashMap.put(impressionObject.getKey(), impressionObject);
            syviRel.utilites.MyLog.e("Impression", mediaEntity.getTitle() + "\t" + mediaEntity.getTrackId());
        }
        // Flushes once the map holds more than 20 distinct keys, so with 21 pending entries all 21
        // are sent and the map starts empty again.
        if (impressionObjectHashMap.size() > 20)
            sendImpressions();
    }

    public void sendImpressions() {
        if (impressionObjectHashMap.isEmpty()) return;
        // The values are copied into a new list first, so clearing the map on the next line does
        // not empty the batch handed to the request.
        sendImpressionsToServer(new ArrayList<>(impressionObjectHashMap.values()));
        impressionObjectHashMap.clear();
    }
}
