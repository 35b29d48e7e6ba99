// Stands in for the app's backend: feed lists, tribes and their membership (seed "tribes"), admin post targets (the
// legacy password login's admin tokens, seed "feedAdmins"; tribes and seed "labels") and resumable uploads (JOBS.md 5.5).
// Membership: tribeId -> userId -> JOINED | REQUEST_SENT | RECEIVED_INVITATION; joined members' feed lists: FeedFirebase.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static stub.backend.Backend.obj;
import static stub.backend.Backend.route;
import static stub.backend.Backend.str;

/**
 * Registers HTTP handlers with Backend.route that serve tribes, feed lists, admin post targets and
 * uploads, all from seed JSON and static in-memory maps that last as long as the class loader;
 * register() also starts FeedFirebase.watch. Membership and follow state sit in per-tribe
 * concurrent maps keyed by tribe id, where a seed owner with no entry counts as JOINED. After each
 * membership action the handlers call FeedFirebase.mapFeed to put the tribe's feed into the user's
 * feed list or take it out. Owner routes go through owned(), which throws Reply.Fail. Upload bytes
 * gather per upload id, and a HEAD request reports the offset to resume from.
 */
public final class FeedRoutes {
    public static final Map<String, Map<String, String>> MEMBERS = new ConcurrentHashMap<>();
    static final Map<String, Set<String>> FOLLOWERS = new ConcurrentHashMap<>();
    /** Tokens of admin logins, and uploads: uploadId -> {meta, bytes}. */
    static final Set<String> ADMIN_TOKENS = ConcurrentHashMap.newKeySet();
    static final Map<String, JsonObject> UPLOAD_META = new ConcurrentHashMap<>();
    static final Map<String, ByteArrayOutputStream> UPLOADS = new ConcurrentHashMap<>();

