// Stand-in for the three servers the app calls, which cannot be had here: the sync service
// (https://sync-service.example/api/v3/...), the search service (https://search-api.example/api/v3/searches)
// and the MathML renderer (https://mathml-renderer.example/<env>/render), plus the images the content
// links to (/images/...). One local HTTP server on the loopback address, reached through the app's
// "server_base_url" setting (NetworkClient.resolveUrl), working on stubs/data/content.json and users.json
// (found from the working directory up, re-read on start).
// Conventions shared with NetworkClient/AssetFactory:
//   Authorization: Bearer <token>         user endpoints answer 401 without a known token
//   ?since=<epoch s>                      only records whose updated_at (states: server_updated_at) >= since; user_quizzes: all
//   ?limit=&offset=, other params         paging; any other parameter filters on equal field values
//   X-Server-Time: <epoch s>              on every answer
//   {"assets": [...], "totalRecords": N}  a page; GET <path>/<id> and the user-quiz echo are single objects
package com.qualadex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Serves the app's sync, search and render requests from one local HTTP server on the loopback
 * address, working on in-memory copies of stubs/data/content.json and users.json that start
 * reloads after stopping any running server. Each request is logged, then routed under the class
 * lock: /images/ and /render paths first, then searches, then content types under /api/v3/ (GET
 * only), then per-user paths, which need a Bearer token that names an Account. Uploads replace
 * stored records that match on the natural keys in USER_PATHS, stamp server_updated_at with the
 * current epoch second, and give new records ids drawn from a counter starting at 900001. The
 * public static helpers read and change that same state under the same lock, so test code can
 * check or alter what the app will see.
 */
public final class StubServer {

    private static final String API = "/api/v3/";
    private static final String STAMP = "server_updated_at";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Set<String> PAGING = Set.of("since", "limit", "offset", "show_subtopics", "q");
    /** State paths (behind a token) with the natural key an upload replaces on (empty: appended). */
    private static final Map<String, String[]> USER_PATHS = new HashMap<>();
    /** States a user reset removes (those SyncUtils.deleteStates removes on the device). */
    private static final List<String> RESET_PATHS = List.of("flashcard_states", "category_states", "user_states",
            "bookmarks", "notes", "topic_states", "asset_association_states", "attachment_states");
    private static final Set<String> SERVER_OWNED = Set.of(
            "id", "authentication_token", "last_reset_at", "last_forced_mobile_data_reset_at", STAMP);
    /**
     * Every /images/ request gets these same fixed bytes whatever the path names, where an image
     * host serves the picture the path points to, so content images all look alike to the app.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    static {
        for (String keys : new String[]{"users", "user_states", "user_stats", "user_profile", "user_data", "user_quizzes id",
                "purchase_receipts platform_receipt", "flashcard_states flashcard_id category_id", "category_states category_id",
                "user_certifications certification_id", "bookmarks asset_type asset_id",
                "highlights asset_type asset_id mobile_created_at", "notes asset_type asset_id created_at",
                "topic_states topic_id", "asset_association_states asset_association_id", "attachment_states attachment_id"}) {
            String[] split = keys.split(" ");
            USER_PATHS.put(split[0], Arrays.copyOfRange(split, 1, split.length));
        }
    }

    private static final class Account {
        JsonObject user;
        final Map<String, JsonArray> states = new HashMap<>();
        /** {"user_profile": {...}, "server_updated_at": s} */
        final JsonObject profile = new JsonObject();
        JsonObject data = new JsonObject();

