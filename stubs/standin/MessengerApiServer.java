// Stand-in for the messenger API server (video on demand, chats, notifications): a small in-memory test double, not the real service.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;


/**
 * An in-memory messenger API server speaking the app's V5 envelope (ApiRequestMessangerRx /
 * MessengerInput, and MessangerInput2 as CoreMainClass and the assistant send it): every call is a
 * POST to the base URL of {"api_version":"5", "auth", "data_enc" = EncryptionHelper.encryptAuth(JSON of
 * {"method", "input", "client", "is_background"}, auth)} or that object in clear as "data". The reply
 * is {"status", "status_det", "data_enc" = encryptAuth(JSON of the result, auth)}, as
 * MessangerOutput.makeDataV5 and MessangerOutput2 read it. An empty auth gets ERROR_ACTION /
 * INVALID_AUTH, an unknown method or an input of the wrong shape ERROR_ACTION / INVALID_INPUT. Any
 * other auth is an account of its own, whose state (wish list, likes, follows, watch positions, …)
 * lives here until stop().
 * <p>
 * Video on demand: a catalog of movies, a series with its episodes, a live channel and their casts,
 * made in the constructor; listings (pages) of rows; a row's items come from getListItems by list_id
 * and are paged by start_id (the id of the first item of the page; next_start_id names the next
 * one). Lists made per account: "banner", "wish_list", "continue_watching", "cast:" + cast id,
 * "search" (start_id is the phrase). Videos are served by GET at base + "videos/" + media id, posters
 * at base + "posters/" + media id + ".png".
 * <p>
 * Chats: a directory of users, a group and two public channels; each auth has its own user ("Saved
 * Messages") and starts with the users and the group as its chats. Messages to a user, channel
 * memberships, the push token and queued notifications (queueNotification, as the messenger's
 * backend adds them; getNotifications hands out those after "state") are kept per auth; a group's
 * or a channel's messages are kept once for the chat, numbered in it, with their author.
 * getMessagesByID answers from the messages the auth sent to a user, or from a group's or
 * channel's messages to any auth.
 * <p>
 * Social screens: uploadAvatar makes uploaded file ids the auth's avatar (kept per auth);
 * rubinoSearchHashTag finds, by prefix, the hashtags of the posts on the social stand-in of the same
 * run (setSocialNetwork), as one backend would.
 * <p>
 * Pointing the app at it: {@code String url = new MessengerApiServer().start(0);} then store url
 * under key "api.url" of the SharedPreferences file "data_center" (DataCenterManager), or set the
 * system property "api.urls".
 */
public class MessengerApiServer extends EnvelopeServer {

    private interface Handler {
        JsonObject handle(Call call);
    }

    /** One decoded request: the account and the method's input. */
    private static class Call {
        String auth;
        Account account;
        JsonObject in;
    }

    /** What one auth has done. */
    private static class Account {
        final Set<String> wishList = new LinkedHashSet<>();
        final Set<String> following = new LinkedHashSet<>();
        final Map<String, String> likes = new HashMap<>();
        /** Media id → seconds watched. */
        final Map<String, Integer> positions = new LinkedHashMap<>();
        /** media_id + "_" + track_id of every impression received. */
        final List<String> impressions = new ArrayList<>();
        int impressionBatches;
    }

    // ---------------------------------------------------------------- video catalog

    private static class Media {
        String id, title, type, seriesId, description;
        int duration;
        boolean premium;
        final List<String[]> casts = new ArrayList<>();
    }

    private static class VodList {
        String id, title, type, showType;
        boolean channel, hideTitle;
        int width, height;
        final List<String> items = new ArrayList<>();
    }

    private static final int PAGE = 6;

    private final Map<String, Handler> methods = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Media> medias = new LinkedHashMap<>();
    private final Map<String, String> castNames = new LinkedHashMap<>();
    /** Listing id → its title and rows. */
    private final Map<String, String> listingTitles = new LinkedHashMap<>();
    private final Map<String, List<String>> listings = new LinkedHashMap<>();
    private final Map<String, VodList> lists = new LinkedHashMap<>();

