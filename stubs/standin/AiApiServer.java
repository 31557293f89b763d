// Stand-in for the chat assistant's API server: a small in-memory test double, not the real service.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * An in-memory assistant API server for AiNetworkImpl / AiNetworkHelper. Every JSON method is a POST
 * to the base URL of the envelope {"api_version":"5","auth",…,"data":{"method","input","client"}}
 * and is answered {"status":"OK","status_det":"OK","data":{…}}; an empty auth gets
 * ERROR_ACTION / INVALID_AUTH, an unknown method, session or message ERROR_ACTION / INVALID_INPUT.
 * Sessions, their messages, settings and image tasks are kept per auth until stop().
 * <p>
 * sendMessage is a POST of the same envelope to base + "sse", answered with Content-Type
 * "text/event-stream; charset=utf-8": createSession (when the session is new), createMessage (the
 * empty answer), updateMessage appends of the answer computed from the prompt, "set" updates for
 * the content the prompt names (an image task in image mode; ref:channel/message, media:id, channel:guid,
 * profile:id, post:id/profile, contact:guid, call:guid tokens), then done. An empty or too long
 * message is refused with an ERROR_ACTION envelope. stopSessionStream (or the client going away)
 * ends a running stream; its partial answer stays in the history. An image task is Pending at its
 * first downloadImage poll and then Success with a JPEG coloured from the prompt; a prompt with an
 * unsafe word gives is_safe false.
 * <p>
 * Pointing the app at it: {@code System.setProperty("ai.api.url", new AiApiServer().start(0))}
 * (or the key ai.api.url of the SharedPreferences file data_center) before the account's
 * AiController is first built.
 */
public class AiApiServer {

    public static final int MAX_MESSAGE_LENGTH = 2000;
    private static final int SESSIONS_PAGE = 10;
    private static final int HISTORY_PAGE = 20;
    private static final String[] UNSAFE_WORDS = {"violence", "gore"};
    private static final String[][] FEEDBACK_ISSUES = {
            {"Wrong answer", "Not true", "Out of date"},
            {"Not helpful"},
            {"Offensive"}};
    private static final Pattern TOKEN = Pattern.compile("(ref|media|channel|profile|post|contact|call):([\\w.-]+)(?:/([\\w.-]+))?");

    private static class Account {
        final Map<String, Session> sessions = new LinkedHashMap<>();
        final Map<String, ImageTask> images = new HashMap<>();
        boolean enabled = true;
        boolean floating;
    }

    private static class Session {
        String id, title;
        boolean pinned;
        long createdAt;
        /** Oldest first. */
        final List<JsonObject> messages = new ArrayList<>();
        volatile boolean stopped;
        Object running;
    }

    private static class ImageTask {
        String prompt;
        int polls;
    }

    private static class ApiError extends RuntimeException {
        final String det;

