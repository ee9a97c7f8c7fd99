/*
 * Wraps every call to the portal's mobile API. Public methods build a URL from the "server_url"
 * preference plus a fixed path, and most hand it to send, which queues perform on the shared
 * four-thread EXECUTOR. perform opens the HttpURLConnection and adds cookie and token headers from
 * SessionStore when the call uses the session. It collects status, body, Set-Cookie and
 * Content-Disposition into a Response instead of throwing. deliver turns that Response into an
 * ApiError or the JSON envelope's data and runs an optional Store on the worker to update
 * SessionStore. It then posts the outcome to the main Handler. Downloads and fetches pass a Reader
 * instead, which bypasses envelope parsing on 2xx answers.
 */
package me.lanvonor.staffportal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Talks to the school portal's mobile API. Requests run on a small worker pool and every callback
 * arrives on the main thread. The server address is the "server_url" setting of
 * "ssm_environment", never a constant.
 */
final class ApiClient {
    /**
     * Every request path posts exactly one of these two calls through the main Handler, so
     * implementations may touch views directly.
     */
    interface Callback {
        void onSuccess(Object data);
        void onError(ApiError error);
    }

    /**
     * status is 0 for transport failures, a missing server, an unreadable upload file and the
     * login guard. sessionExpired is true only in deliver's 401 branch.
     */
    static final class ApiError {
        /** HTTP status, or 0 when the server could not be reached. */
        final int status;
        final String message;
        final boolean sessionExpired;

        ApiError(int status, String message, boolean sessionExpired) {
            this.status = status; this.message = message; this.sessionExpired = sessionExpired;
        }
    }

    /** Worker pool shared by every request of the app. */
    static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    /**
     * Module endpoints append "<module>.php?action=..." after this slash. That is why server()
     * strips trailing slashes from the base: it avoids doubled slashes.
     */
    private static final String MODULE_PATH = "/admin/mobile/v1/";
    /**
     * fetch also checks whether a target contains this path to decide whether the parent token
     * goes along.
     */
    private static final String PARENT_PATH = "/admin/mobile/v2/parent.php";

    private final Context context;
    private final SessionStore session;
    /**
     * Every callback is posted through this Handler so that screens receive results on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    ApiClient(Context context) {
        // The application context is kept, so a client that outlives one screen holds no activity.
        // SessionStore is built from the same context.
        this.context = context.getApplicationContext();
        this.session = new SessionStore(this.context);
    }

    SessionStore session() {
        return session;
    }

    /** The configured server, without a trailing slash; "" when none is set. */
    private String server() {
        String value = context.getSharedPreferences("ssm_environment", Context.MODE_PRIVATE)
                .getString("server_url", "");
        value = value == null ? "" : value.trim();
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        return value;
    }

    /**
     * Turns a portal address the code builds (https://portal.example/...) or a relative path
     * into an address on the configured server.
     */
    String serverUrl(String path) {
        // A null path yields the bare server. For an address with both a scheme and an authority,
        // only its encoded path and query are kept and its host is dropped, so one with path
        // /admin/x.php and query id=3 becomes server() + "/admin/x.php?id=3". Anything else is
        // treated as a path and gains a leading slash, so "files/a.pdf" becomes server() +
        // "/files/a.pdf".
        if (path == null) return server();
        Uri uri = Uri.parse(path);
        String rest = path;
        if (uri.getScheme() != null && uri.getAuthority() != null) {
            rest = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
            if (uri.getEncodedQuery() != null) rest += "?" + uri.getEncodedQuery();
        }
        if (!rest.startsWith("/")) rest = "/" + rest;
        return server() + rest;
    }