    public MessengerApiServer() {
        // video on demand
        methods.put("getListing", this::getListing);
        methods.put("getCustomMenuItems", this::getCustomMenuItems);
        methods.put("getListItems", this::getListItems);
        methods.put("getPropertyTypes", this::getPropertyTypes);
        methods.put("addImpressions", this::addImpressions);
        methods.put("getMediaListByIds", this::getMediaListByIds);
        methods.put("getPlayInfo", this::getPlayInfo);
        methods.put("getPlaySuggestedEpisode", this::getPlaySuggestedEpisode);
        methods.put("actionOnMedia", this::actionOnMedia);
        makeCatalog();
        // chats and notifications
        methods.put("getChats", this::getChats);
        methods.put("getAbsObjects", this::getAbsObjects);
        methods.put("getObjectInfo", this::getObjectInfo);
        methods.put("sendMessage", this::sendMessage);
        methods.put("getMessagesByID", this::getMessagesByID);
        methods.put("joinChannelAction", this::joinChannelAction);
        methods.put("registerPushToken", this::registerPushToken);
        methods.put("getNotifications", this::getNotifications);
        makePeers();
        // the social screens' calls: the messenger photo and the hashtag search
        methods.put("uploadAvatar", this::uploadAvatar);
        methods.put("rubinoSearchHashTag", this::rubinoSearchHashTag);
    }

    /** The impressions (media_id + "_" + track_id) an account has sent, in order, and in how many calls. */
    public synchronized List<String> getImpressions(String auth) {
        return new ArrayList<>(accounts.computeIfAbsent(auth, a -> new Account()).impressions);
    }

    public synchronized int getImpressionBatches(String auth) {
        return accounts.computeIfAbsent(auth, a -> new Account()).impressionBatches;
    }

    // ---------------------------------------------------------------- transport

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/videos/")) {
                serveVideo(exchange, path.substring("/videos/".length()));
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/posters/")) {
                servePoster(exchange, path.substring("/posters/".length()).replace(".png", ""));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 200, "application/json", api(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    @Override
    protected JsonObject handle(String auth, JsonObject data) {
        String method = str(data, "method");
        if (!methods.containsKey(method)) {
            throw invalid();
        }
        Call call = new Call();
        call.auth = auth;
        call.account = accounts.computeIfAbsent(auth, a -> new Account());
        call.in = obj(data, "input") != null ? obj(data, "input") : new JsonObject();
        return methods.get(method).handle(call);
    }

    // ---------------------------------------------------------------- video on demand

    private void makeCatalog() {
        String[] casts = {"Ava Stone", "Ben Hale", "Cleo Marsh", "Dan Ortiz", "Eve Lind"};
        for (int i = 0; i < casts.length; i++) {
            castNames.put("c" + (i + 1), casts[i]);
        }
        String[] movies = {"Red Harbor", "Night Train", "Glass River", "Silent Peak", "Paper Moon", "Iron Field",
                "Blue Orchard", "Last Signal", "Wild Coast", "Quiet Hours", "Stone Garden", "Open Sky"};
        for (int i = 0; i < movies.length; i++) {
            Media m = media("m" + (i + 1), movies[i], null, null, 5400 + 60 * i);
            m.premium = i == movies.length - 1;
            m.casts.add(new String[]{"Director", "c" + (1 + i % 2)});
            m.casts.add(new String[]{"Actors", "c" + (3 + i % 3)});
            m.casts.add(new String[]{"Actors", "c" + (1 + (i + 1) % 5)});
        }
        media("s1", "Harbor Tales", "SERIES", null, 0).casts.add(new String[]{"Director", "c1"});
        for (int i = 1; i <= 4; i++) {
            media("s1e" + i, "Harbor Tales " + i, "EPISODE", "s1", 2700).casts.add(new String[]{"Actors", "c3"});
        }
        media("ch1", "News Channel", null, null, 0);

        list("new_movies", "New movies", "Media", "List", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10");
        list("series", "Series", "Media", "List", "s1", "m11");
        list("top_casts", "Casts", "Cast", "List", castNames.keySet().toArray(new String[0]));
        list("categories", "Categories", "LinkItem", "List", "movies", "kids");
        list("channels", "Live", "Media", "List", "ch1").channel = true;
        list("all_movies", "All movies", "Media", "Grid", "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11", "m12");
        list("kids_movies", "For children", "Media", "Grid", "m5", "m7");
        listing("home", "Home", "continue_watching", "new_movies", "series", "top_casts", "categories", "channels");
        listing("movies", "Movies", "all_movies", "top_casts");
        listing("kids", "Kids", "kids_movies");
    }

    private Media media(String id, String title, String type, String seriesId, int duration) {
        Media m = new Media();
        m.id = id;
        m.title = title;
        m.type = type;
        m.seriesId = seriesId;
        m.duration = duration;
        m.description = title + ": a story in " + (duration / 60) + " minutes.";
        medias.put(id, m);
        return m;
    }

    private VodList list(String id, String title, String type, String showType, String... items) {
        VodList l = new VodList();
        l.id = id;
        l.title = title;
        l.type = type;
        l.showType = showType;
        l.width = type.equals("LinkItem") ? 2 : 1;
        l.height = 1;
        l.items.addAll(List.of(items));
        lists.put(id, l);
        return l;
    }

    private void listing(String id, String title, String... rows) {
        listingTitles.put(id, title);
        listings.put(id, List.of(rows));
    }

    private JsonObject listingJson(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("listing_id", id);
        o.addProperty("id_name", id);
        o.addProperty("title", listingTitles.get(id));
        return o;
    }

    private JsonObject linkItemJson(String listingId) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "Listing");
        o.add("listing", listingJson(listingId));
        return o;
    }

