// Stand-in for the social (Rubino) API server: a small in-memory test double, not the real service.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * An in-memory social API server speaking the app's envelope (ApiRequestRubinoRx / RubinoBaseInput):
 * every call is a POST of {"auth", "data_enc" = EncryptionHelper.encryptAuth(JSON of DataV5, auth)}
 * (or a plain "data" object) to the base URL; DataV5 names the "method", its "input" and the acting
 * "profile_id". The reply is {"status", "status_det", "data_enc" = encryptAuth(JSON of the result, auth)}
 * as MessangerOutput.makeDataV5 reads it. An empty auth gets ERROR_ACTION / INVALID_AUTH; any other
 * auth is an account of its own, whose profiles, follows, posts, comments, stories and settings live
 * here until stop(). Until the account has created a profile, methods that act as a profile answer
 * ERROR_ACTION / USERNAME_NOT_EXIST (the app then opens its username screen); bad ids or inputs get
 * ERROR_ACTION / INVALID_INPUT.
 * <p>
 * Files: the requestSendFile method hands out upload_url = base + "upload"; POSTs of raw bytes there
 * with the headers auth, file-id, hash-file-request, part-number, total-part are kept, and the last
 * part is answered (in clear) with {"data":{"hash_file_receive"}}. Stored files are served by GET at
 * base + "files/" + file_id.
 * <p>
 * Pointing the app at it: {@code String url = new SocialApiServer().start(0);} then
 * {@code System.setProperty("rubino.url", url)} before syviRel.utilites.AppFavorUtils is first loaded
 * (it reads the property once), or assign {@code AppFavorUtils.rubinoUrlNew = url} afterwards; either
 * way before the first ApiRequestRubinoRx is built (its Retrofit clients take it as base URL). The
 * account's auth is whatever AppPreferences.getAuth() holds (any non-empty string). The acting profile
 * is DataV5.profile_id when the account owns it or is its accepted admin, else the account's first one.
 */
public class SocialApiServer extends EnvelopeServer {

    private interface Handler {
        JsonObject handle(Call call);
    }

    /** One decoded request: the account, its acting profile (null before one exists) and the input. */
    private static class Call {
        String auth;
        Account account;
        Profile me;
        JsonObject in;
    }

    private static class Account {
        final List<String> profileIds = new ArrayList<>();
    }

    private static class Profile {
        String id, auth, username, name, bio;
        String status = "Public";
        String type = "Personal";
        JsonArray contacts = new JsonArray();
        String avatarUrl, thumbnailUrl;
        final Set<String> followers = new LinkedHashSet<>();
        final Set<String> following = new LinkedHashSet<>();
        final Set<String> requests = new LinkedHashSet<>();
        final Set<String> blocked = new LinkedHashSet<>();
        final Set<String> closeFriends = new LinkedHashSet<>();
        final JsonObject settings = new JsonObject();
        /** Admin profile id → {access_list, status: Waiting/Accepted}. */
        final Map<String, JsonObject> admins = new LinkedHashMap<>();
        boolean receiverAccepted;
    }

    private static class Post {
        String id, ownerId, caption, type, shareToken, locationId;
        long date;
        int width, height, views, shares;
        JsonArray files;
        JsonObject settings;
        boolean deleted;
        final Set<String> likes = new LinkedHashSet<>();
        final Set<String> bookmarks = new LinkedHashSet<>();
        /** Profiles that marked the post "not interested" or reported it: it is hidden from their lists. */
        final Set<String> hiddenFor = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
        /** Collaborator profile id → Waiting/Accepted. */
        final Map<String, String> collaborators = new LinkedHashMap<>();
    }

    private static class Comment {
        String id, postId, parentId, authorId, content;
        long date;
        boolean pinned, hidden;
        final Set<String> likes = new LinkedHashSet<>();
        /** Profiles that reported the comment: it is left out of their comment lists. */
        final Set<String> reportedBy = new LinkedHashSet<>();
    }

    private static class Story {
        String id, ownerId, type;
        long date;
        JsonObject pictureFile, videoFile, settings;
        JsonArray widgets;
        float ratio;
        boolean closeFriends, deleted;
        final Set<String> viewers = new LinkedHashSet<>();
    }

    private static class StoredFile {
        String id, auth, hashRequest, hashReceive, mime;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    }

    private static final long STORY_LIFETIME = 24 * 3600;
    private static final int PAGE = 20;
    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");

    private final Map<String, Handler> methods = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, Story> stories = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    /** Places posts can be tagged with (RubinoLocationObject JSON), by id; added with addLocation. */
    private final Map<String, JsonObject> locations = new LinkedHashMap<>();
    private final Map<String, Integer> telemetry = new HashMap<>();
    private final List<JsonObject> clientMetrics = new ArrayList<>();
    private long nextId = 1;

    public SocialApiServer() {
        methods.put("getMyProfileList", this::getMyProfileList);
        methods.put("createProfile", this::createProfile);
        methods.put("updateProfile", this::updateProfile);
        methods.put("removeProfile", this::removeProfile);
        methods.put("getProfileInfo", this::getProfileInfo);
        methods.put("getProfileByUsername", this::getProfileByUsername);
        methods.put("searchProfile", this::searchProfile);
        methods.put("profileAction", this::profileAction);
        methods.put("getProfileFollowers", this::getProfileFollowers);
        methods.put("getBlockedProfiles", c -> page(profileList(c.me.blocked, c.me), c.in, "profiles"));
        methods.put("closeFriendAction", this::closeFriendAction);
        methods.put("getMyCloseFriends", c -> page(profileList(c.me.closeFriends, c.me), c.in, "profiles"));
        methods.put("getProfileSetting", c -> settingsOutput(c.me));
        methods.put("setProfileSetting", this::setProfileSetting);
        methods.put("settingMessageOwnerAction", this::settingMessageOwnerAction);
        methods.put("getProfileAdmins", this::getProfileAdmins);
        methods.put("setProfileAdmin", this::setProfileAdmin);
        methods.put("profileAdminAction", this::profileAdminAction);
        methods.put("getSettingAdminPermissions", this::getSettingAdminPermissions);
        methods.put("getSuggestedProfiles", this::getSuggestedProfiles);
        methods.put("requestSendFile", this::requestSendFile);
        methods.put("addPost", this::addPost);
        methods.put("updatePost", this::updatePost);
        methods.put("postAction", this::postAction);
        methods.put("getProfilePosts", this::getProfilePosts);
        methods.put("getPostsByIds", this::getPostsByIds);
        methods.put("getFeedData", this::getFeedData);
        methods.put("getExplorePosts", this::getExplorePosts);
        methods.put("getBookmarkedPosts", this::getBookmarkedPosts);
        methods.put("getShareLink", this::getShareLink);
        methods.put("getPostByShareLink", this::getPostByShareLink);
        methods.put("addPostView", this::addPostView);
        methods.put("updatePostShareCount", this::updatePostShareCount);
        methods.put("postCollaboratorAction", this::postCollaboratorAction);
        methods.put("searchPost", this::searchPost);
        methods.put("getRelatedPosts", this::getRelatedPosts);
        methods.put("searchHashTag", this::searchHashTag);
        methods.put("getExplorePostTopics", this::getExplorePostTopics);
        methods.put("getPostLikes", c -> page(profileList(post(c, c.in).likes, c.me), c.in, "profiles"));
        methods.put("getPostComments", this::getPostComments);
        methods.put("addPostComment", this::addPostComment);
        methods.put("postCommentAction", this::postCommentAction);
        methods.put("getPostCommentLikes", c -> page(profileList(comment(c).likes, c.me), c.in, "profiles"));
        methods.put("addStory", this::addStory);
        methods.put("getStories", this::getStories);
        methods.put("getStoryFeed", this::getStoryFeed);
        methods.put("addViewStory", this::addViewStory);
        methods.put("getStoryViewers", this::getStoryViewers);
        methods.put("getArchivedMyStories", this::getArchivedMyStories);
        methods.put("deleteStory", this::deleteStory);
        methods.put("getEvents", this::getEvents);
        methods.put("searchLocation", this::searchLocation);
        for (String m : new String[]{"addImpressionIds", "addUsageTime", "trackClientMetrics",
                "setProfileFeedback"}) {
            methods.put(m, c -> {
                telemetry.merge(m, 1, Integer::sum);
                if (m.equals("trackClientMetrics")) {
                    c.in.getAsJsonArray("metrics").forEach(metric -> clientMetrics.add(metric.getAsJsonObject()));
                }
                return new JsonObject();
            });
        }
        methods.put("viewFeedData", this::viewFeedData);
        methods.put("setPostFeedback", this::setPostFeedback);
        // stories, reels, metrics and search
        methods.put("getMetricsConfig", c -> metricsConfig.deepCopy());
        methods.put("reportRecord", this::reportRecord);
    }

    /** How many times a fire-and-forget method (impressions, usage time, reports, …) was called. */
    public synchronized int getCallCount(String method) {
        return telemetry.getOrDefault(method, 0);
    }

