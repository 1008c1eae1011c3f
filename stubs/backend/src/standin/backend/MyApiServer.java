// Stand-in for the app's own backend (MyApi: VIP carousel, impressions, bought views, guests), which is not served here.
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on localhost:8090, state in memory. Methods (a path each):
 * - POST add{10,50,100,500,1000}ViewsGeopoisk, JSON body {info: {data: {purchaseState, purchaseToken, ...},
 *   signature}, user_id, first_name, sex, age?, photo, country, city}: credits user_id with N views once
 *   per purchaseToken (a repeat is acknowledged, not credited) and keeps the profile.
 *   Reply {result: "credited" | "already credited", views}.
 * - GET getUsersCarousel?user_id&first_name&sex&age&photo&country&city&lat&long: keeps the caller's
 *   profile; replies [{user_id, photo, age?}] of the users with views left, most views first.
 * - POST newImpression (form: user_id = viewer, owner_id): records {viewer, owner, date} and spends
 *   one of the owner's views. A look at one's own card is not recorded. Reply {result, views}.
 * - GET getGuests?user_id: [{id, date}] of those who opened the caller's card, newest first, one entry
 *   per viewer, as strings, date in unix seconds. Other parameters are accepted and not used.
 * A request without a valid user_id (empty or "-1"), or with a broken body, gets 400.
 */
public class MyApiServer {

    public static final int PORT = 8090;

    private static final Pattern ADD = Pattern.compile("/add(10|50|100|500|1000)ViewsGeopoisk");
    private static final String[] PROFILE = {"first_name", "sex", "age", "photo", "country", "city", "lat", "long"};

    private static HttpServer server;
    private static final Map<String, Map<String, String>> profiles = new HashMap<>();
    private static final Map<String, Integer> views = new HashMap<>();
    private static final Set<String> tokens = new HashSet<>();
    private static final List<Map<String, Object>> impressions = new ArrayList<>();

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", MyApiServer::handle);
        server.start();
    }

    public static synchronized void reset() {
        profiles.clear();
        views.clear();
        tokens.clear();
        impressions.clear();
    }

    public static synchronized int viewsLeft(String userId) {
        return views.getOrDefault(userId, 0);
    }

    /**
     * A copy of the profile last sent for userId (first_name, sex, age, photo, country, city, lat, long).
     */
    public static synchronized Map<String, String> profileOf(String userId) {
        return new HashMap<>(profile(userId));
    }

    /**
     * Oldest first, each {viewer, owner: String, date: Long unix seconds}.
     */
    public static synchronized List<Map<String, Object>> impressions() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> impression : impressions) {
            copy.add(new HashMap<>(impression));
        }
        return copy;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        Object reply;
        try {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(body));
            }
            Matcher add = ADD.matcher(path);
            if (add.matches()) {
                reply = addViews(Integer.parseInt(add.group(1)), new JSONObject(body));
            } else if (path.equals("/getUsersCarousel")) {
                reply = carousel(params);
            } else if (path.equals("/newImpression")) {
                reply = impression(params);
            } else if (path.equals("/getGuests")) {
                reply = guests(params);
            } else {
                status = 404;
                reply = new JSONObject().put("error", "unknown method " + path);
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static synchronized JSONObject addViews(int count, JSONObject query) throws JSONException {
        String user = user(query.optString("user_id", null));
        JSONObject data = query.getJSONObject("info").getJSONObject("data");
        String token = data.optString("purchaseToken", "");
        if (token.isEmpty() || data.optInt("purchaseState", -1) != 0) {
            throw new IllegalArgumentException("purchase not completed");
        }
        Map<String, String> profile = profile(user);
        for (String key : PROFILE) {
            if (query.has(key)) {
                profile.put(key, query.getString(key));
            }
        }
        boolean fresh = tokens.add(token);
        if (fresh) {
            views.merge(user, count, Integer::sum);
        }
        return new JSONObject().put("result", fresh ? "credited" : "already credited").put("views", viewsLeft(user));
    }

    private static synchronized JSONArray carousel(Map<String, String> params) throws JSONException {
        String caller = params.get("user_id");
        if (caller != null && !caller.isEmpty() && !caller.equals("-1")) {
            Map<String, String> profile = profile(caller);
            for (String key : PROFILE) {
                if (params.containsKey(key)) {
                    profile.put(key, params.get(key));
                }
            }
        }
        List<String> shown = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : views.entrySet()) {
            if (entry.getValue() > 0) {
                shown.add(entry.getKey());
            }
        }
        shown.sort((a, b) -> views.get(a).equals(views.get(b)) ? a.compareTo(b) : views.get(b) - views.get(a));
        JSONArray reply = new JSONArray();
        for (String user : shown) {
            Map<String, String> profile = profile(user);
            JSONObject item = new JSONObject().put("user_id", user).put("photo", profile.get("photo"));
            String age = profile.get("age");
            if (age != null && age.matches("\\d{1,3}") && Integer.parseInt(age) > 0) {
                item.put("age", Integer.parseInt(age));
            }
            reply.put(item);
        }
        return reply;
    }

    private static synchronized JSONObject impression(Map<String, String> params) throws JSONException {
        String viewer = user(params.get("user_id"));
        String owner = user(params.get("owner_id"));
        if (viewer.equals(owner)) {
            return new JSONObject().put("result", "own card").put("views", viewsLeft(owner));
        }
        Map<String, Object> impression = new HashMap<>();
        impression.put("viewer", viewer);
        impression.put("owner", owner);
        impression.put("date", System.currentTimeMillis() / 1000);
        impressions.add(impression);
        if (viewsLeft(owner) > 0) {
            views.put(owner, viewsLeft(owner) - 1);
        }
        return new JSONObject().put("result", "recorded").put("views", viewsLeft(owner));
    }

    private static synchronized JSONArray guests(Map<String, String> params) throws JSONException {
        String owner = user(params.get("user_id"));
        Map<String, Long> latest = new LinkedHashMap<>();
        for (int i = impressions.size() - 1; i >= 0; i--) {
            Map<String, Object> impression = impressions.get(i);
            if (owner.equals(impression.get("owner"))) {
                latest.putIfAbsent((String) impression.get("viewer"), (Long) impression.get("date"));
            }
        }
        JSONArray reply = new JSONArray();
        for (Map.Entry<String, Long> entry : latest.entrySet()) {
            reply.put(new JSONObject().put("id", entry.getKey()).put("date", String.valueOf(entry.getValue())));
        }
        return reply;
    }

    private static String user(String id) {
        if (id == null || id.isEmpty() || id.equals("-1")) {
            throw new IllegalArgumentException("no user id");
        }
        return id;
    }

    private static Map<String, String> profile(String user) {
        return profiles.computeIfAbsent(user, k -> new HashMap<>());
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