    private JsonObject mediaJson(Media m, Account a, String trackId) {
        JsonObject o = new JsonObject();
        o.addProperty("media_id", m.id);
        o.addProperty("track_id", trackId);
        o.addProperty("title", m.title);
        o.addProperty("poster_url", baseUrl + "posters/" + m.id + ".png");
        o.addProperty("short_description", m.description);
        o.addProperty("full_description", m.description + " Starring " + castLine(m) + ".");
        if (m.type != null) {
            o.addProperty("media_type", m.type);
        }
        if (m.seriesId != null) {
            o.addProperty("series_id", m.seriesId);
        }
        o.addProperty("media_duration", m.duration);
        Integer position = a.positions.get(m.id);
        if (position != null) {
            JsonObject status = new JsonObject();
            status.addProperty("progress_position", position);
            o.add("play_status", status);
        }
        Map<String, JsonArray> roles = new LinkedHashMap<>();
        for (String[] cast : m.casts) {
            JsonObject c = new JsonObject();
            c.addProperty("cast_id", cast[1]);
            c.addProperty("cast_name", castNames.get(cast[1]));
            roles.computeIfAbsent(cast[0], r -> new JsonArray()).add(c);
        }
        JsonArray castsData = new JsonArray();
        roles.forEach((role, casts) -> {
            JsonObject r = new JsonObject();
            r.addProperty("role", role);
            r.add("casts", casts);
            castsData.add(r);
        });
        o.add("casts_data", castsData);
        o.addProperty("in_wish_list", a.wishList.contains(m.id));
        o.addProperty("is_following", a.following.contains(m.id));
        o.addProperty("like_status", a.likes.getOrDefault(m.id, "NONE"));
        o.addProperty("is_download_allowed", !m.premium);
        o.addProperty("share_url", baseUrl + "share/" + m.id);
        return o;
    }

    private String castLine(Media m) {
        Set<String> names = new LinkedHashSet<>();
        for (String[] cast : m.casts) {
            names.add(castNames.get(cast[1]));
        }
        return String.join(", ", names);
    }

    private Media mediaOf(String id) {
        Media m = id != null ? medias.get(id) : null;
        if (m == null) {
            throw invalid();
        }
        return m;
    }

