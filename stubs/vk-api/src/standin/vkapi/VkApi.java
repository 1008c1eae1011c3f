// Stand-in for the VK API server, used by the tests and the start command: the API 5.21 methods the
// app calls, answered from stubs/vk-api/data.json. Writes stay for the rest of the run (until reset)
// and raise the long-poll events the real server would send.
package standin.vkapi;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class VkApi {

    static final class ApiError extends Exception {
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    static final String IMG = "https://api.vk.com/img/";
    private static final Set<String> ALL = new HashSet<>(Arrays.asList(("sex,bdate,city,country,photo_50,photo_100,"
            + "photo_200_orig,photo_200,photo_400_orig,photo_max,photo_max_orig,domain,contacts,connections,status,"
            + "relation,counters,screen_name,personal,activities,interests,music,movies,tv,books,about,games,quotes,"
            + "online,can_post,can_see_all_posts,can_see_audio,can_write_private_message,can_send_friend_request,"
            + "site,photo_id").split(",")));
    private static final Set<String> INTERNAL = new HashSet<>(Arrays.asList("friends", "hide_year", "hide_relation", "closed"));
    private static final Map<String, String> GROUP = new HashMap<>();
    static {
        for (String f : "mobile_phone,home_phone".split(",")) GROUP.put(f, "contacts");
        for (String f : "skype,facebook,twitter,livejournal,instagram".split(",")) GROUP.put(f, "connections");
    }
    private static final Pattern REF = Pattern.compile("(photo|video|audio|doc|note|poll|wall)(-?\\d+)_(\\d+)");
    private static final String[] COLL = {"photos", "videos", "audio", "docs", "notes", "polls", "posts"};
    private static final int CHAT = 2000000000;

    JSONObject db;
    int me;
    String uploadBase;
    private long ts = 1000;
    private final Map<Integer, TreeMap<Long, JSONArray>> events = new HashMap<>();
    private final Map<String, JSONObject> uploads = new HashMap<>();
    private final Set<String> failing = new HashSet<>();
    private int pollsFailed;

    synchronized void load(File file) throws Exception {
        db = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        me = db.getInt("me");
        int now = now();
        for (Iterator<String> k = db.keys(); k.hasNext(); ) {
            Object v = db.get(k.next());
            if (v instanceof JSONArray) for (JSONObject o : list((JSONArray) v))
                if (o.has("date") && o.getInt("date") <= 0) o.put("date", now + o.getInt("date"));
        }
        events.clear();
        uploads.clear();
        failing.clear();
        pollsFailed = 0;
        notifyAll();
    }

    private static final String TOKEN = "standin-token-";
    private int seq;

    static String tokenFor(int userId) { return TOKEN + userId; }

    /**
     * The user is read back from the token itself, so a token built for any existing id is
     * accepted; the real server accepts only tokens it has issued.
     */
    private Integer owner(String token, String prefix) {
        if (token == null || !token.startsWith(prefix)) return null;
        try {
            int id = Integer.parseInt(token.substring(prefix.length()));
            JSONObject u = user(id);
            return u == null || u.has("deactivated") ? null : id;
        } catch (NumberFormatException e) { return null; }
    }

    /** One API call as the server answers it: {"response":...} or {"error":{...}}. */
    synchronized JSONObject reply(String method, Map<String, String> p) throws Exception {
        if (failing.remove(method)) throw new IllegalStateException("server error");
        JSONObject out = new JSONObject();
        try {
            Integer u = owner(p.get("access_token"), TOKEN);
            if (u == null) throw new ApiError(5, "User authorization failed: invalid access_token.");
            Object r = call(method, p, u);
            out.put("response", r == null ? JSONObject.NULL : r);
        } catch (ApiError e) {
            // Lists the call's own parameters minus access_token, while the real error's
            // request_params also carries the method and an oauth entry.
            JSONArray params = new JSONArray();
            for (Map.Entry<String, String> e2 : p.entrySet())
                if (!e2.getKey().equals("access_token")) params.put(new JSONObject().put("key", e2.getKey()).put("value", e2.getValue()));
            out.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()).put("request_params", params));
        }
        return out;
    }

    Object call(String m, Map<String, String> p, int u) throws Exception {
        switch (m) {
            case "users.get": return usersGet(p, u);
            case "users.search": return usersSearch(p);
            case "friends.get": return friendsGet(p, u);
            case "wall.get": return wallGet(p, u);
            case "wall.getById": return wallGetById(p, u);
            case "wall.getComments": return wallGetComments(p, u);
            case "wall.addComment": return wallAddComment(p, u);
            case "wall.delete": return wallDelete(p, u);
            case "wall.repost": return wallRepost(p, u);
            case "likes.add": case "likes.delete": return like(p, u, m.equals("likes.add"));
            case "likes.getList": return likesGetList(p, u);
            case "groups.getById": return groupsGetById(p, u);
            case "groups.join": JSONArray members = groupOf(req(p, "group_id")).getJSONArray("members");
                if (!has(members, u)) members.put(u);
                return 1;
            case "messages.getDialogs": return getDialogs(p, u);
            case "messages.getHistory": return getHistory(p, u);
            case "messages.search": return messagesSearch(p, u);
            case "messages.getChat": return getChat(p, u);
            case "messages.send": return send(u, peerParam(p), p.getOrDefault("message", ""), p.get("attachment"),
                    p.get("forward_messages"), p.get("lat"), p.get("long"));
            case "messages.markAsRead": return markAsRead(u, ids(p.get("message_ids")), p.containsKey("peer_id") ? num(p, "peer_id", 0) : null);
            case "messages.setActivity": return setActivity(u, peerParam(p), p.getOrDefault("type", "typing"));
            // The key is "lp" plus the user id, which poll reads back to find the user, and ts
            // doubles as pts; the real server gives an opaque key, its own long-poll host and a
            // separate pts counter.
            case "messages.getLongPollServer": pollsFailed = 0; return new JSONObject().put("key", "lp" + u).put("server", "api.vk.com/lp").put("ts", ts).put("pts", ts);
            case "photos.getAll": return counted(photosOf(num(p, "owner_id", u), u, num(p, "extended", 0) == 1), p, 20, 200);
            case "photos.getMessagesUploadServer": return uploadServer("photo?album=-3&u=" + u, -3, u);
            case "photos.getWallUploadServer": return uploadServer("photo?album=-7&u=" + u, -7, u);
            case "photos.saveMessagesPhoto": case "photos.saveWallPhoto": return savePhoto(p, u);
            case "docs.getUploadServer": return new JSONObject().put("upload_url", uploadBase + "doc?u=" + u);
            case "docs.save": return saveDoc(p, u);
            case "audio.get": return counted(sorted(owned("audio", num(p, "owner_id", u))), p, 6000, 6000);
            case "video.get": return counted(videosOf(num(p, "owner_id", u)), p, 100, 200);
            case "stats.trackVisitor": return 1;
            case "execute": return new VkScript(this, u, p.get("code")).run();
            case "execute.getNearbyPhotos": return nearbyPhotos(p);
            case "execute.isLike": return isLike(num(p, "owner_id", u), u);
            case "execute.longUserGetAllFields": return longUserGetAllFields(p);
            default: throw new ApiError(3, "Unknown method passed");
        }
    }

    // ---- users, friends ----

    private JSONArray usersGet(Map<String, String> p, int u) throws Exception {
        List<Integer> ids = ids(p.containsKey("user_ids") ? p.get("user_ids") : p.get("user_id"));
        if (ids.isEmpty()) ids = Collections.singletonList(u);
        JSONArray out = new JSONArray();
        for (int id : ids) { JSONObject o = userOut(id, fields(p)); if (o != null) out.put(o); }
        if (out.length() == 0) throw new ApiError(113, "Invalid user id");
        return out;
    }

    private JSONObject longUserGetAllFields(Map<String, String> p) throws Exception {
        JSONArray items = new JSONArray();
        for (int id : ids(p.get("user_ids1"))) { JSONObject o = userOut(id, ALL); if (o != null) items.put(o); }
        return new JSONObject().put("items", items);
    }

    /** Searches by the real values, so users found by age or status may hide them in users.get. */
    private JSONObject usersSearch(Map<String, String> p) throws Exception {
        String[] words = p.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        List<Object> found = new ArrayList<>();
        for (JSONObject u : list(db.getJSONArray("users"))) {
            if (u.has("deactivated")) continue;
            String name = (u.getString("first_name") + " " + u.getString("last_name")).toLowerCase();
            boolean ok = true;
            for (String w : words) ok &= name.contains(w);
            ok &= matches(p, "city", u.optJSONObject("city") == null ? -1 : u.getJSONObject("city").getInt("id"));
            ok &= matches(p, "country", u.optJSONObject("country") == null ? -1 : u.getJSONObject("country").getInt("id"));
            ok &= matches(p, "sex", u.optInt("sex", -1));
            ok &= matches(p, "status", u.optInt("relation", -1));
            Integer age = age(u.optString("bdate"));
            int from = num(p, "age_from", 0), to = num(p, "age_to", 0);
            if (from > 0 || to > 0) ok &= age != null && age >= from && (to == 0 || age <= to);
            if (ok) found.add(userOut(u.getInt("id"), fields(p)));
        }
        return counted(found, p, 20, 1000);
    }

    private boolean matches(Map<String, String> p, String key, int value) throws ApiError {
        int want = num(p, key, 0);
        return want == 0 || want == value;
    }

    private static Integer age(String bdate) {
        String[] d = bdate.split("\\.");
        if (d.length != 3) return null;
        LocalDate b = LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]));
        return java.time.Period.between(b, LocalDate.now()).getYears();
    }

    private JSONObject friendsGet(Map<String, String> p, int u) throws Exception {
        int id = num(p, "user_id", u);
        if (user(id) == null) throw new ApiError(113, "Invalid user id");
        List<Object> items = new ArrayList<>();
        for (int f : friends(id)) items.add(p.containsKey("fields") ? userOut(f, fields(p)) : f);
        return counted(items, p, 5000, 5000);
    }

    List<Integer> friends(int id) throws Exception {
        TreeSet<Integer> s = new TreeSet<>();
        for (JSONObject u : list(db.getJSONArray("users"))) {
            JSONArray f = u.optJSONArray("friends");
            if (f == null) continue;
            if (u.getInt("id") == id) for (int i = 0; i < f.length(); i++) s.add(f.getInt(i));
            else if (has(f, id)) s.add(u.getInt("id"));
        }
        return new ArrayList<>(s);
    }

    JSONObject user(int id) { return find("users", null, id); }

    private JSONObject userOut(int id, Set<String> f) throws Exception {
        JSONObject u = user(id);
        if (u == null) return null;
        JSONObject o = new JSONObject().put("id", id).put("first_name", u.getString("first_name")).put("last_name", u.getString("last_name"));
        boolean gone = u.has("deactivated");
        if (gone) o.put("deactivated", u.get("deactivated"));
        JSONObject ph = gone ? null : profilePhoto(id);
        for (String s : new String[]{"50", "100", "200", "200_orig", "400_orig", "max", "max_orig"})
            if (f.contains("photo_" + s)) {
                String px = s.startsWith("max") || s.startsWith("400") ? "400" : s.replace("_orig", "");
                o.put("photo_" + s, ph == null ? IMG + "camera_" + px + ".png" : IMG + "p" + id + "_" + ph.getInt("id") + "_" + px + ".jpg");
            }
        if (gone) return o;
        for (Iterator<String> k = u.keys(); k.hasNext(); ) {
            String key = k.next();
            if (INTERNAL.contains(key) || o.has(key) || !(f.contains(key) || f.contains(GROUP.get(key)))) continue;
            if (key.equals("relation") && u.optInt("hide_relation") == 1) continue;
            Object v = u.get(key);
            if (key.equals("bdate") && u.optInt("hide_year") == 1) v = v.toString().replaceAll("\\.\\d{4}$", "");
            o.put(key, v);
        }
        if (f.contains("screen_name")) o.put("screen_name", u.optString("domain"));
        if (f.contains("photo_id") && ph != null) o.put("photo_id", id + "_" + ph.getInt("id"));
        if (f.contains("can_write_private_message")) o.put("can_write_private_message", u.optInt("closed") == 1 ? 0 : 1);
        // Each of these is always 1 here, while the real API works them out per user and viewer.
        for (String c : new String[]{"can_post", "can_see_all_posts", "can_see_audio", "can_send_friend_request"})
            if (f.contains(c)) o.put(c, 1);
        // Followers are always 0 here, while the real API counts them.
        if (f.contains("counters")) {
            int groups = 0;
            for (JSONObject g : list(db.getJSONArray("groups"))) if (has(g.getJSONArray("members"), id)) groups++;
            o.put("counters", new JSONObject().put("friends", friends(id).size()).put("photos", photosOf(id, id, false).size())
                    .put("videos", owned("videos", id).size()).put("audios", owned("audio", id).size())
                    .put("notes", owned("notes", id).size()).put("groups", groups).put("followers", 0));
        }
        return o;
    }

    private JSONObject profilePhoto(int owner) throws Exception {
        JSONObject best = null;
        for (JSONObject ph : owned("photos", owner))
            if (ph.getInt("album_id") == -6 && (best == null || ph.getInt("date") >= best.getInt("date"))) best = ph;
        return best;
    }

    private JSONArray isLike(int owner, int u) throws Exception {
        JSONObject ph = profilePhoto(owner);
        if (ph == null) return new JSONArray().put(0).put("");
        return new JSONArray().put(has(ph.getJSONArray("likes"), u) ? 1 : 0).put(String.valueOf(ph.getInt("id")));
    }

    // ---- groups ----

    private JSONObject groupOf(int id) throws ApiError {
        JSONObject g = find("groups", null, Math.abs(id));
        if (g == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        return g;
    }

    private JSONArray groupsGetById(Map<String, String> p, int u) throws Exception {
        JSONArray out = new JSONArray();
        for (int id : ids(p.containsKey("group_ids") ? p.get("group_ids") : p.get("group_id"))) out.put(groupOut(id, u));
        return out;
    }

    private JSONObject groupOut(int id, int u) throws Exception {
        JSONObject g = groupOf(id);
        // is_closed and is_admin are always 0 here, while the real API reports each community's
        // setting and the caller's role.
        JSONObject o = new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name"))
                .put("screen_name", g.getString("screen_name")).put("is_closed", 0).put("type", g.getString("type"))
                .put("is_admin", 0).put("is_member", has(g.getJSONArray("members"), u) ? 1 : 0);
        for (String s : new String[]{"50", "100", "200"}) o.put("photo_" + s, IMG + "g" + g.getInt("id") + "_" + s + ".png");
        return o;
    }

    /** Adds the profiles and groups the given ids name (users > 0, communities < 0). */
    private JSONObject extend(JSONObject out, Collection<Integer> ids, int u) throws Exception {
        JSONArray profiles = new JSONArray(), groups = new JSONArray();
        Set<String> f = new HashSet<>(Arrays.asList("sex", "photo_50", "photo_100", "online", "screen_name"));
        for (int id : new TreeSet<>(ids)) {
            if (id > 0 && user(id) != null) profiles.put(userOut(id, f));
            if (id < 0 && find("groups", null, -id) != null) groups.put(groupOut(-id, u));
        }
        return out.put("profiles", profiles).put("groups", groups);
    }

    // ---- wall, likes ----

    private JSONObject wallGet(Map<String, String> p, int u) throws Exception {
        int owner = num(p, "owner_id", u);
        String filter = p.getOrDefault("filter", "all");
        List<Object> posts = new ArrayList<>();
        for (JSONObject post : sorted(owned("posts", owner))) {
            boolean own = post.getInt("from_id") == owner;
            if (filter.equals("owner") && !own || filter.equals("others") && own) continue;
            posts.add(post);
        }
        JSONObject out = counted(posts, p, 20, 100);
        JSONArray items = out.getJSONArray("items"), rendered = new JSONArray();
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) rendered.put(postOut(items.getJSONObject(i), u, true, ids));
        out.put("items", rendered);
        return num(p, "extended", 0) == 1 ? extend(out, ids, u) : out;
    }

    private Object wallGetById(Map<String, String> p, int u) throws Exception {
        JSONArray items = new JSONArray();
        Set<Integer> ids = new HashSet<>();
        for (String ref : p.getOrDefault("posts", "").split(",")) {
            JSONObject post = resolve("wall" + ref.trim());
            if (post != null) items.put(postOut(post, u, true, ids));
        }
        return num(p, "extended", 0) == 1 ? extend(new JSONObject().put("items", items), ids, u) : items;
    }

    private JSONObject postOf(Map<String, String> p) throws ApiError {
        JSONObject post = find("posts", req(p, "owner_id"), req(p, "post_id"));
        if (post == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: post not found");
        return post;
    }

    JSONObject postOut(JSONObject post, int u, boolean full, Set<Integer> ids) throws Exception {
        int owner = post.getInt("owner_id"), id = post.getInt("id");
        ids.add(owner);
        ids.add(post.getInt("from_id"));
        JSONObject o = new JSONObject().put("id", id).put("owner_id", owner).put("from_id", post.getInt("from_id"))
                .put("to_id", owner).put("date", post.getInt("date")).put("post_type", "post").put("text", post.optString("text"));
        if (post.has("attachments")) o.put("attachments", attachmentsOut(post.getJSONArray("attachments"), u));
        JSONObject orig = post.has("copy") ? resolve(post.getString("copy")) : null;
        if (orig != null) o.put("copy_history", new JSONArray().put(postOut(orig, u, false, ids)));
        if (!full) return o;
        List<Integer> reposters = reposters(post);
        int comments = 0;
        for (JSONObject c : owned("comments", owner)) if (c.getInt("post_id") == id) comments++;
        JSONArray likes = post.getJSONArray("likes");
        // can_post, can_like and can_publish are always 1 here, while the real API sets them per
        // post and viewer.
        return o.put("can_delete", owner == u || post.getInt("from_id") == u ? 1 : 0)
                .put("comments", new JSONObject().put("count", comments).put("can_post", 1))
                .put("likes", new JSONObject().put("count", likes.length()).put("user_likes", has(likes, u) ? 1 : 0).put("can_like", 1).put("can_publish", 1))
                .put("reposts", new JSONObject().put("count", reposters.size()).put("user_reposted", reposters.contains(u) ? 1 : 0));
    }

    private List<Integer> reposters(JSONObject post) throws Exception {
        String ref = "wall" + post.getInt("owner_id") + "_" + post.getInt("id");
        List<Integer> out = new ArrayList<>();
        for (JSONObject other : sorted(list(db.getJSONArray("posts"))))
            if (ref.equals(other.optString("copy"))) out.add(other.getInt("owner_id"));
        return out;
    }

    private JSONObject wallGetComments(Map<String, String> p, int u) throws Exception {
        JSONObject post = postOf(p);
        List<Object> items = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        for (JSONObject c : owned("comments", post.getInt("owner_id")))
            if (c.getInt("post_id") == post.getInt("id")) {
                items.add(new JSONObject().put("id", c.getInt("id")).put("from_id", c.getInt("from_id"))
                        .put("date", c.getInt("date")).put("text", c.getString("text")));
                ids.add(c.getInt("from_id"));
            }
        items.sort(Comparator.comparingInt(c -> ((JSONObject) c).optInt("id")));
        if ("desc".equals(p.get("sort"))) Collections.reverse(items);
        JSONObject out = counted(items, p, 10, 100);
        return num(p, "extended", 0) == 1 ? extend(out, ids, u) : out;
    }

    private JSONObject wallAddComment(Map<String, String> p, int u) throws Exception {
        JSONObject post = postOf(p);
        String text = p.containsKey("text") ? p.get("text") : p.getOrDefault("message", "");
        if (text.isEmpty()) throw new ApiError(100, "One of the parameters specified was missing or invalid: text is empty");
        int id = nextId("comments");
        db.getJSONArray("comments").put(new JSONObject().put("id", id).put("owner_id", post.getInt("owner_id"))
                .put("post_id", post.getInt("id")).put("from_id", u).put("date", now()).put("text", text));
        return new JSONObject().put("comment_id", id);
    }

    private int wallDelete(Map<String, String> p, int u) throws Exception {
        JSONObject post = postOf(p);
        if (post.getInt("owner_id") != u && post.getInt("from_id") != u) throw new ApiError(15, "Access denied");
        remove("posts", post);
        return 1;
    }

    private JSONObject wallRepost(Map<String, String> p, int u) throws Exception {
        String ref = p.getOrDefault("object", "");
        JSONObject orig = ref.startsWith("wall") ? resolve(ref) : null;
        if (orig == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: object is invalid");
        int id = nextId("posts");
        db.getJSONArray("posts").put(new JSONObject().put("id", id).put("owner_id", u).put("from_id", u).put("date", now())
                .put("text", p.getOrDefault("message", "")).put("copy", ref).put("likes", new JSONArray()));
        return new JSONObject().put("success", 1).put("post_id", id).put("reposts_count", reposters(orig).size())
                .put("likes_count", orig.getJSONArray("likes").length());
    }

    private JSONObject likeTarget(Map<String, String> p) throws ApiError {
        String type = p.getOrDefault("type", "");
        JSONObject item = type.equals("post") || type.equals("photo")
                ? find(type.equals("post") ? "posts" : "photos", num(p, "owner_id", 0), req(p, "item_id")) : null;
        if (item == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: object not found");
        return item;
    }

    private JSONObject like(Map<String, String> p, int u, boolean add) throws Exception {
        JSONArray likes = likeTarget(p).getJSONArray("likes");
        int at = indexOf(likes, u);
        if (add && at < 0) likes.put(u);
        if (!add && at >= 0) likes.remove(at);
        return new JSONObject().put("likes", likes.length());
    }

    private JSONObject likesGetList(Map<String, String> p, int u) throws Exception {
        JSONObject item = likeTarget(p);
        List<Object> ids = new ArrayList<>();
        if ("copies".equals(p.get("filter"))) { if (p.get("type").equals("post")) ids.addAll(reposters(item)); }
        else { JSONArray l = item.getJSONArray("likes"); for (int i = l.length() - 1; i >= 0; i--) ids.add(l.getInt(i)); }
        if (num(p, "friends_only", 0) == 1) ids.retainAll(friends(u));
        return counted(ids, p, 100, 1000);
    }

    // ---- attachments, media ----

    /** The object an attachment string such as "photo5_7" or "wall-123_45" names, or null. */
    JSONObject resolve(String ref) {
        Matcher m = REF.matcher(ref.trim());
        if (!m.matches()) return null;
        String c = COLL[Arrays.asList("photo", "video", "audio", "doc", "note", "poll", "wall").indexOf(m.group(1))];
        return find(c, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }

    private JSONArray attachmentsOut(JSONArray refs, int u) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < refs.length(); i++) {
            String ref = refs.getString(i), type = ref.replaceAll("-?\\d.*", "");
            JSONObject o = resolve(ref);
            if (o == null) continue;
            Object body;
            switch (type) {
                case "photo": body = photoOut(o, u, false); break;
                case "video": body = videoOut(o); break;
                case "wall": body = postOut(o, u, false, new HashSet<>()); break;
                case "poll": body = pollOut(o); break;
                default: body = plain(o, "likes");
            }
            out.put(new JSONObject().put("type", type).put(type, body));
        }
        return out;
    }

    private static JSONObject plain(JSONObject o, String... drop) throws Exception {
        JSONObject c = new JSONObject(o.toString());
        for (String d : drop) c.remove(d);
        return c;
    }

    private JSONObject photoOut(JSONObject ph, int u, boolean extended) throws Exception {
        JSONObject o = plain(ph, "likes");
        String base = IMG + "p" + ph.getInt("owner_id") + "_" + ph.getInt("id") + "_";
        for (String s : new String[]{"75", "130", "604", "807", "1280"}) o.put("photo_" + s, base + s + ".jpg");
        // Every photo claims 1280 by 960 here, while the real API reports each photo's own size.
        o.put("width", 1280).put("height", 960);
        if (extended) {
            JSONArray likes = ph.getJSONArray("likes");
            o.put("likes", new JSONObject().put("user_likes", has(likes, u) ? 1 : 0).put("count", likes.length()))
                    .put("reposts", new JSONObject().put("count", 0)).put("comments", new JSONObject().put("count", 0)).put("can_comment", 1);
        }
        return o;
    }

    private List<Object> photosOf(int owner, int u, boolean extended) throws Exception {
        List<Object> out = new ArrayList<>();
        for (JSONObject ph : sorted(owned("photos", owner))) if (ph.getInt("album_id") != -3) out.add(photoOut(ph, u, extended));
        return out;
    }

    private JSONObject videoOut(JSONObject v) throws Exception {
        JSONObject o = plain(v).put("comments", 0);
        String base = IMG + "v" + v.getInt("owner_id") + "_" + v.getInt("id") + "_";
        for (String s : new String[]{"130", "320", "640"}) o.put("photo_" + s, base + s + ".jpg");
        return o;
    }

    private List<Object> videosOf(int owner) throws Exception {
        List<Object> out = new ArrayList<>();
        for (JSONObject v : sorted(owned("videos", owner))) out.add(videoOut(v));
        return out;
    }

    private JSONObject pollOut(JSONObject poll) throws Exception {
        JSONArray a = poll.getJSONArray("answers"), answers = new JSONArray();
        int total = 0;
        for (int i = 0; i < a.length(); i++) total += a.getJSONArray(i).getInt(1);
        for (int i = 0; i < a.length(); i++) {
            int votes = a.getJSONArray(i).getInt(1);
            answers.put(new JSONObject().put("id", i + 1).put("text", a.getJSONArray(i).getString(0)).put("votes", votes)
                    .put("rate", total == 0 ? 0 : Math.round(votes * 10000.0 / total) / 100.0));
        }
        return new JSONObject().put("id", poll.getInt("id")).put("owner_id", poll.getInt("owner_id")).put("created", poll.getInt("date"))
                .put("question", poll.getString("question")).put("votes", total).put("answer_id", 0).put("answers", answers);
    }

    private JSONObject nearbyPhotos(Map<String, String> p) throws Exception {
        double lat = dbl(p, "lat"), lng = dbl(p, "long"), radius = p.containsKey("radius") ? dbl(p, "radius") : 5000;
        List<Object> items = new ArrayList<>();
        for (JSONObject ph : sorted(list(db.getJSONArray("photos")))) {
            JSONObject owner = user(ph.getInt("owner_id"));
            if (!ph.has("lat") || owner == null || owner.has("deactivated")) continue;
            double dLat = Math.toRadians(ph.getDouble("lat") - lat), dLng = Math.toRadians(ph.getDouble("long") - lng);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(ph.getDouble("lat"))) * Math.pow(Math.sin(dLng / 2), 2);
            if (2 * 6371000 * Math.asin(Math.sqrt(h)) <= radius)
                items.add(new JSONObject().put("id", ph.getInt("id")).put("owner_id", ph.getInt("owner_id")).put("date", ph.getInt("date"))
                        .put("lat", ph.getDouble("lat")).put("long", ph.getDouble("long")));
        }
        return new JSONObject().put("count", items.size()).put("items", new JSONArray(items));
    }

    // ---- uploads ----

    private JSONObject uploadServer(String path, int album, int u) throws Exception {
        return new JSONObject().put("upload_url", uploadBase + path).put("album_id", album).put("user_id", u);
    }

    private static String hash(String token) { return Integer.toHexString((token + "/vk-api-stand-in").hashCode()); }

    /** A multipart POST to an upload_url; file is {name, size} of the part, or null if it had none. */
    synchronized JSONObject upload(String kind, Map<String, String> q, String[] file) throws Exception {
        if (failing.remove("upload")) throw new IllegalStateException("upload server down");
        if (file == null) return kind.equals("doc") ? new JSONObject().put("error", "no_file")
                : new JSONObject().put("server", "1").put("photo", "[]").put("hash", "");
        String token = "up" + (++seq);
        uploads.put(token, new JSONObject().put("u", q.get("u")).put("album", q.getOrDefault("album", "0")).put("name", file[0]).put("size", file[1]));
        if (kind.equals("doc")) return new JSONObject().put("file", token);
        return new JSONObject().put("server", "1").put("photo", new JSONArray().put(new JSONObject().put("photo", token)).toString()).put("hash", hash(token));
    }

    private JSONObject takeUpload(String token, int u) throws Exception {
        JSONObject up = token == null ? null : uploads.get(token);
        if (up == null || up.getInt("u") != u) throw new ApiError(100, "One of the parameters specified was missing or invalid: upload is invalid");
        uploads.remove(token);
        return up;
    }

    private JSONArray savePhoto(Map<String, String> p, int u) throws Exception {
        String token = null;
        try { token = new JSONArray(p.getOrDefault("photo", "[]")).getJSONObject(0).getString("photo"); } catch (Exception ignored) {}
        if (token == null || !hash(token).equals(p.get("hash")))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: photos_list is invalid");
        JSONObject up = takeUpload(token, u);
        JSONObject ph = new JSONObject().put("id", nextId("photos")).put("owner_id", u).put("album_id", up.getInt("album"))
                .put("date", now()).put("text", "").put("likes", new JSONArray());
        db.getJSONArray("photos").put(ph);
        return new JSONArray().put(photoOut(ph, u, false));
    }

    private JSONArray saveDoc(Map<String, String> p, int u) throws Exception {
        JSONObject up = takeUpload(p.get("file"), u);
        String name = up.getString("name"), title = p.getOrDefault("title", "");
        JSONObject doc = new JSONObject().put("id", nextId("docs")).put("owner_id", u).put("title", title.isEmpty() ? name : title)
                .put("ext", name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "").put("size", up.getInt("size")).put("date", now());
        db.getJSONArray("docs").put(doc);
        return new JSONArray().put(plain(doc));
    }

    // ---- messages ----

    private JSONObject chat(int id) { return find("chats", null, id); }

    private List<Integer> members(JSONObject m) throws Exception {
        List<Integer> out = new ArrayList<>();
        if (m.has("chat_id")) { JSONArray a = chat(m.getInt("chat_id")).getJSONArray("users"); for (int i = 0; i < a.length(); i++) out.add(a.getInt(i)); }
        else { out.add(m.getInt("from_id")); out.add(m.getInt("to")); }
        return out;
    }

    /** The dialog a message is in, seen by u: the other side, or 2000000000 + chat id. */
    private int peer(JSONObject m, int u) throws Exception {
        if (m.has("chat_id")) return CHAT + m.getInt("chat_id");
        return m.getInt("from_id") == u ? m.getInt("to") : m.getInt("from_id");
    }

    /** The same in the long poll's numbering, where a community -N is 1000000000 + N. */
    private int lpPeer(JSONObject m, int u) throws Exception {
        int peer = peer(m, u);
        return peer < 0 ? 1000000000 - peer : peer;
    }

    private List<JSONObject> mailbox(int u) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : list(db.getJSONArray("messages"))) if (members(m).contains(u)) out.add(m);
        out.sort(VkApi::mailboxOrder);
        return out;
    }

    private static int mailboxOrder(JSONObject a, JSONObject b) {
        return a.optInt("date") != b.optInt("date") ? a.optInt("date") - b.optInt("date") : a.optInt("id") - b.optInt("id");
    }

    private JSONObject msgOut(JSONObject m, int u) throws Exception {
        int from = m.getInt("from_id");
        JSONObject o = new JSONObject().put("id", m.getInt("id")).put("date", m.getInt("date")).put("out", from == u ? 1 : 0)
                .put("user_id", m.has("chat_id") ? from : peer(m, u)).put("from_id", from).put("read_state", m.getInt("read_state"))
                .put("title", m.has("chat_id") ? chat(m.getInt("chat_id")).getString("title") : " ... ").put("body", m.getString("body"));
        fill(o, m, u);
        if (m.has("chat_id")) {
            JSONObject c = chat(m.getInt("chat_id"));
            JSONArray active = new JSONArray();
            for (int id : members(m)) if (id != u) active.put(id);
            o.put("chat_id", c.getInt("id")).put("chat_active", active).put("users_count", c.getJSONArray("users").length())
                    .put("admin_id", c.getInt("admin_id"));
        }
        if (m.has("action")) o.put("action", m.getString("action")).put("action_text", m.optString("action_text"));
        JSONObject geo = m.optJSONObject("geo");
        if (geo != null) o.put("geo", new JSONObject().put("type", "point").put("coordinates", geo.getDouble("lat") + " " + geo.getDouble("long")));
        return o;
    }

    private void fill(JSONObject o, JSONObject m, int u) throws Exception {
        if (m.has("attachments") && m.getJSONArray("attachments").length() > 0) o.put("attachments", attachmentsOut(m.getJSONArray("attachments"), u));
        if (m.has("fwd")) {
            JSONArray fwd = new JSONArray(), ids = m.getJSONArray("fwd");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject f = find("messages", null, ids.getInt(i));
                if (f == null) continue;
                JSONObject fo = new JSONObject().put("user_id", f.getInt("from_id")).put("date", f.getInt("date")).put("body", f.getString("body"));
                fill(fo, f, u);
                fwd.put(fo);
            }
            o.put("fwd_messages", fwd);
        }
    }

    /** Dialogs of u, newest first: {peer: [last message, unread count]}. */
    private LinkedHashMap<Integer, Object[]> dialogs(int u) throws Exception {
        Map<Integer, Object[]> byPeer = new HashMap<>();
        for (JSONObject m : mailbox(u)) {
            Object[] d = byPeer.computeIfAbsent(peer(m, u), k -> new Object[]{null, 0});
            d[0] = m;
            if (m.getInt("from_id") != u && m.getInt("read_state") == 0) d[1] = (Integer) d[1] + 1;
        }
        List<Map.Entry<Integer, Object[]>> l = new ArrayList<>(byPeer.entrySet());
        l.sort((a, b) -> mailboxOrder((JSONObject) b.getValue()[0], (JSONObject) a.getValue()[0]));
        LinkedHashMap<Integer, Object[]> out = new LinkedHashMap<>();
        for (Map.Entry<Integer, Object[]> e : l) out.put(e.getKey(), e.getValue());
        return out;
    }

    private int unreadDialogs(int u) throws Exception {
        int n = 0;
        for (Object[] d : dialogs(u).values()) if ((Integer) d[1] > 0) n++;
        return n;
    }

    private JSONObject getDialogs(Map<String, String> p, int u) throws Exception {
        List<Object> items = new ArrayList<>();
        for (Object[] d : dialogs(u).values()) {
            JSONObject item = new JSONObject().put("message", msgOut((JSONObject) d[0], u));
            if ((Integer) d[1] > 0) item.put("unread", d[1]);
            items.add(item);
        }
        JSONObject out = counted(items, p, 20, 200);
        int unread = unreadDialogs(u);
        return unread > 0 ? out.put("unread_dialogs", unread) : out;
    }

    private JSONObject getHistory(Map<String, String> p, int u) throws Exception {
        int peer = peerParam(p);
        List<Object> items = new ArrayList<>();
        for (JSONObject m : mailbox(u)) if (peer(m, u) == peer) items.add(msgOut(m, u));
        if (num(p, "rev", 0) != 1) Collections.reverse(items);
        return counted(items, p, 20, 200);
    }

    private JSONObject messagesSearch(Map<String, String> p, int u) throws Exception {
        String q = p.getOrDefault("q", "").toLowerCase();
        List<Object> items = new ArrayList<>();
        for (JSONObject m : mailbox(u)) if (m.getString("body").toLowerCase().contains(q)) items.add(0, msgOut(m, u));
        return counted(items, p, 20, 100);
    }

    private Object getChat(Map<String, String> p, int u) throws Exception {
        JSONArray out = new JSONArray();
        for (int id : ids(p.containsKey("chat_ids") ? p.get("chat_ids") : p.get("chat_id"))) {
            JSONObject c = chat(id);
            if (c == null || !has(c.getJSONArray("users"), u)) throw new ApiError(917, "You don't have access to this chat");
            JSONArray users = new JSONArray(), ids = c.getJSONArray("users");
            for (int i = 0; i < ids.length(); i++) users.put(p.containsKey("fields") ? userOut(ids.getInt(i), fields(p)) : ids.getInt(i));
            out.put(new JSONObject().put("id", id).put("type", "chat").put("title", c.getString("title"))
                    .put("admin_id", c.getInt("admin_id")).put("users", users));
        }
        return p.containsKey("chat_ids") ? out : out.opt(0);
    }

    private int peerParam(Map<String, String> p) throws ApiError {
        if (p.containsKey("chat_id")) return CHAT + num(p, "chat_id", 0);
        if (p.containsKey("peer_id")) return num(p, "peer_id", 0);
        return req(p, "user_id");
    }

    /** A message from `from` to a user, a community (< 0) or a chat (2000000000 + id); returns its id. */
    synchronized int send(int from, int peer, String text, String attachment, String fwd, String lat, String lng) throws Exception {
        JSONObject m = new JSONObject().put("id", nextId("messages")).put("from_id", from).put("date", now()).put("body", text).put("read_state", 0);
        if (peer >= CHAT) {
            JSONObject c = chat(peer - CHAT);
            if (c == null || !has(c.getJSONArray("users"), from)) throw new ApiError(917, "You don't have access to this chat");
            m.put("chat_id", peer - CHAT);
        } else {
            JSONObject to = peer > 0 ? user(peer) : find("groups", null, -peer);
            if (to == null || to.has("deactivated")) throw new ApiError(18, "User was deleted or banned");
            if (to.optInt("closed") == 1) throw new ApiError(902, "Can't send messages to this user due to their privacy settings");
            m.put("to", peer);
        }
        JSONArray refs = new JSONArray();
        for (String ref : attachment == null ? new String[0] : attachment.split(","))
            if (!ref.trim().isEmpty()) {
                if (resolve(ref) == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: attachment is invalid");
                refs.put(ref.trim());
            }
        m.put("attachments", refs);
        if (fwd != null && !fwd.isEmpty()) m.put("fwd", new JSONArray(ids(fwd)));
        if (lat != null && lng != null) m.put("geo", new JSONObject().put("lat", Double.parseDouble(lat)).put("long", Double.parseDouble(lng)));
        if (text.isEmpty() && refs.length() == 0 && !m.has("fwd") && !m.has("geo"))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
        db.getJSONArray("messages").put(m);
        for (int r : members(m)) {
            if (r <= 0) continue;
            JSONObject extra = new JSONObject();
            if (m.has("chat_id")) extra.put("from", String.valueOf(from));
            for (int i = 0; i < refs.length(); i++) {
                Matcher a = REF.matcher(refs.getString(i));
                if (a.matches()) extra.put("attach" + (i + 1) + "_type", a.group(1)).put("attach" + (i + 1), a.group(2) + "_" + a.group(3));
            }
            if (m.has("fwd")) extra.put("fwd", fwd);
            event(r, 4, m.getInt("id"), (r == from ? 3 : 1) | (refs.length() > 0 ? 512 : 0), lpPeer(m, r), m.getInt("date"), msgOut(m, r).getString("title"), text, extra);
            if (r != from) event(r, 80, unreadDialogs(r), 0);
        }
        return m.getInt("id");
    }

    /** u reads the incoming messages given by id, or all of one dialog. */
    synchronized int markAsRead(int u, List<Integer> ids, Integer peer) throws Exception {
        Map<String, int[]> done = new LinkedHashMap<>();
        for (JSONObject m : mailbox(u)) {
            if (m.getInt("from_id") == u || m.getInt("read_state") == 1) continue;
            if (!(ids.contains(m.getInt("id")) || peer != null && peer(m, u) == peer)) continue;
            m.put("read_state", 1);
            done.put(m.getInt("from_id") + ":" + peer(m, u), new int[]{m.getInt("from_id"), lpPeer(m, u), lpPeer(m, m.getInt("from_id")), m.getInt("id")});
        }
        for (int[] d : done.values()) {
            event(u, 6, d[1], d[3]);
            if (d[0] > 0) event(d[0], 7, d[2], d[3]);
        }
        if (!done.isEmpty()) event(u, 80, unreadDialogs(u), 0);
        return 1;
    }

    synchronized int setActivity(int u, int peer, String type) throws Exception {
        if (!type.equals("typing")) return 1;
        if (peer >= CHAT) {
            JSONObject c = chat(peer - CHAT);
            if (c == null) throw new ApiError(917, "You don't have access to this chat");
            JSONArray users = c.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) if (users.getInt(i) != u) event(users.getInt(i), 62, u, peer - CHAT);
        } else if (peer > 0) event(peer, 61, u, 1);
        return 1;
    }

    // ---- long poll ----

    private void event(int u, Object... e) {
        events.computeIfAbsent(u, k -> new TreeMap<>()).put(++ts, new JSONArray(Arrays.asList(e)));
        notifyAll();
    }

    /** act=a_check: waits up to min(wait, 10) s for events after ts. */
    synchronized JSONObject poll(Map<String, String> p) throws Exception {
        Integer u = owner(p.get("key"), "lp");
        if (u == null) return new JSONObject().put("failed", 2);
        long since;
        try { since = Long.parseLong(p.get("ts")); } catch (Exception e) { return new JSONObject().put("failed", 1).put("ts", ts); }
        // The real long poll accepts waits of up to 90 s; here any wait is cut to 10 s.
        long end = System.currentTimeMillis() + 1000L * Math.min(10, Math.max(0, num(p, "wait", 25)));
        TreeMap<Long, JSONArray> mine = events.computeIfAbsent(u, k -> new TreeMap<>());
        for (long left; mine.tailMap(since, false).isEmpty() && !failing.contains("lp") && pollsFailed == 0
                && (left = end - System.currentTimeMillis()) > 0; ) {
            wait(left);
            mine = events.computeIfAbsent(u, k -> new TreeMap<>());
        }
        if (failing.remove("lp")) throw new IllegalStateException("server error");
        if (pollsFailed != 0) return new JSONObject().put("failed", pollsFailed);
        return new JSONObject().put("ts", ts).put("updates", new JSONArray(mine.tailMap(since, false).values()));
    }

    /** The next call of this method ("lp": the next long-poll check, "upload": the next upload) answers HTTP 500. */
    synchronized void failNext(String method) { failing.add(method); notifyAll(); }

    /** Long-poll checks answer {failed: n} until messages.getLongPollServer is called again. */
    synchronized void failPolls(int failed) { pollsFailed = failed; notifyAll(); }

    // ---- helpers ----

    static int now() { return (int) (System.currentTimeMillis() / 1000); }

    static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    /** The object of a collection with this id (and owner_id, if owner is given). */
    JSONObject find(String coll, Integer owner, int id) {
        for (JSONObject o : list(db.optJSONArray(coll)))
            if (o.optInt("id") == id && (owner == null || o.optInt("owner_id") == owner)) return o;
        return null;
    }

    private List<JSONObject> owned(String coll, int owner) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list(db.optJSONArray(coll))) if (o.optInt("owner_id") == owner) out.add(o);
        return out;
    }

    /** Newest first. */
    private static List<JSONObject> sorted(List<JSONObject> l) {
        l.sort((a, b) -> a.optInt("date") != b.optInt("date") ? b.optInt("date") - a.optInt("date") : b.optInt("id") - a.optInt("id"));
        return l;
    }

    /**
     * One counter per collection covers all owners, so a message gets one id for both sides and
     * post ids climb across walls, while the real server numbers posts per wall and messages per
     * mailbox.
     */
    private int nextId(String coll) {
        int max = 0;
        for (JSONObject o : list(db.optJSONArray(coll))) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    private void remove(String coll, JSONObject o) {
        JSONArray a = db.optJSONArray(coll);
        for (int i = 0; i < a.length(); i++) if (a.opt(i) == o) { a.remove(i); return; }
    }

    private static int indexOf(JSONArray a, int v) {
        for (int i = 0; i < a.length(); i++) if (a.optInt(i) == v) return i;
        return -1;
    }

    static boolean has(JSONArray a, int v) { return indexOf(a, v) >= 0; }

    /** {count, items} with offset and count applied (count defaults to def, at most max). */
    private static JSONObject counted(List<Object> items, Map<String, String> p, int def, int max) throws Exception {
        int offset = Math.max(0, num(p, "offset", 0)), count = Math.min(max, num(p, "count", def));
        JSONArray page = new JSONArray();
        for (int i = offset; i < items.size() && i < offset + count; i++) page.put(items.get(i));
        return new JSONObject().put("count", items.size()).put("items", page);
    }

    private static JSONObject counted(Collection<JSONObject> items, Map<String, String> p, int def, int max) throws Exception {
        return counted(new ArrayList<Object>(items), p, def, max);
    }

    static List<Integer> ids(String csv) throws ApiError {
        List<Integer> out = new ArrayList<>();
        for (String s : csv == null ? new String[0] : csv.split(","))
            if (!s.trim().isEmpty()) out.add(parse(s.trim(), "ids"));
        return out;
    }

    private static Set<String> fields(Map<String, String> p) {
        Set<String> out = new HashSet<>();
        for (String s : p.getOrDefault("fields", "").split(",")) out.add(s.trim());
        return out;
    }

    private static int parse(String s, String key) throws ApiError {
        try { return (int) Double.parseDouble(s); }
        catch (NumberFormatException e) { throw new ApiError(100, "One of the parameters specified was missing or invalid: " + key + " is invalid"); }
    }

    static int num(Map<String, String> p, String key, int def) throws ApiError {
        String v = p.get(key);
        return v == null || v.isEmpty() ? def : parse(v, key);
    }

    private static int req(Map<String, String> p, String key) throws ApiError {
        if (!p.containsKey(key)) throw new ApiError(100, "One of the parameters specified was missing or invalid: " + key + " is undefined");
        return num(p, key, 0);
    }

    private static double dbl(Map<String, String> p, String key) throws ApiError {
        try { return Double.parseDouble(p.get(key)); }
        catch (Exception e) { throw new ApiError(100, "One of the parameters specified was missing or invalid: " + key + " is invalid"); }
    }
}
