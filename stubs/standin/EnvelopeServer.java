package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import syviRel.network.EncryptionHelper;

/**
 * Stand-in code: the transport that the social and messenger API stand-ins share (the assistant's
 * stand-in, with an envelope and a stream of its own, uses its reply). A JDK HTTP server
 * on loopback, and the app's envelope: a POST of {"auth", "data_enc" = EncryptionHelper.encryptAuth(JSON
 * of the data, auth)} (or a plain "data" object), answered with {"status", "status_det", "data_enc" =
 * encryptAuth(JSON of the result, auth)}. An empty auth gets ERROR_ACTION / INVALID_AUTH, a bad
 * envelope or input ERROR_ACTION / INVALID_INPUT.
 */
public abstract class EnvelopeServer {

    protected static class ApiError extends RuntimeException {
        final String status;
        final String det;

        ApiError(String status, String det) {
            super(status + " " + det);
            this.status = status;
            this.det = det;
        }
    }

    protected final Gson gson = new Gson();
    private HttpServer server;
    protected String baseUrl;

    /** Starts on the loopback address (port 0 = any free port) and returns the base URL, ending in '/'. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Answers one exchange: the envelope's POSTs go to api, other paths are the server's own. */
    protected abstract void serve(HttpExchange exchange) throws IOException;

    /** The result of the data's method for the auth; an ApiError gives its status. */
    protected abstract JsonObject handle(String auth, JsonObject data);

    protected static void reply(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Opens an envelope, hands its auth and data to handle, and seals the result. */
    protected synchronized String api(String text) {
        JsonObject request;
        try {
            request = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return error("ERROR_ACTION", "INVALID_INPUT");
        }
        String auth = str(request, "auth");
        if (auth == null || auth.isEmpty()) {
            return error("ERROR_ACTION", "INVALID_AUTH");
        }
        JsonObject data;
        try {
            data = request.has("data_enc")
                    ? JsonParser.parseString(EncryptionHelper.decryptAuth(str(request, "data_enc"), auth)).getAsJsonObject()
                    : obj(request, "data");
        } catch (RuntimeException e) {
            return error("ERROR_ACTION", "INVALID_AUTH");
        }
        if (data == null) {
            return error("ERROR_ACTION", "INVALID_INPUT");
        }
        try {
            JsonObject result = handle(auth, data);
            JsonObject out = new JsonObject();
            out.addProperty("status", "OK");
            out.addProperty("status_det", "OK");
            out.addProperty("data_enc", EncryptionHelper.encryptAuth(gson.toJson(result), auth));
            return gson.toJson(out);
        } catch (ApiError e) {
            return error(e.status, e.det);
        } catch (RuntimeException e) {
            // an input of the wrong shape (a missing or mistyped field)
            return error("ERROR_ACTION", "INVALID_INPUT");
        }
    }

    protected String error(String status, String det) {
        JsonObject out = new JsonObject();
        out.addProperty("status", status);
        out.addProperty("status_det", det);
        return gson.toJson(out);
    }

    protected static ApiError invalid() {
        return new ApiError("ERROR_ACTION", "INVALID_INPUT");
    }

    protected static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    protected static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
