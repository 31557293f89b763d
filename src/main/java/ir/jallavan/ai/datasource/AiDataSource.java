/*
 * Declares the AI backend operations the app calls: request/response methods that report through a
 * ResponseListener, plus one streaming send that reports through a StreamInterface. In
 * AiNetworkHelper each request method returns the id from its network send, which cancelCall takes
 * to abort it, while the single stream is aborted with cancelStream instead.
 */
package ir.jallavan.ai.datasource;

import ir.jallavan.ai.model.DeleteSessionInput;
import ir.jallavan.ai.model.DislikeFeedbackDetailInput;
import ir.jallavan.ai.model.DownloadImageInput;
import ir.jallavan.ai.model.DownloadImageOutput;
import ir.jallavan.ai.model.EditSessionsInput;
import ir.jallavan.ai.model.EmptyInput;
import ir.jallavan.ai.model.EmptyOutput;
import ir.jallavan.ai.model.GetChatHistoryInput;
import ir.jallavan.ai.model.GetChatHistoryOutput;
import ir.jallavan.ai.model.GetFeedbackIssuesOutput;
import ir.jallavan.ai.model.GetServiceAccessOutput;
import ir.jallavan.ai.model.GetSessionsInput;
import ir.jallavan.ai.model.GetSessionsOutput;
import ir.jallavan.ai.model.GetSettingsOutput;
import ir.jallavan.ai.model.GetWelcomeInput;
import ir.jallavan.ai.model.GetWelcomeOutput;
import ir.jallavan.ai.model.Location;
import ir.jallavan.ai.model.SendFeedbackInput;
import ir.jallavan.ai.model.SetSettingsInput;
import ir.jallavan.ai.model.SpeechToTextInput;
import ir.jallavan.ai.model.SpeechToTextOutput;
import ir.jallavan.ai.model.StopSessionStreamInput;

public interface AiDataSource {
    /**
     * The returned int is a call id for cancelCall; the throws clause lets a send fail before any
     * listener is reached, so callers must handle it.
     */
    int getSessions(GetSessionsInput input, ResponseListener<GetSessionsOutput> responseListener) throws Exception;

    int deleteSession(DeleteSessionInput input, ResponseListener<EmptyOutput> responseListener) throws Exception;

    int editSession(EditSessionsInput input, ResponseListener<EmptyOutput> responseListener) throws Exception;

    int getChatHistory(GetChatHistoryInput input, ResponseListener<GetChatHistoryOutput> responseListener) throws Exception;

    int getWelcome(GetWelcomeInput input, ResponseListener<GetWelcomeOutput> responseListener) throws Exception;

    int getSettings(EmptyInput input, ResponseListener<GetSettingsOutput> responseListener) throws Exception;

    int setSettings(SetSettingsInput input, ResponseListener<EmptyOutput> responseListener) throws Exception;

    /**
     * Returns nothing to cancel by id; events and errors all arrive through streamInterface, and
     * in AiNetworkHelper a new send first cancels the previous stream.
     */
    void sendMessage(String session_id, String message, boolean is_support, boolean generate_image,Location location, StreamInterface streamInterface);

    int downloadImage(DownloadImageInput input, ResponseListener<DownloadImageOutput> responseListener) throws Exception;

    int speechToText(SpeechToTextInput input, ResponseListener<SpeechToTextOutput> responseListener) throws Exception;

    int getServiceAccess(EmptyInput input, ResponseListener<GetServiceAccessOutput> listener) throws Exception;

    int sendFeedback(SendFeedbackInput input, ResponseListener<EmptyOutput> responseListener) throws Exception;

    int sendDislikeFeedbackDetail(DislikeFeedbackDetailInput input, ResponseListener<EmptyOutput> responseListener) throws Exception;

    int stopSessionStream(StopSessionStreamInput input, ResponseListener<EmptyOutput> listener) throws Exception;

    int getFeedbackIssues(EmptyInput input, ResponseListener<GetFeedbackIssuesOutput> listener) throws Exception;

    /**
     * Takes an id returned by one of the int-returning methods above.
     */
    void cancelCall(int callId);

    /**
     * In AiNetworkHelper this acts only on the stream begun by sendMessage, not on calls started
     * by the request methods.
     */
    void cancelStream();

    /**
     * In AiNetworkHelper this repoints the request methods at url and rebuilds the streaming
     * client from the AI API url that DataCenterManager holds, which is what its caller passes.
     */
    void setApiUrl(String url);
}
