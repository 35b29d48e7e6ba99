// Stands in for the app's backend: events (JOBS.md 5.7), health check-up (5.8) and surveys (5.9), answered from the
// seed's "events" section and what each user sent before (kept in User.ext under "ev.*").
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EventsRoutes {
    private static final long DAY = 86400000L;
    /** Check-up slots blocked by anyone: slotId -> user e-mail. */
    private static final Map<String, String> TAKEN = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> ORDERS = new ConcurrentHashMap<>();

    public static void register() {
        Backend.route("GET", "/api/m1/user/data/events/fetch", r -> Reply.json(events(r.user())));
        Backend.route("POST", "/api/0.1/user/data/trek/join", r -> {
            User u = r.user();
            long routeId = r.json().get("trekrouteid").getAsLong();
            if (route(routeId) == null || active(u) != null) return Reply.status(400, "cannot join");
            JsonObject t = new JsonObject();
            t.addProperty("trekID", Backend.now());
            t.addProperty("trekRouteID", routeId);
            t.addProperty("status", "active");
            t.addProperty("startDate", Backend.now());
            t.addProperty("endDate", Backend.now() + 30 * DAY);
            t.addProperty("covered", 0);
            treks(u).add(t);
            return Reply.json(trek(t));
        });
        Backend.route("POST", "/api/0.1/user/data/trek/abandon", r -> {
            User u = r.user();
            long id = r.json().get("trekid").getAsLong();
            for (JsonObject t : treks(u)) {
                if (t.get("trekID").getAsLong() != id) continue;
                trek(t);
                if ("completed".equals(Backend.str(t, "status"))) return Reply.status(654, "trek already completed");
                t.addProperty("status", "abandoned");
                return Reply.json(Backend.obj("code", 200));
            }
            return Reply.status(404, "no such trek");
        });
        for (String kind : new String[]{"walkathon", "groupathon"}) {
            for (String on : new String[]{"on", "off"}) {
                Backend.route("POST", "/api/m1/user/data/grouptrek/" + kind + "/stealth/" + on, r -> {
                    User u = r.user();
                    u.ext.put("ev.stealth." + kind, on.equals("on"));
                    return Reply.json(events(u));
                });
            }
        }
        Backend.route("GET", "/api/survey/v1/{id}", r -> {
            JsonObject s = survey(r.param("id"));
            if (s == null) return Reply.api(404, "no such survey", null);
            Object result = r.user().ext.get("ev.survey." + r.param("id"));
            JsonObject shown = s.deepCopy();
            for (JsonElement q : shown.getAsJsonArray("questions")) q.getAsJsonObject().remove("answer");
            return Reply.ok(Backend.obj("survey", shown, "result", result, "submitted", result != null));
        });
        Backend.route("POST", "/api/survey/v1/submit", r -> {
            JsonObject req = r.json(), s = survey(Backend.str(req, "surveyId"));
            if (s == null) return Reply.api(404, "no such survey", null);
            JsonObject answers = req.has("responseData") ? req.getAsJsonObject("responseData") : new JsonObject();
            int correct = 0, total = 0;
            for (JsonElement e : s.getAsJsonArray("questions")) {
                JsonObject q = e.getAsJsonObject();
                if (!q.has("answer")) continue;
                total++;
                JsonArray a = answers.getAsJsonArray(Backend.str(q, "id"));
                if (a != null && a.size() > 0 && Backend.str(a.get(0).getAsJsonObject(), "optionId").equals(Backend.str(q, "answer"))) correct++;
            }
            String type = Backend.str(s, "type");
            int points = s.get("points").getAsInt() * (total == 0 ? 1 : correct) / Math.max(total, 1);
            User u = r.user();
            if (points > 0) u.award(points, type, "survey:" + Backend.str(req, "surveyId"));
            Map<String, Object> result = Backend.obj("surveyId", req.get("surveyId").getAsLong(), "surveyType", type,
                    "report", Backend.obj("score", correct, "maxScore", total, "correct", correct, "total", total, "points", points));
            u.ext.put("ev.survey." + Backend.str(req, "surveyId"), result);
            return Reply.ok(result);
        });
    }

    private static JsonObject seed() { return Backend.seed().getAsJsonObject("events"); }

    private static JsonObject survey(String id) {
        for (JsonElement e : seed().getAsJsonArray("surveys"))
            if (Backend.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject route(long id) {
        for (JsonElement e : seed().getAsJsonArray("trekroutes"))
            if (e.getAsJsonObject().get("routeID").getAsLong() == id) return e.getAsJsonObject();
        return null;
    }

    @SuppressWarnings("unchecked")
    public static List<JsonObject> treksOf(User u) { return treks(u); }

    @SuppressWarnings("unchecked")
    static List<JsonObject> treks(User u) {
        return (List<JsonObject>) u.ext.computeIfAbsent("ev.treks", k -> new java.util.concurrent.CopyOnWriteArrayList<JsonObject>());
    }

    private static JsonObject active(User u) {
        for (JsonObject t : treks(u)) if ("active".equals(Backend.str(t, "status"))) return t;
        return null;
    }

    /** The stored trek as JTrekData: covered metres and what is left of the route; completed once nothing is left. */
    private static JsonObject trek(JsonObject t) {
        int dist = route(t.get("trekRouteID").getAsLong()).get("distance").getAsInt(), covered = Math.min(dist, t.get("covered").getAsInt());
        if (covered >= dist && "active".equals(Backend.str(t, "status"))) t.addProperty("status", "completed");
        JsonObject o = t.deepCopy();
        o.remove("covered");
        o.add("steps", Backend.GSON.toJsonTree(Backend.obj("covered", Backend.obj("steps", covered * 4 / 3, "distance", covered),
                "left", Backend.obj("steps", (dist - covered) * 4 / 3, "distance", dist - covered))));
        return o;
    }

    /** JGroupTrekSet: the seed's events with dates made relative to now, the user's treks and stealth states. */
    private static Map<String, Object> events(User u) {
        JsonObject s = seed();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("trekroutes", s.get("trekroutes"));
        List<JsonObject> treks = new ArrayList<>();
        for (JsonObject t : treks(u)) if (!"abandoned".equals(Backend.str(t, "status"))) treks.add(trek(t));
        out.put("treks", treks);
        out.put("dmode", Backend.obj("usertrek", "f", "trekroutes", "f")); // the full lists, not changes
        for (String k : new String[]{"walkathonx", "groupathonx", "scd", "challenges", "bhInfo", "tiledevents", "qna", "healthcheckup", "runriot"}) {
            if (s.has(k)) out.put(k, dated(s.get(k).deepCopy()));
        }
        JsonObject w = (JsonObject) out.get("walkathonx");
        if (w != null) w.getAsJsonObject("walk").addProperty("onStealth", Boolean.TRUE.equals(u.ext.get("ev.stealth.walkathon")));
        JsonArray hc = (JsonArray) out.get("healthcheckup");
        if (hc != null) for (JsonElement e : hc) e.getAsJsonObject().add("data", Backend.GSON.toJsonTree(card(u, Backend.str(e.getAsJsonObject(), "checkUpEventId"))));
        JsonObject bh = (JsonObject) out.get("bhInfo");
        if (bh != null) {
            bh.addProperty("now", Backend.now());
            bh.add("userBounty", bounty(u));
        }
        return out;
    }

    /** The user's check-up card (UserCardResponse): the status and slot of their latest order for the event. */
    static Map<String, Object> card(User u, String eventId) {
        JsonObject last = null;
        for (JsonObject o : ORDERS.values())
            if (u.email.equals(Backend.str(o, "user")) && eventId.equals(Backend.str(o, "checkUpEventId"))) last = o;
        return last == null ? Backend.obj("currentStatus", "NOT_BOOKED")
                : Backend.obj("currentStatus", Backend.str(last, "status"), "scheduledAt", Backend.str(last, "scheduledAt"), "orderId", Backend.str(last, "orderId"));
    }

    /** The user's bounty hunter state (UserBounty), kept in ext. */
    static JsonObject bounty(User u) {
        return (JsonObject) u.ext.computeIfAbsent("ev.bounty", k -> {
            JsonObject b = new JsonObject(), bh = seed().getAsJsonObject("bhInfo");
            b.addProperty("total", bh.get("totalPoints").getAsInt());
            b.addProperty("current", bh.get("totalPoints").getAsInt() / bh.get("segments").getAsInt());
            b.addProperty("segmentsCompleted", 0);
            b.addProperty("segmentsRemaining", bh.get("segments").getAsInt());
            b.addProperty("timePenaltyPerSec", 0);
            b.addProperty("wrongAnswerPenalty", 5);
            return b;
        });
    }

    /** Replaces each "xDays": n by "xDate" (epoch ms, n days from now) and "dateDays": [s, e] by an EventDate. */
    private static JsonElement dated(JsonElement e) {
        if (e.isJsonArray()) for (JsonElement c : e.getAsJsonArray()) dated(c);
        if (!e.isJsonObject()) return e;
        JsonObject o = e.getAsJsonObject();
        for (String k : new ArrayList<>(o.keySet())) {
            JsonElement v = o.get(k);
            if (k.equals("dateDays")) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                JsonArray a = v.getAsJsonArray();
                o.remove(k);
                o.add("date", Backend.GSON.toJsonTree(Backend.obj("ticker", f.format(new Date(Backend.now() + a.get(0).getAsLong() * DAY - DAY)),
                        "start", f.format(new Date(Backend.now() + a.get(0).getAsLong() * DAY)), "end", f.format(new Date(Backend.now() + a.get(1).getAsLong() * DAY)), "timeZone", java.util.TimeZone.getDefault().getID())));
            } else if (k.endsWith("Days")) {
                o.remove(k);
                o.addProperty(k.substring(0, k.length() - 4) + "Date", Backend.now() + v.getAsLong() * DAY);
            } else {
                dated(v);
            }
        }
        return o;
    }
}