    /** The client metrics received of the type (LoadingFile, UploadingFile), oldest first. */
    public synchronized List<JsonObject> getClientMetrics(String type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject metric : clientMetrics) {
            if (type.equals(str(metric, "type"))) {
                list.add(metric);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- transport

    @Override
    protected void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/files/")) {
                serveFile(exchange, path.substring("/files/".length()));
            } else if (path.equals("/upload")) {
                reply(exchange, 200, "application/json", upload(exchange, body).getBytes(StandardCharsets.UTF_8));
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
        String actingId = str(data, "profile_id");
        if (actingId == null || !(call.account.profileIds.contains(actingId) || managedBy(profiles.get(actingId), auth))) {
            actingId = call.account.profileIds.isEmpty() ? null : call.account.profileIds.get(0);
        }
        call.me = actingId != null ? profiles.get(actingId) : null;
        if (call.me == null && !method.equals("getMyProfileList") && !method.equals("createProfile")
                && !method.equals("getProfileByUsername") && !method.equals("requestSendFile")) {
            // the account has no profile (no username) yet: the app answers by opening its username screen
            throw new ApiError("ERROR_ACTION", "USERNAME_NOT_EXIST");
        }
        return methods.get(method).handle(call);
    }

    // ---------------------------------------------------------------- admins and message owner

    /** True when an accepted admin of p is a profile of the account auth. */
    private boolean managedBy(Profile p, String auth) {
        if (p == null || p.auth.equals(auth)) {
            return false;
        }
        for (Map.Entry<String, JsonObject> e : p.admins.entrySet()) {
            Profile admin = profiles.get(e.getKey());
            if (admin != null && admin.auth.equals(auth) && "Accepted".equals(str(e.getValue(), "status"))) {
                return true;
            }
        }
        return false;
    }

    private JsonObject adminJson(Profile p, JsonObject grant, Profile viewer) {
        JsonObject o = new JsonObject();
        o.add("profile", profileJson(p, viewer));
        o.add("access_list", grant.get("access_list").deepCopy());
        o.add("status", grant.get("status"));
        return o;
    }

    private JsonObject getProfileAdmins(Call c) {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, JsonObject> e : c.me.admins.entrySet()) {
            list.add(adminJson(profiles.get(e.getKey()), e.getValue(), c.me));
        }
        JsonObject out = new JsonObject();
        out.add("admins", list);
        return out;
    }

    private JsonObject setProfileAdmin(Call c) {
        Profile target = profiles.get(str(c.in, "target_profile_id"));
        if (target == null || target.auth.equals(c.me.auth) || !c.me.auth.equals(c.auth)) {
            throw invalid();
        }
        JsonObject grant;
        if ("Unset".equals(str(c.in, "action"))) {
            grant = c.me.admins.remove(target.id);
            if (grant == null) {
                throw invalid();
            }
        } else {
            grant = c.me.admins.computeIfAbsent(target.id, id -> {
                JsonObject g = new JsonObject();
                g.addProperty("status", "Waiting");
                return g;
            });
            JsonElement access = c.in.get("access_list");
            grant.add("access_list", access != null && access.isJsonArray() ? access.deepCopy() : new JsonArray());
        }
        JsonObject out = new JsonObject();
        out.add("admin", adminJson(target, grant, c.me));
        return out;
    }

    /** The admin answers (Accept/Deny/Remove) the grant of target; or target's owner removes admin target. */
    private JsonObject profileAdminAction(Call c) {
        Profile target = profiles.get(str(c.in, "target_profile_id"));
        String action = String.valueOf(str(c.in, "action"));
        if (target == null) {
            throw invalid();
        }
        JsonObject out = new JsonObject();
        JsonObject grant = target.admins.get(c.me.id);
        if (grant != null) {
            if (action.equals("Accept")) {
                grant.addProperty("status", "Accepted");
            } else if (action.equals("Deny") || action.equals("Remove")) {
                target.admins.remove(c.me.id);
            } else {
                throw invalid();
            }
            out.add("admin", adminJson(target, grant, c.me));
        } else if (action.equals("Remove") && c.me.admins.containsKey(target.id)) {
            out.add("admin", adminJson(target, c.me.admins.remove(target.id), c.me));
        } else {
            throw invalid();
        }
        return out;
    }

    private JsonObject getSettingAdminPermissions(Call c) {
        JsonArray permissions = new JsonArray();
        for (String p : new String[]{"ManagePost", "SocialActivityOnPost", "SocialActivityOnProfile", "ManageComment",
                "ManageStory", "ManageSetting", "UpdateProfile", "ChangeProfileType", "ManageLive", "AddAdmin"}) {
            permissions.add(p);
        }
        JsonObject out = new JsonObject();
        out.add("permissions", permissions);
        return out;
    }

    /** The chosen message receiver (me) answers the owner target: Accept, Deny or Remove. */
    private JsonObject settingMessageOwnerAction(Call c) {
        Profile owner = profiles.get(str(c.in, "target_profile_id"));
        String action = String.valueOf(str(c.in, "action"));
        if (owner == null || !c.me.id.equals(str(owner.settings, "message_receiver_profile_id"))) {
            throw invalid();
        }
        if (action.equals("Accept")) {
            owner.receiverAccepted = true;
        } else if (action.equals("Deny") || action.equals("Remove")) {
            owner.settings.remove("message_receiver_profile_id");
            owner.receiverAccepted = false;
        } else {
            throw invalid();
        }
        JsonObject out = new JsonObject();
        // after Deny or Remove the owner has no receiver any more, so there is no message profile
        if (action.equals("Accept")) {
            JsonObject messageProfile = new JsonObject();
            messageProfile.add("profile", profileJson(owner, c.me));
            messageProfile.addProperty("status", "Accepted");
            out.add("message_profile", messageProfile);
        }
        return out;
    }

    /** Profiles followed by those I follow (or, for usage_data.target_profile_id, by that profile), not yet followed by me. */
    private JsonObject getSuggestedProfiles(Call c) {
        Profile target = profiles.get(str(obj(c.in, "usage_data"), "target_profile_id"));
        List<String> via = new ArrayList<>(target != null ? List.of(target.id) : c.me.following);
        Map<String, String> suggested = new LinkedHashMap<>();
        for (String viaId : via) {
            for (String id : profiles.get(viaId).following) {
                Profile p = profiles.get(id);
                if (p != c.me && !c.me.following.contains(id) && !p.blocked.contains(c.me.id) && !c.me.blocked.contains(id)) {
                    suggested.putIfAbsent(id, viaId);
                }
            }
        }
        List<JsonElement> list = new ArrayList<>();
        for (Map.Entry<String, String> e : suggested.entrySet()) {
            JsonObject reason = new JsonObject();
            reason.addProperty("type", "Followed");
            reason.add("followed_profile", profileJson(profiles.get(e.getValue()), c.me));
            JsonArray reasons = new JsonArray();
            reasons.add(reason);
            JsonObject item = new JsonObject();
            item.add("profile", profileJson(profiles.get(e.getKey()), c.me));
            item.add("suggest_reasons", reasons);
            list.add(item);
        }
        return page(list, c.in, "suggested_profiles");
    }

    // ---------------------------------------------------------------- files

    private JsonObject requestSendFile(Call c) {
        StoredFile f = new StoredFile();
        f.id = newId();
        f.auth = c.auth;
        f.hashRequest = UUID.randomUUID().toString().replace("-", "");
        f.mime = str(c.in, "mime");
        files.put(f.id, f);
        JsonObject out = new JsonObject();
        out.addProperty("file_id", f.id);
        out.addProperty("hash_file_request", f.hashRequest);
        out.addProperty("upload_url", baseUrl + "upload");
        return out;
    }

    private synchronized String upload(HttpExchange exchange, byte[] body) {
        String auth = exchange.getRequestHeaders().getFirst("auth");
        if (auth == null || auth.isEmpty()) {
            return error("ERROR_ACTION", "INVALID_AUTH");
        }
        StoredFile f = files.get(exchange.getRequestHeaders().getFirst("file-id"));
        String hash = exchange.getRequestHeaders().getFirst("hash-file-request");
        int part, total;
        try {
            part = Integer.parseInt(exchange.getRequestHeaders().getFirst("part-number"));
            total = Integer.parseInt(exchange.getRequestHeaders().getFirst("total-part"));
        } catch (RuntimeException e) {
            return error("ERROR_ACTION", "INVALID_INPUT");
        }
        if (f == null || !auth.equals(f.auth) || !f.hashRequest.equals(hash) || part < 1 || part > total) {
            return error("ERROR_ACTION", "INVALID_INPUT");
        }
        if (part == 1) {
            f.bytes.reset();
            f.hashReceive = null;
        }
        f.bytes.write(body, 0, body.length);
        JsonObject data = new JsonObject();
        if (part == total) {
            f.hashReceive = sha1(f.bytes.toByteArray());
            data.addProperty("hash_file_receive", f.hashReceive);
        }
        JsonObject out = new JsonObject();
        out.addProperty("status", "OK");
        out.addProperty("status_det", "OK");
        out.add("data", data);
        return gson.toJson(out);
    }

    private void serveFile(HttpExchange exchange, String id) throws IOException {
        byte[] bytes;
        String mime;
        synchronized (this) {
            StoredFile f = files.get(id);
            bytes = f != null && f.hashReceive != null ? f.bytes.toByteArray() : null;
            mime = f != null ? f.mime : null;
        }
        if (bytes == null) {
            reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            String type = mime == null ? "application/octet-stream"
                    : mime.contains("/") ? mime : mime.matches("mp4|webm") ? "video/" + mime : "image/" + mime.replace("jpg", "jpeg");
            reply(exchange, 200, type, bytes);
        }
    }

    /** The URL of an uploaded, complete file given as {file_id, hash_file_receive}; null for no file. */
    private String fileUrl(Call c, JsonObject input) {
        if (input == null) {
            return null;
        }
        StoredFile f = files.get(str(input, "file_id"));
        if (f == null || !c.auth.equals(f.auth) || f.hashReceive == null || !f.hashReceive.equals(str(input, "hash_file_receive"))) {
            throw invalid();
        }
        return baseUrl + "files/" + f.id;
    }

