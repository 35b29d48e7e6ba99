// Stands in for the app's backend: events (JOBS.md 5.7), health check-up (5.8) and surveys (5.9), answered from the
// seed's "events" section and what each user sent before (kept in User.ext under "ev.*").
package stub.backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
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
    /** The bookable slots of the next three days for a check-up event (SlotResponse). */
    private static final Backend.Handler SLOTS = r -> {
        r.user();
        JsonObject ev = checkup(r.query("checkUpEventId"));
        if (ev == null) return Reply.api(404, "no such check-up", null);
        String city = city(r.query("city"), r.query("pincode"));
        boolean lab = "lab".equals(r.query("collectionType"));
        if (lab && city == null) return Reply.api(400, "No lab serves pin code " + r.query("pincode"), null);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<String> dates = new ArrayList<>();
        Map<String, Object> slots = new LinkedHashMap<>();
        for (int d = 1; d <= 3; d++) {
            String date = day.format(new Date(Backend.now() + d * DAY));
            List<Object> list = new ArrayList<>();
            int i = 0;
            for (JsonElement t : seed().getAsJsonArray("checkupSlotTimes")) {
                String id = String.valueOf(d * 100 + i++);
                list.add(Backend.obj("slotId", Integer.valueOf(id), "start", date + "T" + t.getAsString(), "available", !TAKEN.containsKey(id)));
            }
            dates.add(date);
            slots.put(date, list);
        }
        return Reply.ok(Backend.obj("dates", dates, "slots", slots, "slotDuration", "30", "city", city, "tests", ev.get("tests"),
                "additionalTests", ev.get("additionalTests"), "labResponseList", lab ? labs(ev, r.query("pincode")) : null));
    };

    /** The user's orders, newest last (for tests standing in for the lab's view). */
    public static List<JsonObject> ordersOf(User u) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : ORDERS.values()) if (u.email.equals(Backend.str(o, "user"))) out.add(o);
        out.sort((a, b) -> a.get("orderId").getAsString().compareTo(b.get("orderId").getAsString()));
        return out;
    }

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
            t.addProperty("walkedBefore", walked(u, Backend.now())[1]); // metres of the join day walked before the join
            treks(u).add(t);
            return Reply.json(trek(u, t));
        });
        Backend.route("POST", "/api/0.1/user/data/trek/abandon", r -> {
            User u = r.user();
            long id = r.json().get("trekid").getAsLong();
            for (JsonObject t : treks(u)) {
                if (t.get("trekID").getAsLong() != id) continue;
                trek(u, t);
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
        Backend.route("POST", "/api/m1/user/data/games/bh/s", r -> bh(r.user(), "IN_PROGRESS", null));
        Backend.route("POST", "/api/m1/user/data/games/bh/d", r -> {
            User u = r.user();
            JsonObject req = r.json(), seg = segment(u);
            if (seg == null || !Backend.str(seg, "id").equals(Backend.str(req, "segid"))) return bh(u, "INVALID_DEST", null);
            double dLat = Math.toRadians(req.get("lat").getAsDouble() - seg.get("lat").getAsDouble()), dLng = Math.toRadians(req.get("lng").getAsDouble() - seg.get("lng").getAsDouble());
            double metres = 6371000 * Math.hypot(dLat, dLng * Math.cos(Math.toRadians(seg.get("lat").getAsDouble())));
            return metres <= seg.get("tolerance").getAsInt() ? bh(u, "DEST_CONTINUE", seg.get("challenge")) : bh(u, "DEST_NOT_REACHED", null);
        });
        Backend.route("POST", "/api/m1/user/data/games/bh/a", r -> {
            User u = r.user();
            JsonObject req = r.json(), seg = segment(u), b = bounty(u);
            if (seg == null) return bh(u, "ENDED", null);
            if (!Backend.str(seg, "soln").equalsIgnoreCase(Backend.str(req, "soln"))) {
                b.addProperty("current", Math.max(0, b.get("current").getAsInt() - b.get("wrongAnswerPenalty").getAsInt()));
                return bh(u, "CHALLENGE_FAILED_RETRY", seg.get("challenge"));
            }
            u.award(b.get("current").getAsInt(), "BOUNTYHUNTER", "bh:" + Backend.str(seg, "id"));
            b.addProperty("total", b.get("total").getAsInt() + b.get("current").getAsInt()); // what the game awarded, its penalties taken off
            b.addProperty("last", b.get("current").getAsInt());
            b.addProperty("current", clueBounty()); // the next clue starts afresh: a miss lowers only its own clue
            b.addProperty("segmentsCompleted", b.get("segmentsCompleted").getAsInt() + 1);
            b.addProperty("segmentsRemaining", b.get("segmentsRemaining").getAsInt() - 1);
            return bh(u, segment(u) == null ? "COMPLETED" : "CONTINUE", null);
        });
        runRiot();
        Backend.route("GET", "/api/0.1/user/data/trek/fetchgroupmembers", r -> {
            r.user();
            JsonObject q = Backend.GSON.fromJson(r.query("userdata"), JsonObject.class), g = seed().getAsJsonObject("groupathonx");
            for (JsonElement e : g.getAsJsonArray("teams")) {
                JsonObject t = e.getAsJsonObject();
                if (!Backend.str(t, "id").equals(Backend.str(q, "groupid"))) continue;
                List<Object> users = new ArrayList<>();
                for (JsonElement m : t.getAsJsonArray("members")) {
                    User o = Backend.user(m.getAsString());
                    long[] w = walked(o, Backend.now() + g.getAsJsonArray("dateDays").get(0).getAsLong() * DAY);
                    if (o != null) users.add(Backend.obj("id", o.email, "name", o.name, "image", o.imageid, "steps", w[0], "distance", w[1],
                            "contributionPercentage", 100.0 * w[1] / (g.getAsJsonObject("trekRoute").get("distance").getAsLong() * 1000)));
                }
                return Reply.json(Backend.obj("id", Backend.str(t, "id"), "name", Backend.str(t, "name"), "chatID", Backend.str(t, "chatID"), "users", users));
            }
            return Reply.status(404, "no such team");
        });
        Backend.route("GET", "/api/arogya/checkup/events/slots", SLOTS);
        Backend.route("POST", "/api/arogya/checkup/events/slots/{slotId}", r -> {
            return blockSlot(r.param("slotId"), r.user()) ? Reply.ok(null) : Reply.api(409, "This slot has just been taken, please pick another", null);
        });
        Backend.route("POST", "/api/arogya/checkup/events/payment", r -> {
            r.user();
            JsonObject req = r.json(), ev = checkup(Backend.str(req, "checkUpEventId"));
            double amount = amount(req, ev);
            return Reply.ok(amount == 0 ? Backend.obj("status", "CONTINUE_ORDER", "amount", 0)
                    : Backend.obj("status", "CONTINUE_PAYMENT", "amount", amount, "transactionId", Backend.newId(), "merchantId", "ACME", "key", "KEY", "hash", "HASH", "productInfo", Backend.str(ev, "name")));
        });
        Backend.route("POST", "/api/arogya/checkup/events/order", r -> {
            User u = r.user();
            JsonObject req = r.json();
            String slot = Backend.str(req, "slotId");
            if ("office".equals(Backend.str(req, "collectionType")) && !u.email.equals(TAKEN.get(slot))) return Reply.api(409, "Block a slot first", null);
            if (amount(req, checkup(Backend.str(req, "checkUpEventId"))) > 0) return Reply.api(402, "Payment required", null); // no payment can be made here
            JsonObject o = req.deepCopy();
            o.addProperty("orderId", String.valueOf(Backend.now()));
            o.addProperty("user", u.email);
            o.addProperty("scheduledAt", Backend.str(req, "slotTime"));
            mark(o, "BOOKED");
            ORDERS.put(Backend.str(o, "orderId"), o);
            return Reply.ok(Backend.obj("orderId", o.get("orderId").getAsLong(), "statusList", statusList(o)));
        });
        Backend.route("POST", "/api/arogya/checkup/events/order/{orderId}/cancel", r -> {
            JsonObject o = order(r);
            if (!"BOOKED".equals(Backend.str(o, "status")) && !"RESCHEDULED".equals(Backend.str(o, "status"))) return Reply.api(400, "This order can no longer be cancelled", null);
            o.addProperty("status", "CANCELED");
            if (o.has("slotId")) TAKEN.remove(Backend.str(o, "slotId")); // a lab order has none
            return Reply.ok(null);
        });
        Backend.route("GET", "/api/arogya/checkup/events/order/{orderId}/slots", r -> {
            JsonObject o = order(r);
            r.query.put("checkUpEventId", Backend.str(o, "checkUpEventId"));
            return SLOTS.handle(r);
        });
        Backend.route("POST", "/api/arogya/checkup/events/order/{orderId}/reschedule", r -> {
            JsonObject o = order(r), req = r.json();
            if (o.has("slotId")) { // a lab order has none: it moves to the date alone
                if (!blockSlot(Backend.str(req, "slotId"), r.user())) return Reply.api(409, "This slot has just been taken, please pick another", null);
                TAKEN.remove(Backend.str(o, "slotId"));
                o.add("slotId", req.get("slotId"));
            }
            o.addProperty("scheduledAt", Backend.str(req, "slotTime"));
            mark(o, "RESCHEDULED");
            return Reply.ok(Backend.obj("orderId", o.get("orderId").getAsLong(), "statusList", statusList(o)));
        });
        Backend.route("POST", "/api/arogya/checkup/order/{orderId}/feedback", r -> {
            JsonObject o = order(r);
            o.add("feedback", r.json());
            return Reply.ok(Backend.obj("surveyType", "FORM"));
        });
        Backend.route("GET", "/api/arogya/checkup/events/{id}", r -> {
            User u = r.user();
            JsonObject ev = checkup(r.param("id"));
            if (ev == null) return Reply.api(404, "no such check-up", null);
            JsonObject out = ev.deepCopy();
            if (out.has("hraData")) out.getAsJsonObject("hraData").addProperty("submitted", u.ext.containsKey("ev.survey." + Backend.str(out.getAsJsonObject("hraData"), "id")));
            Map<String, Object> card = card(u, r.param("id"));
            if (card.containsKey("orderId") && !"CANCELED".equals(card.get("currentStatus"))) {
                out.addProperty("userOrderId", Long.valueOf((String) card.get("orderId")));
                out.add("orderStatusMap", Backend.GSON.toJsonTree(Backend.obj((String) card.get("orderId"), statusList(ORDERS.get((String) card.get("orderId"))))));
                if ("REPORT_RECEIVED".equals(card.get("currentStatus")) && !ORDERS.get((String) card.get("orderId")).has("feedback"))
                    out.add("feedBackMap", Backend.GSON.toJsonTree(Backend.obj("REPORT_RECEIVED", seed().get("checkupFeedback"))));
            }
            String gender = u.gender == null ? null : u.gender.toUpperCase().startsWith("F") ? "female" : u.gender.toUpperCase().startsWith("M") ? "male" : "others";
            out.add("userAutofills", Backend.GSON.toJsonTree(java.util.Collections.singletonList(Backend.obj("name", u.name, "email", u.email, "gender", gender,
                    "dob", u.dob == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(new Date(u.dob)), "imgUrl", u.imageid))));
            return Reply.ok(out);
        });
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
                    "report", "HRA".equals(type) ? hraReport(s, answers) : Backend.obj("score", correct, "maxScore", total, "correct", correct, "total", total, "points", points,
                    "msg", "Thank you for your answers: " + points + " points earned"));
            u.ext.put("ev.survey." + Backend.str(req, "surveyId"), result);
            return Reply.ok(result);
        });
        checkupReports();
    }

    /** Run riot (JOBS.md 5.x run): the user's run per event in ext "ev.run.<eventId>": the points and distance the app sent. */
    private static void runRiot() {
        Backend.route("GET", "/api/run/status/group//{eventId}", r -> {
            User u = r.user();
            JsonObject ev = runEvent(r.param("eventId"));
            if (ev == null) return Reply.api(404, "no such run", null);
            Map<String, Object> levels = new LinkedHashMap<>();
            for (JsonElement l : ev.getAsJsonArray("levels")) levels.put(Backend.str(l.getAsJsonObject(), "runId"), l);
            Map<String, Object> out = run(u, ev);
            out.put("eventDetails", Backend.obj("id", Backend.str(ev, "id"), "desc", Backend.str(ev, "description"), "start", ev.get("startDate").getAsLong(),
                    "end", ev.get("endDate").getAsLong(), "serverTime", Backend.now(), "runLevelMap", levels));
            return Reply.json(out);
        });
        Backend.route("POST", "/api/run/play", r -> {
            User u = r.user();
            JsonObject req = r.json(), ev = runEvent(Backend.str(req, "eventId"));
            if (ev == null) return Reply.api(404, "no such run", null);
            JsonObject level = null;
            for (JsonElement l : ev.getAsJsonArray("levels")) if (Backend.str(l.getAsJsonObject(), "runId").equals(Backend.str(req, "runId"))) level = l.getAsJsonObject();
            JsonObject run = (JsonObject) u.ext.get("ev.run." + Backend.str(ev, "id"));
            String want = Backend.str(req, "status"), had = run == null ? "NOT_REGISTERED" : Backend.str(run, "status");
            if (level == null || !want.equals(had) && !allowed(had).contains(want)) return Reply.api(400, "Cannot " + want + " a run that is " + had, null);
            if (run == null || want.equals("REGISTER")) {
                run = new JsonObject();
                run.addProperty("runId", Backend.str(req, "runId"));
                run.addProperty("distance", 0.0);
                run.add("points", new JsonArray());
                u.ext.put("ev.run." + Backend.str(ev, "id"), run);
            }
            if (want.equals("START")) run.addProperty("startTime", Backend.now());
            JsonArray pts = run.getAsJsonArray("points");
            List<JsonElement> sent = new ArrayList<>();
            if (req.has("pointsCovered") && req.get("pointsCovered").isJsonArray()) for (JsonElement p : req.getAsJsonArray("pointsCovered")) sent.add(p);
            if (req.has("currentPoint") && req.get("currentPoint").isJsonObject()) sent.add(req.get("currentPoint"));
            for (JsonElement p : sent) if (p.getAsJsonObject().has("lat") && !pts.contains(p)) pts.add(p);
            if (req.has("totalDistance") && !req.get("totalDistance").isJsonNull()) run.addProperty("distance", Math.max(run.get("distance").getAsDouble(), req.get("totalDistance").getAsInt()));
            if (req.has("totalDuration") && !req.get("totalDuration").isJsonNull()) run.addProperty("duration", req.get("totalDuration").getAsLong());
            String status = want.equals("START") || want.equals("IN_PROGRESS") ? (run.get("distance").getAsDouble() >= level.get("distance").getAsInt() ? "FINISH" : want) : want;
            run.addProperty("status", status);
            return Reply.json(run(u, ev));
        });
    }

    /** An event's leaderboard (JLeaderboardPage.Entry each): the RUN board of a run level, the org's walkers, or the GROUPATHON board of teams by distance. */
    public static List<Map<String, Object>> board(User me, String type, String refId) {
        if (type.equals("RUN")) return runBoard(refId);
        if (type.equals("WALKATHON")) return walkers(me, seed().getAsJsonObject("walkathonx"), "distance");
        if (type.equals("STEPCOUNTDOWN")) return walkers(me, seed().getAsJsonObject("scd"), "steps");
        if (type.equals("BOUNTYHUNTER")) // the org's players by their bounty total, as steps, which the game's board shows
            return ranked(me, "steps", o -> o.ext.containsKey("ev.bounty") ? new long[]{bounty(o).get("total").getAsLong(), 0} : null);
        List<Map<String, Object>> list = new ArrayList<>();
        JsonObject g = (JsonObject) events(me).get("groupathonx");
        if (g != null && Backend.str(g, "id").equals(refId)) for (JsonElement e : g.getAsJsonArray("topGroups")) {
            JsonObject t = e.getAsJsonObject(), covered = t.getAsJsonObject("steps").getAsJsonObject("covered");
            list.add(Backend.obj("id", Backend.str(t, "id"), "name", Backend.str(t, "name"), "rank", t.get("rank").getAsInt(),
                    "steps", covered.get("steps").getAsLong(), "distance", covered.get("distance").getAsLong()));
        }
        return list;
    }

    /** The RUN leaderboard of a run level (JLeaderboardPage.Entry each): finished runs by time, then the others by distance. */
    private static List<Map<String, Object>> runBoard(String runId) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User u : Backend.users())
            for (Map.Entry<String, Object> e : u.ext.entrySet()) {
                JsonObject run = e.getKey().startsWith("ev.run.") ? (JsonObject) e.getValue() : null;
                if (run == null || !Backend.str(run, "runId").equals(runId) || !run.has("startTime")) continue;
                long ms = run.has("duration") ? run.get("duration").getAsLong() : 0;
                double m = run.get("distance").getAsDouble();
                list.add(Backend.obj("id", u.email, "name", u.name, "image", u.imageid, "distance", (long) m, "duration", ms, "steps", 0,
                        "avgSpeed", ms > 0 ? Math.round(m / ms * 36000) / 10.0 : null, "valid", true, "lastUpdated", Backend.now(), "done", "FINISH".equals(Backend.str(run, "status"))));
            }
        list.sort((a, b) -> a.get("done") != b.get("done") ? ((Boolean) a.get("done") ? -1 : 1)
                : (Boolean) a.get("done") ? Long.compare((Long) a.get("duration"), (Long) b.get("duration")) : Long.compare((Long) b.get("distance"), (Long) a.get("distance")));
        for (int i = 0; i < list.size(); i++) list.get(i).put("rank", i + 1);
        return list;
    }

    /** What a run in the status may become. */
    private static List<String> allowed(String status) {
        switch (status) {
            case "NOT_REGISTERED": return java.util.Arrays.asList("REGISTER");
            case "REGISTER": return java.util.Arrays.asList("START", "REGISTER");
            case "START": case "IN_PROGRESS": return java.util.Arrays.asList("IN_PROGRESS", "ABANDON", "FINISH", "TIMED_OUT");
            case "ABANDON": return java.util.Arrays.asList("REGISTER");
            default: return java.util.Collections.emptyList();
        }
    }

    private static JsonObject runEvent(String id) {
        JsonObject rr = seed().getAsJsonObject("runriot");
        return rr != null && Backend.str(rr, "id").equals(id) ? dated(rr.deepCopy()).getAsJsonObject() : null;
    }

    /** The user's run as RunUserResponse / UserGroupRunStatusResp: status, distance, rank among the event's runners of the same level, topper. */
    private static Map<String, Object> run(User u, JsonObject ev) {
        String key = "ev.run." + Backend.str(ev, "id");
        JsonObject mine = (JsonObject) u.ext.get(key);
        if (mine == null) return Backend.obj("status", "NOT_REGISTERED", "serverTime", Backend.now());
        List<Map<String, Object>> board = runBoard(Backend.str(mine, "runId"));
        int rank = 0, level = 0;
        for (Map<String, Object> e : board) if (u.email.equals(e.get("id"))) rank = (Integer) e.get("rank");
        for (JsonElement l : ev.getAsJsonArray("levels")) if (Backend.str(l.getAsJsonObject(), "runId").equals(Backend.str(mine, "runId"))) level = l.getAsJsonObject().get("distance").getAsInt();
        return Backend.obj("runId", Backend.str(mine, "runId"), "status", Backend.str(mine, "status"), "distanceCovered", (int) mine.get("distance").getAsDouble(),
                "eventDistance", level, "startTime", mine.has("startTime") ? mine.get("startTime").getAsLong() : null, "duration", mine.has("duration") ? mine.get("duration").getAsLong() : 0L,
                "serverTime", Backend.now(), "rank", rank, "topper", board.isEmpty() ? null : board.get(0));
    }

    private static JsonObject seed() { return Backend.seed().getAsJsonObject("events"); }

    /** An HRA's report (HRAReport): the BMI from the height (cm) and weight (kg) answers, and one risk per question that names one. */
    private static Map<String, Object> hraReport(JsonObject s, JsonObject answers) {
        Map<String, Double> measures = new LinkedHashMap<>();
        List<Object> risks = new ArrayList<>();
        for (JsonElement e : s.getAsJsonArray("questions")) {
            JsonObject q = e.getAsJsonObject();
            JsonArray a = answers.getAsJsonArray(Backend.str(q, "id"));
            if (a == null || a.size() == 0) continue;
            JsonObject given = a.get(0).getAsJsonObject();
            if (q.has("measure")) measures.put(Backend.str(q, "measure"), Double.parseDouble(Backend.str(given, "value")));
            if (q.has("risk")) risks.add(risk(Backend.str(q, "risk"), Integer.parseInt(Backend.str(given, "optionId")) - 1)); // options run from the lowest risk up
        }
        double m = measures.getOrDefault("height", 0d) / 100, bmi = m == 0 ? 0 : Math.round(measures.getOrDefault("weight", 0d) / (m * m) * 100) / 100.0;
        if (bmi > 0) risks.add(0, risk("HEART", bmi < 25 ? 0 : bmi < 30 ? 1 : 2)); // BMI under 25, 25 to 30, 30 and over
        return Backend.obj("bmi", bmi, "risks", risks);
    }

    /** A risk (HRAReport.Risk) of the type at band 0 (LOW), 1 (MEDIUM) or 2 (HIGH). */
    private static Map<String, Object> risk(String type, int band) {
        band = Math.max(0, Math.min(2, band));
        return Backend.obj("riskType", type, "riskLevel", new String[]{"LOW", "MEDIUM", "HIGH"}[band],
                "reportAdvice", new String[]{"Good, keep it up", "On the border: take care", "Please see a doctor about this"}[band]);
    }

    private static JsonObject survey(String id) {
        for (JsonElement e : seed().getAsJsonArray("surveys"))
            if (Backend.str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** Blocks the check-up slot for the user; false when someone else holds it. */
    public static boolean blockSlot(String slotId, User u) {
        String had = TAKEN.putIfAbsent(slotId, u.email);
        return had == null || had.equals(u.email);
    }

    /** The signed-in user's order named in the path; 404 otherwise. */
    private static JsonObject order(Req r) {
        JsonObject o = ORDERS.get(r.param("orderId"));
        if (o == null || !r.user().email.equals(Backend.str(o, "user"))) throw new Reply.Fail(Reply.api(404, "no such order", null));
        return o;
    }

    /** What the order's chargeable tests cost. */
    private static double amount(JsonObject req, JsonObject ev) {
        double amount = 0;
        JsonArray codes = req.has("testCodes") ? req.getAsJsonArray("testCodes") : new JsonArray();
        for (String k : new String[]{"tests", "additionalTests"})
            for (JsonElement t : ev.getAsJsonArray(k))
                if (t.getAsJsonObject().get("chargeable").getAsBoolean() && codes.contains(t.getAsJsonObject().get("code"))) amount += t.getAsJsonObject().get("amount").getAsDouble();
        return amount;
    }

    /** The city asked for, or (none given, or the app's "null") the seed's city of the pin code. */
    private static String city(String city, String pin) {
        if (city != null && !city.equals("null")) return city;
        JsonElement c = pin == null ? null : seed().getAsJsonObject("pinCities").get(pin);
        return c == null ? null : c.getAsString();
    }

    /** The check-up's labs (LabResponse) at the pin code, else those of its city. */
    private static JsonArray labs(JsonObject ev, String pin) {
        JsonArray at = new JsonArray(), near = new JsonArray();
        String city = city(null, pin);
        for (JsonElement l : ev.getAsJsonArray("labs")) {
            if (Backend.str(l.getAsJsonObject(), "pincode").equals(pin)) at.add(l);
            else if (Backend.str(l.getAsJsonObject(), "city").equals(city)) near.add(l);
        }
        return at.size() > 0 ? at : near;
    }

    private static JsonObject checkup(String id) {
        for (JsonElement e : seed().getAsJsonArray("checkups"))
            if (Backend.str(e.getAsJsonObject(), "checkUpEventId").equals(id)) return e.getAsJsonObject();
        return null;
    }

    /** An order as OrderStatusList: patient, address, current status and its timeline. */
    private static Map<String, Object> statusList(JsonObject o) {
        JsonObject p = o.getAsJsonObject("patientRequest");
        String status = Backend.str(o, "status");
        return Backend.obj("orderId", o.get("orderId").getAsLong(), "partnerOrderId", "LAB-" + Backend.str(o, "orderId"), "currentStatus", status, "collectionType", Backend.str(o, "collectionType"),
                "address", o.get("address"), "canCancle", status.equals("BOOKED") || status.equals("RESCHEDULED"), "canReschedule", status.equals("BOOKED") || status.equals("RESCHEDULED"),
                "patientDetail", p == null ? null : Backend.obj("patientName", Backend.str(p, "patientName"), "dob", p.has("dob") ? Backend.str(p, "dob") + "T00:00:00" : null, "gender", Backend.str(p, "gender")),
                "statusMap", o.get("timeline"));
    }

    /** Sets the order's status and adds it to the order's timeline, dated now. */
    private static void mark(JsonObject o, String status) {
        o.addProperty("status", status);
        if (!o.has("timeline")) o.add("timeline", new JsonObject());
        o.getAsJsonObject("timeline").add(status, Backend.GSON.toJsonTree(Backend.obj("status", status, "scheduledAt", Backend.str(o, "scheduledAt"),
                "createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(Backend.now())))));
    }

    /** Stands in for the lab partner: the seed's technician is assigned, the order's sample is collected and its report (a PDF, in a seed report category) arrives. */
    public static void labReport(String orderId, String category, String name, byte[] pdf) {
        JsonObject o = ORDERS.get(orderId);
        mark(o, "ASSIGNED");
        o.getAsJsonObject("timeline").getAsJsonObject("ASSIGNED").add("agentDetail", seed().get("labTechnician"));
        mark(o, "SAMPLE_COLLECTED");
        mark(o, "REPORT_RECEIVED");
        if (!o.has("reports")) o.add("reports", new JsonObject());
        JsonObject c = o.getAsJsonObject("reports");
        if (!c.has(category)) c.add(category, Backend.GSON.toJsonTree(Backend.obj("categoryData", seed().getAsJsonObject("reportCategories").get(category), "reports", new JsonArray())));
        c.getAsJsonObject(category).getAsJsonArray("reports").add(Backend.GSON.toJsonTree(Backend.obj("reportId", Backend.now(), "name", name,
                "data", java.util.Base64.getEncoder().encodeToString(pdf))));
    }

    /** Check-up reports: the lab's reports of the signed-in user's order (JOBS.md 5.8). */
    private static void checkupReports() {
        Backend.route("GET", "/api/arogya/checkup/events/{orderId}/report", r -> {
            JsonObject o = order(r);
            if (!o.has("reports")) return Reply.api(404, "Your report is not ready yet", null);
            return Reply.ok(Backend.obj("patientDetail", statusList(o).get("patientDetail"), "values", o.get("reports"),
                    "header", Backend.obj("userId", Backend.str(o, "user"), "eventId", Backend.str(o, "checkUpEventId"), "orderId", o.get("orderId").getAsLong(),
                            "time", Backend.now(), "bookingDate", Backend.str(o, "scheduledAt"))));
        });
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

    /** The stored trek as JTrekData: covered metres (walked since its start, while active) and what is left of the route (in km); completed once nothing is left. */
    private static JsonObject trek(User u, JsonObject t) {
        if ("active".equals(Backend.str(t, "status")))
            t.addProperty("covered", walked(u, t.get("startDate").getAsLong())[1] - t.get("walkedBefore").getAsLong());
        int dist = (int) (route(t.get("trekRouteID").getAsLong()).get("distance").getAsDouble() * 1000), covered = Math.min(dist, t.get("covered").getAsInt());
        if (covered >= dist && "active".equals(Backend.str(t, "status"))) {
            t.addProperty("status", "completed");
            t.addProperty("endDate", Backend.now());
        }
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
        for (JsonObject t : treks(u)) if (!"abandoned".equals(Backend.str(t, "status"))) treks.add(trek(u, t));
        out.put("treks", treks);
        out.put("dmode", Backend.obj("usertrek", "f", "trekroutes", "f")); // the full lists, not changes
        for (String k : new String[]{"walkathonx", "groupathonx", "scd", "challenges", "bhInfo", "tiledevents", "qna", "healthcheckup", "runriot"}) {
            if (s.has(k)) out.put(k, dated(s.get(k).deepCopy()));
        }
        JsonObject w = (JsonObject) out.get("walkathonx");
        if (w != null) walkathon(u, w);
        JsonObject scd = (JsonObject) out.get("scd");
        if (scd != null) countdown(u, scd);
        JsonObject g = (JsonObject) out.get("groupathonx");
        if (g != null && g.get("teams").toString().contains("\"" + u.email + "\"")) groupathon(u, g);
        else out.remove("groupathonx"); // a groupathon is shown only to the members of its teams
        JsonArray bc = (JsonArray) out.get("challenges");
        if (bc != null) for (java.util.Iterator<JsonElement> i = bc.iterator(); i.hasNext(); ) // the challenges of the user's org
            if (!String.valueOf(u.orgCode).equals(Backend.str(i.next().getAsJsonObject(), "org"))) i.remove();
        if (bc != null) for (JsonElement e : bc) e.getAsJsonObject().add("progress", Backend.GSON.toJsonTree(badgeProgress(u, e.getAsJsonObject())));
        JsonObject rr = (JsonObject) out.get("runriot");
        if (rr != null) for (String k : new String[]{"tickerDate", "startDate", "endDate", "endDisplayDate"})
            rr.addProperty(k, new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(rr.get(k).getAsLong())));
        JsonArray hc = (JsonArray) out.get("healthcheckup");
        if (hc != null) for (JsonElement e : hc) e.getAsJsonObject().add("data", Backend.GSON.toJsonTree(card(u, Backend.str(e.getAsJsonObject(), "checkUpEventId"))));
        JsonObject bh = (JsonObject) out.get("bhInfo");
        if (bh != null) {
            bh.addProperty("now", Backend.now());
            bh.add("userBounty", bounty(u));
        }
        return out;
    }

    /**
     * Fills the groupathon (GroupathonUserAPIResponse) from its seed teams: each team covers what its members walked
     * since the start (uploaded steps), ranked by distance; the user's team with its members, others as top groups.
     */
    private static void groupathon(User u, JsonObject g) {
        long start = Backend.now() + seed().getAsJsonObject("groupathonx").getAsJsonArray("dateDays").get(0).getAsLong() * DAY, dist = g.getAsJsonObject("trekRoute").get("distance").getAsLong() * 1000;
        List<JsonObject> teams = new ArrayList<>();
        JsonObject mine = null;
        for (JsonElement e : g.remove("teams").getAsJsonArray()) {
            JsonObject t = e.getAsJsonObject();
            ChatRoutes.teamChat(Backend.str(t, "chatID"), Backend.str(t, "name"), t.getAsJsonArray("members")); // the team's conversation
            long steps = 0, metres = 0;
            JsonArray users = new JsonArray();
            for (JsonElement m : t.getAsJsonArray("members")) {
                User o = Backend.user(m.getAsString());
                long[] walked = walked(o, start);
                steps += walked[0];
                metres += walked[1];
                if (o != null) users.add(Backend.GSON.toJsonTree(Backend.obj("user", Backend.obj("id", o.email, "name", o.name, "imageURL", o.imageid),
                        "steps", Backend.obj("contributedSteps", walked[0], "contributedDistance", walked[1], "actualSteps", walked[0], "actualDistance", walked[1]),
                        "onStealth", Boolean.TRUE.equals(o.ext.get("ev.stealth.groupathon")), "contributionPercentage", 100f * walked[1] / dist, "actualPercentage", 100f * walked[1] / dist)));
                if (o == u) mine = t;
            }
            t.add("steps", Backend.GSON.toJsonTree(Backend.obj("covered", Backend.obj("steps", steps, "distance", Math.min(metres, dist)),
                    "left", Backend.obj("steps", 0, "distance", Math.max(0, dist - metres)))));
            t.add("csteps", Backend.GSON.toJsonTree(Backend.obj("contributedSteps", steps, "contributedDistance", metres, "actualSteps", steps, "actualDistance", metres,
                    "contributionPercentage", Math.min(100f, 100f * metres / dist), "actualPercentage", Math.min(100f, 100f * metres / dist))));
            t.addProperty("status", metres >= dist ? "COMPLETED" : "ACTIVE");
            t.add("users", users);
            t.remove("members");
            teams.add(t);
        }
        teams.sort((a, b) -> Long.compare(b.getAsJsonObject("steps").getAsJsonObject("covered").get("distance").getAsLong(), a.getAsJsonObject("steps").getAsJsonObject("covered").get("distance").getAsLong()));
        JsonArray top = new JsonArray();
        for (int i = 0; i < teams.size(); i++) {
            teams.get(i).addProperty("rank", i + 1);
            JsonObject t = teams.get(i).deepCopy();
            t.remove("users");
            t.remove("csteps");
            top.add(t);
        }
        if (mine != null) g.add("group", mine);
        g.add("topGroups", top);
    }

    /** Fills the walkathon (WalkathonUserAPIResponse): the org's walkers ranked by what they walked since the start; my walk and the top 3. */
    private static void walkathon(User u, JsonObject w) {
        long dist = w.getAsJsonObject("trekRoute").get("distance").getAsLong() * 1000;
        JsonArray top = new JsonArray();
        for (Map<String, Object> e : walkers(u, seed().getAsJsonObject("walkathonx"), "distance")) {
            long steps = (Long) e.get("steps"), metres = Math.min((Long) e.get("distance"), dist);
            Map<String, Object> walk = Backend.obj("id", e.get("id"), "rank", e.get("rank"), "status", metres >= dist ? "COMPLETED" : "ACTIVE",
                    "steps", Backend.obj("covered", Backend.obj("steps", steps, "distance", metres), "left", Backend.obj("steps", (dist - metres) * 4 / 3, "distance", dist - metres)),
                    "user", Backend.obj("id", e.get("id"), "name", e.get("name"), "imageURL", e.get("image")));
            if ((Integer) e.get("rank") <= 3) top.add(Backend.GSON.toJsonTree(walk));
            if (!u.email.equals(e.get("id"))) continue;
            walk.put("csteps", Backend.obj("contributedSteps", steps, "contributedDistance", metres, "actualSteps", steps, "actualDistance", metres,
                    "contributionPercentage", 100f * metres / dist, "actualPercentage", 100f * metres / dist));
            walk.put("onStealth", Boolean.TRUE.equals(u.ext.get("ev.stealth.walkathon")));
            w.add("walk", Backend.GSON.toJsonTree(walk));
        }
        w.add("topWalkers", top);
    }

    /** Fills the steps countdown (StepsCountdownEventResponse): my and the org's steps since the start, and the top 3 by steps. */
    private static void countdown(User u, JsonObject c) {
        long mine = 0, all = 0;
        int home = 0;
        Map<Integer, Object> top = new LinkedHashMap<>();
        List<Map<String, Object>> board = walkers(u, seed().getAsJsonObject("scd"), "steps");
        for (Map<String, Object> e : board) {
            all += (Long) e.get("steps");
            if (u.email.equals(e.get("id"))) {
                mine = (Long) e.get("steps");
                home = (Integer) e.get("rank");
            }
            if ((Integer) e.get("rank") <= 3) top.put((Integer) e.get("rank"), e);
        }
        c.add("stats", Backend.GSON.toJsonTree(Backend.obj("user", mine, "org", all)));
        c.add("top", Backend.GSON.toJsonTree(Backend.obj("total", board.size(), "homeRank", home, "rankData", top)));
    }

    /** The user's org (JLeaderboardPage.Entry each) ranked by the steps or distance they uploaded since the seed event's start. */
    private static List<Map<String, Object>> walkers(User me, JsonObject event, String by) {
        long start = Backend.now() + event.getAsJsonArray("dateDays").get(0).getAsLong() * DAY;
        return ranked(me, by, o -> walked(o, start));
    }

    /** The user's org ranked by each one's {steps, distance}; a user without them (null) is left out. */
    private static List<Map<String, Object>> ranked(User me, String by, java.util.function.Function<User, long[]> score) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (User o : Backend.users()) {
            long[] w = String.valueOf(o.orgCode).equals(String.valueOf(me.orgCode)) ? score.apply(o) : null;
            if (w == null) continue;
            list.add(Backend.obj("id", o.email, "name", o.name, "image", o.imageid, "steps", w[0], "distance", w[1]));
        }
        list.sort(java.util.Comparator.comparing((Map<String, Object> e) -> -(Long) e.get(by)).thenComparing(e -> String.valueOf(e.get("name"))));
        for (int i = 0; i < list.size(); i++) list.get(i).put("rank", i + 1);
        return list;
    }

    /**
     * Selfie moderation: once the app has written the uploaded selfie's post (into the Firebase stand-in of this JVM), the
     * selfie passes and goes into its contest's public list, scored by its creation time, with its maker's user info, as
     * the real server writes them.
     * A class of its own, loaded only then, so the backend runs alone without the Firebase stand-in.
     */
    static final class SelfieModeration {
        static void uploaded(String postId, User u) {
            DatabaseReference db = FirebaseDatabase.getInstance("https://YOUR_PROJECT_ID.firebaseio.com/").getReference();
            for (JsonElement e : seed().getAsJsonArray("tiledevents")) {
                if (!"SELFIE".equals(Backend.str(e.getAsJsonObject(), "subtype"))) continue;
                String contest = "module/selfie/" + Backend.str(e.getAsJsonObject(), "id");
                db.child(contest + "/posts/" + postId + "/header").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot header) {
                        if (!header.exists()) return;
                        header.getRef().removeEventListener(this);
                        String mask = ChatRoutes.mask(u.email);
                        db.child("module/user_info/" + mask).setValue(Backend.obj("participantId", mask, "name", u.name, "image", u.imageid, "participantType", "USER"));
                        db.child(contest + "/public/" + postId).setValue(Backend.obj("relScore", ((Map<?, ?>) header.getValue()).get("createdAt"), "updatedAt", Backend.now()));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
            }
        }
    }

    /** Steps and metres the user uploaded for the days since the time. */
    private static long[] walked(User u, long since) {
        long[] out = new long[2];
        Object steps = u == null ? null : ActivityRoutes.activity(u).get("steps");
        if (steps instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) steps).entrySet())
            if (Long.parseLong(String.valueOf(e.getKey())) >= since / DAY * DAY) {
                out[0] += day(e.getValue(), 0);
                out[1] += day(e.getValue(), 2);
            }
        return out;
    }

    /** Item i of an uploaded day: [steps, calories, distance, duration], kept as int[] or as the sync route's list. */
    private static int day(Object v, int i) {
        return v instanceof int[] ? ((int[]) v)[i] : ((Number) ((List<?>) v).get(i)).intValue();
    }

    /** A badge challenge's UserProgress from the user's uploaded steps: today's steps, days at the target so far, the steps since the start, their daily average and the target's steps for those days. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> badgeProgress(User u, JsonObject c) {
        int target = c.getAsJsonObject("targetSettings").get("dailyAvg").getAsInt(), today = 0, days = 0, users = 0;
        long start = c.get("startDate").getAsLong() / DAY * DAY, now = Backend.now() / DAY * DAY, total = 0, span = Math.max(1, (now - start) / DAY + 1);
        Object steps = ActivityRoutes.activity(u).get("steps");
        if (steps instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) steps).entrySet()) {
            long d = Long.parseLong(String.valueOf(e.getKey()));
            int n = day(e.getValue(), 0);
            if (d >= start && d <= now) total += n;
            if (d == now) today = n;
            else if (d >= start && d < now && n >= target) days++;
        }
        for (User o : Backend.users()) if (String.valueOf(o.orgCode).equals(String.valueOf(u.orgCode))) users++;
        return Backend.obj("user", u.email, "status", "ACTIVE", "todaySteps", today, "percentage", Math.min(100, today * 100 / target),
                "stepsReamining", Math.max(0, target - today), "daysCompleted", days, "totalSteps", total, "iavg", total / span, "itarget", target * span, "usersTotal", users, "usersActive", users, "lastUpdated", Backend.now());
    }

    /** The user's check-up card (UserCardResponse): the status and slot of their latest order for the event. */
    static Map<String, Object> card(User u, String eventId) {
        JsonObject last = null;
        for (JsonObject o : ordersOf(u))
            if (eventId.equals(Backend.str(o, "checkUpEventId"))) last = o;
        return last == null ? Backend.obj("currentStatus", "NOT_BOOKED")
                : Backend.obj("currentStatus", Backend.str(last, "status"), "scheduledAt", Backend.str(last, "scheduledAt"), "orderId", Backend.str(last, "orderId"));
    }

    /** The user's next bounty hunter segment (destination, tolerance, challenge, solution), or null when all are done. */
    private static JsonObject segment(User u) {
        JsonArray segs = seed().getAsJsonArray("bhSegments");
        int done = bounty(u).get("segmentsCompleted").getAsInt();
        return done < segs.size() ? segs.get(done).getAsJsonObject() : null;
    }

    /** An ActionResponse: the status, the next destination, the user's bounty and the game. */
    private static Reply bh(User u, String status, JsonElement challenge) {
        JsonObject seg = segment(u), dest = null;
        if (seg != null) {
            dest = new JsonObject();
            for (String k : new String[]{"id", "name", "lat", "lng", "tolerance"}) dest.add(k, seg.get(k));
        }
        return Reply.json(Backend.obj("status", status, "destination", dest, "userBounty", bounty(u), "challenge", challenge, "bhInfo", events(u).get("bhInfo")));
    }

    /** The user's bounty hunter state (UserBounty), kept in ext. */
    static JsonObject bounty(User u) {
        return (JsonObject) u.ext.computeIfAbsent("ev.bounty", k -> {
            JsonObject b = new JsonObject(), bh = seed().getAsJsonObject("bhInfo");
            b.addProperty("total", 0);
            b.addProperty("current", clueBounty());
            b.addProperty("segmentsCompleted", 0);
            b.addProperty("segmentsRemaining", bh.get("segments").getAsInt());
            b.addProperty("timePenaltyPerSec", 0);
            b.addProperty("wrongAnswerPenalty", 5);
            return b;
        });
    }

    /** What a clue is worth before its misses: the game's total points shared among its segments. */
    private static int clueBounty() {
        JsonObject bh = seed().getAsJsonObject("bhInfo");
        return bh.get("totalPoints").getAsInt() / bh.get("segments").getAsInt();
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
