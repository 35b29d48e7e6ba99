// Stands in for the real server's writes into the feed's Firebase Realtime Database: a user's feed list
// (user-feed-mapping, on tribe membership; a tribe's owners and a label's holders at each feed write), each feed's
// order mirrored to its relscore and its tiles' header relscore (the app pages and sorts by both), and a buddy tile
// (header accessType BUDDY, in its creator's feed) copied with its order entry into each of the creator's buddies'
// feeds (a new buddy's earlier tiles too, at the next feed write); a tile the app wrote whole marked synced (header
// syncStatus 2) in each feed and under tile/, which shows it to the other users.
// It writes into the Firebase stand-in of the class loader that started the backend: the app's, since each test class
// runs in one Robolectric sandbox (one JVM per class) whose loader also loads stub.backend. Run alone, there is none.
package stub.backend;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class FeedFirebase {
    /** The database, watched; null when the backend runs alone (no Firebase stand-in on its class path). */
    private static Db db;

    private FeedFirebase() {
    }

    /** Called once, when the backend starts. */
    static void watch() {
        try {
            db = new Db();
        } catch (NoClassDefFoundError runAlone) {
            // no app, no database
        }
    }

    /** Puts the feed in the user's feed list (key and value its id, as the app writes its own), or takes it out. */
    static void mapFeed(String email, String feedId, boolean on) {
        if (db != null) db.set("user-feed-mapping/" + encode(email) + "/" + feedId, on ? feedId : null);
    }

    private static String encode(String email) {
        return email.replace("@", "AT_THE_RATE").replace(".", "DOT").replace("$", "DOLLAR").replace("#", "HASH");
    }

    /**
     * The writes that bring relscore and the buddies' copies in line with each feed's order and tiles, and that put each
     * seed tribe's feed in its owners' feed lists and each seed label's feed in the lists of the users holding that label
     * (their location label's code), taking it out of the others'; and each whole tile of a feed marked synced.
     */
    private static Map<String, Object> sync(Map<String, Object> feeds) {
        Map<String, Object> writes = new HashMap<>();
        for (JsonElement t : Backend.seed().getAsJsonArray("tribes")) for (JsonElement o : t.getAsJsonObject().getAsJsonArray("owners"))
            writes.put("user-feed-mapping/" + encode(Backend.str(o.getAsJsonObject(), "id")) + "/" + Backend.str(t.getAsJsonObject(), "feedId"), Backend.str(t.getAsJsonObject(), "feedId"));
        for (JsonElement l : Backend.seed().getAsJsonArray("labels")) for (User u : Backend.users()) {
            Object held = u.profileExtras.get("location");
            String feedId = Backend.str(l.getAsJsonObject(), "feedId");
            writes.put("user-feed-mapping/" + encode(u.email) + "/" + feedId,
                    held instanceof JsonObject && Backend.str(l.getAsJsonObject(), "id").equalsIgnoreCase(Backend.str((JsonObject) held, "code")) ? feedId : null);
        }
        for (Map.Entry<String, Object> feed : feeds.entrySet()) {
            Map<String, Object> order = part(feed.getValue(), "order"), relscore = part(feed.getValue(), "relscore"), tiles = part(feed.getValue(), "tiles");
            for (Map.Entry<String, Object> e : order.entrySet()) {
                if (!e.getValue().equals(relscore.get(e.getKey()))) writes.put("feed/" + feed.getKey() + "/relscore/" + e.getKey(), e.getValue());
                if (tiles.containsKey(e.getKey()) && !e.getValue().equals(part(tiles.get(e.getKey()), "header").get("relscore")))
                    writes.put("feed/" + feed.getKey() + "/tiles/" + e.getKey() + "/header/relscore", e.getValue());
            }
            for (String tile : relscore.keySet()) if (!order.containsKey(tile)) writes.put("feed/" + feed.getKey() + "/relscore/" + tile, null);
            for (Map.Entry<String, Object> tile : tiles.entrySet()) {
                if (whole(tile.getValue())) writes.put("feed/" + feed.getKey() + "/tiles/" + tile.getKey() + "/header/syncStatus", 2);
                Map<String, Object> header = part(tile.getValue(), "header"), by = part(header, "createdBy");
                User creator = Backend.user((String) by.get("id"));
                if (!"BUDDY".equals(header.get("accessType")) || creator == null || !feed.getKey().equals(encode(creator.email))) continue;
                for (String buddy : buddies(creator)) {
                    String to = "feed/" + encode(buddy) + "/";
                    Object there = feeds.get(encode(buddy));
                    if (Objects.equals(order.get(tile.getKey()), part(there, "order").get(tile.getKey())) && tile.getValue().equals(part(there, "tiles").get(tile.getKey()))
                            || !order.containsKey(tile.getKey()) && !part(there, "tiles").containsKey(tile.getKey())) continue;
                    writes.put(to + "tiles/" + tile.getKey(), tile.getValue());
                    writes.put(to + "order/" + tile.getKey(), order.get(tile.getKey()));
                }
            }
        }
        return writes;
    }

    /** Each tile copy under tile/ that the app wrote whole, marked synced. */
    private static Map<String, Object> synced(Map<String, Object> tiles) {
        Map<String, Object> writes = new HashMap<>();
        for (Map.Entry<String, Object> tile : tiles.entrySet()) if (whole(tile.getValue())) writes.put("tile/" + tile.getKey() + "/header/syncStatus", 2);
        return writes;
    }

    /**
     * A tile not yet synced that the app wrote whole: at status 1 (a text at once, a picture or clip after its upload), or a
     * picture or clip whose url already lies on the file service (a re-shared one, which the app writes at 0 and uploads nothing for).
     */
    private static boolean whole(Object tile) {
        Object status = part(tile, "header").get("syncStatus");
        return Long.valueOf(1).equals(status) || Long.valueOf(0).equals(status)
                && String.valueOf(part(tile, "tileData").get("url")).startsWith("https://www.fileservice.example/");
    }

    @SuppressWarnings("unchecked")
    private static Set<String> buddies(User u) {
        Object b = u.ext.get("buddies");
        return b == null ? Collections.emptySet() : (Set<String>) b;
    }

    private static Map<String, Object> part(Object node, String key) {
        Object v = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return v instanceof Map ? map(v) : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object v) {
        return (Map<String, Object>) v;
    }

    /** The app's database, whose feeds and tiles it watches as the server's database triggers do. */
    private static final class Db implements ValueEventListener {
        final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

        Db() {
            root.child("feed").addValueEventListener(this);
            root.child("tile").addValueEventListener(this);
        }

        void set(String path, Object value) {
            root.child(path).setValue(value);
        }

        @Override
        public void onDataChange(DataSnapshot node) {
            Map<String, Object> all = node.getValue() instanceof Map ? map(node.getValue()) : Collections.emptyMap();
            Map<String, Object> writes = "tile".equals(node.getKey()) ? synced(all) : sync(all);
            if (!writes.isEmpty()) root.updateChildren(writes);
        }

        @Override
        public void onCancelled(DatabaseError error) {
        }
    }
}