        ApiError(String det) {
            super(det);
            this.det = det;
        }
    }

    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private long lastCreatedAt;
    private HttpServer server;
    private ExecutorService executor;

    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        // a stream holds its thread while it runs; other calls (stopSessionStream) must get through
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The feedback kept on a message: "Like", "Dislike", or "Dislike: issue: description"; null for none. */
    public synchronized String feedbackOf(String auth, String messageId) {
        for (Session session : accounts.getOrDefault(auth, new Account()).sessions.values()) {
            int index = indexOf(session, messageId);
            if (index >= 0 && session.messages.get(index).has("feedback")) {
                JsonObject message = session.messages.get(index);
                String feedback = message.get("feedback").getAsString();
                return message.has("feedback_issue_type") ? feedback + ": " + str(message, "feedback_issue_type") + ": " + str(message, "feedback_issue_desc") : feedback;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- transport

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(exchange.getRequestMethod())) {
                EnvelopeServer.reply(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                EnvelopeServer.reply(exchange, 200, "application/json", error("INVALID_INPUT"));
                return;
            }
            String auth = str(request, "auth");
            JsonObject data = request.has("data") ? request.getAsJsonObject("data") : request;
            JsonObject input = data.has("input") && data.get("input").isJsonObject() ? data.getAsJsonObject("input") : new JsonObject();
            if (auth == null || auth.isEmpty()) {
                EnvelopeServer.reply(exchange, 200, "application/json", error("INVALID_AUTH"));
            } else if (exchange.getRequestURI().getPath().equals("/sse")) {
                stream(exchange, auth, input);
            } else {
                EnvelopeServer.reply(exchange, 200, "application/json", call(auth, str(data, "method"), input));
            }
        } finally {
            exchange.close();
        }
    }

    private byte[] error(String det) {
        JsonObject out = new JsonObject();
        out.addProperty("status", "ERROR_ACTION");
        out.addProperty("status_det", det);
        return gson.toJson(out).getBytes(StandardCharsets.UTF_8);
    }

    private synchronized byte[] call(String auth, String method, JsonObject in) {
        Account account = accounts.computeIfAbsent(auth, a -> new Account());
        JsonObject result;
        try {
            result = method == null ? null : handle(account, method, in);
        } catch (ApiError e) {
            return error(e.det);
        } catch (RuntimeException e) {
            return error("INVALID_INPUT");
        }
        if (result == null) {
            return error("INVALID_INPUT");
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", "OK");
        out.addProperty("status_det", "OK");
        out.add("data", result);
        return gson.toJson(out).getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- methods

    private JsonObject handle(Account account, String method, JsonObject in) {
        JsonObject out = new JsonObject();
        switch (method) {
            case "getServiceAccess":
                out.addProperty("has_access", true);
                out.addProperty("status", "Active");
                return out;
            case "getSettings":
                out.addProperty("is_enabled", account.enabled);
                out.addProperty("is_floating", account.floating);
                return out;
            case "setSettings": {
                JsonArray names = in.getAsJsonArray("update_parameters");
                for (JsonElement name : names) {
                    if (name.getAsString().equals("is_enabled")) {
                        account.enabled = in.get("is_enabled").getAsBoolean();
                    } else if (name.getAsString().equals("is_floating")) {
                        account.floating = in.get("is_floating").getAsBoolean();
                    } else {
                        throw new ApiError("INVALID_INPUT");
                    }
                }
                return out;
            }
            case "getWelcome":
                return welcome(account, str(in, "location"));
            case "getSessions":
                return sessions(account, in);
            case "editSession": {
                Session session = session(account, str(in, "session_id"));
                for (JsonElement name : in.getAsJsonArray("update_parameters")) {
                    if (name.getAsString().equals("title")) {
                        String title = str(in, "title");
                        if (title == null || title.trim().isEmpty()) {
                            throw new ApiError("INVALID_INPUT");
                        }
                        session.title = title.trim();
                    } else if (name.getAsString().equals("is_pinned")) {
                        session.pinned = in.get("is_pinned").getAsBoolean();
                    }
                }
                return out;
            }
            case "deleteSession":
                session(account, str(in, "session_id"));
                account.sessions.remove(str(in, "session_id"));
                return out;
            case "getChatHistory":
                return history(account, in);
            case "stopSessionStream": {
                Session session = account.sessions.get(str(in, "session_id"));
                if (session != null) {
                    session.stopped = true;
                }
                return out;
            }
            case "sendFeedback": {
                JsonObject message = message(account, in);
                message.addProperty("feedback", in.get("feedback").getAsString());
                return out;
            }
            case "setFeedbackDetail": {
                JsonObject message = message(account, in);
                String type = str(in, "feedback_issue_type");
                if (!isIssue(type)) {
                    throw new ApiError("INVALID_INPUT");
                }
                message.addProperty("feedback", "Dislike");
                message.addProperty("feedback_issue_type", type);
                message.addProperty("feedback_issue_desc", str(in, "feedback_issue_desc"));
                return out;
            }
            case "getFeedbackIssues": {
                JsonArray items = new JsonArray();
                for (String[] issue : FEEDBACK_ISSUES) {
                    JsonObject item = new JsonObject();
                    item.addProperty("item", issue[0]);
                    JsonArray subItems = new JsonArray();
                    for (int i = 1; i < issue.length; i++) {
                        subItems.add(issue[i]);
                    }
                    item.add("sub_items", subItems);
                    items.add(item);
                }
                out.add("items", items);
                return out;
            }
            case "speechToText": {
                byte[] voice = Base64.getDecoder().decode(str(in, "voice_data"));
                if (voice.length == 0) {
                    throw new ApiError("INVALID_INPUT");
                }
                String transcript;
                try {
                    transcript = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(voice)).toString();
                } catch (CharacterCodingException e) {
                    transcript = "voice of " + voice.length + " bytes";
                }
                out.addProperty("transcript", transcript);
                return out;
            }
            case "downloadImage":
                return image(account, str(in, "task_id"));
            default:
                return null;
        }
    }

    private JsonObject welcome(Account account, String location) {
        if (location == null) {
            throw new ApiError("INVALID_INPUT");
        }
        JsonObject out = new JsonObject();
        out.addProperty("welcome_text", "Hello! Ask me anything about " + location + ".");
        JsonArray suggestions = new JsonArray();
        suggestions.add(suggestion("What is new in " + location + "?"));
        suggestions.add(suggestion("Suggest something to watch in " + location));
        for (Session session : account.sessions.values()) {
            if (suggestions.size() < 5) {
                suggestions.add(suggestion("More about " + session.title));
            }
        }
        out.add("suggestions", suggestions);
        return out;
    }

    private static JsonObject suggestion(String text) {
        JsonObject suggestion = new JsonObject();
        suggestion.addProperty("text", text);
        suggestion.addProperty("icon_url", "");
        return suggestion;
    }

    /** Pinned sessions first, then the newest; start_id is the index of the page's first row. */
    private JsonObject sessions(Account account, JsonObject in) {
        List<Session> sorted = new ArrayList<>(account.sessions.values());
        sorted.sort((a, b) -> a.pinned != b.pinned ? (a.pinned ? -1 : 1) : Long.compare(b.createdAt, a.createdAt));
        int limit = in.has("limit") && in.get("limit").getAsInt() > 0 ? in.get("limit").getAsInt() : SESSIONS_PAGE;
        int start = str(in, "start_id") != null ? Integer.parseInt(str(in, "start_id")) : 0;
        JsonArray page = new JsonArray();
        for (int i = start; i < sorted.size() && i < start + limit; i++) {
            page.add(sessionJson(sorted.get(i)));
        }
        JsonObject out = new JsonObject();
        out.add("sessions", page);
        boolean more = start + limit < sorted.size();
        out.addProperty("has_continue", more);
        if (more) {
            out.addProperty("next_start_id", String.valueOf(start + limit));
        }
        return out;
    }

    private static JsonObject sessionJson(Session session) {
        JsonObject json = new JsonObject();
        json.addProperty("session_id", session.id);
        json.addProperty("title", session.title);
        json.addProperty("is_pinned", session.pinned);
        json.addProperty("created_at", session.createdAt);
        return json;
    }

    /** Newest first; start_id is the id of the newest message of the (older) page asked for. */
    private JsonObject history(Account account, JsonObject in) {
        Session session = session(account, str(in, "session_id"));
        int limit = in.has("limit") && in.get("limit").getAsInt() > 0 ? in.get("limit").getAsInt() : HISTORY_PAGE;
        int from = session.messages.size() - 1;
        String startId = str(in, "start_id");
        if (startId != null) {
            from = indexOf(session, startId);
            if (from < 0) {
                throw new ApiError("INVALID_INPUT");
            }
        }
        JsonArray page = new JsonArray();
        int i = from;
        for (; i >= 0 && page.size() < limit; i--) {
            page.add(publicJson(session.messages.get(i)));
        }
        JsonObject out = new JsonObject();
        out.add("messages", page);
        out.addProperty("has_continue", i >= 0);
        if (i >= 0) {
            out.addProperty("next_start_id", session.messages.get(i).get("message_id").getAsString());
        }
        return out;
    }

    private static JsonObject publicJson(JsonObject message) {
        JsonObject json = message.deepCopy();
        json.remove("feedback");
        json.remove("feedback_issue_type");
        json.remove("feedback_issue_desc");
        return json;
    }

    private JsonObject image(Account account, String taskId) {
        ImageTask task = account.images.get(taskId);
        JsonObject out = new JsonObject();
        out.addProperty("task_id", taskId);
        out.addProperty("created_at", System.currentTimeMillis());
        if (task == null) {
            out.addProperty("status", "Error");
            return out;
        }
        if (task.polls++ == 0) {
            out.addProperty("status", "Pending");
            return out;
        }
        out.addProperty("status", "Success");
        out.addProperty("image", jpeg(task.prompt));
        out.addProperty("is_safe", !hasUnsafeWord(task.prompt));
        return out;
    }

    private static String jpeg(String prompt) {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(prompt.hashCode() | 0x404040).getRGB();
        for (int y = 0; y < 100; y++) {
            for (int x = 0; x < 100; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", bytes);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static boolean hasUnsafeWord(String prompt) {
        String lower = prompt.toLowerCase(Locale.ROOT);
        for (String word : UNSAFE_WORDS) {
            if (lower.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isIssue(String type) {
        for (String[] issue : FEEDBACK_ISSUES) {
            for (String name : issue) {
                if (name.equals(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Session session(Account account, String id) {
        Session session = id == null ? null : account.sessions.get(id);
        if (session == null) {
            throw new ApiError("INVALID_INPUT");
        }
        return session;
    }

    private static JsonObject message(Account account, JsonObject in) {
        Session session = session(account, str(in, "session_id"));
        int index = indexOf(session, str(in, "message_id"));
        if (index < 0) {
            throw new ApiError("INVALID_INPUT");
        }
        return session.messages.get(index);
    }

    private static int indexOf(Session session, String messageId) {
        for (int i = 0; i < session.messages.size(); i++) {
            if (session.messages.get(i).get("message_id").getAsString().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- the stream

    private void stream(HttpExchange exchange, String auth, JsonObject in) throws IOException {
        String text = str(in, "message");
        if (text == null || text.trim().isEmpty() || text.length() > MAX_MESSAGE_LENGTH) {
            EnvelopeServer.reply(exchange, 200, "application/json", error("INVALID_INPUT"));
            return;
        }
        boolean image = in.has("generate_image") && in.get("generate_image").getAsBoolean();
        boolean support = in.has("is_support") && in.get("is_support").getAsBoolean();
        String location = str(in, "location") != null ? str(in, "location") : "Home";
        Session session;
        JsonObject answer;
        Object run = new Object();
        JsonObject created = null;
        synchronized (this) {
            Account account = accounts.computeIfAbsent(auth, a -> new Account());
            session = str(in, "session_id") != null ? account.sessions.get(str(in, "session_id")) : null;
            if (session == null) {
                session = new Session();
                session.id = "s" + lastId.incrementAndGet();
                session.title = text.length() > 30 ? text.substring(0, 30) : text;
                session.createdAt = lastCreatedAt = Math.max(System.currentTimeMillis(), lastCreatedAt + 1);
                account.sessions.put(session.id, session);
                created = new JsonObject();
                created.add("session", sessionJson(session));
            }
            // a new send on the session ends the one running there
            session.running = run;
            session.stopped = false;
            session.messages.add(newMessage(session, "User", text));
            answer = newMessage(session, "Assistant", "");
            session.messages.add(answer);
            if (image) {
                ImageTask task = new ImageTask();
                task.prompt = text;
                String taskId = "t" + lastId.incrementAndGet();
                account.images.put(taskId, task);
                JsonObject content = new JsonObject();
                content.addProperty("task_id", taskId);
                answer.add("image_content", content);
            }
            addTokenContent(answer, text);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            if (created != null) {
                event(out, "createSession", created);
            }
            JsonObject createMessage = new JsonObject();
            JsonObject empty = answer.deepCopy();
            for (String key : new String[]{"image_content", "references", "media_content", "channel_content", "profile_content", "hashtag_content", "chat_contact_content", "call_contact_content"}) {
                empty.remove(key);
            }
            createMessage.add("message", empty);
            event(out, "createMessage", createMessage);
            for (String chunk : chunks(reply(text, location, support, image))) {
                if (session.stopped || session.running != run) {
                    return;
                }
                JsonObject update = new JsonObject();
                update.addProperty("parameter_name", "text_content");
                update.addProperty("type", "append");
                update.addProperty("append_value", chunk);
                event(out, "updateMessage", update);
                synchronized (this) {
                    answer.addProperty("text_content", answer.get("text_content").getAsString() + chunk);
                }
                Thread.sleep(20);
            }
            for (Map.Entry<String, JsonElement> content : answer.entrySet()) {
                if (content.getKey().endsWith("_content") && !content.getKey().equals("text_content") || content.getKey().equals("references")) {
                    JsonObject update = new JsonObject();
                    update.addProperty("parameter_name", content.getKey());
                    update.addProperty("type", "set");
                    update.add("set_value", content.getValue());
                    event(out, "updateMessage", update);
                }
            }
            event(out, "done", new JsonObject());
        } catch (IOException | InterruptedException e) {
            // the client went away: the partial answer stays in the history
        }
    }

    private JsonObject newMessage(Session session, String sender, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message_id", "m" + lastId.incrementAndGet());
        message.addProperty("session_id", session.id);
        message.addProperty("sender_id", sender.equals("User") ? "user" : "assistant");
        message.addProperty("sender_type", sender);
        message.addProperty("text_content", text);
        message.addProperty("created_at", (int) (System.currentTimeMillis() / 1000));
        return message;
    }

    /** The answer's content named by tokens of the prompt, kept on the message as the history returns it. */
    private static void addTokenContent(JsonObject answer, String text) {
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            String kind = m.group(1);
            JsonObject item = new JsonObject();
            switch (kind) {
                case "ref":
                    item.addProperty("channel_guid", m.group(2));
                    item.addProperty("message_id", m.group(3) != null ? m.group(3) : "0");
                    item.addProperty("type", "ChannelMessage");
                    array(answer, "references").add(item);
                    break;
                case "media":
                    item.addProperty("media_id", m.group(2));
                    array(answer, "media_content").add(item);
                    break;
                case "channel":
                    item.addProperty("channel_guid", m.group(2));
                    array(answer, "channel_content").add(item);
                    break;
                case "profile":
                    item.addProperty("profile_id", m.group(2));
                    array(answer, "profile_content").add(item);
                    break;
                case "post":
                    item.addProperty("post_id", m.group(2));
                    item.addProperty("post_profile_id", m.group(3));
                    array(answer, "hashtag_content").add(item);
                    break;
                default: {
                    String key = kind.equals("call") ? "call_contact_content" : "chat_contact_content";
                    if (!answer.has(key)) {
                        JsonObject contact = new JsonObject();
                        contact.addProperty("content", text);
                        contact.addProperty("contact_name", m.group(2));
                        contact.add("results", new JsonArray());
                        answer.add(key, contact);
                    }
                    item.addProperty("user_guid", m.group(2));
                    answer.getAsJsonObject(key).getAsJsonArray("results").add(item);
                }
            }
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        if (!object.has(key)) {
            object.add(key, new JsonArray());
        }
        return object.getAsJsonArray(key);
    }

    /**
     * The answer, computed from the prompt: a heading, the prompt quoted with where it was asked, a
     * list of its counts; a code block when it asks for code, a formula when it asks for math.
     */
    private static String reply(String text, String location, boolean support, boolean image) {
        String[] words = text.trim().split("\\s+");
        StringBuilder answer = new StringBuilder();
        if (support) {
            answer.append("# Support ticket ").append(Integer.toHexString(text.hashCode() & 0xffff)).append('\n');
        } else if (image) {
            answer.append("# Image of ").append(text).append('\n');
        } else {
            answer.append("# ").append(words[0]).append('\n');
        }
        answer.append("You asked (").append(location).append("): ").append(text).append('\n');
        answer.append("- words: ").append(words.length).append('\n');
        answer.append("- characters: ").append(text.length());
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("code")) {
            answer.append("\n```java\nString prompt = \"").append(text.replace("\"", "'")).append("\";\n```");
        }
        if (lower.contains("math")) {
            answer.append("\n$$x^{").append(words.length).append("}$$");
        }
        return answer.toString();
    }

    /** The text in pieces of a few words, as a model would stream it. */
    private static List<String> chunks(String text) {
        List<String> chunks = new ArrayList<>();
        Matcher m = Pattern.compile("(\\S+\\s*){1,3}").matcher(text);
        while (m.find()) {
            chunks.add(m.group());
        }
        return chunks;
    }

    private void event(OutputStream out, String name, JsonObject data) throws IOException {
        out.write(("event: " + name + "\ndata: " + gson.toJson(data) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