    public static void register() {
        FeedFirebase.watch();
        route("GET", "/api//feed/feed_list/{userId}", r -> {
            User u = r.user();
            List<String> feeds = new ArrayList<>();
            feeds.add(u.email);
            for (JsonElement t : tribes()) if ("JOINED".equals(status(t.getAsJsonObject(), u))) feeds.add(str(t.getAsJsonObject(), "feedId"));
            return Reply.json(feeds);
        });
        route("GET", "/api//tribe/user/{userId}/tribes", r -> {
            User u = r.user();
            List<Object> mine = new ArrayList<>(), more = new ArrayList<>();
            for (JsonElement t : tribes()) {
                Map<String, Object> tribe = tribe(t.getAsJsonObject(), u);
                (tribe.get("membershipStatus").equals("NOT_JOINED") && !(Boolean) tribe.get("followingStatus") ? more : mine).add(tribe);
            }
            return Reply.json(obj("followingOrJoined", mine, "more", more, "lastUpdated", Backend.now()));
        });
        route("POST", "/api//tribe/user/{userId}", r -> {
            User u = r.user();
            JsonObject req = r.json(), t = find(str(req, "tribeId"));
            if (t == null) return Reply.status(404, "no such tribe");
            Map<String, String> m = members(str(t, "id"));
            Set<String> f = followers(str(t, "id"));
            switch (String.valueOf(str(req, "userTribeAction"))) {
                case "JOIN": m.put(u.email, "DEFAULT_ACCEPTED".equals(str(t, "membershipStrategy")) ? "JOINED" : "REQUEST_SENT"); break;
                case "ACCEPT_INVITATION": if (!"RECEIVED_INVITATION".equals(m.get(u.email))) return Reply.status(400, "no invitation"); m.put(u.email, "JOINED"); break;
                case "REJECT_INVITATION": case "LEAVE": m.remove(u.email); break;
                case "FOLLOW": f.add(u.email); break;
                case "UNFOLLOW": f.remove(u.email); break;
                default: return Reply.status(400, "unknown action");
            }
            FeedFirebase.mapFeed(u.email, str(t, "feedId"), "JOINED".equals(m.get(u.email)));
            return Reply.json(tribe(t, u));
        });
        route("GET", "/api/tribe/{tribeId}/members", r -> {
            r.user();
            List<Object> users = new ArrayList<>();
            for (Map.Entry<String, String> e : members(r.param("tribeId")).entrySet())
                if (String.valueOf(r.query("status")).contains(e.getValue()) || "INVITED".equals(r.query("status")) && e.getValue().equals("RECEIVED_INVITATION")
                        || "REQUESTED".equals(r.query("status")) && e.getValue().equals("REQUEST_SENT")) users.add(user(e.getKey()));
            int off = Integer.parseInt(r.query("offset")), n = Math.max(0, Math.min(Integer.parseInt(r.query("limit")), users.size() - off));
            return Reply.ok(obj("total", users.size(), "count", n, "users", n == 0 ? new ArrayList<>() : users.subList(off, off + n)));
        });
        route("POST", "/api/tribe/{tribeId}/membership", r -> {
            JsonObject t = owned(r), req = r.json();
            Map<String, String> m = members(str(t, "id"));
            String who = str(req, "userId"), was = m.get(who);
            switch (String.valueOf(str(req, "ownerUserAction"))) {
                case "INVITE": if (Backend.user(who) == null) return Reply.api(400, "no such user", null); m.putIfAbsent(who, "RECEIVED_INVITATION"); break;
                case "ACCEPT_REQUEST": if (!"REQUEST_SENT".equals(was)) return Reply.api(400, "no request", null); m.put(who, "JOINED"); break;
                case "REJECT_REQUEST": if (!"REQUEST_SENT".equals(was)) return Reply.api(400, "no request", null); m.remove(who); break;
                case "CANCEL_INVITE": if (!"RECEIVED_INVITATION".equals(was)) return Reply.api(400, "no invitation", null); m.remove(who); break;
                case "REMOVE": if (!"JOINED".equals(was)) return Reply.api(400, "not a member", null); m.remove(who); break;
                default: return Reply.api(400, "unknown action", null);
            }
            FeedFirebase.mapFeed(who, str(t, "feedId"), "JOINED".equals(m.get(who)));
            return Reply.ok(null);
        });
        route("POST", "/api/tribe/{tribeId}/membership/bulk", r -> {
            JsonObject t = owned(r);
            boolean accept = "ACCEPT_REQUEST".equals(str(r.json(), "action"));
            for (Map.Entry<String, String> e : members(str(t, "id")).entrySet()) if (e.getValue().equals("REQUEST_SENT")) {
                if (accept) e.setValue("JOINED"); else members(str(t, "id")).remove(e.getKey());
                FeedFirebase.mapFeed(e.getKey(), str(t, "feedId"), accept);
            }
            return Reply.ok(null);
        });
        route("GET", "/api/tribe/{tribeId}/search", r -> {
            JsonObject t = owned(r);
            String q = String.valueOf(r.query("q")).toLowerCase();
            List<Object> found = new ArrayList<>();
            for (User u : Backend.users())
                if (!members(str(t, "id")).containsKey(u.email) && (u.email.contains(q) || String.valueOf(u.name).toLowerCase().contains(q)))
                    found.add(obj("status", "NOT_JOINED", "user", user(u.email)));
            return Reply.ok(obj("count", found.size(), "result", found));
        });
        // The legacy password login (GenTokenReq); purpose "adminapi" gives an admin token to a seed feed admin only.
        route("POST", "/api/0.1/user/auth/genaccesstoken", r -> {
            JsonObject req = r.json();
            User u = Backend.user(str(req, "user"));
            boolean admin = "adminapi".equals(str(req, "purpose"));
            if (u == null || u.password == null || !u.password.equals(str(req, "password"))
                    || admin && !Backend.seed().getAsJsonArray("feedAdmins").toString().contains("\"" + u.email + "\"")) return Reply.status(603, "Invalid e-mail id or password");
            String token = Backend.issueToken(u);
            if (admin) ADMIN_TOKENS.add(token);
            return Reply.json(obj("user", u.email, "token", token, "tokenExpiry", -1));
        });
        // An admin's post target: a tribe by its id, or a seed label by its code -> the feed to post in; else 400.
        route("POST", "/api/tribe/feed", r -> {
            r.user();
            if (!ADMIN_TOKENS.contains(r.header("X-GA-API-TOKEN"))) return Reply.status(403, "not an admin");
            JsonObject req = r.json();
            String code = String.valueOf(str(req, "code")), type = str(req, "type");
            if ("TRIBE".equals(type) || "LABEL".equals(type)) for (JsonElement t : Backend.seed().getAsJsonArray("TRIBE".equals(type) ? "tribes" : "labels"))
                if (code.equalsIgnoreCase(str(t.getAsJsonObject(), "id"))) return Reply.json(obj("feedId", str(t.getAsJsonObject(), "feedId"), "entityId", str(t.getAsJsonObject(), "id")));
            return Reply.status(400, "no such " + type + " code");
        });
        route("*", "/api/doc/upload", FeedRoutes::upload);
        route("GET", "/api/doc/file/{id}", r -> {
            ByteArrayOutputStream b = UPLOADS.get(r.param("id"));
            return b == null ? Reply.status(404, "no such file") : new Reply(200, String.valueOf(str(UPLOAD_META.get(r.param("id")), "contentType")), b.toByteArray());
        });
    }

