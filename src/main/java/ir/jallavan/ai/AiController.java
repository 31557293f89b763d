/*
 * Keeps the AI assistant state: a sorted, paged list of chat sessions, one streaming reply at a
 * time, settings and a service-access flag cached in preferences, polling for generated images,
 * and feedback. Most public methods build an input object and pass it to the AiDataSource with a
 * ResponseListener. On reply they update the in-memory fields and then post a NotificationCenter
 * event or call the caller's LoadListener. Session changes go through sessionObjectsMap, which
 * sortAndNotifySessionsList then copies into the sorted list. A send feeds its createSession,
 * createMessage, updateMessage and done events into streamingMsg, whose text a UI-thread runnable
 * reveals step by step until stopStreaming or onStreamAnimationEnded clears the stream state.
 */
package ir.jallavan.ai;

import android.text.TextUtils;

import syviRel.model.MessangerOutput2;
import syviRel.utilites.MessageConverter;
import syviRel.utilites.MyLog;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.observers.DisposableObserver;

import ir.aaap.messengercore.exceptions.InputException;
import ir.jallavan.LoadListener;
import ir.jallavan.ai.datasource.AiDataSource;
import ir.jallavan.ai.datasource.ResponseListener;
import ir.jallavan.ai.datasource.StreamInterface;
import ir.jallavan.ai.model.AiMessage;
import ir.jallavan.ai.model.AiSettingsObject;
import ir.jallavan.ai.model.AiStreamCreateMessage;
import ir.jallavan.ai.model.AiStreamCreateSession;
import ir.jallavan.ai.model.AiStreamUpdateMessage;
import ir.jallavan.ai.model.Ai_messages;
import ir.jallavan.ai.model.DeleteSessionInput;
import ir.jallavan.ai.model.DislikeFeedbackDetailInput;
import ir.jallavan.ai.model.DownloadImageInput;
import ir.jallavan.ai.model.DownloadImageOutput;
import ir.jallavan.ai.model.EditSessionsInput;
import ir.jallavan.ai.model.EmptyInput;
import ir.jallavan.ai.model.EmptyOutput;
import ir.jallavan.ai.model.GeneratedImage;
import ir.jallavan.ai.model.GetChatHistoryInput;
import ir.jallavan.ai.model.GetChatHistoryOutput;
import ir.jallavan.ai.model.GetFeedbackIssuesOutput;
import ir.jallavan.ai.model.GetServiceAccessOutput;
import ir.jallavan.ai.model.GetSessionsInput;
import ir.jallavan.ai.model.GetSessionsOutput;
import ir.jallavan.ai.model.GetSettingsOutput;
import ir.jallavan.ai.model.GetWelcomeInput;
import ir.jallavan.ai.model.GetWelcomeOutput;
import ir.jallavan.ai.model.IssueItemObject;
import ir.jallavan.ai.model.LoadMessageResult;
import ir.jallavan.ai.model.Location;
import ir.jallavan.ai.model.SendFeedbackInput;
import ir.jallavan.ai.model.SessionObject;
import ir.jallavan.ai.model.SetSettingsInput;
import ir.jallavan.ai.model.SpeechToTextInput;
import ir.jallavan.ai.model.SpeechToTextOutput;
import ir.jallavan.ai.model.StopSessionStreamInput;
import ir.jallavan.ai.utils.AiUpdateMessageAdapter;
import ir.jallavan.vod.domain.model.output.GetMediaListByIdInput;
import ir.jallavan.vod.domain.model.output.GetMediaListByIdOutput;
import ir.jallavan.vod.domain.model.output.VodMediaEntity;
import ir.velsavan.iptv.apiMessanger.ApiRequestMessangerRx;
import ir.velsavan.iptv.apiMessanger.ApiServerException;
import ir.velsavan.iptv.messanger.DataCenterManager;
import ir.velsavan.iptv.model.MessangerOutput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import org.melriria.messenger.AndroidUtilities;
import org.melriria.messenger.BaseController;
import org.melriria.messenger.MessageObject;
import org.melriria.messenger.NotificationCenter;
import org.melriria.messenger.Utilities;
import org.melriria.tgnet.TLRPC;

/**
 * Extends BaseController, which supplies currentAccount and getNotificationCenter; every
 * notification and message conversion in this class uses them.
 */
public class AiController extends BaseController {

    /**
     * Sorted view of the sessions, rebuilt from sessionObjectsMap on every change.
     * getSessionObjects returns this same list, so holders see it refilled in place.
     */
    private final ArrayList<SessionObject> sessionObjects = new ArrayList<>();
    /**
     * Source of truth for sessions, keyed by session_id. Because put replaces any entry with the
     * same id, a session that arrives on two pages is kept and counted once.
     */
    private final HashMap<String, SessionObject> sessionObjectsMap = new HashMap<>();
    /**
     * Media entities by id that getMediaListByIds checks before it asks the server.
     */
    private final HashMap<String, VodMediaEntity> loadedEntities = new HashMap<>();
    private final AiDataSource networkDataSource;
    private Gson gson;
    /**
     * Persistent store for settings, the service-access flag, feedback issues, and the times these
     * were last fetched.
     */
    private final AiAppPreferences preferences;

    /**
     * Paging cursor from the last sessions page. A reset load sends null in its place to start
     * from the beginning.
     */
    private String nextSessionsStartId = null;
    /**
     * Starts true so the first non-reset load is allowed. After that it mirrors has_continue from
     * the server.
     */
    private boolean sessionsHasContinue = true;
    private final Comparator<SessionObject> comparator;
    /**
     * A non-null value means a reply is streaming. isStreaming tests only this field, and it gates
     * which stream events are accepted.
     */
    private MessageObject streamingMsg;
    /**
     * Set once createMessage has been parsed, and cleared once newStreamMsgReceived is posted on
     * the first update. Listeners therefore hear about the new message only when its content
     * starts to arrive.
     */
    private boolean needToNotifyCreate;