        JsonArray states(String path) {
            return states.computeIfAbsent(path, p -> new JsonArray());
        }
    }

    private record Reply(int status, byte[] body, String type) {
        static Reply json(int status, JsonElement json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), JSON);
        }

        static Reply error(int status, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("error", message);
            return json(status, error);
        }
    }

    private static HttpServer sServer;
    private static final Map<String, JsonArray> sContent = new HashMap<>();
    private static final Map<String, Account> sAccounts = new LinkedHashMap<>();
    private static final List<String> sRequests = new ArrayList<>();
    private static int sNextId = 900001;

    private StubServer() {
    }

    /** Starts the server on the loopback address (port 0: any free port), fresh from the data files. */
    public static synchronized int start(int port) throws IOException {
        stop();
        Path dir = Paths.get("").toAbsolutePath();
        while (dir.getParent() != null && !Files.isDirectory(dir.resolve("stubs/data"))) {
            dir = dir.getParent();
        }
        load(dir.resolve("stubs/data"));
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/", StubServer::handle);
        sServer.start();
        return sServer.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    /** The value for the app's "server_base_url" setting. */
    public static synchronized String baseUrl() {
        String host = sServer.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + sServer.getAddress().getPort();
    }

    /** Requests received so far, as "METHOD /path?query". */
    public static synchronized List<String> requests() {
        return new ArrayList<>(sRequests);
    }

    /** The first user of users.json (with its authentication_token), a copy. */
    public static synchronized JsonObject sampleUser() {
        return sAccounts.values().iterator().next().user.deepCopy();
    }

    /** A copy of the states stored for the user of the token under a path. */
    public static synchronized JsonArray states(String token, String path) {
        Account account = sAccounts.get(token);
        return account == null ? new JsonArray() : account.states(path).deepCopy();
    }

    /** Changes a field of a content record and marks it updated now, as an editor would. */
    public static synchronized void updateContent(String path, int id, String key, JsonElement value) {
        JsonObject record = find(sContent.getOrDefault(path, new JsonArray()), "id", String.valueOf(id));
        record.add(key, value);
        record.addProperty("updated_at", now());
    }

    /** Resets the user's progress on the server: last_reset_at = now, progress states removed. */
    public static synchronized void resetUser(String token) {
        Account account = sAccounts.get(token);
        account.user.addProperty("last_reset_at", now());
        account.user.addProperty(STAMP, now());
        RESET_PATHS.forEach(account.states::remove);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file));
    }

    private static void load(Path dir) throws IOException {
        sContent.clear();
        sAccounts.clear();
        sRequests.clear();
        for (Map.Entry<String, JsonElement> entry : read(dir.resolve("content.json")).getAsJsonObject().entrySet()) {
            if (entry.getValue().isJsonArray()) {
                sContent.put(entry.getKey(), entry.getValue().getAsJsonArray());
            }
        }
        for (JsonElement element : read(dir.resolve("users.json")).getAsJsonArray()) {
            JsonObject entry = element.getAsJsonObject();
            Account account = new Account();
            account.user = stamp(entry.getAsJsonObject("user"));
            account.profile.add("user_profile", entry.has("user_profile") ? entry.get("user_profile") : new JsonObject());
            stamp(account.profile);
            if (entry.has("states")) {
                for (Map.Entry<String, JsonElement> states : entry.getAsJsonObject("states").entrySet()) {
                    states.getValue().getAsJsonArray().forEach(state -> stamp(state.getAsJsonObject()));
                    account.states.put(states.getKey(), states.getValue().getAsJsonArray());
                }
            }
            sAccounts.put(account.user.get("authentication_token").getAsString(), account);
        }
    }

    private static JsonObject stamp(JsonObject record) {
        if (!record.has(STAMP)) {
            record.addProperty(STAMP, 1);
        }
        return record;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (StubServer.class) {
                sRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        query(exchange.getRequestURI().getRawQuery()), body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            reply = Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("X-Server-Time", String.valueOf(now()));
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static Reply route(String method, String path, Map<String, String> query, String body, String authorization) {
        if (path.startsWith("/images/")) {
            // The path is ignored: any image URL under /images/ succeeds with the same PNG, and no
            // missing image ever gives a 404.
            return new Reply(200, PNG, "image/png");
        }
        if (path.endsWith("/render")) {
            return render(query.get("content"));
        }
        if (!path.startsWith(API)) {
            return Reply.error(404, "Not found: " + path);
        }
        String[] parts = path.substring(API.length()).split("/");
        String type = parts[0];
        String id = parts.length > 1 ? parts[1] : null;
        if ("searches".equals(type)) {
            return search(query);
        }
        if (!USER_PATHS.containsKey(type)) {
            if (!"GET".equals(method)) {
                return Reply.error(405, "Content is read-only");
            }
            JsonArray records = sContent.getOrDefault(type, new JsonArray());
            if (id != null) {
                JsonObject record = find(records, "id", id);
                return record != null ? Reply.json(200, record) : Reply.error(404, type + " " + id);
            }
            return page(records, query, "updated_at");
        }
        Account account = authorization != null && authorization.startsWith("Bearer ")
                ? sAccounts.get(authorization.substring(7).trim()) : null;
        if (account == null) {
            return Reply.error(401, "Invalid or missing token");
        }
        return userRequest(account, method, type, id, query, body);
    }

    private static Reply userRequest(Account account, String method, String type, String id, Map<String, String> query, String body) {
        JsonElement sent = "GET".equals(method) || body.isEmpty() ? JsonNull.INSTANCE : envelope(body);
        switch (type) {
            case "users":
                if ("PUT".equals(method)) {
                    sent.getAsJsonObject().entrySet().stream().filter(field -> !SERVER_OWNED.contains(field.getKey()))
                            .forEach(field -> account.user.add(field.getKey(), field.getValue()));
                    return Reply.json(200, account.user);
                }
                return page(one(account.user), query, STAMP);
            case "user_profile":
                if ("PUT".equals(method)) {
                    sent.getAsJsonObject().entrySet().forEach(entry ->
                            account.profile.getAsJsonObject("user_profile").add(entry.getKey(), entry.getValue()));
                    account.profile.addProperty(STAMP, now());
                }
                return page(one(account.profile), query, STAMP);
            case "user_data":
                if ("POST".equals(method)) {
                    account.data = sent.getAsJsonObject();
                }
                return Reply.json(200, account.data);
            case "user_stats":
                return page(one(stats(account)), query, STAMP);
            case "user_quizzes":
                if ("POST".equals(method)) {
                    JsonObject quiz = sent.getAsJsonObject();
                    JsonObject known = find(account.states(type), "id", quiz.has("id") ? quiz.get("id").getAsString() : "0");
                    // The server gives each quiz its own category id, under which its answers are kept.
                    quiz.addProperty("category_id", known != null ? known.get("category_id").getAsInt() : sNextId++);
                    return Reply.json(200, upsert(account.states(type), quiz, USER_PATHS.get(type)));
                }
                // SyncUtils.processUserQuizAssetState takes the answer as the whole list: "since" does not filter it.
                query.remove("since");
                break;
            default:
                break;
        }
        JsonArray stored = account.states(type);
        if ("GET".equals(method)) {
            return page(stored, query, STAMP);
        }
        if ("DELETE".equals(method)) {
            if (id != null) {
                stored.remove(find(stored, "id", id));
            }
            list(sent).forEach(record -> stored.remove(match(stored, record.getAsJsonObject(), USER_PATHS.get(type))));
            return Reply.json(200, new JsonObject());
        }
        JsonArray saved = new JsonArray();
        list(sent).forEach(record -> saved.add(upsert(stored, record.getAsJsonObject(), USER_PATHS.get(type))));
        return page(saved, Map.of(), STAMP);
    }

    /** The one member of an upload envelope ({"bookmark": {...}}, {"flashcard_states": [...]}, …). */
    private static JsonElement envelope(String body) {
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        return root.size() == 1 ? root.entrySet().iterator().next().getValue() : root;
    }

    private static JsonArray list(JsonElement sent) {
        return sent.isJsonArray() ? sent.getAsJsonArray() : sent.isJsonObject() ? one(sent.getAsJsonObject()) : new JsonArray();
    }

    private static JsonArray one(JsonObject record) {
        JsonArray list = new JsonArray();
        list.add(record);
        return list;
    }

    /** Stores a state, replacing the one with the same natural key (keeping its server id). */
    private static JsonObject upsert(JsonArray stored, JsonObject record, String[] keys) {
        JsonObject known = match(stored, record, keys);
        if (known != null) {
            record.add("id", known.get("id"));
            stored.remove(known);
        } else if (!record.has("id") || record.get("id").getAsInt() == 0) {
            record.addProperty("id", sNextId++);
        }
        record.addProperty(STAMP, now());
        stored.add(record);
        return record;
    }

    private static JsonObject match(JsonArray stored, JsonObject record, String[] keys) {
        if (keys.length == 0) {
            return null;
        }
        for (JsonElement element : stored) {
            boolean same = true;
            for (String key : keys) {
                same &= String.valueOf(element.getAsJsonObject().get(key)).equals(String.valueOf(record.get(key)));
            }
            if (same) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject find(JsonArray records, String key, String value) {
        for (JsonElement element : records) {
            JsonElement field = element.getAsJsonObject().get(key);
            if (field != null && field.isJsonPrimitive() && field.getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static Reply page(JsonArray records, Map<String, String> query, String stampKey) {
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "0"));
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        JsonArray matching = new JsonArray();
        for (JsonElement element : records) {
            JsonObject record = element.getAsJsonObject();
            boolean keep = !record.has(stampKey) || record.get(stampKey).getAsLong() >= since;
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                if (!PAGING.contains(parameter.getKey())) {
                    JsonElement field = record.get(parameter.getKey());
                    keep &= field != null && field.isJsonPrimitive() && field.getAsString().equals(parameter.getValue());
                }
            }
            if (keep) {
                matching.add(record);
            }
        }
        JsonArray assets = new JsonArray();
        int end = limit > 0 ? Math.min(matching.size(), offset + limit) : matching.size();
        for (int i = offset; i < end; i++) {
            assets.add(matching.get(i));
        }
        JsonObject page = new JsonObject();
        page.add("assets", assets);
        page.addProperty("totalRecords", matching.size());
        return Reply.json(200, page);
    }

    /** Questions answered per day (UTC), counted from the stored flashcard states. */
    private static JsonObject stats(Account account) {
        TreeMap<String, Integer> counts = new TreeMap<>();
        long updated = 1;
        for (JsonElement element : account.states("flashcard_states")) {
            JsonObject state = element.getAsJsonObject();
            long createdAt = state.has("mobile_created_at") ? state.get("mobile_created_at").getAsLong() : 0;
            counts.merge(Instant.ofEpochMilli(createdAt).atZone(ZoneOffset.UTC).toLocalDate().toString(), 1, Integer::sum);
            updated = Math.max(updated, state.get(STAMP).getAsLong());
        }
        JsonArray days = new JsonArray();
        counts.forEach((date, count) -> {
            JsonObject day = new JsonObject();
            day.addProperty("date", date);
            day.addProperty("count", count);
            days.add(day);
        });
        JsonObject stats = new JsonObject();
        stats.add("questions_answered_count_states", days);
        stats.addProperty(STAMP, updated);
        return stats;
    }

    /**
     * Searches category names, monograph titles and names, and topic titles and text. Every word of
     * the query must occur; a title match ranks above a text match, ties by title. Without a match,
     * "suggest" is the title closest to the query by edit distance, if one is close.
     */
    private static Reply search(Map<String, String> query) {
        String q = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim();
        List<String> words = new ArrayList<>(Arrays.asList(q.split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        boolean subtopics = "true".equals(query.get("show_subtopics"));
        List<Object[]> hits = new ArrayList<>();
        String suggest = null;
        int bestDistance = Integer.MAX_VALUE;
        String[][] sources = {{"categories", "category", "name", ""}, {"monographs", "monograph", "title", "brand_names generic_names content"},
                {"topics", "topic", "title", "content"}};
        for (String[] source : sources) {
            for (JsonElement element : sContent.getOrDefault(source[0], new JsonArray())) {
                JsonObject record = element.getAsJsonObject();
                if ("topic".equals(source[1]) && !subtopics && record.has("parent_id") && record.get("parent_id").getAsInt() != 0) {
                    continue;
                }
                String title = text(record, source[2]);
                StringBuilder other = new StringBuilder();
                for (String key : source[3].split(" ")) {
                    other.append(' ').append(text(record, key));
                }
                int score = title.equals(q) ? 100 : 0;
                for (String word : words) {
                    int wordScore = title.startsWith(word) ? 10 : (" " + title).contains(" " + word) ? 6
                            : title.contains(word) ? 4 : other.toString().contains(word) ? 1 : 0;
                    score = wordScore == 0 ? Integer.MIN_VALUE : score + wordScore;
                    if (score < 0) {
                        break;
                    }
                }
                if (score > 0 && !words.isEmpty()) {
                    hits.add(new Object[]{score, record.get(source[2]).getAsString(), source[1], record.get("id").getAsInt()});
                }
                int distance = distance(q, title);
                for (String titleWord : title.split("[^\\p{L}\\p{N}]+")) {
                    distance = Math.min(distance, distance(q, titleWord));
                }
                if (distance < bestDistance) {
                    bestDistance = distance;
                    suggest = record.get(source[2]).getAsString();
                }
            }
        }
        hits.sort((a, b) -> (int) b[0] != (int) a[0] ? Integer.compare((int) b[0], (int) a[0]) : String.CASE_INSENSITIVE_ORDER.compare((String) a[1], (String) b[1]));
        JsonArray results = new JsonArray();
        for (Object[] hit : hits) {
            JsonObject result = new JsonObject();
            result.addProperty("type", (String) hit[2]);
            result.addProperty("id", (int) hit[3]);
            result.addProperty("title", (String) hit[1]);
            results.add(result);
        }
        JsonObject response = new JsonObject();
        boolean close = hits.isEmpty() && !q.isEmpty() && bestDistance <= Math.max(1, q.length() / 3);
        response.add("suggest", close ? new JsonPrimitive(suggest) : JsonNull.INSTANCE);
        response.add("results", results);
        return Reply.json(200, response);
    }

    private static String text(JsonObject record, String key) {
        JsonElement value = key.isEmpty() ? null : record.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString().replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
    }

    private static int distance(String a, String b) {
        int[] previous = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int[] current = new int[b.length() + 1];
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                current[j] = Math.min(Math.min(current[j - 1], previous[j]) + 1,
                        previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            }
            previous = current;
        }
        return previous[b.length()];
    }

    /** The renderer stand-in: the fragment's text as a small SVG image. */
    private static Reply render(String content) {
        if (content == null || content.isEmpty()) {
            return Reply.error(400, "content missing");
        }
        // Only the text of the fragment is drawn, with tags replaced by spaces and runs of
        // whitespace collapsed, so the layout a MathML renderer gives (fractions, roots, scripts)
        // is lost. The width is 10 px per character plus 8, so a fragment whose text is "x+1"
        // gives a 38 px wide, 24 px high image.
        String text = content.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim()
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        int width = 10 * text.length() + 8;
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"24\" viewBox=\"0 0 "
                + width + " 24\"><text x=\"4\" y=\"17\" font-family=\"serif\" font-size=\"16\">" + text + "</text></svg>";
        return new Reply(200, svg.getBytes(StandardCharsets.UTF_8), "image/svg+xml");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