    // Initiate (isStart, no uploadId) -> {uploadId}; POST bytes from an offset; HEAD -> where to resume; done -> {url}.
    private static Reply upload(Req r) {
        User u = r.user();
        String id = r.query("uploadId");
        if (id == null) {
            id = Backend.newId();
            UPLOAD_META.put(id, r.json());
            UPLOADS.put(id, new ByteArrayOutputStream());
            return Reply.json(obj("uploadId", id, "maxSize", 50 << 20));
        }
        JsonObject meta = UPLOAD_META.get(id);
        if (meta == null) return Reply.status(404, "no such upload");
        ByteArrayOutputStream b = UPLOADS.get(id);
        int size = meta.get("contentLength").getAsInt();
        String url = "https://www.fileservice.example/api/doc/file/" + id;
        synchronized (b) {
            if (r.method.equals("HEAD")) return Reply.text("").header("X-GA-UPLOAD-CHECKSUM", str(meta, "checksum")).header("X-GA-UPLOAD-OFFSET", "" + b.size())
                    .header("X-GA-UPLOAD-STATUS", b.size() >= size ? "2" : "1").header("X-GA-UPLOAD-URL", url);
            if ("true".equals(r.query("isStart"))) b.reset();
            b.write(r.body, 0, r.body.length);
            if (b.size() > size) return Reply.status(413, "more bytes than announced");
            if (b.size() == size && "selfie".equals(str(meta, "source"))) EventsRoutes.SelfieModeration.uploaded(str(meta, "ref"), u);
            return b.size() == size ? Reply.json(obj("url", url)) : Reply.status(503, "incomplete");
        }
    }

    private static Iterable<JsonElement> tribes() { return Backend.seed().getAsJsonArray("tribes"); }

    private static JsonObject find(String id) {
        for (JsonElement t : tribes()) if (str(t.getAsJsonObject(), "id").equals(id)) return t.getAsJsonObject();
        return null;
    }

    /** The tribe named in the path, if the signed-in user owns it; otherwise a 603/404/403 answer. */
    private static JsonObject owned(Req r) {
        User u = r.user();
        JsonObject t = find(r.param("tribeId"));
        if (t == null) throw new Reply.Fail(Reply.api(404, "no such tribe", null));
        if (!t.getAsJsonArray("owners").toString().contains("\"" + u.email + "\"")) throw new Reply.Fail(Reply.api(403, "not an owner", null));
        return t;
    }

    public static Map<String, String> members(String tribeId) { return MEMBERS.computeIfAbsent(tribeId, k -> new ConcurrentHashMap<>()); }
    static Set<String> followers(String tribeId) { return FOLLOWERS.computeIfAbsent(tribeId, k -> ConcurrentHashMap.newKeySet()); }

    private static String status(JsonObject t, User u) {
        String s = members(str(t, "id")).get(u.email);
        return s != null ? s : t.getAsJsonArray("owners").toString().contains("\"" + u.email + "\"") ? "JOINED" : "NOT_JOINED";
    }

    private static Map<String, Object> user(String email) {
        User u = Backend.user(email);
        return obj("id", email, "name", u == null ? email : u.name, "userType", "USER");
    }

    private static Map<String, Object> tribe(JsonObject t, User u) {
        Map<String, Object> m = Backend.GSON.fromJson(t, Map.class);
        List<Object> joined = new ArrayList<>();
        for (Map.Entry<String, String> e : members(str(t, "id")).entrySet()) if (e.getValue().equals("JOINED")) joined.add(user(e.getKey()));
        m.put("members", joined);
        m.put("memberCount", joined.size());
        m.put("membershipStatus", status(t, u));
        m.put("followingStatus", followers(str(t, "id")).contains(u.email));
        return m;
    }
}