    public AiController(int num, AiDataSource networkDataSource, AiAppPreferences preferences) {
        super(num);
        // Pinned sessions come first, then newer created_at first. Example: a pinned session
        // created at 5 sorts before an unpinned one created at 9, and two unpinned sessions at 5
        // and 9 sort as 9, 5.
        comparator = (object, object1) -> {
            if (object.is_pinned != object1.is_pinned) {
                return object.is_pinned ? -1 : 1;
            } else {
                return Long.compare(object1.created_at, object.created_at);
            }
        };
        this.networkDataSource = networkDataSource;
        // The custom adapter handles only AiStreamUpdateMessage, which is decoded from
        // updateMessage events. All other stream payloads use Gson's default mapping.
        gson = new GsonBuilder().registerTypeAdapter(AiStreamUpdateMessage.class, new AiUpdateMessageAdapter()).create();
        this.preferences = preferences;
    }

    /**
     * With reset, fetches the first page again and replaces the list. Without reset, continues
     * from nextSessionsStartId, and returns at once after the server has reported no more pages.
     */
    public void loadSessionsList(boolean reset) {
        if (!reset && !sessionsHasContinue) return;
        final String startKey = reset ? null : nextSessionsStartId;
        GetSessionsInput input = new GetSessionsInput();
        input.start_id = startKey;
        // Page size sent to the server: ten sessions per request.
        final int limit = 10;
        input.limit = limit;
        try {
            // A failed request changes nothing here. The error callback is empty, and synchronous
            // exceptions are only logged, so the list and cursor stay as they were.
            networkDataSource.getSessions(input, new ResponseListener<GetSessionsOutput>() {
                @Override
                public void onResponse(GetSessionsOutput output) {
                    processSessionObjects(reset, output);
                }

                @Override
                public void onError(Exception exception) {

                }
            });
        } catch (Exception e) {
            MyLog.handleException(e);
        }
    }

    /**
     * Merges one page into sessionObjectsMap and re-sorts. On reset, both collections and the pin
     * count are cleared first, so that page replaces everything held before.
     */
    private void processSessionObjects(boolean reset, GetSessionsOutput output) {
        if (output == null) return;
        if (reset) {
            sessionObjects.clear();
            sessionObjectsMap.clear();
            currentPinnedChatsNum = 0;
        }
        // A missing session array counts as an empty page, so the cursor and has_continue are
        // still taken from the reply.
        if (output.sessions == null) output.sessions = new ArrayList<>();
        nextSessionsStartId = output.next_start_id;
        sessionsHasContinue = output.has_continue;

        // Keeps currentPinnedChatsNum matching the map. Replacing a pinned entry subtracts one and
        // a pinned newcomer adds one. A pinned session seen again therefore nets zero, while
        // pinned to unpinned nets minus one.
        for (SessionObject sessionObject : output.sessions) {
            SessionObject previous = sessionObjectsMap.put(sessionObject.session_id, sessionObject);
            if (previous != null && previous.is_pinned) currentPinnedChatsNum--;
            if (sessionObject.is_pinned) currentPinnedChatsNum++;
        }
        sortAndNotifySessionsList();
    }

    /**
     * Rebuilds the whole list from the map and sorts it each time. The notification carries no
     * arguments, so listeners re-read getSessionObjects.
     */
    private void sortAndNotifySessionsList() {
        sessionObjects.clear();
        sessionObjects.addAll(sessionObjectsMap.values());
        Collections.sort(sessionObjects, comparator);
        getNotificationCenter().postNotificationName(NotificationCenter.sessionListNeedReload);
    }

    /**
     * Returns null for an empty id. The "Default" id yields a new SessionObject on each call,
     * which is never put in the map. Any other id is looked up in the map and may be null.
     */
    public SessionObject getSessionObject(String sessionId) {
        if (TextUtils.isEmpty(sessionId)) return null;
        if (sessionId.equals("Default")) {
            return new SessionObject("Default", null, null, "Default", false, System.nanoTime());
        }
        return sessionObjectsMap.get(sessionId);
    }

    /**
     * Only one send at a time: the call returns silently while streamingMsg is set.
     * streamingStarted is raised before the request so that error events arriving before
     * createMessage are still reported.
     */
    public void sendMessage(int classGuid, String content, String session_id, boolean is_new_session, boolean is_input_voice, Location location) {
        if (isStreaming()) return;
        streamingStarted = true;
        MyLog.e("MyTaaaag", "sendMessage1");
        networkDataSource.sendMessage(content, session_id, is_new_session, is_input_voice, location, new StreamInterface() {
            @Override
            public void onData(String event, String data) {
                // Events with no name are dropped. createSession and createMessage are ignored
                // once a message is streaming, while updateMessage and done are accepted only
                // while one is. Events that arrive after stopStreaming has cleared streamingMsg
                // therefore fall through.
                if (TextUtils.isEmpty(event))
                    return;
                else if (event.equals("createSession")) {
                    if (isStreaming()) return;
                    MyLog.e("MyTaaaag", "createSession:\t" + data);
                    processCreateSession(data);

                } else if (event.equals("createMessage")) {
                    if (isStreaming()) return;
                    MyLog.e("MyTaaaag", "createMessage:\t" + data);
                    processCreateMessage(data);

                } else if (event.equals("updateMessage")) {
                    if (data == null) return;
                    if (!isStreaming()) return;
                    MyLog.e("MyTaaaag", "updateMessage:\t" + data);
                    processUpdateMessage(data, classGuid);

                } else if (event.equals("done")) {
                    if (!isStreaming()) return;
                    MyLog.e("MyTaaaag", "done");
                    // Finishes the message content at stream end. Posting onStreamMsgEnd is left
                    // to updateTextStreamRunnable, which does so when its animation reports it is
                    // finished.
                    streamingMsg.applyMessageOnStreamEnd();
                    streamingMsg.streamEnded();

                } else if (event.equals("error")) {
                    // Errors count only between sendMessage and the reset done by stopStreaming or
                    // onStreamAnimationEnded.
                    if (!streamingStarted) return;
                    processErrorMessage(null, null);
                }
            }

            @Override
            public void onError(MessangerOutput2.EnumStatus status, MessangerOutput2.EnumStatusDet enumStatusDet) {
                // Transport failures follow the same streamingStarted rule as error events.
                if (streamingStarted)
                    processErrorMessage(status, enumStatusDet);
            }
        });
    }

