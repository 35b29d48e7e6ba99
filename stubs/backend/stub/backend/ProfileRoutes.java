// Stands in for the app's backend, profile area: leaderboards ranked from the users' stored steps (ext "activity") and
// points (the points ledger) by period, with the home user's rank, filters and name search; unit system and campus
// location settings (locations from the seed's "profile" section).
package stub.backend;

import static stub.backend.Backend.obj;
import static stub.backend.Backend.route;
import static stub.backend.Backend.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public final class ProfileRoutes {

    public static void register() {
        route("POST", "/lb/stream/response", ProfileRoutes::board);
        route("GET", "/lb/search", ProfileRoutes::search);
        route("GET", "/api/m1/user/data/profile/data/unitsys", r -> Reply.ok(obj("unitSystem", unitSystem(r.user()))));
        route("POST", "/api/m1/user/data/profile/data/unitsys/{sys}", r -> {
            User u = r.user();
            if (!r.param("sys").matches("METRIC|IMPERIAL")) return Reply.api(701, "Unknown unit system", null);
            if (u.appPreferences == null) u.appPreferences = new JsonObject();
            u.appPreferences.addProperty("unitSystem", r.param("sys"));
            u.version++;
            return Reply.ok(obj("unitSystem", r.param("sys")));
        });
        route("GET", "/api/m1/user/data/label/all/location", r -> {
            r.user();
            return Reply.ok(Backend.seed().getAsJsonObject("profile").get("locations"));
        });
        route("GET", "/api/m1/user/data/label/user/location", r -> Reply.ok(r.user().profileExtras.get("location")));
        route("POST", "/api/m1/user/data/label/user/location/{code}", r -> {
            User u = r.user();
            for (JsonElement e : Backend.seed().getAsJsonObject("profile").getAsJsonArray("locations")) {
                if (r.param("code").equals(str(e.getAsJsonObject(), "code"))) {
                    JsonObject label = e.getAsJsonObject().deepCopy();
                    label.addProperty("created", Backend.now());
                    u.profileExtras.put("location", label);
                    u.version++;
                    return Reply.ok(label);
                }
            }
            return Reply.api(701, "Unknown location", null);
        });
    }

    private static String unitSystem(User u) {
        String s = str(u.appPreferences, "unitSystem");
        return s == null ? "METRIC" : s;
    }

    /** ResponseObj: total, homeRank and rankData (rank -> entry) for the top firstX, the home flanks or rank-left..rank+right. */
    private static Reply board(Req r) {
        User me = r.user();
        JsonObject q = r.json();
        List<Map<String, Object>> ranked = ranked(me, q);
        int home = 0;
        for (Map<String, Object> e : ranked) if (me.email.equals(e.get("id")) || String.valueOf(e.get("id")).equals(str(q, "groupId"))) home = (Integer) e.get("rank");
        boolean isHome = q.has("isHome") && q.get("isHome").getAsBoolean();
        int left = num(q, "left"), right = num(q, "right"), at = isHome ? home : num(q, "rank");
        Map<Integer, Object> data = new LinkedHashMap<>();
        for (Map<String, Object> e : ranked) {
            int rank = (Integer) e.get("rank");
            if ((isHome && rank <= num(q, "firstX")) || (at > 0 && rank >= at - left && rank <= at + right)) data.put(rank, e);
        }
        return Reply.json(obj("total", ranked.size(), "homeRank", home, "rankData", data));
    }

    /** SearchQueryResult: the entries of the board the query names whose name contains the text. */
    private static Reply search(Req r) {
        User me = r.user();
        JsonObject q = r.json();
        String text = String.valueOf(str(q, "query")).toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : ranked(me, q)) if (String.valueOf(e.get("name")).toLowerCase().contains(text)) found.add(e);
        return Reply.json(obj("query", str(q, "query"), "users", found));
    }

    /** JLeaderboardPage.Entry per user of the board (org or buddies, filtered), ranked by steps or points in the period. */
    private static List<Map<String, Object>> ranked(User me, JsonObject q) {
        String type = String.valueOf(str(q, "type")), when = String.valueOf(str(q, "when"));
        if (type.equals("RUN") || type.equals("GROUPATHON") || type.equals("WALKATHON") || type.equals("STEPCOUNTDOWN") || type.equals("BOUNTYHUNTER")) return EventsRoutes.board(me, type, str(q, "refId"));
        boolean buddies = type.startsWith("BUDDY"), points = type.endsWith("POINTS");
        JsonObject f = q.has("filters") && q.get("filters").isJsonObject() ? q.getAsJsonObject("filters") : new JsonObject();
        Object myBuddies = me.ext.get("buddies");
        long from = from(when);
        List<Map<String, Object>> list = new ArrayList<>();
        for (User u : Backend.users()) {
            boolean member = buddies ? u == me || (myBuddies instanceof Collection && ((Collection<?>) myBuddies).contains(u.email))
                    : me.orgCode != null && me.orgCode.equals(u.orgCode);
            if (!member || !matches(f, "age", u.ageRange) || !matches(f, "gender", u.gender) || !matches(f, "labels", label(u))) continue;
            long value = 0, distance = 0;
            if (points) {
                for (Map<String, Object> p : u.points) if (((Number) p.get("ts")).longValue() >= from) value += ((Number) p.get("points")).intValue();
            } else if (u.ext.get("activity") instanceof Map && ((Map<?, ?>) u.ext.get("activity")).get("steps") instanceof Map) {
                for (Map.Entry<?, ?> d : ((Map<?, ?>) ((Map<?, ?>) u.ext.get("activity")).get("steps")).entrySet()) {
                    if (Long.parseLong(String.valueOf(d.getKey())) < from) continue;
                    List<?> v = (List<?>) d.getValue();
                    value += ((Number) v.get(0)).longValue();
                    distance += v.size() > 2 ? ((Number) v.get(2)).longValue() : 0;
                }
            }
            list.add(obj("id", u.email, "name", u.name, "image", u.imageid, "steps", value, "distance", distance));
        }
        list.sort(Comparator.comparing((Map<String, Object> e) -> -(Long) e.get("steps")).thenComparing(e -> String.valueOf(e.get("name"))));
        for (int i = 0; i < list.size(); i++) list.get(i).put("rank", i + 1);
        return list;
    }

    /** A filter (age range code, gender, or a list of label codes) matches when absent or equal to the user's. */
    private static boolean matches(JsonObject filters, String key, String value) {
        JsonElement want = filters.get(key);
        if (want == null || want.isJsonNull() || (want.isJsonArray() && want.getAsJsonArray().size() == 0)) return true;
        for (JsonElement w : want.isJsonArray() ? want.getAsJsonArray() : Collections.singletonList(want)) {
            if (w.getAsString().equalsIgnoreCase(String.valueOf(value))) return true;
        }
        return false;
    }

    private static String label(User u) {
        Object l = u.profileExtras.get("location");
        return l instanceof JsonObject ? str((JsonObject) l, "code") : null;
    }

    /** Start of the period in ms GMT: m = this month, w = this week (from Monday), o = all time. */
    private static long from(String when) {
        if (!when.equals("m") && !when.equals("w")) return 0;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (when.equals("m")) c.set(Calendar.DAY_OF_MONTH, 1);
        else while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTimeInMillis();
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }
}
