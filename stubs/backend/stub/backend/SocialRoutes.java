// Stands in for the app's backend: buddies (invite, respond, cancel, remove, search, rejections), the notification
// stream (newest first, mark seen), the chat expert categories (seed "expertCategories"); uploads are FeedRoutes'. Invites and
// notifications live here (operator ones from seed "notifications", given to each user on first fetch); each user's buddies are in User.ext "buddies".
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import static stub.backend.Backend.obj;
import static stub.backend.Backend.route;

public final class SocialRoutes {
    private static final String B = "/api/m1/user/data/buddy2/";
    private static final AtomicLong IDS = new AtomicLong(1000);
    /** Buddy invites: {id, from, to, created, status (1 open, accepted, rejected, cancelled)}. */
    private static final List<Map<String, Object>> INVITES = new CopyOnWriteArrayList<>();
    private static final Set<String> SEEDED = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Notifications: {notificationid, to, seen, message, creationdate, status, type, purpose, from, invite}. */
    private static final List<Map<String, Object>> NOTIFS = new CopyOnWriteArrayList<>();

    private SocialRoutes() {
    }

    public static void register() {
        route("GET", B + "fetchbuddies", r -> {
            List<Object> list = new ArrayList<>();
            for (String b : buddies(r.user())) list.add(obj("user", person(b), "total", obj("steps", 0)));
            return Reply.json(obj("buddylistid", 1, "count", list.size(), "maxCount", 50, "buddies", list));
        });
        route("GET", B + "fetchinvite", r -> {
            String me = r.user().email;
            List<Object> sent = new ArrayList<>(), received = new ArrayList<>();
            for (Map<String, Object> i : INVITES) {
                if (!"1".equals(i.get("status"))) continue;
                Map<String, Object> e = obj("notifID", i.get("id"), "to", person((String) i.get("to")),
                        "from", person((String) i.get("from")), "created", i.get("created"), "status", 1);
                if (me.equals(i.get("from"))) sent.add(e);
                if (me.equals(i.get("to"))) received.add(e);
            }
            return Reply.json(obj("invitor", sent, "invitee", received));
        });
        route("POST", B + "invite", SocialRoutes::invite);
        route("POST", B + "respondtoinvite", r -> {
            User me = r.user();
            JsonObject j = r.json();
            Map<String, Object> i = invite(j, "to", me.email);
            boolean yes = "accepted".equalsIgnoreCase(Backend.str(j, "status"));
            i.put("status", yes ? "accepted" : "rejected");
            i.put("when", Backend.now());
            for (Map<String, Object> n : NOTIFS) if (i.get("id").equals(n.get("invite"))) n.put("status", i.get("status"));
            if (yes) {
                buddies(me).add((String) i.get("from"));
                buddies(Backend.user((String) i.get("from"))).add(me.email);
                notify((String) i.get("from"), me, name(me) + " accepted your buddy request", "INFO", null);
            }
            return Reply.json(obj());
        });
        route("POST", B + "cancelinvite", r -> {
            invite(r.json(), "from", r.user().email).put("status", "cancelled");
            return Reply.json(obj());
        });
        route("POST", B + "removebuddy", r -> {
            User me = r.user();
            String other = Backend.str(r.json(), "buddy");
            if (other == null || !buddies(me).remove(other.toLowerCase())) return Reply.status(404, "not a buddy");
            User o = Backend.user(other);
            if (o != null) buddies(o).remove(me.email);
            return Reply.json(obj());
        });
        route("GET", B + "fetchuserstoinvite", r -> {
            User me = r.user();
            String f = String.valueOf(Backend.str(r.json(), "namefilter")).replace("%", "").toLowerCase();
            List<Object> users = new ArrayList<>();
            for (User u : Backend.users()) {
                if (u == me || buddies(me).contains(u.email) || u.orgCode == null || !u.orgCode.equals(me.orgCode)) continue;
                if (u.email.startsWith(f) || name(u).toLowerCase().startsWith(f)) users.add(obj("name", name(u), "emailID", u.email, "image", u.imageid));
            }
            return Reply.json(obj("users", users));
        });
        route("GET", B + "fetchreject", r -> {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> i : INVITES) {
                if (r.user().email.equals(i.get("from")) && "rejected".equals(i.get("status"))) list.add(obj("to", i.get("to"), "when", i.get("when")));
            }
            return Reply.json(obj("rejections", list));
        });
        route("GET", "/api/m1/user/data/notif/stream/{start}/{limit}", r -> {
            String me = r.user().email;
            if (SEEDED.add(me) && Backend.seed().has("notifications")) {
                for (JsonElement e : Backend.seed().getAsJsonArray("notifications")) {
                    JsonObject o = e.getAsJsonObject();
                    NOTIFS.add(obj("notificationid", IDS.incrementAndGet(), "to", me, "seen", 0L, "message", Backend.str(o, "message"),
                            "creationdate", r.user().created, "type", Backend.str(o, "type"), "purpose", Backend.str(o, "purpose"), "from", Backend.GSON.fromJson(o.get("from"), List.class)));
                }
            }
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> n : NOTIFS) if (me.equals(n.get("to"))) mine.add(n);
            Collections.reverse(mine);
            mine.sort((a, b) -> Long.compare((Long) b.get("creationdate"), (Long) a.get("creationdate")));
            int limit = Integer.parseInt(r.param("limit")), from = Math.max(0, Integer.parseInt(r.param("start")) - 1); // the 1-based position of the first one wanted
            List<Object> page = new ArrayList<>();
            for (Map<String, Object> n : mine.subList(Math.min(from, mine.size()), Math.min(from + limit, mine.size()))) {
                Map<String, Object> o = obj();
                for (String k : new String[]{"notificationid", "seen", "message", "icon", "creationdate", "status", "type", "purpose", "from"}) o.put(k, n.get(k));
                page.add(o);
            }
            return Reply.json(obj("notifications", page, "totalSize", mine.size()));
        });
        route("POST", "/api/0.1/user/data/notifications/markseen", r -> {
            String me = r.user().email;
            JsonObject j = r.json();
            Set<Long> ids = Collections.newSetFromMap(new ConcurrentHashMap<>());
            if (j.has("notificationids")) for (JsonElement e : j.getAsJsonArray("notificationids")) ids.add(e.getAsLong());
            for (Map<String, Object> n : NOTIFS) if (me.equals(n.get("to")) && ids.contains((Long) n.get("notificationid"))) n.put("seen", 1);
            return Reply.json(obj());
        });
        route("GET", "/api/chat/expert/category", r -> {
            r.user();
            return Reply.json(obj("categories", Backend.seed().get("expertCategories")));
        });
    }

    private static Reply invite(Req r) {
        User me = r.user();
        JsonElement to = r.json().get("to");
        if (to == null || !to.isJsonArray() || to.getAsJsonArray().size() == 0) return Reply.status(400, "no one to invite");
        for (JsonElement e : to.getAsJsonArray()) {
            User u = Backend.user(e.getAsString());
            if (u == null || u == me) return Reply.status(650, "not registered");
            if (buddies(me).contains(u.email)) return Reply.status(651, "already a buddy");
            if (buddies(me).size() >= 50) return Reply.status(652, "buddy limit reached");
            for (Map<String, Object> i : INVITES) {
                if (me.email.equals(i.get("from")) && u.email.equals(i.get("to")) && "rejected".equals(i.get("status"))) return Reply.status(657, "rejected your invite");
            }
        }
        for (JsonElement e : to.getAsJsonArray()) {
            String t = Backend.user(e.getAsString()).email;
            long id = IDS.incrementAndGet();
            INVITES.add(obj("id", id, "from", me.email, "to", t, "created", Backend.now(), "status", "1"));
            notify(t, me, name(me) + " wants to be your buddy", "INVITATION", id);
        }
        return Reply.json(obj());
    }

    private static void notify(String to, User from, String message, String type, Long invite) {
        long id = invite != null ? invite : IDS.incrementAndGet();
        NOTIFS.add(obj("notificationid", id, "to", to, "seen", 0L, "message", message, "icon", null, "creationdate", Backend.now(),
                "status", invite != null ? "created" : null, "type", type, "purpose", invite != null ? "{\"subtype\":\"buddyinvite\"}" : null,
                "from", person(from.email), "invite", invite));
    }

    /** The open invite named by userdata notificationid whose side (from/to) is this user; else answers 404. */
    private static Map<String, Object> invite(JsonObject j, String side, String me) {
        String id = Backend.str(j, "notificationid");
        for (Map<String, Object> i : INVITES) {
            if (String.valueOf(i.get("id")).equals(id) && me.equals(i.get(side)) && "1".equals(i.get("status"))) return i;
        }
        throw new Reply.Fail(Reply.status(404, "no such invite"));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> buddies(User u) {
        return (Set<String>) u.ext.computeIfAbsent("buddies", k -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }

    private static String name(User u) { return u.name != null ? u.name : u.email; }

    /** [email, name, image] as the app reads users in buddy lists, invites and notifications. */
    private static List<String> person(String email) {
        User u = Backend.user(email);
        List<String> p = new ArrayList<>();
        p.add(email);
        p.add(u == null ? email : name(u));
        p.add(u == null ? null : u.imageid);
        return p;
    }
}
