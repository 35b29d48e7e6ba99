// Stands in for the app's backend: one user account as the backend stand-in stores it (key: the lower-case e-mail,
// which is also the app's user id). Areas keep their own per-user state in ext.
package stub.backend;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class User {
    public final String email;
    public String name, password, gender, ageRange, phone, imageid, timezone, orgCode, userToken;
    public Long dob;
    public float weight = -1, height = -1;
    /** JDeviceInfo, JAppPreferences and JAppRating as the app sends/reads them. */
    public JsonObject device, appPreferences, appRating;
    public boolean mustResetPassword;
    public long created = Backend.now(), lastWeightTS = -1, lastResume = -1;
    /** The profile's ctag: bumped on each profile change. */
    public int version = 1;
    /** deviceID -> {provider, token, messageType}. */
    public final Map<String, Map<String, Object>> pushTokens = new ConcurrentHashMap<>();
    /** Points ledger: {ts, points, reason, ref} per award. */
    public final List<Map<String, Object>> points = new CopyOnWriteArrayList<>();
    /** Extra JUserProfile members set by other areas (e.g. location, labelList). */
    public final Map<String, Object> profileExtras = new ConcurrentHashMap<>();
    public final Map<String, Object> ext = new ConcurrentHashMap<>();

    public User(String email) { this.email = email.trim().toLowerCase(); }

    public synchronized int award(int pts, String reason, String ref) {
        points.add(Backend.obj("ts", Backend.now(), "points", pts, "reason", reason, "ref", ref));
        return totalPoints();
    }

    public int totalPoints() {
        int sum = 0;
        for (Map<String, Object> p : points) sum += (Integer) p.get("points");
        return sum;
    }
}