    /**
     * Signs in as staff or as a parent. On success the whole SessionStore is filled from the
     * server's answer. With no server set nothing is sent.
     */
    void login(String accountType, String username, String password, Callback callback) {
        // The error is posted rather than called directly, so callers get their callback
        // asynchronously on the main thread as with any other request.
        if (server().isEmpty()) {
            main.post(() -> callback.onError(new ApiError(0, context.getString(R.string.server_setup_required), false)));
            return;
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("account_type", accountType);
        form.put("username", username);
        form.put("password", password);
        // Tells the server which data set to sign in against, taken from the stored demo flag.
        form.put("environment", session.isDemo() ? "demo" : "production");
        // withSession is false, so no old cookie or token is sent with a new sign-in. The Store
        // below runs on the worker before onSuccess is posted.
        send("POST", server() + MODULE_PATH + "login.php", formBody(form), FORM, false, false, null, callback, (data, cookie) -> {
            JSONObject result = (JSONObject) data;
            JSONObject user = result.optJSONObject("user");
            // Missing fields fall back to defaults, so an answer without account_type is stored as
            // "staff" and one without a token stores "".
            session.setToken(result.optString("token", ""));
            session.setUsesMobileApi(true);
            session.setEnhanced(result.optBoolean("enhanced"));
            session.setAccountType(result.optString("account_type", "staff"));
            session.setParentToken(result.optString("parent_token", ""));
            session.setIdentity(user == null ? "" : user.optString("full_name"), user == null ? "" : user.optString("role_name"));
            JSONObject bootstrap = result.optJSONObject("bootstrap");
            session.setBootstrap(bootstrap == null ? "" : bootstrap.toString());
            // The cookie goes last: a stored cookie is what makes the session exist.
            session.setCookie(cookie);
        });
    }

    void bootstrap(Callback callback) {
        // Only a JSON object replaces the stored bootstrap; an array, null or plain value leaves
        // it untouched.
        send("GET", server() + MODULE_PATH + "bootstrap.php", null, null, false, true, null, callback, (data, cookie) -> {
            if (data instanceof JSONObject) session.setBootstrap(data.toString());
        });
    }

    void dashboard(Callback callback) {
        send("GET", server() + MODULE_PATH + "dashboard.php", null, null, false, true, null, callback, null);
    }

    /** Ends the server session; the local store is cleared whether or not the server answers. */
    void logout(Callback callback) {
        // The empty body still makes perform write a form Content-Type with zero length. Wrapping
        // the callback clears SessionStore on the main thread before the caller's own callback
        // runs, on both success and error.
        send("POST", server() + MODULE_PATH + "logout.php", new byte[0], FORM, false, true, null, new Callback() {
            @Override public void onSuccess(Object data) { session.clear(); callback.onSuccess(data); }
            @Override public void onError(ApiError error) { session.clear(); callback.onError(error); }
        }, null);
    }

    void changePassword(String current, String next, String confirm, Callback callback) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("current_password", current);
        form.put("new_password", next);
        form.put("confirm_password", confirm);
        // When the answer carries a fresh bootstrap object, it replaces the stored one; otherwise
        // the stored bootstrap stays.
        send("POST", server() + MODULE_PATH + "change_password.php", formBody(form), FORM, false, true, null, callback, (data, cookie) -> {
            JSONObject bootstrap = data instanceof JSONObject ? ((JSONObject) data).optJSONObject("bootstrap") : null;
            if (bootstrap != null) session.setBootstrap(bootstrap.toString());
        });
    }

    void moduleGet(String module, String action, Map<String, String> params, Callback callback) {
        send("GET", moduleUrl(module, action, params), null, null, false, true, null, callback, null);
    }

    void modulePost(String module, String action, JSONObject body, Callback callback) {
        // body must be non-null, since toString() is called on it here on the calling thread.
        send("POST", moduleUrl(module, action, null), body.toString().getBytes(StandardCharsets.UTF_8),
                "application/json; charset=utf-8", false, true, null, callback, null);
    }

    void modulePostForm(String module, String action, Map<String, String> values, Callback callback) {
        send("POST", moduleUrl(module, action, null), formBody(values), FORM, false, true, null, callback, null);
    }

