/*
 * Sends JSON requests to the FindFirst server over HttpURLConnection. The server address and
 * bearer token come from the private "findfirst" preferences. connection builds an authorized
 * request, and send runs it: a 401 becomes SignedOut, any other non-2xx status becomes Failure
 * with the server's error text, and bodies over 4 MB are rejected. request, array and object
 * differ only in method, read timeout and result type. The other static calls take the server as
 * an argument instead of using the stored one.
 */
package app.findfirst;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    static final String SIGNED_OUT = "This phone was signed out.";

    /**
     * An IOException that also carries the HTTP status, so callers can branch on the code and
     * still show the message.
     */
    static class Failure extends IOException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
    /**
     * Always status 401 with SIGNED_OUT; send throws it before any other status handling, so
     * callers can catch the sign-out case on its own.
     */
    static final class SignedOut extends Failure {
        SignedOut() { super(401, SIGNED_OUT); }
    }

    /**
     * The stored server and token both live in this one preferences file, which is read again on
     * every call.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("findfirst", Context.MODE_PRIVATE);
    }

    /**
     * Paired means a non-empty token is stored; a missing key reads as empty and counts as
     * unpaired.
     */
    static boolean paired(Context context) {
        return !prefs(context).getString("token", "").isEmpty();
    }

    /**
     * Builds the request without sending it. Every path except /api/pair needs a stored token and
     * sends it as a Bearer header, and /api/pair never gets that header. Redirects are not
     * followed, so a 3xx reaches send as a non-2xx status.
     */
    static HttpURLConnection connection(Context context, String path) throws Exception {
        String server = Endpoint.normalize(prefs(context).getString("server", ""));
        String token = prefs(context).getString("token", "");
        if (token.isEmpty() && !path.equals("/api/pair")) {
            throw new IOException("Sign in to FindFirst first");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        // A default only; send replaces it with its own readTimeout argument.
        connection.setReadTimeout(15000);
        if (!path.equals("/api/pair")) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    /**
     * Uses a 15 second read timeout; a null body sends no request body.
     */
    static JSONObject request(Context context, String method, String path, JSONObject body) throws Exception {
        return request(context, method, path, body, 15000);
    }

    // An empty response maps to an empty object rather than to a parse error.
    static JSONObject request(Context context, String method, String path, JSONObject body, int readTimeout) throws Exception {
        String response = send(context, method, path, body, null, readTimeout);
        if (response.trim().isEmpty()) return new JSONObject();
        // A non-empty response that isn't a JSON object throws JSONException to the caller.
        return new JSONObject(response);
    }

    /**
     * GET whose response must be a JSON array, read within 8 seconds. A 204 gives an empty string,
     * which JSONArray rejects.
     */
    static JSONArray array(Context context, String path, AtomicReference<HttpURLConnection> active) throws Exception {
        return new JSONArray(send(context, "GET", path, null, active, 8000));
    }

    static JSONObject object(Context context, String path, AtomicReference<HttpURLConnection> active) throws Exception {
        return new JSONObject(send(context, "GET", path, null, active, 12000));
    }

    /**
     * Does the work for the stored-server calls and returns the raw body text. When active is
     * given, it holds this connection while the exchange runs.
     */
    private static String send(Context context, String method, String path, JSONObject body,
                               AtomicReference<HttpURLConnection> active, int readTimeout) throws Exception {
        HttpURLConnection connection = connection(context, path);
        // Replaces the 15 second default from connection, for example with 8000 for array.
        connection.setReadTimeout(readTimeout);
        // Set before the method, the body write and the connect, so the connection is reachable
        // for the whole exchange.
        if (active != null) active.set(connection);
        try {
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Sends the request if it hasn't been sent yet and waits for the status line.
            int status = connection.getResponseCode();
            if (status == 401) throw new SignedOut();
            if (status < 200 || status >= 300) {
                // The server may send {"error": "..."}; show that to the user
                // instead of the HTTP status code alone.
                String message = "FindFirst couldn't be reached (error " + status + ")";
                // Reading the error body is best effort: a read error or non-JSON text keeps the
                // generic message.
                try {
                    InputStream errorStream = connection.getErrorStream();
                    if (errorStream != null) try (InputStream err = errorStream) {
                        // At most 8192 bytes are read; a body cut mid-JSON fails to parse and the
                        // generic message stays.
                        String detail = new JSONObject(new String(readLimited(err, 8192),
                                StandardCharsets.UTF_8)).optString("error", "");
                        // Long server messages are cut to 300 characters, so a 450-character error
                        // shows its first 300.
                        if (!detail.isEmpty())
                            message = detail.substring(0, Math.min(300, detail.length()));
                    }
                } catch (Exception ignored) {}
                throw new Failure(status, message);
            }
            // 204 is an answer with no content, not an error.
            if (status == 204) return "";
            try (InputStream input = connection.getInputStream()) {
                // Buffer before decoding: a multibyte character can straddle a
                // read boundary, and decoding each chunk alone would corrupt it
                // (the helper reads in 8 KB pieces internally).
                byte[] bytes = readLimited(input, (4 << 20) + 1);
                // readLimited was asked for 4,194,305 bytes, one more than 4 << 20. A longer body
                // therefore comes back at that length and is rejected here, while a body of
                // exactly 4,194,304 bytes is accepted.
                if (bytes.length > 4 << 20) {
                    throw new IOException("FindFirst sent more than this phone can read. Try again.");
                }
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } finally {
            // compareAndSet clears the reference only if it still holds this connection, so a
            // newer connection stored there by another call stays. This runs on every exit,
            // including SignedOut and Failure.
            if (active != null) active.compareAndSet(connection, null);
            connection.disconnect();
        }
    }

    /**
     * Unauthenticated POST to an explicitly given server, independent of stored settings. It
     * returns the parsed object on 2xx and throws Failure otherwise. body must not be null,
     * because its toString is called.
     */
    static JSONObject open(String server, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Endpoint.normalize(server) + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(20000);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // The stream is picked by status so error bodies are read too; a null error stream
            // reads as empty text.
            try (InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
                // Only the first 65,536 bytes are read, and a cut body usually fails to parse and
                // becomes an empty object.
                String text = input == null ? "" : new String(readLimited(input, 65536), StandardCharsets.UTF_8);
                // Catch the parse for nonempty text too: a proxy HTML page is
                // not valid JSON, and the status-based message below should
                // reach the caller instead of an anonymous parse error.
                JSONObject result;
                try {
                    result = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException notJson) {
                    result = new JSONObject();
                }
                if (status < 200 || status >= 300) {
                    // Prefer the server's own message in {"error": ...}.
                    String detail = result.optString("error", "");
                    throw new Failure(status, detail.isEmpty()
                            ? "Something went wrong. Try again."
                            : detail.substring(0, Math.min(300, detail.length())));
                }
                // A 2xx with empty or non-JSON text returns an empty object, so callers must check
                // for the fields they need.
                return result;
            }
        } finally {
            connection.disconnect();
        }
    }

    // Best effort: removes the push registration and signs out on the server;
    // failures are ignored.
    static void leave(String server, String token, String registration) {
        if (token == null || token.isEmpty()) return;
        try {
            // Each call has its own try, so a failed push removal doesn't stop the sign-out
            // request.
            if (registration != null && !registration.isEmpty()) {
                keyed(server, token, "/api/push/fcm/remove",
                        new JSONObject().put("token", registration));
            }
        } catch (Exception ignored) {}
        try { keyed(server, token, "/api/signout", new JSONObject()); }
        catch (Exception ignored) {}
    }

    /**
     * Authorized POST called only by leave. It waits for the status but discards it and the
     * response body; connect or write errors still throw to leave, which ignores them.
     */
    private static void keyed(String server, String token, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(Endpoint.normalize(server) + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();      // status does not matter here
        } finally {
            connection.disconnect();
        }
    }

    // POST without authorization to an endpoint whose answer isn't read.
    static void post(String server, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(Endpoint.normalize(server) + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();      // status does not matter here
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unauthenticated GET that accepts only status 200, so even 204 or another 2xx throws. The
     * body is read up to 1 MB and must be a JSON object.
     */
    static JSONObject get(String server, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Endpoint.normalize(server) + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (connection.getResponseCode() != 200) {
                // The second getResponseCode returns the status already received; it doesn't send
                // again.
                throw new IOException("FindFirst couldn't be reached (error " + connection.getResponseCode() + ")");
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(readLimited(input, 1 << 20), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until end of stream or until limit bytes are collected, so callers can detect overflow
     * by asking for one byte more than they accept. Each read asks only for what is left: with
     * limit 10000 it asks for 8192, then 1808. A limit of zero returns an empty array without
     * reading, and the stream is not closed here.
     */
    static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (output.size() < limit) {
            int count = input.read(buffer, 0, Math.min(buffer.length, limit - output.size()));
            if (count < 0) break;
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }
}
