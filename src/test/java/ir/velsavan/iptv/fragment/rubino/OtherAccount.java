/*
 * Acts as a second user of the social API over plain HTTP, so that tests can set up follows,
 * likes, comments and requests that the app under test then shows. Every call wraps the method,
 * its input and this account's profile id in a JSON object and encrypts it with the auth string.
 * It posts that with the auth in clear and decrypts the reply's data_enc with the same auth. The
 * constructor creates the account's profile first, so profileId is set for every later call.
 */
package ir.velsavan.iptv.fragment.rubino;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import syviRel.network.EncryptionHelper;

/** A second user of the social network (another account), calling the stand-in in the app's envelope. */
final class OtherAccount {

    private final String url;
    private final String auth;
    /**
     * Read from the createProfile reply; it is still null while that first call runs, so that one
     * request carries a null profile_id.
     */
    final String profileId;

    OtherAccount(String url, String auth, String username) throws Exception {
        this.url = url;
        this.auth = auth;
        profileId = call("createProfile", "{\"username\":\"" + username + "\",\"name\":\"" + username + "\"}")
                .getAsJsonObject("profile").get("id").getAsString();
    }

    /** Uploads a small picture and posts it; returns the new post's id. */
    String addPost() throws Exception {
        // The reply supplies the upload URL, the file id and the request hash, which the upload
        // must send back as headers.
        JsonObject file = call("requestSendFile", "{\"mime\":\"png\",\"size\":3}");
        HttpURLConnection upload = (HttpURLConnection) new URL(file.get("upload_url").getAsString()).openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("auth", auth);
        upload.setRequestProperty("file-id", file.get("file_id").getAsString());
        upload.setRequestProperty("hash-file-request", file.get("hash_file_request").getAsString());
        // The 3-byte picture goes up as a single part, part 1 of 1.
        upload.setRequestProperty("part-number", "1");
        upload.setRequestProperty("total-part", "1");
        try (OutputStream out = upload.getOutputStream()) {
            out.write(new byte[]{1, 2, 3});
        }
        // The upload's reply holds hash_file_receive under data; addPost needs it together with
        // the file id to attach the picture.
        String hash = JsonParser.parseString(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data").get("hash_file_receive").getAsString();
        String main = "{\"file_id\":\"" + file.get("file_id").getAsString() + "\",\"hash_file_receive\":\"" + hash + "\"}";
        return call("addPost", "{\"file_list\":[{\"file_type\":\"Picture\",\"picture_file\":{\"main\":" + main + "}}]}")
                .getAsJsonObject("post").get("id").getAsString();
    }

    JsonObject call(String method, String input) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("method", method);
        data.add("input", JsonParser.parseString(input));
        data.addProperty("profile_id", profileId);
        JsonObject request = new JsonObject();
        request.addProperty("auth", auth);
        // Only data is encrypted; auth is sent beside it in clear, and the same auth string is
        // used for encryptAuth here and decryptAuth on the reply.
        request.addProperty("data_enc", EncryptionHelper.encryptAuth(data.toString(), auth));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        JsonObject reply = JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        // A reply without data_enc is thrown as an error that includes the whole reply, so a
        // failed setup call stops the test and shows the server's answer.
        if (!reply.has("data_enc")) {
            throw new IllegalStateException(method + ": " + reply);
        }
        return JsonParser.parseString(EncryptionHelper.decryptAuth(reply.get("data_enc").getAsString(), auth)).getAsJsonObject();
    }
}