    private static String sha1(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- profiles

    private JsonObject getMyProfileList(Call c) {
        JsonArray list = new JsonArray();
        JsonObject ownerPermissions = new JsonObject();
        for (String id : c.account.profileIds) {
            list.add(profileJson(profiles.get(id), profiles.get(id)));
            JsonArray permissions = new JsonArray();
            for (String p : new String[]{"AddPost", "AddComment", "AddStory", "AddProfile", "AddLive"}) {
                permissions.add(p);
            }
            ownerPermissions.add(id, permissions);
        }
        JsonObject adminPermissions = new JsonObject();
        for (Profile p : profiles.values()) {
            if (managedBy(p, c.auth)) {
                JsonArray access = new JsonArray();
                for (JsonObject grant : p.admins.values()) {
                    if ("Accepted".equals(str(grant, "status"))) {
                        access.addAll(grant.getAsJsonArray("access_list"));
                    }
                }
                list.add(profileJson(p, c.me));
                adminPermissions.add(p.id, access);
            }
        }
        JsonObject out = new JsonObject();
        out.add("profiles", list);
        out.add("owner_permissions", ownerPermissions);
        out.add("admin_permissions", adminPermissions);
        return out;
    }

    private JsonObject createProfile(Call c) {
        Profile p = new Profile();
        p.id = newId();
        p.auth = c.auth;
        applyProfileFields(c, p, c.in, null);
        if (p.username == null) {
            throw invalid();
        }
        profiles.put(p.id, p);
        c.account.profileIds.add(p.id);
        return profileOutput(p, p);
    }

    private JsonObject updateProfile(Call c) {
        Set<String> fields = null;
        if (c.in.has("updated_parameters") && c.in.get("updated_parameters").isJsonArray()) {
            fields = new LinkedHashSet<>();
            for (JsonElement e : c.in.getAsJsonArray("updated_parameters")) {
                fields.add(e.getAsString());
            }
        }
        applyProfileFields(c, c.me, c.in, fields);
        return profileOutput(c.me, c.me);
    }

    /** Copies the given fields (all present ones when fields is null) of a create/update input. */
    private void applyProfileFields(Call c, Profile p, JsonObject in, Set<String> fields) {
        if (wants(in, "username", fields)) {
            String username = str(in, "username");
            if (username == null || !username.matches("[A-Za-z0-9_.]{3,32}")) {
                throw invalid();
            }
            Profile other = byUsername(username);
            if (other != null && other != p) {
                throw invalid();
            }
            p.username = username.toLowerCase(Locale.ROOT);
        }
        if (wants(in, "name", fields)) {
            p.name = str(in, "name");
        }
        if (wants(in, "bio", fields)) {
            p.bio = str(in, "bio");
        }
        if (wants(in, "profile_status", fields) && str(in, "profile_status") != null) {
            p.status = str(in, "profile_status");
            if (p.status.equals("Public")) {
                for (String id : new ArrayList<>(p.requests)) {
                    follow(profiles.get(id), p);
                }
                p.requests.clear();
            }
        }
        if (wants(in, "profile_type", fields) && str(in, "profile_type") != null) {
            p.type = str(in, "profile_type");
        }
        if (wants(in, "profile_contacts", fields)) {
            p.contacts = in.get("profile_contacts") != null && in.get("profile_contacts").isJsonArray()
                    ? in.getAsJsonArray("profile_contacts").deepCopy() : new JsonArray();
        }
        if (wants(in, "avatar_file", fields)) {
            JsonObject avatar = obj(in, "avatar_file");
            p.avatarUrl = avatar != null ? fileUrl(c, obj(avatar, "main")) : null;
            String thumb = avatar != null ? fileUrl(c, obj(avatar, "thumbnail")) : null;
            p.thumbnailUrl = thumb != null ? thumb : p.avatarUrl;
        }
    }

    private static boolean wants(JsonObject in, String field, Set<String> fields) {
        return fields != null ? fields.contains(field) : in.has(field) && !in.get(field).isJsonNull();
    }

    private JsonObject removeProfile(Call c) {
        Profile p = profiles.get(str(c.in, "target_profile_id"));
        if (p == null || !c.account.profileIds.contains(p.id) || c.account.profileIds.get(0).equals(p.id)) {
            throw invalid();
        }
        for (Profile other : profiles.values()) {
            other.followers.remove(p.id);
            other.following.remove(p.id);
            other.requests.remove(p.id);
            other.blocked.remove(p.id);
            other.closeFriends.remove(p.id);
            other.admins.remove(p.id);
        }
        for (Post post : posts.values()) {
            post.collaborators.remove(p.id);
        }
        posts.values().removeIf(post -> post.ownerId.equals(p.id));
        stories.values().removeIf(story -> story.ownerId.equals(p.id));
        profiles.remove(p.id);
        c.account.profileIds.remove(p.id);
        return new JsonObject();
    }

    private JsonObject getProfileInfo(Call c) {
        Profile p = profiles.get(str(c.in, "target_profile_id"));
        if (p == null || p.blocked.contains(c.me.id)) {
            throw invalid();
        }
        return profileOutput(p, c.me);
    }

    private JsonObject getProfileByUsername(Call c) {
        String username = str(c.in, "username");
        Profile p = username == null ? null : byUsername(username.startsWith("@") ? username.substring(1) : username);
        JsonObject out = new JsonObject();
        if (p == null) {
            out.addProperty("status", "NotExists");
        } else if (c.me != null && p.blocked.contains(c.me.id)) {
            out.addProperty("status", "NoAccess");
        } else {
            out.add("profile", profileJson(p, c.me));
            out.addProperty("status", "OK");
        }
        return out;
    }

    private JsonObject searchProfile(Call c) {
        String text = str(c.in, "search_text");
        String q = text == null ? "" : text.toLowerCase(Locale.ROOT).replace("@", "");
        List<JsonElement> found = new ArrayList<>();
        String usage = String.valueOf(str(c.in, "usage"));
        JsonArray disabled = new JsonArray();
        for (Profile p : profiles.values()) {
            boolean match = p.username.contains(q) || (p.name != null && p.name.toLowerCase(Locale.ROOT).contains(q));
            if (match && !p.blocked.contains(c.me.id)) {
                found.add(profileJson(p, c.me));
                // an admin is another account's profile; a message receiver is another profile than me
                if (usage.equals("AddAdmin") && p.auth.equals(c.auth) || usage.equals("MessageReceiver") && p == c.me) {
                    disabled.add(p.id);
                }
            }
        }
        JsonObject out = page(found, c.in, "profiles");
        out.add("disabled_profile_ids", disabled);
        return out;
    }

    private JsonObject profileAction(Call c) {
        Profile target = profiles.get(str(c.in, "target_profile_id"));
        String action = str(c.in, "action");
        if (target == null || target == c.me || action == null) {
            throw invalid();
        }
        Profile me = c.me;
        switch (action) {
            case "Follow":
                if (target.blocked.contains(me.id) || me.blocked.contains(target.id)) {
                    throw invalid();
                }
                if (!target.followers.contains(me.id)) {
                    if (target.status.equals("Private")) {
                        target.requests.add(me.id);
                    } else {
                        follow(me, target);
                    }
                }
                break;
            case "Unfollow":
                target.requests.remove(me.id);
                unfollow(me, target);
                break;
            case "Block":
                me.blocked.add(target.id);
                unfollow(me, target);
                unfollow(target, me);
                me.requests.remove(target.id);
                target.requests.remove(me.id);
                me.closeFriends.remove(target.id);
                break;
            case "Unblock":
                me.blocked.remove(target.id);
                break;
            case "AcceptFollowRequest":
                if (me.requests.remove(target.id)) {
                    follow(target, me);
                }
                break;
            case "DeclineFollowRequest":
                me.requests.remove(target.id);
                break;
            case "RemoveFollower":
                unfollow(target, me);
                break;
            default:
                throw invalid();
        }
        return profileOutput(target, me);
    }

    /**
     * My events, newest first: the follow requests waiting for me (type Request); without a filter
     * also my followers (FollowingYou). The other filters (post or profile confirmations) have none.
     */
    private JsonObject getEvents(Call c) {
        String filter = str(c.in, "filter");
        List<JsonElement> list = new ArrayList<>();
        if (filter == null || filter.equals("FollowRequest")) {
            addEvents(list, c.me, c.me.requests, "Request");
        }
        if (filter == null) {
            addEvents(list, c.me, c.me.followers, "FollowingYou");
        }
        return page(list, c.in, "events");
    }

    private void addEvents(List<JsonElement> list, Profile me, Collection<String> ids, String type) {
        List<String> newestFirst = new ArrayList<>(ids);
        Collections.reverse(newestFirst);
        for (String id : newestFirst) {
            Profile p = profiles.get(id);
            if (p == null) {
                continue;
            }
            JsonArray who = new JsonArray();
            who.add(profileJson(p, me));
            JsonObject event = new JsonObject();
            event.addProperty("id", type + "-" + id);
            event.addProperty("owner_id", me.id);
            event.addProperty("type", type);
            event.addProperty("target", "Profile");
            event.addProperty("event_time", now());
            event.add("profiles", who);
            list.add(event);
        }
    }

    private void follow(Profile follower, Profile followed) {
        followed.followers.add(follower.id);
        follower.following.add(followed.id);
    }

    private void unfollow(Profile follower, Profile followed) {
        followed.followers.remove(follower.id);
        follower.following.remove(followed.id);
    }

    private JsonObject getProfileFollowers(Call c) {
        Profile p = profiles.get(str(c.in, "target_profile_id"));
        if (p == null || !canSeeContent(p, c.me)) {
            throw invalid();
        }
        Set<String> ids = "Following".equals(str(c.in, "type")) ? p.following : p.followers;
        String text = str(c.in, "search_text");
        List<JsonElement> list = new ArrayList<>();
        for (String id : ids) {
            Profile other = profiles.get(id);
            if (text == null || text.isEmpty() || other.username.contains(text.toLowerCase(Locale.ROOT))) {
                list.add(profileJson(other, c.me));
            }
        }
        return page(list, c.in, "profiles");
    }

    private JsonObject closeFriendAction(Call c) {
        boolean set = "Set".equals(str(c.in, "action_type"));
        JsonArray changed = new JsonArray();
        JsonArray ids = c.in.has("target_profile_ids") ? c.in.getAsJsonArray("target_profile_ids") : new JsonArray();
        for (JsonElement e : ids) {
            Profile p = profiles.get(e.getAsString());
            if (p == null || p == c.me) {
                throw invalid();
            }
            if (set) {
                c.me.closeFriends.add(p.id);
            } else {
                c.me.closeFriends.remove(p.id);
            }
            changed.add(profileJson(p, c.me));
        }
        JsonObject out = new JsonObject();
        out.add("profiles", changed);
        return out;
    }

    private JsonObject settingsOutput(Profile p) {
        JsonObject s = new JsonObject();
        s.addProperty("story_allow_reply", "AllFollowers");
        s.addProperty("story_save_to_gallery", false);
        s.addProperty("story_save_to_archive", true);
        s.addProperty("post_save_to_gallery", false);
        s.addProperty("allow_tag", "Everyone");
        s.addProperty("message_allowed", "Everyone");
        s.addProperty("hide_comment_count", false);
        s.addProperty("hide_like_count", false);
        s.addProperty("hide_share_count", false);
        s.addProperty("show_avatar_full_size", true);
        s.add("muted_notif", new JsonObject());
        for (Map.Entry<String, JsonElement> e : p.settings.entrySet()) {
            if (!e.getKey().equals("message_receiver_profile_id")) {
                s.add(e.getKey(), e.getValue());
            }
        }
        Profile receiver = p.settings.has("message_receiver_profile_id") && !p.settings.get("message_receiver_profile_id").isJsonNull()
                ? profiles.get(p.settings.get("message_receiver_profile_id").getAsString()) : null;
        if (receiver != null) {
            JsonObject messageProfile = new JsonObject();
            messageProfile.add("profile", profileJson(receiver, p));
            messageProfile.addProperty("status", p.receiverAccepted ? "Accepted" : "Waiting");
            s.add("message_receiver_profile", messageProfile);
        }
        for (Profile owner : profiles.values()) {
            if (p.id.equals(str(owner.settings, "message_receiver_profile_id"))) {
                JsonObject messageProfile = new JsonObject();
                messageProfile.add("profile", profileJson(owner, p));
                messageProfile.addProperty("status", owner.receiverAccepted ? "Accepted" : "Waiting");
                s.add("message_owner_profile", messageProfile);
            }
        }
        JsonObject out = new JsonObject();
        out.add("profile_setting", s);
        return out;
    }

    private JsonObject setProfileSetting(Call c) {
        JsonObject settings = obj(c.in, "settings");
        if (settings == null) {
            throw invalid();
        }
        for (Map.Entry<String, JsonElement> e : settings.entrySet()) {
            if (e.getKey().equals("message_receiver_profile_id") && !e.getValue().isJsonNull()
                    && !e.getValue().getAsString().isEmpty() && !profiles.containsKey(e.getValue().getAsString())) {
                throw invalid();
            }
            if (e.getKey().equals("message_receiver_profile_id")) {
                c.me.receiverAccepted = false;
            }
            c.me.settings.add(e.getKey(), e.getValue().deepCopy());
        }
        return settingsOutput(c.me);
    }

    private JsonObject profileOutput(Profile p, Profile viewer) {
        JsonObject out = new JsonObject();
        out.add("profile", profileJson(p, viewer));
        return out;
    }

    private Profile byUsername(String username) {
        for (Profile p : profiles.values()) {
            if (p.username != null && p.username.equalsIgnoreCase(username)) {
                return p;
            }
        }
        return null;
    }

    /** Public profiles, one's own (same account) and followed private ones show their content. */
    private boolean canSeeContent(Profile p, Profile viewer) {
        if (viewer == null) {
            return p.status.equals("Public");
        }
        if (p.blocked.contains(viewer.id)) {
            return false;
        }
        return p.status.equals("Public") || p.auth.equals(viewer.auth) || p.followers.contains(viewer.id);
    }

    private JsonObject profileJson(Profile p, Profile viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("username", p.username);
        o.addProperty("thumbnail_avatar_url", p.thumbnailUrl);
        o.addProperty("main_avatar_url", p.avatarUrl);
        o.addProperty("profile_status", p.status);
        o.addProperty("is_verified", false);
        o.addProperty("profile_type", p.type);
        o.addProperty("bio", p.bio);
        o.add("profile_contacts", p.contacts.deepCopy());
        o.addProperty("share_url", baseUrl + "@" + p.username);
        JsonObject stats = new JsonObject();
        stats.addProperty("follower_count", p.followers.size());
        stats.addProperty("following_count", p.following.size());
        int postCount = 0;
        for (Post post : posts.values()) {
            postCount += post.ownerId.equals(p.id) ? 1 : 0;
        }
        stats.addProperty("post_count", postCount);
        o.add("profile_statistics", stats);
        JsonObject relation = new JsonObject();
        String owner = "NotOwner";
        if (viewer != null && p.auth.equals(viewer.auth)) {
            owner = accounts.get(p.auth).profileIds.get(0).equals(p.id) ? "Main" : "Owner";
        } else if (viewer != null && managedBy(p, viewer.auth)) {
            owner = "Admin";
        }
        relation.addProperty("is_followed", viewer != null && p.followers.contains(viewer.id));
        relation.addProperty("is_requested", viewer != null && p.requests.contains(viewer.id));
        relation.addProperty("is_blocked", viewer != null && viewer.blocked.contains(p.id));
        relation.addProperty("is_close_friend", viewer != null && viewer.closeFriends.contains(p.id));
        relation.addProperty("story_status", storyStatus(p, viewer));
        relation.addProperty("owner_type", owner);
        o.add("relation_status", relation);
        JsonObject notifications = new JsonObject();
        notifications.addProperty("new_follow_request_count", viewer == p ? p.requests.size() : 0);
        notifications.addProperty("new_general_count", 0);
        o.add("notification_statistics", notifications);
        o.addProperty("is_deleted", false);
        return o;
    }

    private List<JsonElement> profileList(Collection<String> ids, Profile viewer) {
        List<JsonElement> list = new ArrayList<>();
        for (String id : ids) {
            Profile p = profiles.get(id);
            if (p != null) {
                list.add(profileJson(p, viewer));
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- posts

    private JsonObject addPost(Call c) {
        JsonArray fileList = c.in.has("file_list") && c.in.get("file_list").isJsonArray() ? c.in.getAsJsonArray("file_list") : null;
        if (fileList == null || fileList.size() == 0) {
            throw invalid();
        }
        Post post = new Post();
        post.id = newId();
        post.ownerId = c.me.id;
        post.caption = str(c.in, "caption");
        post.type = str(c.in, "type") != null ? str(c.in, "type") : "Simple";
        post.date = now();
        post.width = num(c.in, "width");
        post.height = num(c.in, "height");
        post.settings = postSettings(obj(c.in, "post_settings"));
        post.locationId = location(str(c.in, "location_id"));
        post.files = new JsonArray();
        for (JsonElement e : fileList) {
            post.files.add(postFile(c, e.getAsJsonObject()));
        }
        setCollaborators(post, c.in);
        posts.put(post.id, post);
        return postOutput(post, c.me);
    }

    /** A stored post file (PostFileObject) made from an InputPostFileObject of uploaded files. */
    private JsonObject postFile(Call c, JsonObject in) {
        JsonObject out = new JsonObject();
        String type = str(in, "file_type");
        out.addProperty("file_type", type);
        if ("Video".equals(type)) {
            JsonObject video = obj(in, "video_file");
            if (video == null) {
                throw invalid();
            }
            JsonObject v = new JsonObject();
            v.addProperty("video_url", fileUrl(c, obj(video, "main")));
            v.addProperty("main_cover_url", fileUrl(c, obj(video, "cover")));
            String thumb = fileUrl(c, obj(video, "thumbnail_cover"));
            v.addProperty("thumbnail_cover_url", thumb != null ? thumb : v.get("main_cover_url").isJsonNull() ? null : v.get("main_cover_url").getAsString());
            v.addProperty("duration", num(video, "duration"));
            out.add("video_file", v);
        } else {
            JsonObject picture = obj(in, "picture_file");
            if (picture == null) {
                throw invalid();
            }
            JsonObject p = new JsonObject();
            String main = fileUrl(c, obj(picture, "main"));
            String thumb = fileUrl(c, obj(picture, "thumbnail"));
            p.addProperty("picture_url", main);
            p.addProperty("thumbnail_url", thumb != null ? thumb : main);
            out.add("picture_file", p);
        }
        out.add("tag_list", tagList(in));
        out.add("product_list", in.has("product_list") && in.get("product_list").isJsonArray() ? in.getAsJsonArray("product_list").deepCopy() : new JsonArray());
        out.addProperty("alt_text", str(in, "alt_text"));
        return out;
    }

    /** The stored tags (PostTag) of an input file's tag_list: the profiles that exist, with their usernames. */
    private JsonArray tagList(JsonObject in) {
        JsonArray tags = new JsonArray();
        if (in.has("tag_list") && in.get("tag_list").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("tag_list")) {
                Profile tagged = profiles.get(str(e.getAsJsonObject(), "profile_id"));
                if (tagged != null) {
                    JsonObject tag = new JsonObject();
                    tag.add("position", e.getAsJsonObject().get("position"));
                    tag.addProperty("profile_id", tagged.id);
                    tags.add(tag);
                }
            }
        }
        return tags;
    }

    private static JsonObject postSettings(JsonObject in) {
        JsonObject s = new JsonObject();
        for (String key : new String[]{"hide_comment_count", "hide_like_count", "show_only_close_friend", "hide_share_count"}) {
            s.addProperty(key, in != null && in.has(key) && in.get(key).getAsBoolean());
        }
        return s;
    }

    private JsonObject updatePost(Call c) {
        Post post = posts.get(str(c.in, "post_id"));
        if (post == null || post.deleted || !post.ownerId.equals(c.me.id)) {
            throw invalid();
        }
        Set<String> fields = new LinkedHashSet<>();
        if (c.in.has("updated_parameters") && c.in.get("updated_parameters").isJsonArray()) {
            for (JsonElement e : c.in.getAsJsonArray("updated_parameters")) {
                fields.add(e.getAsString());
            }
        }
        if (fields.contains("caption")) {
            post.caption = str(c.in, "caption");
        }
        if (fields.contains("post_settings")) {
            post.settings = postSettings(obj(c.in, "post_settings"));
        }
        if (fields.contains("collaborators")) {
            setCollaborators(post, c.in);
        }
        if (fields.contains("location_id")) {
            post.locationId = location(str(c.in, "location_id"));
        }
        if (fields.contains("update_post_file_list") && c.in.has("update_post_file_list") && c.in.get("update_post_file_list").isJsonArray()) {
            for (JsonElement e : c.in.getAsJsonArray("update_post_file_list")) {
                JsonObject change = e.getAsJsonObject();
                int index = num(change, "file_index");
                if (index < 0 || index >= post.files.size()) {
                    throw invalid();
                }
                JsonObject file = post.files.get(index).getAsJsonObject();
                file.add("tag_list", tagList(change));
                file.add("product_list", change.has("product_list") && change.get("product_list").isJsonArray() ? change.getAsJsonArray("product_list").deepCopy() : new JsonArray());
                file.addProperty("alt_text", str(change, "alt_text"));
            }
        }
        return postOutput(post, c.me);
    }

    private JsonObject postAction(Call c) {
        String action = str(c.in, "action");
        JsonArray out = new JsonArray();
        JsonArray ids = c.in.has("target_post_data_ids") ? c.in.getAsJsonArray("target_post_data_ids") : new JsonArray();
        for (JsonElement e : ids) {
            Post post = post(c, e.getAsJsonObject());
            if ("Like".equals(action)) {
                post.likes.add(c.me.id);
            } else if ("Unlike".equals(action)) {
                post.likes.remove(c.me.id);
            } else if ("Bookmark".equals(action)) {
                post.bookmarks.add(c.me.id);
            } else if ("Unbookmark".equals(action)) {
                post.bookmarks.remove(c.me.id);
            } else if ("Remove".equals(action) && post.ownerId.equals(c.me.id)) {
                post.deleted = true;
                posts.remove(post.id);
            } else {
                throw invalid();
            }
            out.add(postJson(post, c.me));
        }
        JsonObject result = new JsonObject();
        result.add("posts", out);
        return result;
    }

    /** The visible post named by post_id (and post_profile_id when given), else INVALID_INPUT. */
    private Post post(Call c, JsonObject in) {
        Post post = posts.get(str(in, "post_id"));
        String owner = str(in, "post_profile_id");
        if (post == null || post.deleted || (owner != null && !owner.equals(post.ownerId)) || !canSeePost(post, c.me)) {
            throw invalid();
        }
        return post;
    }

    private boolean canSeePost(Post post, Profile viewer) {
        Profile owner = profiles.get(post.ownerId);
        if (!canSeeContent(owner, viewer)) {
            return false;
        }
        return !post.settings.get("show_only_close_friend").getAsBoolean() || viewer == owner || owner.closeFriends.contains(viewer.id);
    }

    private JsonObject getProfilePosts(Call c) {
        Profile p = profiles.get(str(c.in, "target_profile_id"));
        if (p == null) {
            throw invalid();
        }
        String type = str(c.in, "post_type");
        List<JsonElement> list = new ArrayList<>();
        if (canSeeContent(p, c.me)) {
            for (Post post : newestFirst()) {
                boolean match;
                if ("Tagged".equals(type)) {
                    match = isTagged(post, p.id);
                } else {
                    match = post.ownerId.equals(p.id) && (!"Reels".equals(type) || post.type.equals("Reels"));
                }
                if (match && canSeePost(post, c.me)) {
                    list.add(postJson(post, c.me));
                }
            }
        }
        return page(list, c.in, "posts");
    }

    private static boolean isTagged(Post post, String profileId) {
        for (JsonElement f : post.files) {
            for (JsonElement tag : f.getAsJsonObject().getAsJsonArray("tag_list")) {
                if (profileId.equals(str(tag.getAsJsonObject(), "profile_id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private JsonObject getPostsByIds(Call c) {
        JsonArray out = new JsonArray();
        if (c.in.has("post_data_ids")) {
            for (JsonElement e : c.in.getAsJsonArray("post_data_ids")) {
                Post post = posts.get(str(e.getAsJsonObject(), "post_id"));
                if (post != null && canSeePost(post, c.me)) {
                    out.add(postJson(post, c.me));
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("posts", out);
        return result;
    }

    private JsonObject getFeedData(Call c) {
        List<JsonElement> parts = new ArrayList<>();
        for (Post post : newestFirst()) {
            boolean mine = post.ownerId.equals(c.me.id);
            if ((mine || c.me.following.contains(post.ownerId)) && canSeePost(post, c.me) && listed(post, c.me)) {
                JsonObject part = new JsonObject();
                part.addProperty("type", "Post");
                part.add("post", postJson(post, c.me));
                part.addProperty("part_id", post.id);
                parts.add(part);
            }
        }
        parts.addAll(Math.min(parts.size(), 1), feedSuggestionParts(c));
        JsonObject in = c.in.deepCopy();
        if (num(in, "limit") <= 0) {
            in.addProperty("limit", 30);
        }
        return page(parts, in, "feed_parts");
    }

    private JsonObject getExplorePosts(Call c) {
        List<JsonElement> list = new ArrayList<>();
        JsonArray showTypes = new JsonArray();
        for (Post post : newestFirst()) {
            Profile owner = profiles.get(post.ownerId);
            String topic = str(c.in, "topic_id");
            boolean inTopic = topic == null || topic.isEmpty() || hashtags(post.caption).contains(topic);
            if (inTopic && owner.status.equals("Public") && !owner.auth.equals(c.auth) && !c.me.following.contains(owner.id) && canSeePost(post, c.me) && listed(post, c.me)) {
                list.add(postJson(post, c.me));
            }
        }
        JsonObject out = page(list, c.in, "posts");
        for (JsonElement e : out.getAsJsonArray("posts")) {
            showTypes.add("Reels".equals(str(e.getAsJsonObject(), "type")) ? "Reels" : "Simple");
        }
        out.add("explore_show_types", showTypes);
        out.add("has_feedback_buttons", new JsonObject());
        return out;
    }

    private JsonObject getBookmarkedPosts(Call c) {
        List<JsonElement> list = new ArrayList<>();
        for (Post post : newestFirst()) {
            if (post.bookmarks.contains(c.me.id) && canSeePost(post, c.me)) {
                list.add(postJson(post, c.me));
            }
        }
        return page(list, c.in, "posts");
    }

    private JsonObject getShareLink(Call c) {
        Post post = post(c, c.in);
        if (post.shareToken == null) {
            post.shareToken = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
        JsonObject out = new JsonObject();
        out.addProperty("share_url", baseUrl + "post/" + post.shareToken);
        return out;
    }

    private JsonObject getPostByShareLink(Call c) {
        String share = str(c.in, "share_string");
        String token = share == null ? "" : share.substring(share.lastIndexOf('/') + 1);
        JsonObject out = new JsonObject();
        Post found = null;
        for (Post post : posts.values()) {
            if (token.equals(post.shareToken)) {
                found = post;
            }
        }
        if (found == null) {
            out.addProperty("status", "NotExists");
        } else if (!canSeePost(found, c.me)) {
            out.addProperty("status", "NoAccess");
            out.add("profile", profileJson(profiles.get(found.ownerId), c.me));
        } else {
            out.addProperty("status", "OK");
            out.add("post", postJson(found, c.me));
            out.add("profile", profileJson(profiles.get(found.ownerId), c.me));
        }
        return out;
    }

    private JsonObject addPostView(Call c) {
        Post post = post(c, c.in);
        post.views++;
        return postOutput(post, c.me);
    }

    /** A batch of posts seen in lists: each one the caller may see counts one view more. */
    private JsonObject viewFeedData(Call c) {
        telemetry.merge("viewFeedData", 1, Integer::sum);
        if (c.in.has("view_post_ids") && c.in.get("view_post_ids").isJsonArray()) {
            for (JsonElement e : c.in.getAsJsonArray("view_post_ids")) {
                Post post = posts.get(str(e.getAsJsonObject(), "post_id"));
                if (post != null && !post.deleted && canSeePost(post, c.me)) {
                    post.views++;
                }
            }
        }
        return new JsonObject();
    }

    private void setCollaborators(Post post, JsonObject in) {
        Map<String, String> old = new LinkedHashMap<>(post.collaborators);
        post.collaborators.clear();
        if (in.has("collaborators") && in.get("collaborators").isJsonArray()) {
            for (JsonElement e : in.getAsJsonArray("collaborators")) {
                Profile p = profiles.get(e.getAsString());
                if (p == null || p.id.equals(post.ownerId)) {
                    throw invalid();
                }
                post.collaborators.put(p.id, old.getOrDefault(p.id, "Waiting"));
            }
        }
    }

    /** A collaborator answers the invitation (Accept/Deny) or leaves (Remove); the owner may Remove anyone. */
    private JsonObject postCollaboratorAction(Call c) {
        Post post = posts.get(str(c.in, "post_id"));
        String action = String.valueOf(str(c.in, "action_type"));
        if (post == null || !post.collaborators.containsKey(c.me.id)) {
            throw invalid();
        }
        if (action.equals("Accept")) {
            post.collaborators.put(c.me.id, "Accepted");
        } else if (action.equals("Deny") || action.equals("Remove")) {
            post.collaborators.remove(c.me.id);
        } else {
            throw invalid();
        }
        return postOutput(post, c.me);
    }

    private JsonObject updatePostShareCount(Call c) {
        Post post = post(c, c.in);
        post.shares++;
        return postOutput(post, c.me);
    }

    /** Hashtag → how many posts' captions use it (the messenger's hashtag search reads them, as one backend). */
    public synchronized Map<String, Integer> getHashtagCounts() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Post post : posts.values()) {
            for (String tag : hashtags(post.caption)) {
                counts.merge(tag, 1, Integer::sum);
            }
        }
        return counts;
    }

    /** The #hashtags of a caption, lower case, without '#'. */
    private static Set<String> hashtags(String caption) {
        Set<String> tags = new LinkedHashSet<>();
        if (caption != null) {
            Matcher m = HASHTAG.matcher(caption);
            while (m.find()) {
                tags.add(m.group(1).toLowerCase(Locale.ROOT));
            }
        }
        return tags;
    }

    private JsonObject searchPost(Call c) {
        String usage = String.valueOf(str(c.in, "usage"));
        String text = str(c.in, "search_text");
        String q = text == null ? "" : text.toLowerCase(Locale.ROOT);
        List<JsonElement> list = new ArrayList<>();
        for (Post post : newestFirst()) {
            boolean match;
            if (usage.equals("Hashtag")) {
                match = hashtags(post.caption).contains(q.startsWith("#") ? q.substring(1) : q);
            } else if (usage.equals("Reels")) {
                match = post.type.equals("Reels") && (q.isEmpty() || String.valueOf(post.caption).toLowerCase(Locale.ROOT).contains(q));
            } else {
                match = !q.isEmpty() && String.valueOf(post.caption).toLowerCase(Locale.ROOT).contains(q);
            }
            if (match && canSeePost(post, c.me)) {
                list.add(postJson(post, c.me));
            }
        }
        return page(list, c.in, "posts");
    }

    /** Other visible posts of the same author, sharing a hashtag, or (for a reel) other reels. */
    private JsonObject getRelatedPosts(Call c) {
        Post main = post(c, c.in);
        Set<String> tags = hashtags(main.caption);
        List<JsonElement> list = new ArrayList<>();
        for (Post post : newestFirst()) {
            boolean related = post.ownerId.equals(main.ownerId) || !Collections.disjoint(tags, hashtags(post.caption))
                    || (main.type.equals("Reels") && post.type.equals("Reels"));
            if (post != main && related && canSeePost(post, c.me) && listed(post, c.me)) {
                list.add(postJson(post, c.me));
            }
        }
        JsonObject out = page(list, c.in, "related_posts");
        String startId = str(c.in, "start_id");
        if (startId == null || startId.isEmpty()) {
            out.add("main_post", postJson(main, c.me));
        }
        out.add("has_feedback_buttons", new JsonObject());
        return out;
    }

    /** Hashtags of the visible posts, with counts, most used first. */
    private Map<String, List<Post>> hashtagIndex(Profile viewer) {
        Map<String, List<Post>> index = new LinkedHashMap<>();
        for (Post post : newestFirst()) {
            if (canSeePost(post, viewer)) {
                for (String tag : hashtags(post.caption)) {
                    index.computeIfAbsent(tag, t -> new ArrayList<>()).add(post);
                }
            }
        }
        List<Map.Entry<String, List<Post>>> entries = new ArrayList<>(index.entrySet());
        entries.sort((a, b) -> b.getValue().size() - a.getValue().size());
        Map<String, List<Post>> sorted = new LinkedHashMap<>();
        for (Map.Entry<String, List<Post>> e : entries) {
            sorted.put(e.getKey(), e.getValue());
        }
        return sorted;
    }

    private static String thumbnail(Post post) {
        JsonObject file = post.files.get(0).getAsJsonObject();
        JsonObject picture = obj(file, "picture_file");
        return picture != null ? str(picture, "thumbnail_url") : str(obj(file, "video_file"), "thumbnail_cover_url");
    }

    private JsonObject searchHashTag(Call c) {
        String text = str(c.in, "search_text");
        String q = text == null ? "" : text.toLowerCase(Locale.ROOT).replace("#", "");
        List<JsonElement> list = new ArrayList<>();
        for (Map.Entry<String, List<Post>> e : hashtagIndex(c.me).entrySet()) {
            if (e.getKey().startsWith(q)) {
                JsonObject tag = new JsonObject();
                tag.addProperty("content", e.getKey());
                tag.addProperty("public_post_count", e.getValue().size());
                tag.addProperty("full_post_thumbnail_url", thumbnail(e.getValue().get(0)));
                list.add(tag);
            }
        }
        return page(list, c.in, "hash_tags");
    }

    /** The explore topics are the most used hashtags of visible posts. */
    private JsonObject getExplorePostTopics(Call c) {
        JsonArray topics = new JsonArray();
        int order = 0;
        for (Map.Entry<String, List<Post>> e : hashtagIndex(c.me).entrySet()) {
            JsonObject topic = new JsonObject();
            topic.addProperty("id", e.getKey());
            topic.addProperty("topic", e.getKey());
            topic.addProperty("order", order++);
            topic.addProperty("is_main", false);
            topic.addProperty("full_thumbnail_url", thumbnail(e.getValue().get(0)));
            topics.add(topic);
        }
        JsonObject out = new JsonObject();
        out.add("topics", topics);
        return out;
    }

    private List<Post> newestFirst() {
        List<Post> list = new ArrayList<>(posts.values());
        list.sort((a, b) -> Long.compare(Long.parseLong(b.id), Long.parseLong(a.id)));
        return list;
    }

    private JsonObject postOutput(Post post, Profile viewer) {
        JsonObject out = new JsonObject();
        out.add("post", postJson(post, viewer));
        return out;
    }

    private JsonObject postJson(Post post, Profile viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", post.id);
        o.add("creator", profileJson(profiles.get(post.ownerId), viewer));
        o.addProperty("caption", post.caption);
        o.addProperty("create_date", post.date);
        o.addProperty("type", post.type);
        JsonArray fileList = post.files.deepCopy();
        // A stored tag names its profile by id; the app reads the tagged profile (PostTag.profile).
        for (JsonElement f : fileList) {
            for (JsonElement tag : f.getAsJsonObject().getAsJsonArray("tag_list")) {
                tag.getAsJsonObject().add("profile", profileJson(profiles.get(str(tag.getAsJsonObject(), "profile_id")), viewer));
            }
        }
        o.add("file_list", fileList);
        if (post.locationId != null) {
            o.add("location", locations.get(post.locationId).deepCopy());
        }
        if (post.shareToken == null) {
            post.shareToken = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
        o.addProperty("share_url", baseUrl + "post/" + post.shareToken);
        JsonArray collaborators = new JsonArray();
        for (Map.Entry<String, String> e : post.collaborators.entrySet()) {
            JsonObject collaborator = new JsonObject();
            collaborator.add("profile", profileJson(profiles.get(e.getKey()), viewer));
            collaborator.addProperty("status", e.getValue());
            collaborators.add(collaborator);
        }
        o.add("collaborators", collaborators);
        o.addProperty("width", post.width);
        o.addProperty("height", post.height);
        o.add("settings", post.settings.deepCopy());
        JsonObject stats = new JsonObject();
        stats.addProperty("comment_count", post.comments.size());
        stats.addProperty("like_count", post.likes.size());
        stats.addProperty("view_count", post.views);
        stats.addProperty("share_count", post.shares);
        o.add("post_statistics", stats);
        JsonObject relation = new JsonObject();
        relation.addProperty("is_liked", viewer != null && post.likes.contains(viewer.id));
        relation.addProperty("is_bookmarked", viewer != null && post.bookmarks.contains(viewer.id));
        relation.addProperty("is_hidden", viewer != null && post.hiddenFor.contains(viewer.id));
        o.add("relation_status", relation);
        // The newest likers and main comments the viewer may see; no top_likes key when none.
        List<String> likers = new ArrayList<>(post.likes);
        Collections.reverse(likers);
        if (!likers.isEmpty()) {
            o.add("top_likes", listOf(profileList(likers.subList(0, Math.min(3, likers.size())), viewer)));
        }
        List<JsonElement> comments = new ArrayList<>();
        for (Comment comment : visibleComments(post, null)) {
            if (viewer != null && canSeeComment(post, comment, viewer)) {
                comments.add(0, commentJson(post, comment, viewer));
            }
        }
        o.add("top_comments", listOf(comments.subList(0, Math.min(2, comments.size()))));
        o.addProperty("is_deleted", post.deleted);
        o.addProperty("can_boost", false);
        o.addProperty("has_post_link", false);
        return o;
    }

    // ---------------------------------------------------------------- comments

    private JsonObject getPostComments(Call c) {
        Post post = post(c, c.in);
        String parent = "Reply".equals(str(c.in, "type")) ? str(c.in, "parent_id") : null;
        List<JsonElement> list = new ArrayList<>();
        List<Comment> comments = visibleComments(post, parent);
        if (parent == null) {
            comments.sort((a, b) -> Boolean.compare(b.pinned, a.pinned));
        }
        for (Comment comment : comments) {
            if (canSeeComment(post, comment, c.me)) {
                list.add(commentJson(post, comment, c.me));
            }
        }
        return page(list, c.in, "comments");
    }

    /** The main comments of a post (parent null) or the replies to parent, oldest first. */
    private static List<Comment> visibleComments(Post post, String parent) {
        List<Comment> list = new ArrayList<>();
        for (Comment comment : post.comments) {
            if (parent == null ? comment.parentId == null : parent.equals(comment.parentId)) {
                list.add(comment);
            }
        }
        return list;
    }

    private JsonObject addPostComment(Call c) {
        Post post = post(c, c.in);
        String content = str(c.in, "content");
        if (content == null || content.trim().isEmpty()) {
            throw invalid();
        }
        Comment comment = new Comment();
        comment.id = newId();
        comment.postId = post.id;
        comment.authorId = c.me.id;
        comment.content = content;
        comment.date = now();
        if ("Reply".equals(str(c.in, "type"))) {
            comment.parentId = str(c.in, "parent_id");
            if (findComment(post, comment.parentId) == null) {
                throw invalid();
            }
        }
        post.comments.add(comment);
        JsonObject out = new JsonObject();
        out.add("comment", commentJson(post, comment, c.me));
        out.add("post", postJson(post, c.me));
        return out;
    }

    private Comment comment(Call c) {
        return comment(c, str(c.in, "post_id"), str(c.in, "comment_id"));
    }

    private Comment comment(Call c, String postId, String commentId) {
        Post post = posts.get(postId);
        Comment comment = post == null || !canSeePost(post, c.me) ? null : findComment(post, commentId);
        if (comment == null) {
            throw invalid();
        }
        return comment;
    }

    private static Comment findComment(Post post, String id) {
        for (Comment comment : post.comments) {
            if (comment.id.equals(id)) {
                return comment;
            }
        }
        return null;
    }

    private JsonObject postCommentAction(Call c) {
        Comment comment = comment(c);
        Post post = posts.get(comment.postId);
        boolean postOwner = post.ownerId.equals(c.me.id);
        String action = String.valueOf(str(c.in, "action"));
        switch (action) {
            case "Like":
                comment.likes.add(c.me.id);
                break;
            case "Unlike":
                comment.likes.remove(c.me.id);
                break;
            case "Pin":
            case "Unpin":
                if (!postOwner) {
                    throw invalid();
                }
                for (Comment other : post.comments) {
                    other.pinned = false;
                }
                comment.pinned = action.equals("Pin");
                break;
            case "Hide":
            case "Unhide":
                if (!postOwner) {
                    throw invalid();
                }
                comment.hidden = action.equals("Hide");
                break;
            case "Remove":
                if (!postOwner && !comment.authorId.equals(c.me.id)) {
                    throw invalid();
                }
                post.comments.removeIf(other -> other == comment || comment.id.equals(other.parentId));
                break;
            default:
                throw invalid();
        }
        JsonObject out = new JsonObject();
        out.add("comment", commentJson(post, comment, c.me));
        out.add("post", postJson(post, c.me));
        return out;
    }

    private JsonObject commentJson(Post post, Comment comment, Profile viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", comment.id);
        o.addProperty("post_id", comment.postId);
        o.addProperty("parent_id", comment.parentId);
        o.addProperty("create_date", comment.date);
        o.addProperty("content", comment.content);
        int replies = 0;
        for (Comment other : post.comments) {
            replies += comment.id.equals(other.parentId) ? 1 : 0;
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("like_count", comment.likes.size());
        stats.addProperty("reply_count", replies);
        o.add("comment_statistics", stats);
        JsonObject status = new JsonObject();
        status.addProperty("is_liked", comment.likes.contains(viewer.id));
        status.addProperty("is_pinned", comment.pinned);
        status.addProperty("is_hidden", comment.hidden);
        o.add("comment_status", status);
        o.add("author", profileJson(profiles.get(comment.authorId), viewer));
        // The first two replies the viewer may see, and up to three likers, the post's owner first.
        List<JsonElement> topReplies = new ArrayList<>();
        for (Comment reply : visibleComments(post, comment.id)) {
            if (topReplies.size() < 2 && canSeeComment(post, reply, viewer)) {
                topReplies.add(commentJson(post, reply, viewer));
            }
        }
        o.add("top_replies", listOf(topReplies));
        List<String> likers = new ArrayList<>(comment.likes);
        if (likers.remove(post.ownerId)) {
            likers.add(0, post.ownerId);
        }
        o.add("top_likes", listOf(profileList(likers.subList(0, Math.min(3, likers.size())), viewer)));
        return o;
    }

    // ---------------------------------------------------------------- post feedback and reports

    /** Not interested hides the post from the sender's feed, explore and related lists; interested shows it again. */
    private JsonObject setPostFeedback(Call c) {
        Post post = post(c, c.in);
        String action = String.valueOf(str(c.in, "action"));
        if (action.equals("NotInterested")) {
            post.hiddenFor.add(c.me.id);
        } else if (action.equals("Interested")) {
            post.hiddenFor.remove(c.me.id);
        } else {
            throw invalid();
        }
        return new JsonObject();
    }

    /**
     * A reported post is hidden from the reporter's lists, a reported comment from the reporter's
     * comment lists, a reported story from the reporter's stories; reports of other records are counted.
     */
    private JsonObject reportRecord(Call c) {
        String model = String.valueOf(str(c.in, "model"));
        if (model.equals("Post")) {
            JsonObject target = new JsonObject();
            target.addProperty("post_id", str(c.in, "record_key"));
            target.addProperty("post_profile_id", str(c.in, "post_profile_id"));
            post(c, target).hiddenFor.add(c.me.id);
        } else if (model.equals("Comment")) {
            comment(c, str(c.in, "comment_post_id"), str(c.in, "record_key")).reportedBy.add(c.me.id);
        } else if (model.equals("Story")) {
            Story story = stories.get(str(c.in, "record_key"));
            if (story == null || !canSeeStory(story, c.me)) {
                throw invalid();
            }
            reportedStories.computeIfAbsent(c.me.id, k -> new LinkedHashSet<>()).add(story.id);
            telemetry.merge("reportRecord", 1, Integer::sum);
        } else {
            telemetry.merge("reportRecord", 1, Integer::sum);
        }
        return new JsonObject();
    }

    /** Whether the post is listed to the viewer (not hidden by the viewer's feedback or report). */
    private static boolean listed(Post post, Profile viewer) {
        return !post.hiddenFor.contains(viewer.id);
    }

    /** A hidden comment shows only to the post's owner and its author; a reported one not to its reporter. */
    private static boolean canSeeComment(Post post, Comment comment, Profile viewer) {
        return (!comment.hidden || post.ownerId.equals(viewer.id) || comment.authorId.equals(viewer.id)) && !comment.reportedBy.contains(viewer.id);
    }

    private static JsonArray listOf(List<JsonElement> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    // ---------------------------------------------------------------- places

    /** Adds a place that posts can name (the server's own data; no app method makes places) and returns its id. */
    public synchronized String addLocation(String title, double latitude, double longitude) {
        JsonObject place = new JsonObject();
        place.addProperty("id", newId());
        place.addProperty("title", title);
        place.addProperty("latitude", latitude);
        place.addProperty("longitude", longitude);
        locations.put(place.get("id").getAsString(), place);
        return place.get("id").getAsString();
    }

    /** A known place id, or null for none; an unknown id is invalid input. */
    private String location(String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        if (!locations.containsKey(id)) {
            throw invalid();
        }
        return id;
    }

    /** Places whose title holds search_text (all without one), nearest to search_location first when it is given. */
    private JsonObject searchLocation(Call c) {
        String text = str(c.in, "search_text");
        JsonObject near = obj(c.in, "search_location");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : locations.values()) {
            if (text == null || place.get("title").getAsString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                found.add(place);
            }
        }
        if (near != null && near.has("latitude") && near.has("longitude")) {
            double lat = near.get("latitude").getAsDouble();
            double lon = near.get("longitude").getAsDouble();
            found.sort((a, b) -> Double.compare(
                    Math.hypot(a.get("latitude").getAsDouble() - lat, a.get("longitude").getAsDouble() - lon),
                    Math.hypot(b.get("latitude").getAsDouble() - lat, b.get("longitude").getAsDouble() - lon)));
        }
        List<JsonElement> list = new ArrayList<>();
        for (JsonObject place : found) {
            list.add(place.deepCopy());
        }
        return page(list, c.in, "locations");
    }

    // ---------------------------------------------------------------- stories

    private JsonObject addStory(Call c) {
        Story story = new Story();
        story.id = newId();
        story.ownerId = c.me.id;
        story.type = "Video".equals(str(c.in, "story_type")) ? "Video" : "Picture";
        story.date = now();
        JsonObject file = obj(c.in, story.type.equals("Video") ? "video_file" : "picture_file");
        if (file == null) {
            throw invalid();
        }
        JsonObject postFileInput = new JsonObject();
        postFileInput.addProperty("file_type", story.type);
        postFileInput.add(story.type.equals("Video") ? "video_file" : "picture_file", file);
        JsonObject stored = postFile(c, postFileInput);
        story.pictureFile = obj(stored, "picture_file");
        story.videoFile = obj(stored, "video_file");
        int width = num(c.in, "width");
        int height = num(c.in, "height");
        story.ratio = height > 0 ? (float) width / height : 0f;
        story.widgets = c.in.has("widget_story_list") && c.in.get("widget_story_list").isJsonArray()
                ? c.in.getAsJsonArray("widget_story_list").deepCopy() : new JsonArray();
        JsonObject settings = obj(c.in, "story_settings");
        story.settings = settings != null ? settings.deepCopy() : new JsonObject();
        story.closeFriends = story.settings.has("show_only_close_friend") && story.settings.get("show_only_close_friend").getAsBoolean();
        stories.put(story.id, story);
        JsonObject out = new JsonObject();
        out.add("story", storyJson(story, c.me));
        return out;
    }

    private boolean isLive(Story story) {
        return !story.deleted && now() - story.date < STORY_LIFETIME;
    }

    private boolean canSeeStory(Story story, Profile viewer) {
        Profile owner = profiles.get(story.ownerId);
        if (viewer == owner) {
            return true;
        }
        return isLive(story) && canSeeContent(owner, viewer) && (!story.closeFriends || owner.closeFriends.contains(viewer.id))
                && !reportedStories.getOrDefault(viewer.id, Collections.emptySet()).contains(story.id);
    }

    private List<Story> liveStories(Profile p, Profile viewer) {
        List<Story> list = new ArrayList<>();
        for (Story story : stories.values()) {
            if (story.ownerId.equals(p.id) && isLive(story) && canSeeStory(story, viewer)) {
                list.add(story);
            }
        }
        return list;
    }

    private String storyStatus(Profile p, Profile viewer) {
        if (viewer == null) {
            return "NoStory";
        }
        List<Story> live = liveStories(p, viewer);
        if (live.isEmpty()) {
            return "NoStory";
        }
        for (Story story : live) {
            if (!story.viewers.contains(viewer.id)) {
                return "NotSeenStory";
            }
        }
        return "SeenStory";
    }

    private JsonObject getStories(Call c) {
        Profile p = profiles.get(str(c.in, "target_profile_id"));
        if (p == null) {
            throw invalid();
        }
        Set<String> wanted = null;
        if (c.in.has("story_ids") && c.in.get("story_ids").isJsonArray()) {
            wanted = new LinkedHashSet<>();
            for (JsonElement e : c.in.getAsJsonArray("story_ids")) {
                wanted.add(e.getAsString());
            }
        }
        JsonArray list = new JsonArray();
        for (Story story : liveStories(p, c.me)) {
            if (wanted == null || wanted.contains(story.id)) {
                list.add(storyJson(story, c.me));
            }
        }
        JsonObject out = new JsonObject();
        out.add("stories", list);
        return out;
    }

    private JsonObject getStoryFeed(Call c) {
        List<JsonElement> withStories = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        ids.add(c.me.id);
        ids.addAll(c.me.following);
        for (String id : ids) {
            Profile p = profiles.get(id);
            if (p != null && !liveStories(p, c.me).isEmpty()) {
                withStories.add(profileJson(p, c.me));
            }
        }
        JsonObject out = page(withStories, c.in, "story_profiles");
        out.add("live_profiles", new JsonArray());
        out.remove("has_continue");
        return out;
    }

    private JsonObject addViewStory(Call c) {
        JsonArray ids = c.in.has("story_ids") ? c.in.getAsJsonArray("story_ids") : new JsonArray();
        for (JsonElement e : ids) {
            Story story = stories.get(e.getAsString());
            if (story == null || !canSeeStory(story, c.me)) {
                throw invalid();
            }
            if (!story.ownerId.equals(c.me.id)) {
                story.viewers.add(c.me.id);
            }
        }
        return new JsonObject();
    }

    private JsonObject getStoryViewers(Call c) {
        Story story = stories.get(str(c.in, "story_id"));
        if (story == null || !story.ownerId.equals(c.me.id)) {
            throw invalid();
        }
        JsonObject out = page(profileList(story.viewers, c.me), c.in, "viewers");
        if (!out.has("next_start_id")) {
            out.addProperty("next_start_id", "");
        }
        return out;
    }

    private JsonObject getArchivedMyStories(Call c) {
        List<JsonElement> list = new ArrayList<>();
        List<Story> mine = new ArrayList<>(stories.values());
        for (int i = mine.size() - 1; i >= 0; i--) {
            Story story = mine.get(i);
            if (story.ownerId.equals(c.me.id) && !story.deleted) {
                list.add(storyJson(story, c.me));
            }
        }
        return page(list, c.in, "stories");
    }

    private JsonObject deleteStory(Call c) {
        Story story = stories.get(str(c.in, "story_id"));
        if (story == null || !story.ownerId.equals(c.me.id)) {
            throw invalid();
        }
        story.deleted = true;
        stories.remove(story.id);
        return new JsonObject();
    }

    private JsonObject storyJson(Story story, Profile viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", story.id);
        o.addProperty("story_type", story.type);
        o.add("creator", profileJson(profiles.get(story.ownerId), viewer));
        o.add("picture_file", story.pictureFile != null ? story.pictureFile.deepCopy() : JsonNull.INSTANCE);
        o.add("video_file", story.videoFile != null ? story.videoFile.deepCopy() : JsonNull.INSTANCE);
        o.addProperty("create_date", story.date);
        o.addProperty("viewer_count", story.viewers.size());
        o.addProperty("w_h_ratio", story.ratio);
        o.add("widget_story_list", story.widgets.deepCopy());
        o.addProperty("only_close_friend", story.closeFriends);
        o.add("story_settings", story.settings.deepCopy());
        JsonObject relation = new JsonObject();
        relation.addProperty("is_seen", viewer != null && story.viewers.contains(viewer.id));
        // the app sends no story like (only replies and shares), so no story is ever liked
        relation.addProperty("is_liked", false);
        o.add("story_relation_status", relation);
        return o;
    }

    // ---------------------------------------------------------------- metrics, feed suggestions, story reports

    /** The client metrics config every account gets: tracking on, every load and upload metric sent. */
    private final JsonObject metricsConfig = metricsConfig(true, 1f, 1f);
    /** Reporting profile id → the stories it reported, which it no longer sees. */
    private final Map<String, Set<String>> reportedStories = new HashMap<>();

    private static JsonObject metricsConfig(boolean enable, float loadingChance, float uploadingChance) {
        JsonObject chances = new JsonObject();
        chances.addProperty("loading_file_chance", loadingChance);
        chances.addProperty("uploading_file_chance", uploadingChance);
        JsonObject config = new JsonObject();
        config.addProperty("enable_tracking", enable);
        config.add("chances", chances);
        return config;
    }

    /** Changes the config getMetricsConfig hands out from now on. */
    public synchronized void setMetricsConfig(boolean enable, float loadingChance, float uploadingChance) {
        metricsConfig.entrySet().clear();
        for (Map.Entry<String, JsonElement> e : metricsConfig(enable, loadingChance, uploadingChance).entrySet()) {
            metricsConfig.add(e.getKey(), e.getValue());
        }
    }

    /**
     * The feed's suggestion parts: profiles followed by those I follow (as getSuggestedProfiles),
     * and the newest reels of profiles I don't follow; a part only when it has items.
     */
    private List<JsonElement> feedSuggestionParts(Call c) {
        List<JsonElement> parts = new ArrayList<>();
        JsonArray suggestedProfiles = getSuggestedProfiles(c).getAsJsonArray("suggested_profiles");
        if (suggestedProfiles.size() > 0) {
            JsonObject part = new JsonObject();
            part.addProperty("type", "SuggestedProfile");
            part.add("suggested_profiles", suggestedProfiles);
            part.addProperty("part_id", "profiles");
            parts.add(part);
        }
        JsonArray reels = new JsonArray();
        for (Post post : newestFirst()) {
            if ("Reels".equals(post.type) && !post.ownerId.equals(c.me.id) && !c.me.following.contains(post.ownerId) && canSeePost(post, c.me)) {
                reels.add(postJson(post, c.me));
            }
        }
        if (reels.size() > 0) {
            JsonObject part = new JsonObject();
            part.addProperty("type", "SuggestedReelsPost");
            part.add("suggested_posts", reels);
            part.addProperty("part_id", "reels");
            parts.add(part);
        }
        return parts;
    }

    // ---------------------------------------------------------------- helpers

    /** One page of list under key, from the index in start_id, limit items (default PAGE). */
    private static JsonObject page(List<JsonElement> list, JsonObject in, String key) {
        int start = 0;
        try {
            String startId = str(in, "start_id");
            start = startId == null || startId.isEmpty() ? 0 : Math.max(0, Integer.parseInt(startId));
        } catch (NumberFormatException ignored) {
        }
        int limit = num(in, "limit") > 0 ? num(in, "limit") : PAGE;
        int end = Math.min(list.size(), start + limit);
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) {
            items.add(list.get(i));
        }
        JsonObject out = new JsonObject();
        out.add(key, items);
        boolean more = end < list.size();
        if (more) {
            out.addProperty("next_start_id", String.valueOf(end));
        }
        out.addProperty("has_continue", more);
        return out;
    }

    private String newId() {
        return String.valueOf(nextId++);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }
}