    /**
     * Posts onStreamMsgError with streamingMsg, which is null if the failure comes before
     * createMessage. The status arguments are not included in the notification.
     */
    private void processErrorMessage(MessangerOutput2.EnumStatus status, MessangerOutput2.EnumStatusDet enumStatusDet) {
        getNotificationCenter().postNotificationName(NotificationCenter.onStreamMsgError, streamingMsg);
    }

    /**
     * Records the session a stream belongs to. The first valid createSession of a stream wins, and
     * later ones return at once because streamingSession is set.
     */
    private void processCreateSession(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (streamingSession != null) return;
        SessionObject sessionObject = null;
        try {
            // An unparsable payload leaves sessionObject null and is handled the same as a missing
            // session.
            sessionObject = gson.fromJson(data, AiStreamCreateSession.class).session;
        } catch (Exception ignore) {
        }
        if (sessionObject == null) return;
        if (TextUtils.isEmpty(sessionObject.session_id)) return;
        streamingSession = sessionObject;
        // Only an id not yet in the map is added, re-sorted and announced with
        // streamSessionCreated. An existing id just becomes streamingSession. The pin count is not
        // touched here.
        if (!sessionObjectsMap.containsKey(sessionObject.session_id)) {
            sessionObjectsMap.put(sessionObject.session_id, sessionObject);
            sortAndNotifySessionsList();
            getNotificationCenter().postNotificationName(NotificationCenter.streamSessionCreated, sessionObject);
        }
    }

    /**
     * Turns the createMessage payload into the MessageObject that will receive streamed text. The
     * message's initial text seeds the stream buffer. Setting streamingMsg makes isStreaming true,
     * which also makes later createSession and createMessage events be ignored.
     */
    private void processCreateMessage(String data) {
        if (TextUtils.isEmpty(data) && isStreaming()) return;

        try {
            AiStreamCreateMessage createMessage = gson.fromJson(data, AiStreamCreateMessage.class);
            // If parsing or conversion throws, streamingMsg stays null and every following
            // updateMessage and done event is dropped.
            TLRPC.Message localMsg = MessageConverter.convertAiMessageToTlMessage(currentAccount, createMessage.message, false, true);
            MessageObject messageObject = new MessageObject(currentAccount, localMsg, false, false);
            messageObject.appendStreamText(messageObject.messageText, true);
            this.streamingMsg = messageObject;
            needToNotifyCreate = true;
        } catch (Exception ignore) {
        }
    }

    /**
     * Applies one update to streamingMsg. A pending newStreamMsgReceived is posted first, so
     * listeners get the message before its first change. Decoding errors are logged and the stream
     * goes on with the next event.
     */
    private void processUpdateMessage(String data, int classGuid) {
        if (TextUtils.isEmpty(data) && !isStreaming()) return;
        if (needToNotifyCreate) {
            getNotificationCenter().postNotificationName(NotificationCenter.newStreamMsgReceived, streamingMsg);
            needToNotifyCreate = false;
        }
        try {
            AiStreamUpdateMessage update = gson.fromJson(data, AiStreamUpdateMessage.class);
            // The animation starts on the first update only. Later updates just add to what the
            // running animation reveals.
            if (!streamingMsg.streamStarted)
                startMessageStream();

            // text_content is the only parameter handled for append. For set, references replace
            // the message's references, and any of the listed content kinds replaces
            // messageOwner.media with the converter's result. All other type and parameter pairs
            // are ignored.
            if (update.type == AiStreamUpdateMessage.Type.append) {
                if (update.parameter_name == AiStreamUpdateMessage.ParameterName.text_content) {
                    streamingMsg.appendStreamText(update.append_value, false);
                }
            } else if (update.type == AiStreamUpdateMessage.Type.set) {
                if (update.parameter_name == AiStreamUpdateMessage.ParameterName.references) {
                    streamingMsg.messageOwner.references = update.references;
                } else if (update.parameter_name == AiStreamUpdateMessage.ParameterName.media_content
                        || update.parameter_name == AiStreamUpdateMessage.ParameterName.channel_content
                        || update.parameter_name == AiStreamUpdateMessage.ParameterName.profile_content
                        || update.parameter_name == AiStreamUpdateMessage.ParameterName.chat_contact_content
                        || update.parameter_name == AiStreamUpdateMessage.ParameterName.call_contact_content
                        || update.parameter_name == AiStreamUpdateMessage.ParameterName.image_content
                        || update.parameter_name == AiStreamUpdateMessage.ParameterName.hashtag_content) {
                    streamingMsg.messageOwner.media = MessageConverter.convertToAiMedia(update);
                }
            }
        } catch (Exception e) {
            MyLog.e("MyTaaaag","exception: "+e.getMessage());
        }
    }

    /**
     * Cache lifetimes in milliseconds. Debug builds use one minute for both. Other builds use 3
     * hours (10,800,000) for service access and 24 hours (86,400,000) for feedback issues.
     */
    private final long GET_SERVICE_ACCESS_INTERVAL = MyLog.isDebugAble ? 1000L * 60 : 1000L * 3600 * 3;
    private final long GET_FEEDBACK_ISSUES_INTERVAL = MyLog.isDebugAble ? 1000L * 60 : 1000L * 3600 * 24;