    private JsonObject getListing(Call c) {
        List<String> rows = listings.get(str(c.in, "listing_id"));
        if (rows == null) {
            throw invalid();
        }
        JsonArray out = new JsonArray();
        for (String id : rows) {
            VodList l = lists.get(id);
            JsonObject o = new JsonObject();
            o.addProperty("list_id", id);
            o.addProperty("title", l != null ? l.title : "Continue watching");
            o.addProperty("type", l != null ? l.type : "Media");
            o.addProperty("show_type", l != null ? l.showType : "List");
            o.addProperty("is_channel", l != null && l.channel);
            o.addProperty("hide_title", l != null && l.hideTitle);
            o.addProperty("width", l != null ? l.width : 1);
            o.addProperty("height", l != null ? l.height : 1);
            out.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("lists", out);
        return result;
    }

    private JsonObject getCustomMenuItems(Call c) {
        JsonArray items = new JsonArray();
        for (String id : listings.keySet()) {
            items.add(linkItemJson(id));
        }
        JsonObject result = new JsonObject();
        result.add("link_items", items);
        return result;
    }

    /** The ids of a list's items for this account, in order. */
    private List<String> listItemIds(String listId, Account a, String phrase) {
        if (listId.equals("banner")) {
            return List.of("m1", "s1", "m3");
        } else if (listId.equals("wish_list")) {
            return new ArrayList<>(a.wishList);
        } else if (listId.equals("continue_watching")) {
            // the videos the account has started, the latest first
            List<String> ids = new ArrayList<>(a.positions.keySet());
            Collections.reverse(ids);
            return ids;
        } else if (listId.startsWith("cast:")) {
            List<String> ids = new ArrayList<>();
            for (Media m : medias.values()) {
                for (String[] cast : m.casts) {
                    if (cast[1].equals(listId.substring(5)) && !ids.contains(m.id)) {
                        ids.add(m.id);
                    }
                }
            }
            return ids;
        } else if (listId.equals("search")) {
            List<String> ids = new ArrayList<>();
            for (Media m : medias.values()) {
                if (phrase != null && m.title.toLowerCase(Locale.ROOT).contains(phrase.toLowerCase(Locale.ROOT))) {
                    ids.add(m.id);
                }
            }
            return ids;
        }
        VodList l = lists.get(listId);
        if (l == null) {
            throw invalid();
        }
        return l.items;
    }

    private JsonObject getListItems(Call c) {
        String listId = str(c.in, "list_id");
        String startId = str(c.in, "start_id");
        if (listId == null) {
            throw invalid();
        }
        boolean search = listId.equals("search");
        List<String> ids = listItemIds(listId, c.account, startId);
        int from = 0;
        if (!search && startId != null) {
            from = ids.indexOf(startId);
            if (from < 0) {
                throw invalid();
            }
        }
        int to = Math.min(ids.size(), from + PAGE);
        String type = str(c.in, "type");
        JsonArray items = new JsonArray();
        for (String id : ids.subList(from, to)) {
            if ("Cast".equals(type)) {
                JsonObject cast = new JsonObject();
                cast.addProperty("cast_id", id);
                cast.addProperty("cast_name", castNames.get(id));
                items.add(cast);
            } else if ("LinkItem".equals(type)) {
                items.add(linkItemJson(id));
            } else {
                items.add(mediaJson(mediaOf(id), c.account, listId));
            }
        }
        JsonObject result = new JsonObject();
        result.add("Cast".equals(type) ? "casts" : "LinkItem".equals(type) ? "link_items" : "medias", items);
        result.addProperty("has_continue", to < ids.size());
        if (to < ids.size()) {
            result.addProperty("next_start_id", ids.get(to));
        }
        return result;
    }

    private JsonObject getPropertyTypes(Call c) {
        Set<String> roles = new LinkedHashSet<>();
        for (Media m : medias.values()) {
            for (String[] cast : m.casts) {
                roles.add(cast[0]);
            }
        }
        JsonArray types = new JsonArray();
        for (String role : roles) {
            JsonObject o = new JsonObject();
            o.addProperty("name", role);
            types.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("property_types", types);
        return result;
    }

    private JsonObject addImpressions(Call c) {
        JsonArray list = c.in.getAsJsonArray("impression_data_list");
        for (JsonElement e : list) {
            JsonObject o = e.getAsJsonObject();
            c.account.impressions.add(str(o, "media_id") + "_" + str(o, "track_id"));
        }
        c.account.impressionBatches++;
        return new JsonObject();
    }

    private JsonObject getMediaListByIds(Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement id : c.in.getAsJsonArray("media_ids")) {
            Media m = medias.get(id.getAsString());
            if (m != null) {
                out.add(mediaJson(m, c.account, null));
            }
        }
        JsonObject result = new JsonObject();
        result.add("media", out);
        return result;
    }

    private JsonObject getPlayInfo(Call c) {
        Media m = mediaOf(str(c.in, "media_id"));
        if (!"Main".equals(str(c.in, "type")) || "SERIES".equals(m.type)) {
            throw invalid();
        }
        JsonObject result = new JsonObject();
        result.add("media", mediaJson(m, c.account, str(c.in, "track_id")));
        result.addProperty("session_id", c.auth.hashCode() + "_" + m.id + "_" + System.nanoTime());
        boolean access = !m.premium;
        result.addProperty("has_access", access);
        if (!access) {
            result.addProperty("not_access_message_text", m.title + " needs a subscription.");
            return result;
        }
        c.account.positions.putIfAbsent(m.id, 0);
        result.addProperty("start_play_time", c.account.positions.get(m.id));
        JsonObject playData = new JsonObject();
        playData.addProperty("url", baseUrl + "videos/" + m.id + ".mp4");
        result.add("play_data", playData);
        result.addProperty("buffer_time", 10);
        result.addProperty("disallow_screen_capture", m.seriesId != null);
        JsonArray ads = new JsonArray();
        if (m.duration > 0) {
            // a commercial before the video (skippable after 5 s) and one in its middle (not skippable)
            ads.add(ad(m.id + "_pre", 0, true, 5));
            ads.add(ad(m.id + "_mid", m.duration / 2, false, null));
        }
        result.add("play_commercial_ads", ads);
        JsonArray skips = new JsonArray();
        JsonArray messages = new JsonArray();
        if (m.seriesId != null) {
            JsonObject intro = new JsonObject();
            intro.addProperty("title", "Skip intro");
            intro.addProperty("start_time", 10);
            intro.addProperty("end_time", 70);
            skips.add(intro);
            List<String> episodes = episodesOf(m.seriesId);
            int next = episodes.indexOf(m.id) + 1;
            if (next < episodes.size()) {
                JsonObject suggestion = new JsonObject();
                suggestion.add("media", mediaJson(medias.get(episodes.get(next)), c.account, str(c.in, "track_id")));
                suggestion.addProperty("show_time", m.duration - 60);
                result.add("play_suggestion", suggestion);
            }
        }
        JsonObject message = new JsonObject();
        message.addProperty("text", "Now playing: " + m.title);
        message.addProperty("start_time", 0);
        message.addProperty("end_time", 5);
        messages.add(message);
        result.add("play_skips", skips);
        result.add("play_messages", messages);
        JsonArray subtitles = new JsonArray();
        JsonObject subtitle = new JsonObject();
        subtitle.addProperty("url", baseUrl + "videos/" + m.id + ".en.vtt");
        subtitle.addProperty("language", "en");
        subtitle.addProperty("title", "English");
        subtitles.add(subtitle);
        result.add("subtitles", subtitles);
        return result;
    }

    private JsonObject ad(String id, int start, boolean canSkip, Integer skipTime) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("title", "Commercial");
        o.addProperty("start_time", start);
        o.addProperty("can_skip", canSkip);
        if (skipTime != null) {
            o.addProperty("skip_time", skipTime);
        }
        o.addProperty("video_ads_url", baseUrl + "videos/" + id + ".mp4");
        return o;
    }

