// Stands in for the app's backend, activity area (JOBS.md 5.3 and the widget call): act/fetch, widget, check-in scan and
// history, check-in follow-up answers, points transactions, the "how to earn" page, stamps, stamp challenges and their
// reward claims, badges. Operator content (QR codes, stamp challenges, badges) comes from seed.json's "activity".
//
// Uploaded activity, written by the device sync route and read here: user.ext.get("activity") is a Map<String, Object>:
//   "steps":  Map<Long, int[]>  GMT day start (ms) -> {steps, calories, distance, duration} of that day (the device
//             sync route keeps a List of these numbers under String keys; both are read)
//   "extended": Map<Long, int[]>  GMT day start (ms) -> 96 quarter-hour step counts (optional; the device sync route
//             keeps a List under String keys, as for "steps")
//   "sleep":  Map<Long, List<Map<String, Object>>>  GMT day start (ms) -> sessions {timeStamp, duration, count,
//             states: {"0": {startTime, duration, state: "deep"|"dist"|"awake"}}} (times ms, durations minutes)
//   "goal":   Integer daily steps goal (optional; default seed recommendedSteps)
// Check-ins are kept in user.ext "checkins" (newest last), claimed stamp grids in user.ext "stampClaims".
package stub.backend;

import static stub.backend.Backend.obj;
import static stub.backend.Backend.route;
import static stub.backend.Backend.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityRoutes {
    private static final long DAY = 86400000L;

    public static void register() {
        route("GET", "/api/m1/user/data/act/fetch", ActivityRoutes::actFetch);
        route("GET", "/api/m1/user/data/widget", ActivityRoutes::widget);
        route("POST", "/api/checkin/scan", ActivityRoutes::scan);
        route("GET", "/api/checkin/history/{page}/{size}", ActivityRoutes::history);
        route("POST", "/api/checkin/{eventId}/followUpEvent", r -> {
            // The app sends the check-in's id in the path, the follow-up's id as surveyId.
            Map<String, Object> ci = find(checkins(r.user()), "id", r.param("eventId"));
            if (ci == null || ci.get("followUpId") == null) return Reply.api(404, "No such follow-up event", null);
            if (ci.containsKey("answer")) return Reply.api(409, "You have already answered this", null);
            ci.put("answer", r.json());
            // The follow-up's points are credited once, with its answer.
            r.user().award(qrCode((String) ci.get("qrCode")).getAsJsonObject("followUp").get("points").getAsInt(), "SURVEY", "followUp:" + ci.get("followUpId"));
            return Reply.ok(null);
        });
        route("GET", "/api/m1/user/data/rwrds/points/txn/month/{date}", ActivityRoutes::txns);
        route("GET", "/util/rewards/points/descr/{org}", r -> {
            StringBuilder b = new StringBuilder("<html><body><h3>How to earn points</h3><ul>");
            for (JsonElement e : seed("earn").getAsJsonArray()) b.append("<li>").append(e.getAsString()).append("</li>");
            return new Reply(200, "text/html; charset=utf-8", b.append("</ul></body></html>").toString().getBytes());
        });
        route("GET", "/api/stamp", ActivityRoutes::stamps);
        route("GET", "/api/stamp/{id}/image", r -> challenge(r.param("id")) == null ? Reply.status(404, "No such stamp") : new Reply(200, "image/png", placeholder()));
        route("GET", "/api/challenge/{id}", r -> {
            JsonObject c = challenge(r.param("id"));
            return c == null ? Reply.api(404, "No such challenge", null) : Reply.ok(userChallenge(r.user(), c));
        });
        route("POST", "/api/challenge/reward", ActivityRoutes::claim);
        route("GET", "/api/m1/user/data/rwrds/fetch", ActivityRoutes::badges);
    }

    // ---- steps, sleep, weight ----

    @SuppressWarnings("unchecked")
    static Map<String, Object> activity(User u) {
        return (Map<String, Object>) u.ext.computeIfAbsent("activity", k -> new ConcurrentHashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    private static <T> Map<Long, T> part(User u, String name) {
        Map<Long, T> m = new TreeMap<>();
        Object p = activity(u).get(name);
        if (p instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) p).entrySet()) m.put(Long.valueOf(String.valueOf(e.getKey())), (T) ints(e.getValue()));
        return m;
    }

    /** A day as the device sync route keeps it (a list of numbers) is read as the int[] the others keep. */
    private static Object ints(Object v) {
        if (!(v instanceof List) || ((List<?>) v).isEmpty() || !(((List<?>) v).get(0) instanceof Number)) return v;
        return ((List<?>) v).stream().mapToInt(n -> ((Number) n).intValue()).toArray();
    }

    private static int goal(User u) {
        Object g = activity(u).get("goal");
        return g instanceof Number ? ((Number) g).intValue() : Backend.seed().get("recommendedSteps").getAsInt();
    }

    private static int[] day(User u, long dayStart) {
        int[] v = ActivityRoutes.<int[]>part(u, "steps").get(dayStart);
        return v == null ? new int[4] : v;
    }

    private static Reply actFetch(Req r) {
        User u = r.user();
        Map<Long, int[]> steps = part(u, "steps");
        Map<Long, Object> sleep = part(u, "sleep");
        long[] total = new long[4];
        for (int[] v : steps.values()) for (int i = 0; i < 4 && i < v.length; i++) total[i] += Math.max(0, v[i]);
        Map<Long, Object> hourly = new TreeMap<>();
        for (Map.Entry<Long, int[]> e : ActivityRoutes.<int[]>part(u, "extended").entrySet()) hourly.put(e.getKey(), obj("interval", 15, "data", e.getValue()));
        long first = steps.isEmpty() ? -1 : ((TreeMap<Long, int[]>) steps).firstKey(), last = steps.isEmpty() ? -1 : ((TreeMap<Long, int[]>) steps).lastKey();
        Map<String, Object> weight = new TreeMap<>();
        if (u.weight > 0) weight.put(String.valueOf(u.lastWeightTS > 0 ? u.lastWeightTS : u.created), u.weight);
        String tag = String.valueOf(steps.hashCode() ^ sleep.hashCode() ^ u.version);
        return Reply.json(obj("ctags", obj("usersteps", tag, "usersleep", tag, "userweight", tag),
                "dmode", obj("usersteps", "f", "usersleep", "f", "userweight", "f"),
                "steps", obj("recommeded", Backend.seed().get("recommendedSteps").getAsInt(), "goal", obj("daily", goal(u)),
                        "steps", obj("first", first, "latest", last, "last", last, "map", steps,
                                "total", obj("steps", total[0], "calories", total[1], "distance", total[2], "duration", total[3])),
                        "extended", obj("steps", hourly)),
                "sleep", obj("first", sleep.isEmpty() ? -1 : ((TreeMap<Long, Object>) sleep).firstKey(),
                        "last", sleep.isEmpty() ? -1 : ((TreeMap<Long, Object>) sleep).lastKey(), "entries", sleep),
                "weight", obj("firstSampleTS", weight.isEmpty() ? -1 : Long.valueOf(weight.keySet().iterator().next()),
                        "lastSampleTS", u.lastWeightTS, "lastAskTS", -1, "samples", weight)));
    }

    /** The info-bar notification: today's steps, this month's steps rank among the org's users, no events of this area. */
    private static Reply widget(Req r) {
        User u = r.user();
        long today = Backend.now() / DAY * DAY;
        // The app reads only an entry for today.
        Map<Long, Long> days = new TreeMap<>();
        if (ActivityRoutes.<int[]>part(u, "steps").containsKey(today)) days.put(today, (long) day(u, today)[0]);
        SimpleDateFormat m = fmt("yyyy-MM", "GMT");
        long month;
        try {
            month = m.parse(m.format(today)).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        int rank = 1;
        for (User o : Backend.users()) if (o != u && String.valueOf(o.orgCode).equals(String.valueOf(u.orgCode)) && steps(o, month) > steps(u, month)) rank++;
        return Reply.ok(obj("daySteps", days, "lbData", obj("lbtype", "ACTIVITY", "ctype", "MONTHLY", "date", month, "rank", rank),
                "events", new ArrayList<>()));
    }

    private static long steps(User u, long since) {
        long sum = 0;
        for (Map.Entry<Long, int[]> e : ActivityRoutes.<int[]>part(u, "steps").entrySet()) if (e.getKey() >= since) sum += Math.max(0, e.getValue()[0]);
        return sum;
    }

    // ---- check-in ----

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> checkins(User u) {
        return (List<Map<String, Object>>) u.ext.computeIfAbsent("checkins", k -> new CopyOnWriteArrayList<Map<String, Object>>());
    }

    private static Map<String, Object> find(List<Map<String, Object>> list, String key, String value) {
        for (Map<String, Object> m : list) if (value.equals(m.get(key))) return m;
        return null;
    }

    /** The seed's check-in QR code with this code, or null. */
    private static JsonObject qrCode(String code) {
        for (JsonElement e : seed("checkinQrCodes").getAsJsonArray()) if (e.getAsJsonObject().get("code").getAsString().equals(code)) return e.getAsJsonObject();
        return null;
    }

    private static Reply scan(Req r) {
        User u = r.user();
        JsonObject q = r.json(), code = qrCode(str(q, "qrCode"));
        if (code == null) return Reply.api(400, "This QR code is not registered for check-in", null);
        if (code.has("latitude")) {
            if (!q.has("latitude") || !q.has("longitude")) return Reply.api(400, "Your location is needed to check in here", null);
            double dLat = Math.toRadians(q.get("latitude").getAsDouble() - code.get("latitude").getAsDouble());
            double dLng = Math.toRadians(q.get("longitude").getAsDouble() - code.get("longitude").getAsDouble()) * Math.cos(Math.toRadians(code.get("latitude").getAsDouble()));
            if (6371000 * Math.hypot(dLat, dLng) > code.get("radius").getAsDouble()) return Reply.api(400, "You are too far from " + str(code, "name") + " to check in", null);
        }
        List<Map<String, Object>> list = checkins(u);
        long now = Backend.now(), today = now / DAY * DAY;
        Map<String, Object> previous = null;
        for (Map<String, Object> c : list) if (c.get("qrCode").equals(str(q, "qrCode"))) previous = c;
        boolean capped = previous != null && (Long) previous.get("ts") >= today;
        int points = capped ? 0 : code.get("points").getAsInt();
        String id = Backend.newId();
        Map<String, Object> ci = obj("id", id, "qrCode", str(q, "qrCode"), "name", str(code, "name"), "image", str(code, "image"),
                "points", points, "ts", now, "followUpId", code.has("followUp") ? String.valueOf(now) : null);
        list.add(ci);
        if (points > 0) u.award(points, "CHECKIN", str(q, "qrCode"));
        Object followUp = ci.get("followUpId") == null ? null : obj("id", ci.get("followUpId"), "eventType", "CHECKIN",
                "scheduledAt", iso(now + 3600000L, "GMT"), "expiredAt", iso(now + DAY, "GMT"), "data", code.get("followUp"));
        return Reply.ok(obj("qrCode", str(q, "qrCode"), "startTime", iso(now, "GMT"), "pointCapReached", capped,
                "msg", capped ? "You have already earned points here today" : null,
                "duration", previous == null ? null : obj("time", (now - (Long) previous.get("ts")) / 60000, "chronoUnit", "MINUTES"),
                "followUpEventDetails", followUp, "userCheckInResponse", entry(ci, "GMT")));
    }

    private static Map<String, Object> entry(Map<String, Object> ci, String tz) {
        return obj("id", ci.get("id"), "name", ci.get("name"), "image", ci.get("image"), "points", ci.get("points"),
                "checkedInTime", iso((Long) ci.get("ts"), tz));
    }

    private static Reply history(Req r) {
        List<Map<String, Object>> all = new ArrayList<>(checkins(r.user()));
        Collections.reverse(all);
        // The app pages by item offsets: history/<from>/<to> (0/10, then 10/20...).
        int from = Integer.parseInt(r.param("page")), to = Integer.parseInt(r.param("size")), points = 0;
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            points += (Integer) all.get(i).get("points");
            if (i >= from && i < to) out.add(entry(all.get(i), r.header("X-GA-TIMEZONE")));
        }
        return Reply.ok(obj("count", all.size(), "totalPoints", points, "userCheckInResponses", out));
    }

    // ---- points ----

    private static Reply txns(Req r) throws Exception {
        User u = r.user();
        SimpleDateFormat day = fmt("yyyy-MM-dd", "GMT");
        String month = day.format(day.parse(r.param("date"))).substring(0, 7);
        List<Object> txns = new ArrayList<>();
        long year = 0;
        for (int i = 0; i < u.points.size(); i++) {
            Map<String, Object> p = u.points.get(i);
            long ts = (Long) p.get("ts");
            String date = iso(ts / 3600000L * 3600000L, "GMT"), reason = String.valueOf(p.get("reason"));
            if (date.startsWith(month.substring(0, 4))) year += (Integer) p.get("points");
            if (date.startsWith(month)) txns.add(obj("id", u.email + "-" + i, "description", null,
                    "refType", reason.equals("WEIGHT_UPDATE") ? "WEIGHT_UPD" : reason, "refValue", p.get("ref"), "txnType", "ADD",
                    "date", date, "dateEpoch", ts, "points", p.get("points"), "created", ts, "userId", u.email));
        }
        return Reply.ok(obj("totalPoints", u.totalPoints(), "yearPoints", year, "userRegnDate", u.created, "txns", txns,
                "cancelledTxns", new ArrayList<>()));
    }

    // ---- stamps and stamp challenges ----

    private static JsonObject challenge(String id) {
        for (JsonElement e : seed("stampChallenges").getAsJsonArray()) if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, Long> grids(User u, String challengeId) {
        Map<String, Map<Integer, Long>> claims = (Map<String, Map<Integer, Long>>) u.ext.computeIfAbsent("stampClaims", k -> new ConcurrentHashMap<String, Map<Integer, Long>>());
        return claims.computeIfAbsent(challengeId, k -> new ConcurrentHashMap<Integer, Long>());
    }

    /** A stamp's image: a plain placeholder, one solid square. */
    private static byte[] placeholder() throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(200, 200, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) img.setRGB(x, y, 0x2E7D32);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    private static int tiles(JsonObject c) { return c.get("rows").getAsInt() * c.get("columns").getAsInt(); }

    private static Reply stamps(Req r) {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        int n = 0;
        for (JsonElement e : seed("stampChallenges").getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            Map<Integer, Long> claimed = grids(u, str(c, "id"));
            boolean done = claimed.size() >= tiles(c);
            // An in-progress stamp carries its challenge's end (the app drops it once past), an achieved one its last claim day.
            out.add(obj("refId", str(c, "id"), "refType", "CHALLENGE", "id", ++n, "name", str(c, "name"), "url", str(c, "image"),
                    "desc", str(c, "desc"), "status", done ? "ACHIEVED" : "IN_PROGRESS",
                    "date", done ? iso(Collections.max(claimed.values()), "GMT") : str(c, "end")));
        }
        return Reply.ok(obj("stamps", out));
    }

    /** The challenge with the user's state: one task a day (today's steps against the target), one grid tile per claimed day. */
    private static Map<String, Object> userChallenge(User u, JsonObject c) {
        String id = str(c, "id");
        long today = Backend.now() / DAY * DAY;
        Map<Integer, Long> claimed = grids(u, id);
        int target = c.get("target").getAsInt(), value = day(u, today)[0], points = c.get("points").getAsInt();
        boolean done = claimed.size() >= tiles(c), claimedToday = claimed.containsValue(today);
        List<Integer> status = new ArrayList<>();
        for (int i = 0; i < tiles(c); i++) status.add(claimed.containsKey(i) ? 1 : 0);
        Object dim = obj("numOfRows", c.get("rows").getAsInt(), "numOfColumns", c.get("columns").getAsInt());
        List<Object> tasks = new ArrayList<>();
        tasks.add(obj("id", id + "-" + today, "measure", "STEPS", "status", claimedToday ? "CLAIMED" : value >= target ? "COMPLETED" : "IN_PROGRESS",
                "value", value, "target", target, "type", "ACTIVITY", "refTime", iso(today, "GMT"), "expiryTime", iso(today + DAY - 1000, "GMT")));
        return obj("refId", id,
                "challenge", obj("start", str(c, "start"), "end", str(c, "end"),
                        "tasks", Collections.singletonList(obj("measure", "STEPS", "chronoType", "DAY", "duration", 1, "target", target)),
                        "rewards", obj("STAMP", Collections.singletonList(obj("imageUrl", str(c, "image"))),
                                "POINT", Collections.singletonList(obj("claimStrategy", "ON_CLAIM", "point", points * tiles(c), "penalty", 0))),
                        "representation", obj("representationType", "GRID", "dimension", dim),
                        "minTimeToFinish", obj("time", tiles(c), "chronoUnit", "DAYS")),
                "userData", obj("challengeId", id, "status", done ? "COMPLETED" : "INPROGRESS",
                        "rewards", obj("GRID", Collections.singletonList(obj("dimension", dim, "gridStatusList", status, "imageUrl", str(c, "image"))),
                                "POINT", Collections.singletonList(obj("pointsEarned", points * claimed.size(), "penaltyPaid", 0))),
                        "userTasks", tasks));
    }

    /** A grid tile is claimed once a day, for a completed task, and each tile once; each claim earns the challenge's points. */
    private static Reply claim(Req r) {
        User u = r.user();
        JsonObject q = r.json();
        JsonObject c = challenge(str(q, "challengeId"));
        if (c == null) return Reply.api(404, "No such challenge", null);
        long today = Backend.now() / DAY * DAY;
        Map<Integer, Long> claimed = grids(u, str(c, "id"));
        Integer tile = q.has("data") ? q.get("data").getAsInt() : null;
        synchronized (claimed) {
            if (!(str(c, "id") + "-" + today).equals(str(q, "taskExecutionId")) || day(u, today)[0] < c.get("target").getAsInt())
                return Reply.api(400, "This task is not complete", null);
            if (claimed.containsValue(today)) return Reply.api(409, "Today's reward is already claimed", null);
            if (tile == null || tile < 0 || tile >= tiles(c) || claimed.containsKey(tile)) return Reply.api(400, "This tile cannot be unlocked", null);
            claimed.put(tile, today);
        }
        u.award(c.get("points").getAsInt(), "CHALLENGE", str(c, "id"));
        return Reply.ok(obj("status", "CLAIMED", "userChallengeResponse", userChallenge(u, c)));
    }

    // ---- badges ----

    /** The user's badges (the call's ctag "userbadges"): the seed badges earned, dated the day uploaded steps reached them. */
    private static Reply badges(Req r) {
        User u = r.user();
        List<Object> out = new ArrayList<>();
        for (JsonElement e : seed("badges").getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            long need = b.get("steps").getAsLong(), steps = 0, done = -1;
            for (Map.Entry<Long, int[]> d : ActivityRoutes.<int[]>part(u, "steps").entrySet()) {
                if (done < 0 && (steps += Math.max(0, d.getValue()[0])) >= need) done = d.getKey();
            }
            if (done < 0) continue;
            out.add(obj("userbadgeid", b.get("id").getAsLong(), "badgeid", b.get("id").getAsLong(), "userid", u.email,
                    "image_lr", str(b, "image"), "image_hr", str(b, "image"), "descr_short", str(b, "name"), "descr_long", str(b, "descr"),
                    "status", "completed", "percentagecompleted", 100f, "completiondate", done));
        }
        return Reply.json(obj("ctags", obj("userbadges", String.valueOf(out.hashCode())), "dmode", obj("userbadges", "f"), "badges", out));
    }

    // ---- helpers ----

    private static JsonElement seed(String name) { return Backend.seed().getAsJsonObject("activity").get(name); }

    private static SimpleDateFormat fmt(String pattern, String tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone(tz == null ? "GMT" : tz));
        return f;
    }

    private static String iso(long ts, String tz) { return fmt("yyyy-MM-dd'T'HH:mm:ss", tz).format(ts); }
}