    /**
     * Finished image results by task id, kept for the controller's lifetime. loadingImages holds
     * the task ids whose poll is scheduled or running, so that loadOrGetGeneratedImage does not
     * start a second poll for the same task.
     */
    private final Map<String, GeneratedImage> generatedImagesMap = new HashMap<>();
    private final Map<String, ImagePullRunnable> loadingImages = new HashMap<>();
    /**
     * Milliseconds between animation frames of a streaming message, about 16 frames per second.
     */
    private final int STREAM_ANIMATION_DELAY = 60;
    /**
     * True from sendMessage until stopStreaming or onStreamAnimationEnded. It decides only whether
     * error events are reported.
     */
    private boolean streamingStarted;
    /**
     * Session named by this stream's createSession. While set, further createSession events are
     * ignored.
     */
    private SessionObject streamingSession;

    /**
     * Each tick asks checkStreamAnimation. While that is true, it posts onStreamMsgUpdate and
     * schedules itself again after 60 ms. When it becomes false, it marks the message as no longer
     * streaming, posts onStreamMsgEnd once and stops. It does not clear streamingMsg, and it ends
     * quietly if the field has become null.
     */
    private final Runnable updateTextStreamRunnable = new Runnable() {
        @Override
        public void run() {
            if (streamingMsg == null) return;
            if (streamingMsg.checkStreamAnimation()) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.onStreamMsgUpdate, streamingMsg);
                AndroidUtilities.runOnUIThread(this, STREAM_ANIMATION_DELAY);
            } else {
                streamingMsg.messageOwner.isStreamMessage = false;
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.onStreamMsgEnd, streamingMsg);
            }
        }
    };
    /**
     * At most 2 pinned sessions in debug builds and 10 otherwise.
     */
    private final int MAX_PIN_SESSIONS = MyLog.isDebugAble ? 2 : 10;
    /**
     * Number of pinned sessions. processSessionObjects, deleteSession and a successful pin edit
     * keep it current.
     */
    private int currentPinnedChatsNum = 0;

    /**
     * Null until filled from preferences or the server by checkFeedBackIssuesItems.
     */
    private ArrayList<IssueItemObject> feedbackIssues = null;

    /**
     * Schedules the first frame and then starts the animation on the calling thread.
     * startStreamAnimation therefore runs before the first tick, which comes at least 60 ms later.
     */
    private void startMessageStream() {
        AndroidUtilities.runOnUIThread(updateTextStreamRunnable, STREAM_ANIMATION_DELAY);
        streamingMsg.startStreamAnimation();
    }

    private boolean isStreaming() {
        return streamingMsg != null;
    }


    /**
     * Pins or unpins optimistically. It returns true only when a pin is refused because the limit
     * is reached, with no request sent; every other path returns false, including an unknown id or
     * no change. Example: with 10 pinned outside debug, pinning an eleventh returns true.
     */
    public boolean setPinActionOnSession(String sessionId, final boolean newPinState) {
        if (TextUtils.isEmpty(sessionId)) return false;
        SessionObject session = sessionObjectsMap.get(sessionId);
        if (session != null && session.is_pinned != newPinState) {
            if (newPinState && currentPinnedChatsNum >= MAX_PIN_SESSIONS) {
                return true;
            }
            // Works on a copy, so the object held by the sorted list and by callers is not changed
            // in place.
            session = session.copy();
            session.is_pinned = newPinState;
            sessionObjectsMap.put(sessionId, session);
            sortAndNotifySessionsList();
            EditSessionsInput input = new EditSessionsInput();
            input.session_id = sessionId;
            // Names the single field the server should change, leaving the session's other fields
            // untouched.
            input.update_parameters = new HashSet<>(Collections.singletonList("is_pinned"));
            input.is_pinned = newPinState;
            try {
                networkDataSource.editSession(input, new ResponseListener<EmptyOutput>() {
                    @Override
                    public void onResponse(EmptyOutput emptyOutput) {
                        // The count moves only after the server confirms. A second pin request
                        // sent before the first is confirmed is still checked against the old
                        // count.
                        currentPinnedChatsNum += (newPinState ? 1 : -1);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Rolls back only if the entry still has the requested state. A later
                        // change made while this request was in flight is therefore not
                        // overwritten.
                        SessionObject current = sessionObjectsMap.get(sessionId);
                        if (current != null && current.is_pinned == newPinState) {
                            current = current.copy();
                            current.is_pinned = !newPinState;
                            sessionObjectsMap.put(sessionId, current);
                            sortAndNotifySessionsList();
                        }
                    }
                });
            } catch (Exception e) {
                MyLog.handleException(e);
            }
        }
        return false;
    }

    /**
     * Returns the data source's value for the request, or 0 when the input is invalid or the call
     * throws at once; in those cases the listener gets the error. On success the listener is told
     * first, and then the session is removed locally, with the pin count lowered if it was pinned.
     * On failure the local list is unchanged.
     */
    public int deleteSession(SessionObject sessionObject, final LoadListener<Integer> loadListener) {
        if (sessionObject == null || TextUtils.isEmpty(sessionObject.session_id)) {
            loadListener.onError(new Exception());
            return 0;
        }
        DeleteSessionInput input = new DeleteSessionInput();
        input.session_id = sessionObject.session_id;
        try {
            return networkDataSource.deleteSession(input, new ResponseListener<EmptyOutput>() {
                @Override
                public void onResponse(EmptyOutput emptyOutput) {
                    loadListener.onResponse(1);
                    SessionObject removed = sessionObjectsMap.remove(sessionObject.session_id);
                    if (removed != null && removed.is_pinned) currentPinnedChatsNum--;
                    sortAndNotifySessionsList();
                }

                @Override
                public void onError(Exception e) {
                    loadListener.onError(e);
                }
            });
        } catch (Exception e) {
            MyLog.handleException(e);
            loadListener.onError(e);
        }
        return 0;
    }

    /**
     * Passes the guid to the data source's cancelCall.
     */
    public void cancelRequest(int classGuid) {
        networkDataSource.cancelCall(classGuid);
    }

    /**
     * Ends the current reply on the user's side. It finishes the text, stops the animation and its
     * runnable, and drops the message. It then cancels the network stream and resets every stream
     * flag, so the next sendMessage is accepted. With nothing streaming, only the cancel and the
     * resets take effect.
     */
    public void stopStreaming() {
        if (streamingMsg != null) {
            streamingMsg.applyMessageOnStreamEnd();
            streamingMsg.cancelStreamAnimation();
            AndroidUtilities.cancelRunOnUIThread(updateTextStreamRunnable);
            streamingMsg = null;
        }
        networkDataSource.cancelStream();
        needToNotifyCreate = false;
        streamingSession = null;
        streamingStarted = false;
    }

    /**
     * Resets the same fields as stopStreaming, but leaves the network stream and runnable alone.
     * Until this or stopStreaming runs, isStreaming stays true and sendMessage refuses new sends,
     * even after onStreamMsgEnd.
     */
    public void onStreamAnimationEnded() {
        streamingMsg = null;
        streamingSession = null;
        needToNotifyCreate = false;
        streamingStarted = false;
    }

    /**
     * Returns the live sorted list rather than a copy; every session change refills it in place.
     */
    public ArrayList<SessionObject> getSessionObjects() {
        return sessionObjects;
    }

    /**
     * Renames without optimism: the map gets a retitled copy of the passed object only after the
     * server accepts, and then the listener is called. The return value follows the same rules as
     * deleteSession.
     */
    public int editName(SessionObject sessionObject, final String newName, final LoadListener<Integer> loadListener) {
        if (sessionObject == null || TextUtils.isEmpty(newName)) {
            loadListener.onError(new InputException());
            return 0;
        }
        EditSessionsInput input = new EditSessionsInput();
        input.session_id = sessionObject.session_id;
        input.title = newName;
        input.update_parameters = new HashSet<>(Collections.singletonList("title"));
        try {
            return networkDataSource.editSession(input, new ResponseListener<EmptyOutput>() {
                @Override
                public void onResponse(EmptyOutput emptyOutput) {
                    SessionObject newSessionObject = sessionObject.copy();
                    newSessionObject.title = newName;
                    sessionObjectsMap.put(sessionObject.session_id, newSessionObject);
                    sortAndNotifySessionsList();
                    loadListener.onResponse(1);
                }

                @Override
                public void onError(Exception e) {
                    loadListener.onError(e);
                }
            });
        } catch (Exception e) {
            loadListener.onError(e);
        }
        return 0;
    }

    /**
     * An empty startId is sent as null, which asks for the first page. Replies are converted on
     * Utilities.stageQueue, and the listener is then called on the UI thread. Errors go to the
     * listener directly, on whatever thread the data source reports them.
     */
    public int loadMessages(String session_id, String startId, final LoadListener<LoadMessageResult> loadListener) {
        if (TextUtils.isEmpty(session_id)) {
            loadListener.onError(new InputException());
            return 0;
        }
        final String startKeyFinal = TextUtils.isEmpty(startId) ? null : startId;
        GetChatHistoryInput input = new GetChatHistoryInput();
        input.session_id = session_id;
        input.start_id = startKeyFinal;
        try {
            return networkDataSource.getChatHistory(input, new ResponseListener<GetChatHistoryOutput>() {
                @Override
                public void onResponse(GetChatHistoryOutput output) {
                    Utilities.stageQueue.postRunnable(() ->
                            processLoadedChatHistory(output.messages, output.next_start_id, output.has_continue, loadListener));
                }

                @Override
                public void onError(Exception e) {
                    loadListener.onError(e);
                }
            });
        } catch (Exception e) {
            loadListener.onError(e);
        }
        return 0;
    }

    /**
     * A null location is sent as Location.Home. The reply is handed to the listener unchanged.
     */
    public int getWelcomeData(Location location, final LoadListener<GetWelcomeOutput> loadListener) {
        GetWelcomeInput input = new GetWelcomeInput();
        input.location = location == null ? Location.Home : location;
        try {
            return networkDataSource.getWelcome(input, new ResponseListener<GetWelcomeOutput>() {
                @Override
                public void onResponse(GetWelcomeOutput getWelcomeOutput) {
                    loadListener.onResponse(getWelcomeOutput);
                }

                @Override
                public void onError(Exception e) {
                    loadListener.onError(e);
                }
            });
        } catch (Exception e) {
            loadListener.onError(e);
        }
        return 0;
    }

    /**
     * Last known settings, from preferences or the server. hasServiceAccess stays null until
     * checkHasAiServiceAccess gets an answer, and null means unknown.
     */
    private AiSettingsObject aiSettingsObject;
    private Boolean hasServiceAccess;

    /**
     * The listener can be called twice: first at once with the settings saved in preferences, if
     * any, and later with the server's result or error.
     */
    public int getSettings(final LoadListener<AiSettingsObject> loadListener) {
        final AiSettingsObject savedSettings = preferences.getSettings();
        if (savedSettings != null) {
            aiSettingsObject = savedSettings;
            loadListener.onResponse(savedSettings);
        }
        return getSettingsFromServer(loadListener);
    }

    /**
     * Builds a new settings object from is_enabled and is_floating, stores it in the field and in
     * preferences, and then notifies the listener. A null reply becomes an ApiServerException.
     * Unlike updateSettingObject, it posts no aiFloatingSettingsChanged.
     */
    public int getSettingsFromServer(final LoadListener<AiSettingsObject> loadListener) {
        EmptyInput input = new EmptyInput();
        try {
            return networkDataSource.getSettings(input, new ResponseListener<GetSettingsOutput>() {
                @Override
                public void onResponse(GetSettingsOutput getSettingsOutput) {
                    if (getSettingsOutput != null) {
                        AiSettingsObject aiSettingsObject = new AiSettingsObject();
                        aiSettingsObject.isEnabled = getSettingsOutput.is_enabled;
                        aiSettingsObject.isFloating = getSettingsOutput.is_floating;
                        AiController.this.aiSettingsObject = aiSettingsObject;
                        preferences.saveSettings(aiSettingsObject);
                        loadListener.onResponse(aiSettingsObject);
                    } else {
                        loadListener.onError(new ApiServerException("Null Data"));
                    }
                }

                @Override
                public void onError(Exception e) {
                    loadListener.onError(e);
                }
            });
        } catch (Exception e) {
            loadListener.onError(e);
        }
        return 0;
    }

    /**
     * Passes the reply straight to the listener. Neither aiSettingsObject nor preferences is
     * changed here; updateSettingObject is what changes the local copy.
     */
    public int setSettings(SetSettingsInput input, final LoadListener<EmptyOutput> loadListener) {
        try {
            return networkDataSource.setSettings(input, new ResponseListener<EmptyOutput>() {
                @Override
                public void onResponse(EmptyOutput getSettingsOutput) {
                    loadListener.onResponse(getSettingsOutput);
                }

                @Override
                public void onError(Exception e) {
                    loadListener.onError(e);
                }
            });
        } catch (Exception e) {
            loadListener.onError(e);
        }
        return 0;
    }

    /**
     * Needs access known to be true: a null or false hasServiceAccess gives false. Settings not
     * yet loaded count as enabled.
     */
    public boolean isIconEnable() {
        return Objects.equals(hasServiceAccess, Boolean.TRUE) &&
                (aiSettingsObject == null || aiSettingsObject.isEnabled);

    }

    /**
     * False until settings are known.
     */
    public boolean isIconFloatable() {
        return aiSettingsObject != null && aiSettingsObject.isFloating;

    }

    /**
     * Replaces the local settings, saves them, and posts aiFloatingSettingsChanged so listeners
     * can redraw the icon.
     */
    public void updateSettingObject(AiSettingsObject aiSettingsObject) {
        this.aiSettingsObject = aiSettingsObject;
        preferences.saveSettings(aiSettingsObject);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.aiFloatingSettingsChanged);
    }

    /**
     * Runs on the stage queue. A null list gives an empty result. The sender_type decides the
     * converter's user flag for each message, and the order from the server is kept. The finished
     * result is delivered on the UI thread.
     */
    private void processLoadedChatHistory(ArrayList<AiMessage> messages, String nextStartId, boolean hasContinue, final LoadListener<LoadMessageResult> loadListener) {
        if (messages == null) messages = new ArrayList<>();
        // Convert ai messages to tl messages
        final ArrayList<MessageObject> tlMessagesList = new ArrayList<>();

        for (AiMessage aiMessage : messages) {
            TLRPC.Message localMsg = MessageConverter.convertAiMessageToTlMessage(currentAccount, aiMessage, aiMessage.sender_type == AiMessage.SenderType.User, false);
            tlMessagesList.add(new MessageObject(currentAccount, localMsg, true, true));
        }
        AndroidUtilities.runOnUIThread(() -> {
            LoadMessageResult loadMessageResult = new LoadMessageResult();
            loadMessageResult.messageObjects.addAll(tlMessagesList);
            loadMessageResult.hasContinue = hasContinue;
            loadMessageResult.nextStartId = nextStartId;
            loadListener.onResponse(loadMessageResult);
        });
    }


    /**
     * Returns the cached result for a finished task, or null. On a cache miss it starts a poll,
     * unless one is already pending. On a hit, a message that has no generated size yet gets the
     * image size and a one-entry photoThumbs list, so a MessageObject created after the poll ended
     * still shows the image.
     */
    public GeneratedImage loadOrGetGeneratedImage(String taskId, MessageObject messageObject) {
        if (TextUtils.isEmpty(taskId))
            return null;
        GeneratedImage generatedImage = generatedImagesMap.get(taskId);
        if (generatedImage != null) {
            // Drops any loading entry left for a task whose result is already stored.
            loadingImages.remove(taskId);
            if (generatedImage.imageSize != null && messageObject != null &&
                    MessageObject.getAiMessage(messageObject) instanceof Ai_messages.Ai_imageGeneratedMessage) {
                Ai_messages.Ai_imageGeneratedMessage message = (Ai_messages.Ai_imageGeneratedMessage) (messageObject.messageOwner.media);
                if (message.generatedPhotoSize == null) {
                    message.generatedPhotoSize = generatedImage.imageSize;
                    messageObject.photoThumbs = new ArrayList<>();
                    messageObject.photoThumbs.add(generatedImage.imageSize);
                }
            }
            return generatedImage;
        }
        if (loadingImages.containsKey(taskId)) {
            return null;
        }
        // The first poll runs 100 ms later on the UI thread.
        createAndRunImageTask(taskId, messageObject, 100);
        return null;
    }

    /**
     * Registers the runnable before scheduling it, so calls made during the delay see the task as
     * loading and do not start a second poll.
     */
    private void createAndRunImageTask(String taskId, MessageObject messageObject, long delay) {
        if (TextUtils.isEmpty(taskId)) return;
        ImagePullRunnable runnable = new ImagePullRunnable(taskId, messageObject);
        loadingImages.put(taskId, runnable);
        AndroidUtilities.runOnUIThread(runnable, delay);
    }

    /**
     * Carries the task id and the message to update, so each round of a poll can fill in that same
     * message.
     */
    private class ImagePullRunnable implements Runnable {
        private final String taskId;
        private final MessageObject messageObject;

        public ImagePullRunnable(String taskId, MessageObject messageObject) {
            this.taskId = taskId;
            this.messageObject = messageObject;
        }

        @Override
        public void run() {
            getGeneratedImageStateFromServer(taskId, messageObject);
        }
    }

    /**
     * Polls one image task. Pending schedules another round 3000 ms later and keeps the task
     * marked as loading. Error and Success both store a GeneratedImage and end the poll. A network
     * failure removes the loading mark, so the next loadOrGetGeneratedImage call starts a new
     * poll.
     */
    private void getGeneratedImageStateFromServer(final String taskId, MessageObject messageObject) {
        if (TextUtils.isEmpty(taskId)) return;
        DownloadImageInput input = new DownloadImageInput();
        input.task_id = taskId;
        try {
            networkDataSource.downloadImage(input, new ResponseListener<DownloadImageOutput>() {
                @Override
                public void onResponse(DownloadImageOutput output) {
                    if (output.status == DownloadImageOutput.Status.Pending) {
                        createAndRunImageTask(taskId, messageObject, 3000);
                    } else if (output.status == DownloadImageOutput.Status.Error || output.status == DownloadImageOutput.Status.Success) {
                        loadingImages.remove(taskId);
                        final GeneratedImage generatedImage = new GeneratedImage();
                        if (output.status == DownloadImageOutput.Status.Success) {
                            generatedImage.isSafe = output.is_safe;
                            generatedImage.image = output.image;
                            if (!TextUtils.isEmpty(generatedImage.image))
                                generatedImage.imageSize = MessageConverter.getStrippedSize(generatedImage.image, false, 100, 100);
                            generatedImage.isError = false;
                        } else {
                            generatedImage.isError = true;
                        }
                        generatedImage.taskId = output.task_id;
                        // Stored under the requested task id, which is the key
                        // loadOrGetGeneratedImage looks up.
                        generatedImagesMap.put(taskId, generatedImage);
                        // The message is updated and the notification posted on the UI thread. The
                        // notification carries the task id and goes out for errors too, so
                        // listeners can redraw either outcome.
                        AndroidUtilities.runOnUIThread(() -> {
                            if (generatedImage.imageSize != null && messageObject != null &&
                                    MessageObject.getAiMessage(messageObject) instanceof Ai_messages.Ai_imageGeneratedMessage) {
                                ((Ai_messages.Ai_imageGeneratedMessage) (messageObject.messageOwner.media)).generatedPhotoSize = generatedImage.imageSize;
                                messageObject.photoThumbs = new ArrayList<>();
                                messageObject.photoThumbs.add(generatedImage.imageSize);
                            }
                            getNotificationCenter().postNotificationName(NotificationCenter.aiGeneratedImageLoaded, taskId);
                        });

                    }
                }

                @Override
                public void onError(Exception e) {
                    loadingImages.remove(taskId);
                }
            });
        } catch (Exception e) {
            loadingImages.remove(taskId);
        }
    }

    /**
     * Does nothing for empty audio. Otherwise voiceTranscriptionReady is posted on the UI thread
     * with the recording guid, both on success and on failure. A null transcript and a failed
     * request both give an empty string. Synchronous exceptions are rethrown unchecked.
     */
    public void convertVoiceToText(String voiceBase64, final int recordingGuid) {
        if (TextUtils.isEmpty(voiceBase64)) return;
        SpeechToTextInput input = new SpeechToTextInput();
        input.voice_data = voiceBase64;
        try {
            networkDataSource.speechToText(input, new ResponseListener<SpeechToTextOutput>() {
                @Override
                public void onResponse(SpeechToTextOutput output) {
                    AndroidUtilities.runOnUIThread(() -> {
                        String result = output.transcript != null ? output.transcript : "";
                        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.voiceTranscriptionReady, recordingGuid, result);
                    });
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    AndroidUtilities.runOnUIThread(() -> {
                        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.voiceTranscriptionReady, recordingGuid, "");
                    });
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Answers from three levels. The in-memory value is used first. Next comes the saved value,
     * while the last server check is younger than GET_SERVICE_ACCESS_INTERVAL. Otherwise the
     * server is asked. Example outside debug: a check 2 hours ago uses the saved value, and one 4
     * hours ago asks the server. A failed request leaves hasServiceAccess null, so the next call
     * asks again.
     */
    public void checkHasAiServiceAccess(final LoadListener<Boolean> loadListener) {
        if (hasServiceAccess != null) {
            if (loadListener != null)
                loadListener.onResponse(hasServiceAccess);
        } else if (System.currentTimeMillis() - preferences.getLastAccessServiceTime() < GET_SERVICE_ACCESS_INTERVAL) {
            hasServiceAccess = preferences.getAccessService();
            if (loadListener != null)
                loadListener.onResponse(hasServiceAccess);
        } else {
            EmptyInput input = new EmptyInput();
            try {
                networkDataSource.getServiceAccess(input, new ResponseListener<GetServiceAccessOutput>() {
                    @Override
                    public void onResponse(GetServiceAccessOutput output) {
                        // The time is saved with the result, and that time starts the next
                        // interval.
                        preferences.saveLastAccessServiceTime(System.currentTimeMillis());
                        preferences.saveAccessService(output.has_access);
                        hasServiceAccess = output.has_access;
                        if (loadListener != null)
                            loadListener.onResponse(output.has_access);
                    }

                    @Override
                    public void onError(Exception e) {
                        MyLog.handleException(e);
                        if (loadListener != null)
                            loadListener.onError(e);
                    }
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void sendFeedback(String sessionId, String messageId, Boolean isLiked) {
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(messageId)) return;
        SendFeedbackInput input = new SendFeedbackInput();
        // A null isLiked sends None, true sends Like, and false sends Dislike. Replies and errors
        // are ignored.
        input.feedback = isLiked == null ? SendFeedbackInput.Feedback.None : isLiked ? SendFeedbackInput.Feedback.Like : SendFeedbackInput.Feedback.Dislike;
        input.session_id = sessionId;
        input.message_id = messageId;
        try {
            networkDataSource.sendFeedback(input, new ResponseListener<EmptyOutput>() {
                @Override
                public void onResponse(EmptyOutput output) {

                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires the issue type; the description may be empty. Like sendFeedback, it reports no
     * result.
     */
    public void sendDislikeFeedbackDetail(String sessionId, String messageId, String feedbackIssueType, String feedbackIssueDesc) {
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(messageId) || TextUtils.isEmpty(feedbackIssueType)) return;
        DislikeFeedbackDetailInput input = new DislikeFeedbackDetailInput();
        input.session_id = sessionId;
        input.message_id = messageId;
        input.feedback_issue_type = feedbackIssueType;
        input.feedback_issue_desc = feedbackIssueDesc;
        try {
            networkDataSource.sendDislikeFeedbackDetail(input, new ResponseListener<EmptyOutput>() {
                @Override
                public void onResponse(EmptyOutput output) {

                }

                @Override
                public void onError(Exception e) {

                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the server to stop generating for the session. The local stream state is left as it is;
     * stopStreaming is what clears that.
     */
    public void stopSessionStream(String sessionId) {
        if (TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(sessionId)) return;
        StopSessionStreamInput input = new StopSessionStreamInput();
        input.session_id = sessionId;
        try {
            networkDataSource.stopSessionStream(input, new ResponseListener<EmptyOutput>() {
                @Override
                public void onResponse(EmptyOutput output) {
                }
                @Override
                public void onError(Exception e) {
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Does nothing once issues are loaded. Within the interval it uses the saved list and goes to
     * the server only when none is saved; after the interval it goes to the server. No
     * notification is posted, so the result shows only through later getFeedbackIssues calls.
     */
    public void checkFeedBackIssuesItems() {
        if (feedbackIssues != null) {
        } else if (System.currentTimeMillis() - preferences.getLastAccessFeedbackIssues() < GET_FEEDBACK_ISSUES_INTERVAL) {
            feedbackIssues = preferences.getFeedbackIssues();
            if (feedbackIssues != null)
                return;
            loadFeedBackIssuesItemsFromServer();
        } else {
            loadFeedBackIssuesItemsFromServer();
        }
    }

    /**
     * Keeps at most one feedback-issues request in flight. Every exit path of the request clears
     * it.
     */
    private boolean isLoadingFeedbacks;

    private void loadFeedBackIssuesItemsFromServer() {
        if (isLoadingFeedbacks) return;
        isLoadingFeedbacks = true;
        try {
            networkDataSource.getFeedbackIssues(new EmptyInput(), new ResponseListener<GetFeedbackIssuesOutput>() {
                @Override
                public void onResponse(GetFeedbackIssuesOutput output) {
                    isLoadingFeedbacks = false;
                    // A reply with no items leaves the saved list and its time unchanged, so the
                    // next check asks the server again.
                    if (output.items != null) {
                        preferences.saveFeedbackIssues(output.items);
                        preferences.saveLastAccessFeedbackIssues(System.currentTimeMillis());
                        feedbackIssues = output.items;
                    }
                }

                @Override
                public void onError(Exception e) {
                    isLoadingFeedbacks = false;
                }
            });
        } catch (Exception e) {
            isLoadingFeedbacks = false;
            MyLog.handleException(e);
        }
    }

    /**
     * Can return null before checkFeedBackIssuesItems has loaded anything.
     */
    public ArrayList<IssueItemObject> getFeedbackIssues() {
        return feedbackIssues;
    }

    /**
     * Splits the ids into cached entities and missing ones. If none are missing, the listener gets
     * the cached list at once and null is returned. Otherwise it sends a request and returns its
     * DisposableObserver, which the caller can dispose. The server's media is then appended after
     * the cached entities. For a null or empty id list, the listener is never called.
     */
    public DisposableObserver<MessangerOutput<GetMediaListByIdOutput>> getMediaListByIds(ArrayList<String> msgIds, final LoadListener<ArrayList<VodMediaEntity>> loadListener) {
        DisposableObserver<MessangerOutput<GetMediaListByIdOutput>> disposable = null;
        if (msgIds != null && !msgIds.isEmpty()) {
            ArrayList<String> notHasId = new ArrayList<>();
            final ArrayList<VodMediaEntity> hasIdList = new ArrayList<>();
            for (int i = 0; i < msgIds.size(); i++) {
                String id = msgIds.get(i);
                VodMediaEntity entity = loadedEntities.get(id);
                if (entity == null) {
                    notHasId.add(id);
                } else {
                    hasIdList.add(entity);
                }
            }
            if (notHasId.isEmpty()) {
                loadListener.onResponse(hasIdList);
            } else {
                GetMediaListByIdInput input = new GetMediaListByIdInput();
                input.media_ids.addAll(msgIds);
                disposable = ApiRequestMessangerRx.getInstance(currentAccount).getMediaListByIds(input)
                        .subscribeWith(new DisposableObserver<MessangerOutput<GetMediaListByIdOutput>>() {
                            @Override
                            public void onNext(MessangerOutput<GetMediaListByIdOutput> output) {
                                // Only an OK status with data reaches onResponse. Other statuses
                                // reach onError.
                                if (output.status == MessangerOutput.EnumStatus.OK && output.data != null) {
                                    hasIdList.addAll(output.data.media);
                                    loadListener.onResponse(hasIdList);
                                } else {
                                    loadListener.onError(new ApiServerException(output.status, output.status_det));
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Transport failures are wrapped in a plain Exception before they
                                // reach the listener.
                                loadListener.onError(new Exception(throwable));
                            }

                            @Override
                            public void onComplete() {

                            }
                        });
            }
        }
        return disposable;

    }

    /**
     * Reads the AI address from DataCenterManager at the time of the call. A later change to that
     * address takes effect only when this is called again.
     */
    public void setRestApiService(){
        networkDataSource.setApiUrl(DataCenterManager.getInstance().getAiApiUrl());
    }

}