    private List<String> episodesOf(String seriesId) {
        List<String> ids = new ArrayList<>();
        for (Media m : medias.values()) {
            if (seriesId.equals(m.seriesId)) {
                ids.add(m.id);
            }
        }
        return ids;
    }

    private JsonObject getPlaySuggestedEpisode(Call c) {
        Media series = mediaOf(str(c.in, "series_id"));
        JsonArray out = new JsonArray();
        for (String id : episodesOf(series.id)) {
            out.add(mediaJson(medias.get(id), c.account, series.id));
        }
        JsonObject result = new JsonObject();
        result.add("episodes", out);
        return result;
    }

    private JsonObject actionOnMedia(Call c) {
        Media m = mediaOf(str(c.in, "media_id"));
        Account a = c.account;
        switch (str(c.in, "action")) {
            case "Liked":
            case "Disliked":
                a.likes.put(m.id, str(c.in, "action"));
                break;
            case "UndoLikeOrDislike":
                a.likes.remove(m.id);
                break;
            case "AddWishList":
                a.wishList.add(m.id);
                break;
            case "RemoveWishList":
                a.wishList.remove(m.id);
                break;
            case "Follow":
                a.following.add(m.id);
                break;
            case "UnFollow":
                a.following.remove(m.id);
                break;
            default:
                throw invalid();
        }
        return new JsonObject();
    }

