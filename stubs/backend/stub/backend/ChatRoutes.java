// Stands in for the chat server's side of the chat database (chat-app.firebaseio.example): it watches what the apps write
// into the Firebase Realtime Database stand-in of this JVM and, as the real server does, indexes each sent message (and
// again as each DELIVERED or READ arrives), adds each recipient's delivery entry, unread mark and last message, maps the
// conversation to each member, writes each member's user_info (name, image), and opens a groupathon team's conversation
// when its teams are formed. Its listener runs on the main looper, like the app's own; this works when the app runs in
// the same class loader as the backend. It adds no HTTP routes: its name only has Backend.registerAreas call register().
package stub.backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ChatRoutes {
    private static final Set<String> TEAM_CHATS = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<String> STATUSES = Collections.newSetFromMap(new ConcurrentHashMap<>()); // delivery entries indexed

    /** An id as the app encodes it (ChatUtil.maskIt: Base64 of its bytes). */
    static String mask(String id) {
        return Base64.getEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }

    public static void register() {
        try {
            Db.watch();
        } catch (NoClassDefFoundError runAlone) {
            Backend.log("no app in this JVM: no chat database to serve");
        }
    }

    /** Writes what the server owes for the tree as it now stands; writes nothing once all is served. */
    @SuppressWarnings("unchecked")
    private static void serve(Object module) {
        Map<String, Object> w = new HashMap<>();
        long now = Backend.now();
        for (Map.Entry<?, ?> c : entries(at(module, "chat/conversation"))) {
            Object conv = c.getKey();
            Map<?, ?> members = (Map<?, ?>) at(c.getValue(), "header/participants");
            if (members == null) continue;
            for (Map.Entry<?, ?> p : members.entrySet()) {
                if (!"USER".equals(p.getValue())) continue;
                if (at(module, "chat/user_conversation_mapping/" + p.getKey() + "/" + conv + "/conversationId") == null) {
                    w.put("chat/user_conversation_mapping/" + p.getKey() + "/" + conv + "/conversationId", conv);
                    w.put("chat/user_conversation_mapping/" + p.getKey() + "/" + conv + "/addedAt", now);
                }
                User u = Backend.user(unmask((String) p.getKey()));
                if (u != null && at(module, "user_info/" + p.getKey() + "/participantId") == null) {
                    w.put("user_info/" + p.getKey() + "/participantId", u.email);
                    w.put("user_info/" + p.getKey() + "/name", u.name);
                    w.put("user_info/" + p.getKey() + "/image", u.imageid);
                }
            }
            for (Map.Entry<?, ?> m : entries(at(c.getValue(), "messages"))) {
                Object sync = at(m.getValue(), "header/syncStatus"), to = at(m.getValue(), "header/to"), from = at(m.getValue(), "header/from");
                String msg = "chat/conversation/" + conv + "/messages/" + m.getKey(), index = "chat/conversation/" + conv + "/indexes/" + m.getKey();
                Object indexed = at(module, index);
                for (Map.Entry<?, ?> r : entries(at(m.getValue(), "header/deliveryStatusMap"))) { // a DELIVERED or READ: index again
                    for (String s : new String[] {"DELIVERED", "READ"}) {
                        if (at(r.getValue(), s) != null && STATUSES.add(msg + "/" + r.getKey() + "/" + s))
                            w.put(index, indexed instanceof Number ? Math.max(now, ((Number) indexed).longValue() + 1) : now);
                    }
                }
                if (!(sync instanceof Number) || ((Number) sync).intValue() != 1) continue;
                w.put(msg + "/header/syncStatus", 2);
                w.put(index, now);
                for (Object r : to != null ? Collections.singleton(to) : members.keySet()) {
                    if (r.equals(from)) continue;
                    w.put(msg + "/header/deliveryStatusMap/" + r + "/SENT", now);
                    w.put("chat/user_conversation_mapping/" + r + "/" + conv + "/unReadMessageMap/" + m.getKey(), true);
                    Map<String, Object> last = new HashMap<>((Map<String, Object>) m.getValue()), header = new HashMap<>((Map<String, Object>) last.get("header"));
                    header.put("syncStatus", 2); // the message as served, which the recipient's app orders by its SENT entry
                    header.put("deliveryStatusMap", Collections.singletonMap(r, Collections.singletonMap("SENT", now)));
                    last.put("header", header);
                    w.put("chat/user_conversation_mapping/" + r + "/" + conv + "/lastMessageMap/" + m.getKey(), last);
                }
            }
        }
        if (!w.isEmpty()) Db.write(w);
    }

    private static Object at(Object node, String path) {
        for (String k : path.split("/")) node = node instanceof Map ? ((Map<?, ?>) node).get(k) : null;
        return node;
    }

    private static Set<? extends Map.Entry<?, ?>> entries(Object node) {
        return node instanceof Map ? ((Map<?, ?>) node).entrySet() : Collections.emptySet();
    }

    private static String unmask(String id) {
        try {
            return new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notAMask) { // an anonymous id
            return null;
        }
    }

    /** A groupathon team's conversation, opened once when its team is formed: the header and each member's mapping. */
    static void teamChat(String chatId, String name, JsonArray members) {
        if (chatId == null || !TEAM_CHATS.add(chatId)) return;
        Map<String, Object> participants = new HashMap<>(), w = new HashMap<>();
        for (JsonElement e : members) participants.put(mask(e.getAsString()), "USER");
        long now = Backend.now();
        w.put("chat/conversation/" + chatId + "/header", Backend.obj("conversationId", chatId, "createdAt", now, "type", "GROUP",
                "owner", "GROUPATHON", "status", "OPEN", "participants", participants, "groupInfo", Backend.obj("name", name)));
        try {
            Db.write(w);
        } catch (NoClassDefFoundError runAlone) {
            // no app in this JVM
        }
    }

    /** The chat database's /module (the Firebase stand-in), in a class of its own so the server also loads alone. */
    private static final class Db {
        static DatabaseReference module() {
            return FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/").getReference("/module");
        }

        static void watch() {
            module().addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot s) {
                    serve(s.getValue());
                }

                @Override
                public void onCancelled(DatabaseError e) {
                }
            });
        }

        static void write(Map<String, Object> w) {
            module().updateChildren(w);
        }
    }
}
