// Stands in for the app's own server (stories-api.example): every path of WebServiceManager, worked
// out on in-memory data seeded from server-data.json.
package stubs.server;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    static final String BASE = "http://stories-api.example/";
    static final String IMG = BASE + "images/";
    static final double NEAREST_TOUR_RANGE_M = 50_000;

    /** A refused call: HTTP status and message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final JSONArray users, categories, tours, places, stories, comments, playbacks;
    /**
     * Tokens live only in this map, and users, comments, votes and stories only in the arrays, so
     * each JVM start begins again from server-data.json; a real account server keeps them across
     * restarts.
     */
    private final Map<String, Integer> tokens = new HashMap<>();
    private Matcher m;

    Api(JSONObject seed) throws JSONException {
        users = seed.getJSONArray("users");
        tours = seed.getJSONArray("tours");
        places = seed.getJSONArray("places");
        stories = seed.getJSONArray("stories");
        comments = seed.getJSONArray("comments");
        playbacks = seed.getJSONArray("playbacks");
        categories = new JSONArray();
        for (JSONObject c : list(seed.getJSONArray("categories"))) {
            categories.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                    .put("ico_url", IMG + "category" + c.getInt("id") + ".png")
                    .put("ico_map", IMG + "pin" + c.getInt("id") + ".png"));
        }
    }

    /** Answers one call: [HTTP status, JSON body]. */
    synchronized Object[] handle(String verb, String path, Map<String, String> form) {
        try {
            return new Object[] {200, route(verb, path, form)};
        } catch (Fail f) {
            return new Object[] {f.code, error(f.getMessage())};
        } catch (JSONException | NumberFormatException e) {
            return new Object[] {400, error("Bad request: " + e.getMessage())};
        }
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("status", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object route(String verb, String path, Map<String, String> f) throws JSONException {
        String p = path.replaceAll("^/+|/+$", "");
        JSONObject me = null;
        Matcher t = Pattern.compile("(.*?)/token(?:/([^/]*))?").matcher(p);
        if (t.matches()) {
            p = t.group(1);
            Integer id = tokens.get(t.group(2) == null ? "" : t.group(2));
            if (id == null) throw new Fail(401, "Not signed in or the token is unknown");
            me = find(users, "id", id);
        }
        String r = verb + " " + p;

        // lists and details
        if (is(r, "GET get/all/categories")) return categories;
        if (is(r, "GET get/story/sortby/date/limit/(\\d+)/(\\d+)")) {
            List<JSONObject> all = sorted(stories, Comparator.comparing((JSONObject s) -> s.optString("date"))
                    .thenComparing(s -> s.optInt("id")).reversed());
            JSONArray out = new JSONArray();
            for (int i = n(1); i < Math.min(all.size(), n(1) + n(2)); i++) out.put(story(all.get(i), me));
            return out;
        }
        if (is(r, "GET get/user_story/id/(\\d+)")) return story(need(stories, "id", n(1), "story"), me);
        if (is(r, "GET get/user/info/id/(\\d+)")) return userStories(need(users, "id", n(1), "user").getInt("id"), me);
        if (is(r, "GET get/user/all/favs")) {
            int uid = signed(me);
            JSONArray out = new JSONArray();
            for (JSONObject pl : list(places)) if (has(pl.getJSONArray("favs"), uid)) out.put(placeItem(pl));
            return out;
        }
        if (is(r, "GET get/tour/point_number/(\\d+)")) return tour(need(tours, "point", n(1), "tour"));
        if (is(r, "GET get/nearest/tour/lat/([^/]+)/long/([^/]+)")) {
            List<JSONObject> near = byDistance(tours, d(1), d(2));
            if (near.isEmpty() || distance(d(1), d(2), near.get(0)) > NEAREST_TOUR_RANGE_M)
                throw new Fail(404, "No tour near here");
            return tour(near.get(0));
        }
        if (is(r, "GET get/all/business/near/to/([^/]+)/([^/]+)")) return placeItems(byDistance(places, d(1), d(2)));
        if (is(r, "GET get/all/business/by/fav/desc")) {
            return placeItems(sorted(places, Comparator.comparing((JSONObject pl) -> -pl.optJSONArray("favs").length())
                    .thenComparing(pl -> pl.optInt("id"))));
        }
        if (is(r, "GET t2/get/business/by_category_name/(.+)")) {
            String name = null;
            for (JSONObject c : list(categories)) if (c.getString("name").equalsIgnoreCase(m.group(1))) name = c.getString("name");
            if (name == null) throw new Fail(404, "No such category");
            List<JSONObject> in = new ArrayList<>();
            for (JSONObject pl : list(places)) if (pl.getString("category").equals(name)) in.add(pl);
            return placeItems(in);
        }
        if (is(r, "GET get/business_story/id/(\\d+)")) return placeDetails(need(places, "id", n(1), "place"), me);
        if (is(r, "GET search/text(?:/(.*))?")) {
            String text = m.group(1) == null ? "" : m.group(1);
            return search(text.replace('_', ' ').trim().toLowerCase(Locale.ROOT), me);
        }

        // sign-in
        if (is(r, "POST login")) {
            JSONObject u = byEmail(f.get("email"));
            if (u == null || !u.has("password") || !u.getString("password").equals(f.get("password")))
                throw new Fail(401, "Wrong e-mail or password");
            return session(u);
        }
        if (is(r, "POST register/user")) {
            String name = req(f, "full_name"), email = req(f, "email"), password = req(f, "password");
            if (!email.contains("@")) throw new Fail(400, "Not an e-mail address");
            if (byEmail(email) != null) throw new Fail(409, "This e-mail is already registered");
            return session(newUser(name, email).put("password", password));
        }
        if (is(r, "POST register/facebook/user")) {
            String fb = req(f, "facebook_id");
            JSONObject u = null;
            for (JSONObject x : list(users)) if (fb.equals(x.optString("facebook_id"))) u = x;
            if (u == null) u = byEmail(f.get("email"));
            if (u == null) u = newUser(req(f, "full_name"), f.containsKey("email") ? f.get("email") : "");
            return session(u.put("facebook_id", fb));
        }
        if (is(r, "POST forgot/password")) {
            // Only checks that the e-mail belongs to a user and answers ok: nothing is sent and no
            // password changes, where a real password reset would reach the user.
            if (byEmail(f.get("email")) == null) throw new Fail(404, "No user with this e-mail");
            return ok();
        }
        if (is(r, "POST profile/edit")) {
            JSONObject u = find(users, "id", signed(me));
            u.put("full_name", req(f, "full_name"));
            return ok().put("user", publicUser(u));
        }

        // votes and favourites
        if (is(r, "GET add/story/to/likes/id/(\\d+)")) return mark(need(stories, "id", n(1), "story"), "likes", signed(me), true);
        if (is(r, "GET remove/story/to/likes/id/(\\d+)")) return mark(need(stories, "id", n(1), "story"), "likes", signed(me), false);
        if (is(r, "GET add/business_story/to/fav/id/(\\d+)")) return mark(need(places, "id", n(1), "place"), "favs", signed(me), true);
        if (is(r, "GET remove/business_story/from/fav/id/(\\d+)")) return mark(need(places, "id", n(1), "place"), "favs", signed(me), false);

        // comments
        if (is(r, "POST add/comment")) {
            int uid = signed(me), on = Integer.parseInt(req(f, "story_id"));
            if (find(stories, "id", on) == null && find(places, "id", on) == null) throw new Fail(404, "No such story");
            JSONObject c = new JSONObject().put("id", nextId(comments)).put("on", on).put("user", uid)
                    .put("date", now()).put("text", req(f, "text"));
            comments.put(c);
            return comment(c);
        }
        if (is(r, "GET remove/comment/id/(\\d+)")) {
            int uid = signed(me);
            JSONObject c = need(comments, "id", n(1), "comment");
            if (c.getInt("user") != uid && ownerOf(c.getInt("on")) != uid)
                throw new Fail(403, "Only the author or the story's owner may delete this comment");
            remove(comments, c);
            return ok();
        }

        // own stories
        if (is(r, "POST add/new/story")) {
            int uid = signed(me), point = Integer.parseInt(req(f, "point_number"));
            need(tours, "point", point, "tour");
            // A comment names its story or place by one id, so a new story's id is unused by both.
            int id = Math.max(nextId(stories), nextId(places));
            JSONObject s = new JSONObject().put("id", id).put("user", uid).put("point", point)
                    .put("ath", Double.parseDouble(f.getOrDefault("ath", "0"))).put("atv", Double.parseDouble(f.getOrDefault("atv", "0")))
                    .put("date", now()).put("title", req(f, "story_title")).put("text", f.getOrDefault("story_description", ""))
                    .put("photo", "story-new.png").put("w", 1200).put("h", 800)
                    .put("pictures", new JSONArray()).put("likes", new JSONArray());
            stories.put(s);
            return story(s, me);
        }
        if (is(r, "POST story/edit")) {
            JSONObject s = ownStory(Integer.parseInt(req(f, "story_id")), signed(me));
            if (f.containsKey("story_title")) s.put("title", req(f, "story_title"));
            if (f.containsKey("story_description")) s.put("text", f.get("story_description"));
            return ok();
        }
        if (is(r, "GET story/delete/id/(\\d+)")) {
            int id = n(1);
            remove(stories, ownStory(id, signed(me)));
            for (JSONObject c : list(comments)) if (c.getInt("on") == id) remove(comments, c);
            return ok();
        }
        throw new Fail(404, "No such call: " + r);
    }

    // ---------------------------------------------------------------- answers

    private JSONObject story(JSONObject s, JSONObject me) throws JSONException {
        int id = s.getInt("id");
        JSONArray likes = s.getJSONArray("likes");
        JSONObject tour = find(tours, "point", s.getInt("point"));
        return new JSONObject()
                .put("story_id", id)
                .put("story_title", s.getString("title"))
                .put("story_description", s.getString("text"))
                .put("created_at", s.getString("date"))
                .put("main_photo", img(s.getString("photo")))
                .put("main_photo_width", s.getInt("w"))
                .put("main_photo_height", s.getInt("h"))
                .put("user_data", userData(s.getInt("user")))
                .put("comments", commentsOn(id))
                .put("like_count", likes.length())
                .put("liked", me != null && has(likes, me.getInt("id")) ? 1 : 0)
                .put("story_share_url", BASE + "story/" + id)
                .put("media", media(s))
                .put("point_number", tour.getInt("point"))
                .put("point_name_en", tour.getString("name"))
                .put("tour_share_url", tourUrl(tour))
                .put("ath", s.getDouble("ath"))
                .put("atv", s.getDouble("atv"));
    }

    private JSONObject placeItem(JSONObject p) throws JSONException {
        return new JSONObject()
                .put("business_story_id", p.getInt("id"))
                .put("business_story_name", p.getString("name"))
                .put("created_at", p.getString("date"))
                .put("main_photo", img(p.getString("photo")))
                .put("business_logo", img(p.getString("logo")))
                .put("business_address", p.get("address"))
                .put("business_phone", p.get("phone"))
                .put("website", p.get("website"))
                .put("category_name", p.getString("category"))
                .put("latitude", p.getDouble("lat"))
                .put("longitude", p.getDouble("lng"))
                .put("point_number", p.getInt("point"));
    }

    private JSONArray placeItems(List<JSONObject> in) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : in) out.put(placeItem(p));
        return out;
    }

    /** The list item plus what the place screen, its comments and its panorama read. */
    private JSONObject placeDetails(JSONObject p, JSONObject me) throws JSONException {
        int id = p.getInt("id");
        JSONObject tour = find(tours, "point", p.getInt("point"));
        return placeItem(p)
                .put("story_id", id)
                .put("business_story_title", p.getString("name"))
                .put("business_story_description", p.getString("text"))
                .put("business_data", new JSONObject().put("point_name_en", p.getString("name"))
                        .put("logo", img(p.getString("logo"))).put("address", p.get("address"))
                        .put("phone", p.get("phone")).put("website", p.get("website")))
                .put("is_favorite", me != null && has(p.getJSONArray("favs"), me.getInt("id")))
                .put("media", media(p))
                .put("comments", commentsOn(id))
                .put("story_share_url", BASE + "place/" + id)
                .put("user_data", userData(p.getInt("owner")))
                .put("point_name_en", p.getString("name"))
                .put("tour_share_url", tourUrl(tour));
    }

    private JSONObject search(String text, JSONObject me) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject s : list(stories)) {
            if (s.getString("title").toLowerCase(Locale.ROOT).contains(text)) {
                found.put(story(s, me).put("type", "user").put("address", JSONObject.NULL)
                        .put("phone", JSONObject.NULL).put("website", JSONObject.NULL));
            }
        }
        for (JSONObject p : list(places)) {
            if (p.getString("name").toLowerCase(Locale.ROOT).contains(text)) {
                found.put(placeItem(p).put("type", "business").put("story_id", p.getInt("id"))
                        .put("point_name_en", p.getString("name")).put("logo", img(p.getString("logo")))
                        .put("address", p.get("address")).put("phone", p.get("phone")).put("website", p.get("website")));
            }
        }
        return new JSONObject().put("storys_result", found);
    }

    private JSONObject userStories(int uid, JSONObject me) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject pb : list(playbacks)) {
            if (pb.getInt("user") != uid) continue;
            JSONArray steps = new JSONArray();
            JSONArray ids = pb.getJSONArray("stories");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject s = find(stories, "id", ids.getInt(i));
                if (s != null) steps.put(story(s, me));
            }
            out.put(playback(pb.getString("name"), steps));
        }
        JSONArray own = new JSONArray();
        for (JSONObject s : sorted(stories, Comparator.comparing((JSONObject s) -> s.optString("date")).reversed())) {
            if (s.getInt("user") == uid) own.put(story(s, me));
        }
        return new JSONObject().put("playbacks", out).put("default_playback", playback("All stories", own));
    }

    private static JSONObject playback(String name, JSONArray steps) throws JSONException {
        return new JSONObject().put("playback", new JSONObject().put("name", name)).put("playback_steps_stories", steps);
    }

    private JSONObject tour(JSONObject t) throws JSONException {
        return new JSONObject().put("point_number", t.getInt("point")).put("point_name_en", t.getString("name"))
                .put("tour_share_url", tourUrl(t)).put("latitude", t.getDouble("lat")).put("longitude", t.getDouble("lng"));
    }

    private static String tourUrl(JSONObject t) throws JSONException {
        return "http://panorama-tours.example/tour/" + t.getInt("point");
    }

    private static JSONObject media(JSONObject r) throws JSONException {
        JSONArray pictures = new JSONArray();
        JSONArray names = r.getJSONArray("pictures");
        for (int i = 0; i < names.length(); i++) pictures.put(img(names.getString(i)));
        return new JSONObject().put("pictures", pictures).put("video_url", r.has("video") ? r.get("video") : JSONObject.NULL);
    }

    private JSONArray commentsOn(int on) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : list(comments)) if (c.getInt("on") == on) out.put(comment(c));
        return out;
    }

    private JSONObject comment(JSONObject c) throws JSONException {
        JSONObject u = find(users, "id", c.getInt("user"));
        return new JSONObject().put("id", c.getInt("id")).put("story_id", c.getInt("on"))
                .put("user_id", u.getInt("id")).put("full_name", u.getString("full_name"))
                .put("user_pic", img(u.getString("image"))).put("created_at", c.getString("date"))
                .put("comment_text", c.getString("text"));
    }

    private JSONObject userData(int uid) throws JSONException {
        JSONObject u = find(users, "id", uid);
        return new JSONObject().put("user_id", uid).put("full_name", u.getString("full_name")).put("image", img(u.getString("image")));
    }

    private static JSONObject publicUser(JSONObject u) throws JSONException {
        return new JSONObject().put("id", u.getInt("id")).put("full_name", u.getString("full_name"))
                .put("image", img(u.getString("image"))).put("email", u.getString("email"));
    }

    /** KML of the tours' points, for any *.kml URL. */
    synchronized String kml() throws JSONException {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Tours</name>\n");
        for (JSONObject t : list(tours)) {
            b.append("<Placemark><name>").append(t.getString("name").replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</name><Point><coordinates>").append(t.getDouble("lng")).append(',')
                    .append(t.getDouble("lat")).append(",0</coordinates></Point></Placemark>\n");
        }
        return b.append("</Document></kml>\n").toString();
    }

    // ---------------------------------------------------------------- writes and checks

    private JSONObject session(JSONObject u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getInt("id"));
        return ok().put("token", token).put("user", publicUser(u));
    }

    private JSONObject newUser(String name, String email) throws JSONException {
        JSONObject u = new JSONObject().put("id", nextId(users)).put("full_name", name).put("email", email).put("image", "user.png");
        users.put(u);
        return u;
    }

    private JSONObject byEmail(String email) throws JSONException {
        for (JSONObject u : list(users)) if (email != null && u.getString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private static int signed(JSONObject me) throws JSONException {
        if (me == null) throw new Fail(401, "Sign in first");
        return me.getInt("id");
    }

    private JSONObject ownStory(int id, int uid) throws JSONException {
        JSONObject s = need(stories, "id", id, "story");
        if (s.getInt("user") != uid) throw new Fail(403, "Only the story's owner may change it");
        return s;
    }

    private int ownerOf(int id) throws JSONException {
        JSONObject s = find(stories, "id", id);
        if (s != null) return s.getInt("user");
        JSONObject p = find(places, "id", id);
        return p == null ? -1 : p.getInt("owner");
    }

    private static JSONObject mark(JSONObject record, String key, int uid, boolean on) throws JSONException {
        JSONArray old = record.getJSONArray(key), now = new JSONArray();
        for (int i = 0; i < old.length(); i++) if (old.getInt(i) != uid) now.put(old.getInt(i));
        if (on) now.put(uid);
        record.put(key, now);
        return ok();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static String req(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.trim().isEmpty()) throw new Fail(400, "Missing " + key);
        return v.trim();
    }

    // ---------------------------------------------------------------- small helpers

    private boolean is(String request, String pattern) {
        m = Pattern.compile(pattern).matcher(request);
        return m.matches();
    }

    private int n(int group) {
        return Integer.parseInt(m.group(group));
    }

    private double d(int group) {
        return Double.parseDouble(m.group(group));
    }

    private static String img(String name) {
        return name.startsWith("http") ? name : IMG + name;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static List<JSONObject> sorted(JSONArray a, Comparator<JSONObject> order) throws JSONException {
        List<JSONObject> out = list(a);
        out.sort(order);
        return out;
    }

    private static List<JSONObject> byDistance(JSONArray a, double lat, double lng) throws JSONException {
        return sorted(a, Comparator.comparingDouble(r -> distance(lat, lng, r)));
    }

    private static double distance(double lat, double lng, JSONObject r) {
        return distance(lat, lng, r.optDouble("lat"), r.optDouble("lng"));
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static boolean has(JSONArray a, int v) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getInt(i) == v) return true;
        return false;
    }

    private static JSONObject find(JSONArray a, String key, int id) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getInt(key) == id) return a.getJSONObject(i);
        return null;
    }

    private static JSONObject need(JSONArray a, String key, int id, String what) throws JSONException {
        JSONObject r = find(a, key, id);
        if (r == null) throw new Fail(404, "No such " + what);
        return r;
    }

    private static void remove(JSONArray a, JSONObject r) {
        for (int i = 0; i < a.length(); i++) {
            if (a.opt(i) == r) {
                a.remove(i);
                return;
            }
        }
    }

    private static int nextId(JSONArray a) throws JSONException {
        int max = 0;
        for (int i = 0; i < a.length(); i++) max = Math.max(max, a.getJSONObject(i).getInt("id"));
        return max + 1;
    }
}