    /** Serves a few bytes for a video URL it handed out (the host decodes no video). */
    private void serveVideo(HttpExchange exchange, String name) throws IOException {
        String id = name.replaceAll("\\..*$", "").replaceAll("_(pre|mid)$", "");
        if (!medias.containsKey(id)) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        reply(exchange, 200, name.endsWith(".vtt") ? "text/vtt" : "video/mp4", ("video " + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A poster: one solid colour, made from the media id. */
    private void servePoster(HttpExchange exchange, String id) throws IOException {
        if (!medias.containsKey(id)) {
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        BufferedImage image = new BufferedImage(20, 28, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x404040 | (id.hashCode() & 0x7f7f7f)));
        g.fillRect(0, 0, 20, 28);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    // ---------------------------------------------------------------- chats and notifications

    /** A user, group or channel of the messenger; groups and channels know their members (auths) and keep their messages. */
    private static class Peer {
        String guid, type, title, username, phone;
        final Set<String> members = new LinkedHashSet<>();
        final List<JsonObject> messages = new ArrayList<>();
    }

    /** What one auth keeps of its chats: its own user, its chats (newest first), sent messages, push token, notifications. */
    private static class ChatAccount {
        String userGuid;
        final List<String> chats = new ArrayList<>();
        final Map<String, List<JsonObject>> messages = new LinkedHashMap<>();
        String pushToken;
        final List<JsonObject> notifications = new ArrayList<>();
    }

    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private final Map<String, ChatAccount> chatAccounts = new HashMap<>();

    private void makePeers() {
        peer("u1", "User", "Mina Rahimi", "mina", "989120000001");
        peer("u2", "User", "Omid Sadeghi", "omid", "989120000002");
        peer("u3", "User", "Lale Ahmadi", null, "989120000003");
        peer("g1", "Group", "Family", null, null);
        peer("c1", "Channel", "City News", "city_news", null);
        peer("c2", "Channel", "Weekend Recipes", "weekend_recipes", null);
    }

    private Peer peer(String guid, String type, String title, String username, String phone) {
        Peer p = new Peer();
        p.guid = guid;
        p.type = type;
        p.title = title;
        p.username = username;
        p.phone = phone;
        peers.put(guid, p);
        return p;
    }

    /** A new auth gets its own user and starts with the users and the group as chats. */
    private ChatAccount chatAccount(String auth) {
        ChatAccount a = chatAccounts.get(auth);
        if (a == null) {
            a = new ChatAccount();
            a.userGuid = "me" + (chatAccounts.size() + 1);
            peer(a.userGuid, "User", "Saved Messages", null, null);
            a.chats.add(a.userGuid);
            for (Peer p : new ArrayList<>(peers.values())) {
                if (p.guid.startsWith("u") || p.type.equals("Group")) {
                    a.chats.add(p.guid);
                    p.members.add(auth);
                }
            }
            chatAccounts.put(auth, a);
        }
        return a;
    }

    private Peer peerOf(String guid) {
        Peer p = guid == null ? null : peers.get(guid);
        if (p == null) {
            throw invalid();
        }
        return p;
    }

    private JsonObject absJson(Peer p) {
        JsonObject o = new JsonObject();
        o.addProperty("object_guid", p.guid);
        o.addProperty("type", p.type);
        o.addProperty("title", p.title);
        return o;
    }

    private JsonObject infoJson(Peer p, String auth) {
        JsonObject o = new JsonObject();
        if (p.type.equals("User")) {
            JsonObject u = new JsonObject();
            u.addProperty("user_guid", p.guid);
            String[] names = p.title.split(" ", 2);
            u.addProperty("first_name", names[0]);
            u.addProperty("last_name", names.length > 1 ? names[1] : "");
            u.addProperty("username", p.username);
            u.addProperty("phone", p.phone);
            o.add("userInfo", u);
        } else {
            JsonObject c = new JsonObject();
            c.addProperty("channel_guid", p.guid);
            c.addProperty("title", p.title);
            c.addProperty("username", p.username);
            c.addProperty("count_members", p.members.size());
            c.addProperty("is_member", p.members.contains(auth));
            o.add("channelInfo", c);
        }
        return o;
    }

    private JsonObject getChats(Call c) {
        ChatAccount a = chatAccount(c.auth);
        JsonArray abs = new JsonArray();
        JsonArray infos = new JsonArray();
        for (String guid : a.chats) {
            abs.add(absJson(peers.get(guid)));
            infos.add(infoJson(peers.get(guid), c.auth));
        }
        JsonObject out = new JsonObject();
        out.add("abs_objects", abs);
        out.add("object_infos", infos);
        out.addProperty("user_guid", a.userGuid);
        return out;
    }

    private JsonObject getAbsObjects(Call c) {
        chatAccount(c.auth);
        JsonArray abs = new JsonArray();
        for (JsonElement guid : c.in.getAsJsonArray("objects_guids")) {
            Peer p = peers.get(guid.getAsString());
            if (p != null) {
                abs.add(absJson(p));
            }
        }
        JsonObject out = new JsonObject();
        out.add("abs_objects", abs);
        return out;
    }

    private JsonObject getObjectInfo(Call c) {
        chatAccount(c.auth);
        Peer p = peerOf(str(c.in, "object_guid"));
        JsonObject out = new JsonObject();
        out.add("object_info", infoJson(p, c.auth));
        out.add("abs_object", absJson(p));
        return out;
    }

    /** A message goes to a user, or to a group or channel the auth is a member of; the chat moves to the top. */
    private JsonObject sendMessage(Call c) {
        ChatAccount a = chatAccount(c.auth);
        Peer p = peerOf(str(c.in, "object_guid"));
        if (!p.type.equals("User") && !p.members.contains(c.auth)) {
            throw new ApiError("ERROR_ACTION", "INVALID_INPUT");
        }
        JsonObject message = new JsonObject();
        List<JsonObject> list = messagesOf(a, p);
        message.addProperty("message_id", list.size() + 1);
        message.addProperty("rnd", c.in.get("rnd").getAsLong());
        for (String key : new String[]{"text", "rubino_post", "rubino_story"}) {
            if (c.in.has(key)) {
                message.add(key, c.in.get(key));
            }
        }
        if (message.size() == 2) {
            throw invalid();
        }
        if (!p.type.equals("User")) {
            message.addProperty("author_object_guid", a.userGuid);
        }
        list.add(message);
        a.chats.remove(p.guid);
        a.chats.add(a.chats.isEmpty() || !a.chats.get(0).equals(a.userGuid) ? 0 : 1, p.guid);
        JsonObject out = new JsonObject();
        out.addProperty("object_guid", p.guid);
        out.add("message", message);
        return out;
    }

    /** A user's chat is kept per auth (what it sent there), a group's or channel's once for the chat. */
    private List<JsonObject> messagesOf(ChatAccount a, Peer p) {
        return p.type.equals("User") ? a.messages.computeIfAbsent(p.guid, g -> new ArrayList<>()) : p.messages;
    }

    /** The messages of a chat whose ids are asked for. */
    private JsonObject getMessagesByID(Call c) {
        ChatAccount a = chatAccount(c.auth);
        Peer p = peerOf(str(c.in, "object_guid"));
        JsonArray messages = new JsonArray();
        for (JsonObject m : messagesOf(a, p)) {
            if (c.in.getAsJsonArray("message_ids").contains(m.get("message_id"))) {
                messages.add(m);
            }
        }
        JsonObject out = new JsonObject();
        out.add("messages", messages);
        return out;
    }

    private JsonObject joinChannelAction(Call c) {
        ChatAccount a = chatAccount(c.auth);
        Peer p = peerOf(str(c.in, "channel_guid"));
        if (p.type.equals("User")) {
            throw invalid();
        }
        switch (str(c.in, "action")) {
            case "Join":
                p.members.add(c.auth);
                if (!a.chats.contains(p.guid)) {
                    a.chats.add(a.chats.isEmpty() ? 0 : 1, p.guid);
                }
                break;
            case "Leave":
                p.members.remove(c.auth);
                a.chats.remove(p.guid);
                break;
            default:
                throw invalid();
        }
        JsonObject out = new JsonObject();
        out.add("object_info", infoJson(p, c.auth));
        return out;
    }

    private JsonObject registerPushToken(Call c) {
        String token = str(c.in, "token");
        if (token == null || token.isEmpty()) {
            throw invalid();
        }
        chatAccount(c.auth).pushToken = token;
        return new JsonObject();
    }

    /**
     * The notifications queued for the auth after state (the count already delivered); new_state is
     * the count now, next_call_time (seconds) is shorter while notifications keep coming.
     */
    private JsonObject getNotifications(Call c) {
        ChatAccount a = chatAccount(c.auth);
        String state = str(c.in, "state");
        int from = state == null ? 0 : Integer.parseInt(state);
        JsonArray list = new JsonArray();
        for (int i = Math.min(from, a.notifications.size()); i < a.notifications.size(); i++) {
            list.add(a.notifications.get(i));
        }
        JsonObject out = new JsonObject();
        out.add("notifications", list);
        out.addProperty("next_call_time", list.size() > 0 ? 900 : 3600);
        out.addProperty("new_state", String.valueOf(a.notifications.size()));
        return out;
    }

    /** Queues a notification for the auth (what the messenger's backend does when something happens to the account). */
    public synchronized void queueNotification(String auth, String title, String text) {
        ChatAccount a = chatAccount(auth);
        JsonObject n = new JsonObject();
        n.addProperty("notification_id", "n" + (a.notifications.size() + 1));
        n.addProperty("title", title);
        n.addProperty("text", text);
        a.notifications.add(n);
    }

    /** The push token the auth registered, or null. */
    public synchronized String getPushToken(String auth) {
        ChatAccount a = chatAccounts.get(auth);
        return a == null ? null : a.pushToken;
    }

    /** The messages the auth sent to a chat, as JSON text each. */
    public synchronized List<String> getSentMessages(String auth, String objectGuid) {
        List<String> texts = new ArrayList<>();
        ChatAccount a = chatAccounts.get(auth);
        Peer p = peers.get(objectGuid);
        if (a != null && p != null) {
            for (JsonObject m : messagesOf(a, p)) {
                if (p.type.equals("User") || a.userGuid.equals(str(m, "author_object_guid"))) {
                    texts.add(gson.toJson(m));
                }
            }
        }
        return texts;
    }

    // ---------------------------------------------------------------- profile photo and hashtags

    /** Auth → the avatars it set, the newest last. */
    private final Map<String, List<JsonObject>> avatars = new HashMap<>();
    /** The social stand-in whose posts' hashtags are searched; none, no hashtags. */
    private SocialApiServer socialNetwork;
    private long lastAvatarId;

    /**
     * Makes the uploaded files (main_file_id and thumbnail_file_id, or video_file_id) the auth's new
     * avatar, with a new avatar_id.
     */
    private JsonObject uploadAvatar(Call c) {
        String main = str(c.in, "main_file_id");
        String video = str(c.in, "video_file_id");
        if (main == null && video == null) {
            throw invalid();
        }
        JsonObject avatar = new JsonObject();
        avatar.addProperty("avatar_id", String.valueOf(++lastAvatarId));
        if (main != null) {
            JsonObject file = new JsonObject();
            file.addProperty("file_id", main);
            avatar.add("main", file);
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("file_id", str(c.in, "thumbnail_file_id") != null ? str(c.in, "thumbnail_file_id") : main);
            avatar.add("thumbnail", thumbnail);
        }
        if (video != null) {
            JsonObject file = new JsonObject();
            file.addProperty("file_id", video);
            avatar.add("video", file);
        }
        avatars.computeIfAbsent(c.auth, a -> new ArrayList<>()).add(avatar);
        JsonObject out = new JsonObject();
        out.add("avatar", avatar);
        return out;
    }

    /** The social network's hashtags that start with content (without '#'), most used first, at most limit. */
    private JsonObject rubinoSearchHashTag(Call c) {
        String content = str(c.in, "content");
        if (content == null || content.isEmpty()) {
            throw invalid();
        }
        String prefix = content.toLowerCase(Locale.ROOT);
        List<Map.Entry<String, Integer>> found = new ArrayList<>();
        Map<String, Integer> hashtagCounts = socialNetwork != null ? socialNetwork.getHashtagCounts() : Map.of();
        for (Map.Entry<String, Integer> e : hashtagCounts.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                found.add(e);
            }
        }
        found.sort((a, b) -> b.getValue() - a.getValue());
        int limit = c.in.has("limit") ? c.in.get("limit").getAsInt() : found.size();
        JsonArray tags = new JsonArray();
        for (Map.Entry<String, Integer> e : found.subList(0, Math.min(Math.max(limit, 0), found.size()))) {
            JsonObject tag = new JsonObject();
            tag.addProperty("content", e.getKey());
            tag.addProperty("post_count", e.getValue());
            tags.add(tag);
        }
        JsonObject out = new JsonObject();
        out.add("hash_tags", tags);
        return out;
    }

    /** The social stand-in of the same run, whose posts the hashtag search reads. */
    public synchronized void setSocialNetwork(SocialApiServer socialNetwork) {
        this.socialNetwork = socialNetwork;
    }

    /** The main file id of the auth's current avatar, or null. */
    public synchronized String getAvatarFileId(String auth) {
        List<JsonObject> list = avatars.get(auth);
        JsonObject main = list == null || list.isEmpty() ? null : obj(list.get(list.size() - 1), "main");
        return str(main, "file_id");
    }

    // ---------------------------------------------------------------- helpers
}