    /** Sends the fields with one optional file as multipart/form-data. */
    void modulePostMultipart(String module, String action, Map<String, String> fields, String fileField,
            File file, String fileName, Callback callback) {
        // The random boundary makes a clash with field values or file bytes unlikely.
        String boundary = "----ssm" + UUID.randomUUID().toString().replace("-", "");
        String url = moduleUrl(module, action, null);
        // The file is read on the worker, not the caller's thread. This path goes straight to
        // perform and deliver without send, so it has no Reader or Store.
        EXECUTOR.execute(() -> {
            byte[] body;
            try {
                body = multipart(boundary, fields, fileField, file, fileName);
            } catch (IOException exception) {
                main.post(() -> callback.onError(new ApiError(0, exception.getMessage() == null
                        ? "The file could not be read." : exception.getMessage(), false)));
                return;
            }
            deliver(perform("POST", url, body, "multipart/form-data; boundary=" + boundary, false, true), callback, null);
        });
    }

    void parentGet(String action, Map<String, String> params, Callback callback) {
        send("GET", parentUrl(action, params), null, null, true, true, null, callback, null);
    }

    /** Switches between the teaching profile ("teacher") and the family profile ("student"). */
    void switchProfile(String profile, Callback callback) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("profile", profile);
        // parent is true, so the parent token is sent. When the answer omits account_type,
        // "student" is stored as "family" and any other profile as "staff"; a missing parent_token
        // clears the stored one.
        send("POST", parentUrl("switch_profile", null), formBody(form), FORM, true, true, null, callback, (data, cookie) -> {
            JSONObject result = data instanceof JSONObject ? (JSONObject) data : new JSONObject();
            session.setAccountType(result.optString("account_type", "student".equals(profile) ? "family" : "staff"));
            session.setParentToken(result.optString("parent_token", ""));
        });
    }

    /**
     * Downloads a file from a module (or, with parent, from the family API) into the app's cache
     * and hands the File to onSuccess.
     */
    void download(Activity activity, boolean parent, String module, String action, Map<String, String> params,
            String fallbackName, Callback callback) {
        // The Reader runs only for 2xx answers and writes the raw body to the cache's downloads
        // folder, replacing a file of the same name. A non-2xx answer falls through to deliver, so
        // its JSON message becomes the error text. An IOException from the Reader is reported as
        // an unreadable answer.
        String url = parent ? parentUrl(action, params) : moduleUrl(module, action, params);
        send("GET", url, null, null, parent, true, response -> {
            File folder = new File(activity.getCacheDir(), "downloads");
            if (!folder.exists() && !folder.mkdirs()) throw new IOException("Storage unavailable");
            File file = new File(folder, fileName(response.disposition, fallbackName));
            try (OutputStream output = new FileOutputStream(file)) {
                output.write(response.body);
            }
            return file;
        }, callback, null);
    }

    /** Fetches any portal address through the session and converts the bytes on the worker. */
    void fetch(String url, Function<byte[], Object> convert, Callback callback) {
        // The parent token is added only when the rewritten address contains PARENT_PATH. convert
        // runs on the worker, so heavy decoding stays off the main thread.
        String target = serverUrl(url);
        send("GET", target, null, null, target.contains(PARENT_PATH), true,
                response -> convert.apply(response.body), callback, null);
    }

    private String moduleUrl(String module, String action, Map<String, String> params) {
        // With module "attendance", action "list" and params {class: "7 B"}, this yields server()
        // + "/admin/mobile/v1/attendance.php?action=list&class=7%20B".
        return server() + MODULE_PATH + module + ".php?action=" + Uri.encode(action) + query(params);
    }

    private String parentUrl(String action, Map<String, String> params) {
        return server() + PARENT_PATH + "?action=" + Uri.encode(action) + query(params);
    }

    /**
     * Each pair is prefixed with '&' so it can follow "?action=..." directly. A null map gives "",
     * and a null value is sent as empty. Pairs follow the map's iteration order.
     */
    private static String query(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        if (params != null) for (Map.Entry<String, String> entry : params.entrySet()) {
            out.append('&').append(Uri.encode(entry.getKey())).append('=')
                    .append(Uri.encode(entry.getValue() == null ? "" : entry.getValue()));
        }
        return out.toString();
    }

    private static final String FORM = "application/x-www-form-urlencoded; charset=utf-8";

    private static byte[] formBody(Map<String, String> values) {
        // Only the leading '&' is removed, so {a: "1", b: "x y"} becomes "a=1&b=x%20y". An empty
        // or null map gives an empty body.
        return query(values).replaceFirst("^&", "").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes one part per field, then an optional file part, then the closing boundary. The whole
     * file is copied into memory.
     */
    private static byte[] multipart(String boundary, Map<String, String> fields, String fileField, File file,
            String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (fields != null) for (Map.Entry<String, String> entry : fields.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                    + "\"\r\n\r\n" + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (file != null) {
            String name = fileName == null ? file.getName() : fileName;
            // The type is chosen by a case-sensitive suffix test, so "scan.PNG" and any name that
            // is neither ".csv" nor ".png" are sent as image/jpeg.
            String type = name.endsWith(".csv") ? "text/csv" : name.endsWith(".png") ? "image/png" : "image/jpeg";
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + name + "\"\r\nContent-Type: " + type + "\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            try (InputStream input = new FileInputStream(file)) {
                copy(input, out);
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    /**
     * Called only after a transport success with a 2xx status; whatever it returns is handed to
     * onSuccess as is.
     */
    private interface Reader {
        Object read(Response response) throws IOException;
    }

    /**
     * Runs on the worker with the unwrapped data and the cookie from this response, which may be
     * null.
     */
    private interface Store {
        void accept(Object data, String cookie) throws JSONException;
    }

    /**
     * When failure is set, the other fields are not meaningful. body starts empty, so deliver
     * never decodes a null array.
     */
    private static final class Response {
        int status;
        byte[] body = new byte[0];
        String disposition;
        String cookie;
        IOException failure;
    }

    /**
     * Runs one request on the worker. A reader, when given, turns a successful body into the
     * result; otherwise the JSON envelope's "data" is handed on. store runs on the worker before
     * the callback, so the session is saved before any screen reads it.
     */
    private void send(String method, String url, byte[] body, String type, boolean parent, boolean withSession,
            Reader reader, Callback callback, Store store) {
        EXECUTOR.execute(() -> {
            Response response = perform(method, url, body, type, parent, withSession);
            // The Reader is skipped on transport failure or a non-2xx status, so those cases get
            // deliver's error messages and 401 handling.
            if (reader != null && response.failure == null && response.status >= 200 && response.status < 300) {
                try {
                    Object result = reader.read(response);
                    main.post(() -> callback.onSuccess(result));
                } catch (IOException | RuntimeException exception) {
                    main.post(() -> callback.onError(new ApiError(response.status,
                            "The server's answer could not be read.", false)));
                }
                return;
            }
            deliver(response, callback, store);
        });
    }

    private Response perform(String method, String url, byte[] body, String type, boolean parent, boolean withSession) {
        Response response = new Response();
        HttpURLConnection connection = null;
        try {
            // Checked again on the worker, so a request with no server ends as a failure that
            // deliver reports with the offline message and status 0.
            if (server().isEmpty()) throw new IOException("No server configured");
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts throw IOExceptions, so they end up in failure like any other transport
            // error.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (withSession) {
                // Each header is sent only when its stored value is non-empty. The parent token is
                // sent only for calls marked parent.
                if (!session.cookie().isEmpty()) connection.setRequestProperty("Cookie", session.cookie());
                if (!session.token().isEmpty()) connection.setRequestProperty("X-SSM-Mobile-Token", session.token());
                if (parent && !session.parentToken().isEmpty()) {
                    connection.setRequestProperty("X-SSM-Parent-Token", session.parentToken());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                // A fixed length sends Content-Length up front instead of chunked encoding.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            response.status = connection.getResponseCode();
            response.disposition = connection.getHeaderField("Content-Disposition");
            String cookie = connection.getHeaderField("Set-Cookie");
            // Only the name=value pair before the first ';' is kept, so "SID=abc; Path=/;
            // HttpOnly" becomes "SID=abc".
            if (cookie != null) response.cookie = cookie.split(";", 2)[0];
            // getErrorStream is read for 4xx and 5xx answers, because the error body holds the
            // server's message. A null stream leaves the body empty.
            InputStream input = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = input) {
                    copy(in, bytes);
                }
                response.body = bytes.toByteArray();
            }
        } catch (IOException exception) {
            response.failure = exception;
        } finally {
            if (connection != null) connection.disconnect();
        }
        return response;
    }

    /**
     * Checks run in a fixed order: transport failure, then 401, then JSON parsing and the ok test,
     * then the Store, then success.
     */
    private void deliver(Response response, Callback callback, Store store) {
        if (response.failure != null) {
            main.post(() -> callback.onError(new ApiError(0, context.getString(R.string.offline_message), false)));
            return;
        }
        // The session is cleared on the worker before the error is posted, so a screen reacting to
        // sessionExpired already finds no session.
        if (response.status == 401) {
            // The server no longer knows this session: end it here too.
            session.clear();
            main.post(() -> callback.onError(new ApiError(401, context.getString(R.string.session_expired), true)));
            return;
        }
        Object parsed = null;
        String text = new String(response.body, StandardCharsets.UTF_8).trim();
        try {
            // An empty body counts as {}, so a bodiless 204 succeeds with an empty object. Text
            // that is not JSON leaves parsed null, so a 2xx answer then succeeds with null data.
            parsed = text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
        } catch (JSONException ignored) { }
        JSONObject envelope = parsed instanceof JSONObject ? (JSONObject) parsed : null;
        // A 200 answer of {"ok":false,"message":"Wrong password"} fails with status 200 and that
        // message. A 500 with an HTML page fails with "The server answered with HTTP 500.".
        boolean ok = response.status >= 200 && response.status < 300
                && (envelope == null || envelope.optBoolean("ok", true));
        if (!ok) {
            String message = envelope == null ? "" : envelope.optString("message", "");
            if (message.isEmpty()) message = "The server answered with HTTP " + response.status + ".";
            ApiError error = new ApiError(response.status, message, false);
            main.post(() -> callback.onError(error));
            return;
        }
        // An envelope without "data" is handed on whole, and a top-level array passes through
        // unchanged.
        Object data = envelope != null && envelope.has("data") ? envelope.opt("data") : parsed;
        if (store != null) {
            try {
                // A Store that throws turns the whole request into an error instead of a success.
                store.accept(data, response.cookie);
            } catch (JSONException | RuntimeException exception) {
                main.post(() -> callback.onError(new ApiError(response.status, "The server's answer could not be read.", false)));
                return;
            }
        }
        main.post(() -> callback.onSuccess(data));
    }

    /**
     * Takes everything after the first "filename=", drops all quotes and keeps only the last path
     * segment, so filename="../report.pdf" becomes "report.pdf". Without a usable name it takes
     * the fallback's last segment, or "download" when there is no fallback.
     */
    private static String fileName(String disposition, String fallback) {
        if (disposition != null) {
            int index = disposition.indexOf("filename=");
            if (index >= 0) {
                String name = disposition.substring(index + 9).replace("\"", "").trim();
                name = new File(name).getName();
                if (!name.isEmpty()) return name;
            }
        }
        return fallback == null || fallback.isEmpty() ? "download" : new File(fallback).getName();
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        // Copies in 8 KiB chunks until read returns -1.
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) output.write(buffer, 0, length);
    }
}
