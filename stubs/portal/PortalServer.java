/*
 * STAND-IN for the school portal's HTTP API, which cannot be had here. It is not the real server:
 * a small generic store of JSON collections, loaded from portal-data.json beside this file, that
 * answers the app's mobile API on loopback and keeps what the app posts in memory.
 *
 * Paths: /admin/mobile/v1/<module>.php?action=<action>, /admin/mobile/v2/parent.php?action=<action>,
 * /admin/mobile/v1/export.php?type=<type> and /uploads/... for files posted earlier. login, logout,
 * bootstrap, change_password and switch_profile handle the session; every other reply comes from
 * the data file's "routes", keyed "<module>.<action>" ("dashboard" has no action, family calls
 * are "parent.<action>", exports "export.<type>").
 *
 * A route: {"auth": "staff"|"parent" (default staff), "require": [params that must not be blank],
 * "steps": [...], "reply": template, "file": {...} (a download instead of JSON)}.
 * Steps, run in order (each may name its result with "as"):
 *   {"let": template}                        evaluate a template
 *   {"check": template, "fail": "empty"|"present", "status": 409, "message": "..."}
 *   {"insert": coll, "values": template}      new record with the next id (bound as "new")
 *   {"update": coll, "where": {...}, "set": template, "required": true, "revision": template}
 *   {"delete": coll, "where": {...}}
 *   {"each": template, "steps": [...]}        once per array element, bound as "item"
 *   {"csv": template}                         parses an uploaded CSV into an array of objects
 * Templates are JSON: "$name" or "$name.key" reads a bound value or a request parameter ($today,
 * $now, $month, $user, $session, $params are always there); {"...": x} inside an object spreads x;
 * an object with "from" is a query; an object with one operator key computes a value (see op()).
 * Query: {"from": coll or template, "where": {field: template or {"in"|"ne"|"prefix"|"gte"|"lte": t}},
 * "search": {"param": "q", "fields": [...]}, "sort": field, "desc": true, "one": true, "count": true,
 * "sum": field, "select": template per row (bound as "row"), "page": "$page", "limit": n or template,
 * "distinct": field (keeps the first row of each value of field, after sorting)}. A "from", "insert",
 * "update" or "delete" name that is no records collection but a list of the store itself ("users")
 * uses that list.
 * A where value that resolves to null or "" is skipped, so an absent filter matches every record;
 * "field|note" tests the same field a second time; {"has": t} matches a list field holding t.
 * A query's "select" binds "row" and "map"/"filter" bind "item" only while they run, so they nest.
 * {"flat": [lists]} joins lists into one; {"keyed": list, "key": k, "value": v} makes an object
 * of each row's v under its k (the whole row without "value").
 * {"date_add": [date, days]} gives the yyyy-MM-dd date that many days later (earlier when negative).
 * {"pairs": object or list} gives [{"key": k, "value": v}, ...] (a list's keys are 0, 1, ...).
 * {"call": "<module>.<action>", "with": params} runs that route's steps and reply with those params
 * (same account; its "require" list is not applied) and gives its reply.
 * Seeded files: the data file's top-level "uploads" object, {"/uploads/<path>": {"type": t, "base64": b}},
 * holds files that are served and downloaded like files posted at runtime (a record names the path).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class PortalServer {
    private final HttpServer http;
    private JSONObject routes;
    private JSONObject bootstrapTemplate;
    /** "production" and "demo": users and records, each kept apart. */
    private final Map<String, JSONObject> stores = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private static final class Session {
        String cookie, token, parentToken = "", environment, profile;
        JSONObject user;
    }

    private static final class Upload {
        final String name, type;
        final byte[] bytes;
        Upload(String name, String type, byte[] bytes) { this.name = name; this.type = type; this.bytes = bytes; }
    }

    /** A refusal with an HTTP status and the message the app shows. */
    private static final class Refusal extends RuntimeException {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    private static final class Reply {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        String disposition, cookie;
    }

    /** Starts on a free loopback port when port is 0. */
    public static PortalServer start(int port) throws IOException {
        return new PortalServer(port);
    }

    private PortalServer(int port) throws IOException {
        try (InputStream input = PortalServer.class.getResourceAsStream("portal-data.json")) {
            if (input == null) throw new IOException("portal-data.json is missing");
            load(new JSONObject(new String(readAll(input), StandardCharsets.UTF_8)));
        } catch (JSONException exception) {
            throw new IOException("portal-data.json: " + exception.getMessage(), exception);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
        http.start();
    }

    private void load(JSONObject data) throws JSONException {
        routes = data.optJSONObject("routes");
        bootstrapTemplate = data.optJSONObject("bootstrap");
        stores.put("production", copy(data.optJSONObject("production")));
        // Demo starts from the production records and replaces the collections it names.
        JSONObject demo = copy(data.optJSONObject("production"));
        JSONObject overlay = data.optJSONObject("demo");
        for (Iterator<String> keys = overlay.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("records")) {
                JSONObject records = overlay.optJSONObject("records");
                for (Iterator<String> names = records.keys(); names.hasNext(); ) {
                    String name = names.next();
                    demo.optJSONObject("records").put(name, records.opt(name));
                }
            } else demo.put(key, overlay.opt(key));
        }
        stores.put("demo", demo);
        JSONObject seeded = data.optJSONObject("uploads");
        if (seeded != null) for (Iterator<String> paths = seeded.keys(); paths.hasNext(); ) {
            String path = paths.next();
            JSONObject file = seeded.getJSONObject(path);
            uploads.put(path, new Upload(path.substring(path.lastIndexOf('/') + 1), file.optString("type", "application/octet-stream"),
                    java.util.Base64.getDecoder().decode(file.optString("base64"))));
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() { http.stop(0); }

    /** Runs the stand-in on its own: java portal.PortalServer [port] */
    public static void main(String[] args) throws IOException {
        PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in school portal on " + server.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Refusal refusal) {
            reply = json(refusal.status, new JSONObject(map("ok", false, "message", refusal.getMessage())));
        } catch (RuntimeException | JSONException exception) {
            reply = json(500, new JSONObject(map("ok", false, "message", "Stand-in portal error: " + exception)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.disposition != null) exchange.getResponseHeaders().set("Content-Disposition", reply.disposition);
        if (reply.cookie != null) exchange.getResponseHeaders().set("Set-Cookie", reply.cookie + "; Path=/; HttpOnly");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body);
        }
    }

    private Reply answer(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        JSONObject params = new JSONObject();
        decodeForm(exchange.getRequestURI().getRawQuery(), params);
        readBody(exchange, params);
        String endpoint = path.substring(path.lastIndexOf('/') + 1).replace(".php", "");
        String action = params.optString("action", "");
        if (path.startsWith("/admin/mobile/v1/") && endpoint.equals("login")) return login(params);
        Session session = session(exchange);
        if (session == null) throw new Refusal(401, "Session expired. Please sign in again.");
        JSONObject store = stores.get(session.environment);
        if (path.startsWith("/uploads/")) return file(path);
        boolean parent = path.equals("/admin/mobile/v2/parent.php");
        if (parent) {
            if (action.equals("switch_profile")) return switchProfile(session, params);
            if ("staff".equals(session.profile) || !session.parentToken.equals(header(exchange, "X-SSM-Parent-Token"))) {
                throw new Refusal(403, "This family profile is not open on this device.");
            }
        } else if (!path.startsWith("/admin/mobile/v1/")) {
            throw new Refusal(404, "Unknown address " + path);
        }
        switch (parent ? "" : endpoint) {
            case "logout":
                sessions.remove(session.cookie);
                return json(200, ok(new JSONObject().put("message", "Signed out.")));
            case "bootstrap":
                return json(200, ok(bootstrap(session, store)));
            case "change_password":
                return changePassword(session, store, params);
            case "export":
                action = params.optString("type");
                break;
            default:
        }
        String key = (parent ? "parent" : endpoint) + (action.isEmpty() ? "" : "." + action);
        JSONObject route = routes.optJSONObject(key);
        if (route == null) throw new Refusal(404, "The portal has no action " + key + ".");
        String auth = route.optString("auth", "staff");
        if (auth.equals("staff") && !"staff".equals(session.profile)) {
            throw new Refusal(403, "Sign in with a staff account for this.");
        }
        Map<String, Object> vars = vars(session, store, params);
        JSONArray required = route.optJSONArray("require");
        if (required != null) for (int i = 0; i < required.length(); i++) {
            String name = required.optString(i);
            if (blank(params.opt(name))) throw new Refusal(422, label(name) + " is required.");
        }
        synchronized (store) {
            steps(route.optJSONArray("steps"), vars, store);
            if (route.has("file")) return download(route.optJSONObject("file"), vars, store);
            Object result = route.has("reply") ? eval(route.opt("reply"), vars, store) : new JSONObject();
            return json(200, ok(result));
        }
    }

    // ---------------------------------------------------------------- session handling

    private Reply login(JSONObject params) throws JSONException {
        String environment = "demo".equals(params.optString("environment")) ? "demo" : "production";
        JSONObject store = stores.get(environment);
        String type = "parent".equals(params.optString("account_type")) ? "parent" : "staff";
        JSONObject user = find(store.optJSONArray("users"), "username", params.optString("username").trim());
        if (user == null || !user.optString("password").equals(params.optString("password"))
                || !type.equals(user.optString("account_type", "staff"))) {
            throw new Refusal(422, "The username or password is not correct.");
        }
        if ("inactive".equals(user.optString("status"))) throw new Refusal(403, "This account is disabled.");
        Session session = new Session();
        session.cookie = "SSMSESSID=" + UUID.randomUUID().toString().replace("-", "");
        session.token = UUID.randomUUID().toString();
        session.environment = environment;
        session.user = user;
        session.profile = type.equals("parent") ? "parent" : "staff";
        if (type.equals("parent")) session.parentToken = UUID.randomUUID().toString();
        sessions.put(session.cookie, session);
        JSONObject result = new JSONObject()
                .put("token", session.token)
                .put("account_type", type)
                .put("enhanced", user.optBoolean("enhanced"))
                .put("parent_token", session.parentToken)
                .put("user", publicUser(user))
                .put("bootstrap", bootstrap(session, store));
        Reply reply = json(200, ok(result));
        reply.cookie = session.cookie;
        return reply;
    }

    private Session session(HttpExchange exchange) {
        String cookies = header(exchange, "Cookie");
        for (String part : cookies.split(";")) {
            Session session = sessions.get(part.trim());
            if (session != null && session.token.equals(header(exchange, "X-SSM-Mobile-Token"))) return session;
        }
        return null;
    }

    private JSONObject bootstrap(Session session, JSONObject store) throws JSONException {
        return (JSONObject) eval(bootstrapTemplate, vars(session, store, new JSONObject()), store);
    }

    private Reply changePassword(Session session, JSONObject store, JSONObject params) throws JSONException {
        String next = params.optString("new_password");
        if (!session.user.optString("password").equals(params.optString("current_password"))) {
            throw new Refusal(422, "The current password is not correct.");
        }
        if (next.length() < (session.user.optBoolean("enhanced") ? 10 : 8)) {
            throw new Refusal(422, "The new password is too short.");
        }
        if (!next.equals(params.optString("confirm_password"))) throw new Refusal(422, "The passwords do not match.");
        synchronized (store) {
            session.user.put("password", next).put("force_password_reset", 0);
        }
        return json(200, ok(new JSONObject().put("message", "Password changed.")
                .put("bootstrap", bootstrap(session, store))));
    }

    /** "student" opens the family profile of a staff member with linked children; "teacher" returns. */
    private Reply switchProfile(Session session, JSONObject params) throws JSONException {
        boolean family = "student".equals(params.optString("profile"));
        JSONArray children = session.user.optJSONArray("children");
        if (family && (children == null || children.length() == 0)) {
            throw new Refusal(403, "No children are linked to this account.");
        }
        if (!family && !"staff".equals(session.user.optString("account_type", "staff"))) {
            throw new Refusal(403, "This account has no teaching profile.");
        }
        session.profile = family ? "family" : "staff";
        session.parentToken = family ? UUID.randomUUID().toString() : "";
        return json(200, ok(new JSONObject().put("account_type", family ? "family" : "staff")
                .put("parent_token", session.parentToken)));
    }

    private Map<String, Object> vars(Session session, JSONObject store, JSONObject params) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("params", params);
        vars.put("user", session.user);
        vars.put("session", new JSONObject(map("environment", session.environment, "profile", session.profile)));
        vars.put("school", store.opt("school"));
        Date now = new Date();
        vars.put("today", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now));
        vars.put("month", new SimpleDateFormat("yyyy-MM", Locale.US).format(now));
        vars.put("now", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now));
        return vars;
    }

    // ---------------------------------------------------------------- steps

    private void steps(JSONArray steps, Map<String, Object> vars, JSONObject store) throws JSONException {
        if (steps == null) return;
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Object result = null;
            if (step.has("let")) {
                result = eval(step.opt("let"), vars, store);
            } else if (step.has("check")) {
                Object value = eval(step.opt("check"), vars, store);
                boolean empty = blank(value) || Boolean.FALSE.equals(value)
                        || (value instanceof JSONArray && ((JSONArray) value).length() == 0)
                        || (value instanceof Number && ((Number) value).doubleValue() == 0);
                if (empty == "empty".equals(step.optString("fail", "empty"))) {
                    throw new Refusal(step.optInt("status", 422), String.valueOf(eval(step.opt("message"), vars, store)));
                }
                result = value;
            } else if (step.has("insert")) {
                JSONArray table = collection(store, step.getString("insert"));
                JSONObject record = (JSONObject) eval(step.opt("values"), vars, store);
                long id = 0;
                for (int r = 0; r < table.length(); r++) id = Math.max(id, table.getJSONObject(r).optLong("id"));
                record.put("id", id + 1);
                table.put(record);
                result = record;
                if (!step.has("as")) vars.put("new", record);
            } else if (step.has("update")) {
                List<JSONObject> rows = select(collection(store, step.getString("update")),
                        step.optJSONObject("where"), vars, store);
                if (rows.isEmpty() && step.optBoolean("required")) {
                    throw new Refusal(404, step.optString("message", "The record was not found or has changed."));
                }
                for (JSONObject row : rows) {
                    if (step.has("revision")) {
                        Object expected = eval(step.opt("revision"), vars, store);
                        if (!blank(expected) && !same(expected, row.opt("revision"))) {
                            throw new Refusal(409, "Someone else changed this record. Reload it and try again.");
                        }
                        row.put("revision", row.optInt("revision") + 1);
                    }
                    vars.put("row", row);
                    JSONObject changes = (JSONObject) eval(step.opt("set"), vars, store);
                    for (Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        row.put(key, changes.opt(key));
                    }
                }
                result = rows.isEmpty() ? null : rows.get(0);
            } else if (step.has("delete")) {
                JSONArray table = collection(store, step.getString("delete"));
                List<JSONObject> rows = select(table, step.optJSONObject("where"), vars, store);
                if (rows.isEmpty() && step.optBoolean("required")) throw new Refusal(404, "The record was not found.");
                for (int r = table.length() - 1; r >= 0; r--) {
                    if (rows.contains(table.opt(r))) table.remove(r);
                }
                result = rows.size();
            } else if (step.has("each")) {
                Object list = eval(step.opt("each"), vars, store);
                JSONArray array = list instanceof JSONArray ? (JSONArray) list : new JSONArray();
                for (int r = 0; r < array.length(); r++) {
                    vars.put(step.optString("item", "item"), array.opt(r));
                    steps(step.optJSONArray("steps"), vars, store);
                }
            } else if (step.has("csv")) {
                result = csv(eval(step.opt("csv"), vars, store));
            }
            if (step.has("as")) vars.put(step.getString("as"), result);
        }
    }

    // ---------------------------------------------------------------- templates and queries

    private Object eval(Object template, Map<String, Object> vars, JSONObject store) throws JSONException {
        if (template instanceof String) {
            String text = (String) template;
            return text.startsWith("$") ? resolve(text.substring(1), vars) : text;
        }
        if (template instanceof JSONArray) {
            JSONArray source = (JSONArray) template, out = new JSONArray();
            for (int i = 0; i < source.length(); i++) out.put(eval(source.opt(i), vars, store));
            return out;
        }
        if (!(template instanceof JSONObject)) return template;
        JSONObject object = (JSONObject) template;
        if (object.has("from")) return query(object, vars, store);
        if (object.length() >= 1 && isOp(object)) return op(object, vars, store);
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = eval(object.opt(key), vars, store);
            if (key.equals("...")) {
                if (value instanceof JSONObject) {
                    for (Iterator<String> inner = ((JSONObject) value).keys(); inner.hasNext(); ) {
                        String name = inner.next();
                        if (!name.equals("action")) out.put(name, ((JSONObject) value).opt(name));
                    }
                }
            } else out.put(key, value == null ? JSONObject.NULL : value);
        }
        return out;
    }

    private static final String[] OPS = {"add", "sub", "mul", "div", "round", "concat", "if", "eq", "not",
            "json", "map", "grade", "first", "percent", "upload", "length", "lower", "filter", "flat", "keyed",
            "date_add", "pairs", "call"};

    private static boolean isOp(JSONObject object) {
        String first = object.keys().next();
        for (String op : OPS) if (op.equals(first)) return true;
        return false;
    }

    /** One-key operators; the few that take options read them from the same object. */
    private Object op(JSONObject object, Map<String, Object> vars, JSONObject store) throws JSONException {
        String name = object.keys().next();
        Object raw = object.opt(name);
        Object argument = name.equals("map") || name.equals("filter") ? null : eval(raw, vars, store);
        JSONArray list = argument instanceof JSONArray ? (JSONArray) argument : new JSONArray().put(argument);
        switch (name) {
            case "add": { double total = 0; for (int i = 0; i < list.length(); i++) total += number(list.opt(i)); return tidy(total); }
            case "sub": return tidy(number(list.opt(0)) - number(list.opt(1)));
            case "mul": { double total = 1; for (int i = 0; i < list.length(); i++) total *= number(list.opt(i)); return tidy(total); }
            case "div": { double by = number(list.opt(1)); return by == 0 ? 0 : tidy(number(list.opt(0)) / by); }
            case "percent": { double by = number(list.opt(1)); return by == 0 ? 0 : tidy(Math.round(number(list.opt(0)) * 10000 / by) / 100.0); }
            case "round": return tidy(Math.round(number(argument) * 100) / 100.0);
            case "concat": { StringBuilder out = new StringBuilder(); for (int i = 0; i < list.length(); i++) if (!blank(list.opt(i))) out.append(list.opt(i)); return out.toString(); }
            case "if": return truthy(argument) ? eval(object.opt("then"), vars, store) : eval(object.opt("else"), vars, store);
            case "eq": return same(list.opt(0), list.opt(1));
            case "not": return !truthy(argument);
            case "lower": return String.valueOf(argument).toLowerCase(Locale.ROOT);
            case "pairs": {
                JSONArray out = new JSONArray();
                if (argument instanceof JSONObject) for (Iterator<String> keys = ((JSONObject) argument).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    out.put(new JSONObject().put("key", key).put("value", ((JSONObject) argument).opt(key)));
                } else if (argument instanceof JSONArray) for (int i = 0; i < list.length(); i++) {
                    out.put(new JSONObject().put("key", i).put("value", list.opt(i)));
                }
                return out;
            }
            case "call": {
                JSONObject route = routes.optJSONObject(String.valueOf(argument));
                if (route == null) throw new IllegalStateException("call " + argument);
                Map<String, Object> inner = new HashMap<>();
                for (String key : new String[]{"user", "session", "school", "today", "month", "now"}) inner.put(key, vars.get(key));
                Object with = eval(object.opt("with"), vars, store);
                inner.put("params", with instanceof JSONObject ? with : new JSONObject());
                steps(route.optJSONArray("steps"), inner, store);
                return route.has("reply") ? eval(route.opt("reply"), inner, store) : new JSONObject();
            }
            case "date_add": return java.time.LocalDate.parse(String.valueOf(list.opt(0))).plusDays((long) number(list.opt(1))).toString();
            case "length": return argument instanceof JSONArray ? ((JSONArray) argument).length() : blank(argument) ? 0 : 1;
            case "first": for (int i = 0; i < list.length(); i++) if (!blank(list.opt(i))) return list.opt(i); return "";
            case "json": return argument instanceof String && !((String) argument).isEmpty()
                    ? new JSONTokener((String) argument).nextValue() : argument instanceof String ? new JSONArray() : argument;
            case "upload": return blank(argument) ? "" : argument;
            case "map": case "filter": {
                Object source = eval(raw, vars, store);
                JSONArray in = source instanceof JSONArray ? (JSONArray) source : new JSONArray(), out = new JSONArray();
                Object outer = vars.get("item");
                for (int i = 0; i < in.length(); i++) {
                    vars.put("item", in.opt(i));
                    if (name.equals("map")) out.put(eval(object.opt("to"), vars, store));
                    else if (truthy(eval(object.opt("where"), vars, store))) out.put(in.opt(i));
                }
                rebind(vars, "item", outer);
                return out;
            }
            case "flat": {
                JSONArray out = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONArray part = list.optJSONArray(i);
                    for (int j = 0; part != null && j < part.length(); j++) out.put(part.opt(j));
                }
                return out;
            }
            case "keyed": {
                JSONObject out = new JSONObject();
                String key = object.optString("key"), value = object.optString("value");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject row = list.optJSONObject(i);
                    if (row != null && !blank(row.opt(key))) out.put(row.optString(key), value.isEmpty() ? row : row.opt(value));
                }
                return out;
            }
            case "grade": {
                // Grade bands come from the data: [{"min": 91, "grade": "A1"}, ...], highest first.
                JSONArray bands = (JSONArray) eval(object.opt("bands"), vars, store);
                double percent = number(argument);
                for (int i = 0; bands != null && i < bands.length(); i++) {
                    if (percent >= bands.getJSONObject(i).optDouble("min")) return bands.getJSONObject(i).optString("grade");
                }
                return "";
            }
            default: throw new IllegalStateException(name);
        }
    }

    private Object query(JSONObject query, Map<String, Object> vars, JSONObject store) throws JSONException {
        Object from = query.opt("from");
        JSONArray table = from instanceof String && !((String) from).startsWith("$")
                ? collection(store, (String) from) : asArray(eval(from, vars, store));
        List<JSONObject> rows = select(table, query.optJSONObject("where"), vars, store);
        JSONObject search = query.optJSONObject("search");
        if (search != null) {
            Object term = vars.containsKey(search.optString("param")) ? vars.get(search.optString("param"))
                    : ((JSONObject) vars.get("params")).opt(search.optString("param", "q"));
            if (!blank(term)) {
                String needle = String.valueOf(term).trim().toLowerCase(Locale.ROOT);
                JSONArray fields = search.getJSONArray("fields");
                rows.removeIf(row -> {
                    for (int i = 0; i < fields.length(); i++) {
                        if (row.optString(fields.optString(i)).toLowerCase(Locale.ROOT).contains(needle)) return false;
                    }
                    return true;
                });
            }
        }
        if (query.has("sort")) {
            String field = query.getString("sort");
            int direction = query.optBoolean("desc") ? -1 : 1;
            rows.sort((a, b) -> direction * compare(a.opt(field), b.opt(field)));
        }
        if (query.has("distinct")) {
            java.util.Set<String> seen = new java.util.HashSet<>();
            rows.removeIf(row -> !seen.add(String.valueOf(row.opt(query.optString("distinct")))));
        }
        if (query.optBoolean("count")) return rows.size();
        if (query.has("sum")) {
            double total = 0;
            for (JSONObject row : rows) total += number(row.opt(query.getString("sum")));
            return tidy(total);
        }
        int limit = query.has("limit") ? (int) number(eval(query.opt("limit"), vars, store)) : 0;
        if (limit > 0) {
            int page = query.has("page") ? Math.max(1, (int) number(eval(query.opt("page"), vars, store))) : 1;
            int start = Math.min(rows.size(), (page - 1) * limit);
            vars.put("has_more", rows.size() > start + limit);
            rows = new ArrayList<>(rows.subList(start, Math.min(rows.size(), start + limit)));
        }
        JSONArray out = new JSONArray();
        Object outer = vars.get("row");
        for (JSONObject row : rows) {
            if (query.has("select")) {
                vars.put("row", row);
                out.put(eval(query.opt("select"), vars, store));
            } else out.put(row);
        }
        if (query.has("select")) rebind(vars, "row", outer);
        if (query.optBoolean("one")) return out.length() == 0 ? JSONObject.NULL : out.opt(0);
        return out;
    }

    private List<JSONObject> select(JSONArray table, JSONObject where, Map<String, Object> vars, JSONObject store)
            throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        Map<String, Object> tests = new LinkedHashMap<>();
        if (where != null) for (Iterator<String> keys = where.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object test = where.opt(key);
            if (test instanceof JSONObject && !((JSONObject) test).has("from") && !isOp((JSONObject) test)) {
                String op = ((JSONObject) test).keys().next();
                Object value = eval(((JSONObject) test).opt(op), vars, store);
                if (!blank(value)) tests.put(key, new Object[]{op, value});
            } else {
                Object value = eval(test, vars, store);
                if (!blank(value)) tests.put(key, new Object[]{"eq", value});
            }
        }
        for (int i = 0; i < table.length(); i++) {
            JSONObject row = table.optJSONObject(i);
            if (row == null) continue;
            boolean match = true;
            for (Map.Entry<String, Object> test : tests.entrySet()) {
                Object[] pair = (Object[]) test.getValue();
                Object actual = row.opt(test.getKey().split("\\|")[0]);
                switch ((String) pair[0]) {
                    case "eq": match = same(actual, pair[1]); break;
                    case "ne": match = !same(actual, pair[1]); break;
                    case "in": match = contains(asArray(pair[1]), actual); break;
                    case "has": match = contains(asArray(actual), pair[1]); break;
                    case "prefix": match = actual != null && String.valueOf(actual).startsWith(String.valueOf(pair[1])); break;
                    case "gte": match = actual != null && compare(actual, pair[1]) >= 0; break;
                    case "lte": match = actual != null && compare(actual, pair[1]) <= 0; break;
                    default: throw new IllegalStateException("where " + pair[0]);
                }
                if (!match) break;
            }
            if (match) rows.add(row);
        }
        return rows;
    }

    private Object resolve(String path, Map<String, Object> vars) throws JSONException {
        String[] parts = path.split("\\.");
        JSONObject params = (JSONObject) vars.get("params");
        Object value = vars.containsKey(parts[0]) ? vars.get(parts[0]) : params.opt(parts[0]);
        for (int i = 1; i < parts.length && value != null; i++) {
            if (value instanceof String && ((String) value).startsWith("{")) value = new JSONObject((String) value);
            value = value instanceof JSONObject ? ((JSONObject) value).opt(parts[i])
                    : value instanceof JSONArray && parts[i].matches("\\d+") ? ((JSONArray) value).opt(Integer.parseInt(parts[i]))
                    : null;
        }
        return value;
    }

    // ---------------------------------------------------------------- files

    private Reply download(JSONObject spec, Map<String, Object> vars, JSONObject store) throws JSONException {
        Reply reply = new Reply();
        String name = String.valueOf(eval(spec.opt("name"), vars, store));
        Object rows = eval(spec.opt("rows"), vars, store);
        if (rows == null || rows == JSONObject.NULL) throw new Refusal(404, "The file was not found.");
        if (spec.has("columns")) {
            JSONArray columns = spec.getJSONArray("columns"), table = asArray(rows);
            StringBuilder out = new StringBuilder();
            for (int c = 0; c < columns.length(); c++) out.append(c == 0 ? "" : ",").append(columns.getString(c));
            for (int r = 0; r < table.length(); r++) {
                out.append("\r\n");
                for (int c = 0; c < columns.length(); c++) {
                    String cell = table.getJSONObject(r).isNull(columns.getString(c)) ? "" : table.getJSONObject(r).optString(columns.getString(c));
                    out.append(c == 0 ? "" : ",").append(cell.matches(".*[\",\\r\\n].*") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
                }
            }
            reply.body = (out + "\r\n").getBytes(StandardCharsets.UTF_8);
            reply.type = "text/csv; charset=utf-8";
        } else {
            Upload upload = uploads.get(String.valueOf(rows));
            if (upload != null) {
                reply.body = upload.bytes;
                reply.type = upload.type;
            } else {
                reply.body = String.valueOf(rows).getBytes(StandardCharsets.UTF_8);
                reply.type = "text/plain; charset=utf-8";
            }
        }
        reply.disposition = "attachment; filename=\"" + name + "\"";
        return reply;
    }

    private Reply file(String path) {
        Upload upload = uploads.get(path);
        if (upload == null) throw new Refusal(404, "The file was not found.");
        Reply reply = new Reply();
        reply.body = upload.bytes;
        reply.type = upload.type;
        return reply;
    }

    private JSONArray csv(Object path) throws JSONException {
        Upload upload = uploads.get(String.valueOf(path));
        if (upload == null) throw new Refusal(422, "Attach a CSV file.");
        String[] lines = new String(upload.bytes, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\r?\n");
        JSONArray out = new JSONArray();
        if (lines.length == 0) return out;
        String[] header = cells(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) continue;
            String[] cells = cells(lines[i]);
            JSONObject row = new JSONObject();
            for (int c = 0; c < header.length; c++) row.put(header[c].trim(), c < cells.length ? cells[c].trim() : "");
            out.put(row);
        }
        return out;
    }

    private static String[] cells(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') { cell.append('"'); i++; }
            else if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) { out.add(cell.toString()); cell.setLength(0); }
            else cell.append(c);
        }
        out.add(cell.toString());
        return out.toArray(new String[0]);
    }

    // ---------------------------------------------------------------- request decoding

    private void readBody(HttpExchange exchange, JSONObject params) throws IOException, JSONException {
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length == 0) return;
        String type = header(exchange, "Content-Type");
        if (type.startsWith("application/json")) {
            JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.opt(key));
            }
        } else if (type.startsWith("multipart/form-data")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    /** Each file part is kept under /uploads/...; its parameter holds that path. */
    private void multipart(byte[] body, String boundary, JSONObject params) throws JSONException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = between(head, "name=\"", "\"");
            if (name == null) continue;
            String fileName = between(head, "filename=\"", "\"");
            if (fileName == null) {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                String contentType = between(head + "\r\n", "Content-Type: ", "\r\n");
                String path = "/uploads/" + UUID.randomUUID() + "/" + fileName;
                uploads.put(path, new Upload(fileName, contentType == null ? "application/octet-stream" : contentType,
                        content.getBytes(StandardCharsets.ISO_8859_1)));
                params.put(name, path);
            }
        }
    }

    private static void decodeForm(String text, JSONObject params) throws JSONException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int split = pair.indexOf('=');
            String key = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8);
            String value = split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8);
            params.put(key, value);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("ok", true).put("data", data == null ? JSONObject.NULL : data);
    }

    private static Reply json(int status, JSONObject body) {
        Reply reply = new Reply();
        reply.status = status;
        reply.body = body.toString().getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static JSONObject publicUser(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : new String[]{"id", "username", "full_name", "role_code", "role_name"}) out.put(key, user.opt(key));
        return out;
    }

    /** A nested query, map or filter gives the outer "row" or "item" back when it ends. */
    private static void rebind(Map<String, Object> vars, String name, Object outer) {
        if (outer == null) vars.remove(name); else vars.put(name, outer);
    }

    private static JSONArray collection(JSONObject store, String name) throws JSONException {
        JSONObject records = store.getJSONObject("records");
        // The store's own lists (users) are read and written under their own name.
        if (!records.has(name) && store.opt(name) instanceof JSONArray) return store.getJSONArray(name);
        if (!records.has(name)) records.put(name, new JSONArray());
        return records.getJSONArray(name);
    }

    private static JSONObject find(JSONArray rows, String key, String value) {
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && value.equals(row.optString(key))) return row;
        }
        return null;
    }

    private static JSONArray asArray(Object value) throws JSONException {
        if (value instanceof JSONArray) return (JSONArray) value;
        if (value instanceof String && ((String) value).startsWith("[")) return new JSONArray((String) value);
        if (value instanceof String && !((String) value).isEmpty()) {
            JSONArray out = new JSONArray();
            for (String part : ((String) value).split(",")) out.put(part.trim());
            return out;
        }
        return value == null || value == JSONObject.NULL ? new JSONArray() : new JSONArray().put(value);
    }

    private static boolean contains(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) if (same(array.opt(i), value)) return true;
        return false;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null || a == JSONObject.NULL || b == JSONObject.NULL) return blank(a) && blank(b);
        if (String.valueOf(a).equals(String.valueOf(b))) return true;
        try {
            return Double.parseDouble(String.valueOf(a)) == Double.parseDouble(String.valueOf(b));
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    private static int compare(Object a, Object b) {
        try {
            return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
        } catch (NumberFormatException exception) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    private static boolean blank(Object value) {
        return value == null || value == JSONObject.NULL || String.valueOf(value).trim().isEmpty();
    }

    private static boolean truthy(Object value) {
        return !blank(value) && !Boolean.FALSE.equals(value) && !"0".equals(String.valueOf(value))
                && !"false".equals(String.valueOf(value)) && !(value instanceof JSONArray && ((JSONArray) value).length() == 0);
    }

    private static double number(Object value) {
        try {
            return blank(value) ? 0 : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /** Whole numbers stay integers in the JSON the app reads. */
    private static Object tidy(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? (Object) (long) value : (Object) value;
    }

    private static String label(String name) {
        String text = name.replace('_', ' ');
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from < 0) return null;
        from += start.length();
        int to = text.indexOf(end, from);
        return to < 0 ? null : text.substring(from, to);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) out.put(String.valueOf(pairs[i]), pairs[i + 1]);
        return out;
    }

    private static JSONObject copy(JSONObject source) throws JSONException {
        return source == null ? new JSONObject() : new JSONObject(source.toString());
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = input.read(buffer)) != -1) out.write(buffer, 0, length);
        return out.toByteArray();
    }
}
