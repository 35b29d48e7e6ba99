// Stands in for the app's backend: device registration and sync (JOBS.md 5.10).
// A user's device is User.device, a JDeviceInfo {username, userid, devid, clientToken, dtype, oname, devcap, deviceSwitchHistory}.
// Uploaded activity is kept for the activity area in user.ext.get("activity"), a Map:
//   {"steps": {"<day start ms, GMT>": [steps, calories, distance, duration]},
//    "extended": {"<day start ms, GMT>": [96 quarter-hour step counts]},
//    "sleep": {"<day start ms, GMT>": [minutes asleep, ...]}}
// (/ud/bt fills "steps" and "extended" from Google Fit sync JSON {interval, entries: {"ddMMyyyy": {steps, extended: [{time
// (minute of the day), steps}]}}}, deriving calories, distance (m) and duration (min) from the steps; band frames
// are binary and kept as received, Base64, in user.ext.get("deviceFrames").)
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import static stub.backend.Backend.obj;
import static stub.backend.Backend.str;

public final class DeviceRoutes {
    /** The /cr check (devicetype, devicename...) per device id, with what later checks leave out kept, and per session ref it answered with. */
    private static final Map<String, JsonObject> CHECKS = new ConcurrentHashMap<>();
    /** The app's own bands (DeviceType names); gfit, GMIB, fitbit and garmin are not Bluetooth devices. */
    private static final List<String> BLE_TYPES = java.util.Arrays.asList("klik", "next", "tapp");

    private DeviceRoutes() {
    }

    public static void register() {
        Backend.route("POST", "/cr", DeviceRoutes::check);
        Backend.route("POST", "/api/m1/user/data/profile/adddev", r -> {
            User u = r.user();
            JsonObject j = r.json();
            if (u.device != null && String.valueOf(str(j, "d")).equals(str(u.device, "devid"))) return release(u);
            return attach(u, str(j, "d"), str(j, "ct"), null);
        });
        Backend.route("POST", "/dr/sd", r -> {
            User u = r.user();
            JsonObject j = r.json();
            if (!u.email.equalsIgnoreCase(String.valueOf(str(j, "user")))) return Reply.status(621, "Not authorised to switch this user's device");
            if (u.device != null && String.valueOf(str(j, "newdeviceid")).equals(str(u.device, "devid"))) return release(u);
            return attach(u, str(j, "newdeviceid"), str(j, "ct"), j);
        });
        Backend.route("POST", "/dr/rau", r -> {
            User u = r.user();
            JsonObject j = r.json();
            if (u.device == null || !String.valueOf(str(j, "deviceid")).equals(str(u.device, "devid"))) return Reply.status(620, "Unknown device");
            u.device.addProperty("clientToken", str(j, "clienttoken"));
            u.device.addProperty("reauthorize", false);
            return Reply.status(200, "OK");
        });
        Backend.route("GET", "/api/0.1/user/data/profile/devfetch", r -> {
            User u = r.user();
            return u.device == null ? Reply.status(620, "No device") : Reply.json(u.device);
        });
        Backend.route("POST", "/dr/api", DeviceRoutes::registerUser);
        Backend.route("GET", "/extuser/sauth/GARMIN", r -> {
            String ts = r.query("ts");
            if (ts == null || Math.abs(Backend.now() - Long.parseLong(ts)) > 5 * 60 * 1000) return Reply.status(417, "Clock skew");
            return Reply.text("https://connect.garmin.example/oauthConfirm?oauth_token=" + Backend.newId()
                    + "&oauth_callback=" + "getactive://garminauth");
        });
        Backend.route("POST", "/ud/bt", DeviceRoutes::upload);
    }

    /** CheckDevRegResponse: 0 = the device belongs to a user (that user is returned), 1 = free to add; 653 = unknown org.
     *  A device's check keeps what an earlier check stored and this one leaves out. */
    private static Reply check(Req r) {
        JsonElement d = r.field(r.text(), "d");
        JsonObject j = d != null && d.isJsonObject() ? d.getAsJsonObject() : new JsonObject();
        String devId = str(j, "deviceid"), org = str(j, "orgcode");
        if (devId == null) return Reply.json(obj("userstatus", 4));
        if (org != null && !org.isEmpty() && org(org) == null) return Reply.status(653, "Unknown organisation code");
        JsonObject earlier = CHECKS.get(devId);
        if (earlier != null) for (Map.Entry<String, JsonElement> e : earlier.entrySet()) if (!j.has(e.getKey())) j.add(e.getKey(), e.getValue());
        CHECKS.put(devId, j);
        String ref = Backend.newId();
        CHECKS.put(ref, j);
        User owner = owner(devId), user = owner != null ? owner : Backend.user(str(j, "userid"));
        Map<String, Object> info = user == null ? null : obj("id", user.email, "name", user.name, "dispname", user.name,
                "gender", user.gender, "weight", user.weight, "height", (int) user.height);
        return Reply.json(obj("userstatus", owner != null ? 0 : 1, "user", info, "orgsettings", obj("settings", obj()), "sessionrefid", ref));
    }

    /** Adds (switch == null) or switches the user's device; the one it replaces goes to deviceSwitchHistory. */
    private static Reply attach(User u, String devId, String token, JsonObject sw) {
        if (devId == null) return Reply.status(701, "No device id");
        User owner = owner(devId);
        if (owner != null && owner != u) return Reply.status(621, "The device belongs to another user");
        JsonObject c = CHECKS.get(devId), old = u.device;
        String type = str(c, "devicetype");
        JsonObject dev = Backend.GSON.toJsonTree(obj("username", u.name, "userid", u.email, "devid", devId, "clientToken", token,
                "dtype", type, "oname", str(c, "devicename"), "devcap", devcap(type))).getAsJsonObject();
        JsonObject history = old != null && old.has("deviceSwitchHistory") ? old.getAsJsonObject("deviceSwitchHistory") : new JsonObject();
        if (old != null && !devId.equals(str(old, "devid"))) {
            history.add(String.valueOf(history.size()), Backend.GSON.toJsonTree(obj("deviceID", str(old, "devid"),
                    "deviceType", str(old, "dtype"), "userID", u.email, "lastData", 0)));
        }
        if (history.size() > 0) dev.add("deviceSwitchHistory", history);
        u.device = dev;
        u.version++;
        Backend.log((sw == null ? "added" : "switched to") + " device " + devId + " for " + u.email);
        return Reply.status(200, "OK");
    }

    /** A switch to (or an add of) the device the user already has releases it (DeviceScreenActivity.releaseDevice): it leaves the account. */
    private static Reply release(User u) {
        Backend.log("released device " + str(u.device, "devid") + " of " + u.email);
        u.device = null;
        u.version++;
        return Reply.status(200, "OK");
    }

    /** The older sign-up path: a new user with the device of the /cr check its accesstoken names (d=<urlenc RegistrationRequest>). */
    private static Reply registerUser(Req r) {
        JsonElement d = r.field(r.text(), "d");
        JsonObject j = d != null && d.isJsonObject() ? d.getAsJsonObject() : new JsonObject();
        String email = str(j, "email"), devId = str(CHECKS.get(String.valueOf(str(j, "accesstoken"))), "deviceid");
        if (email == null || !email.contains("@")) return Reply.status(701, "A valid e-mail id is needed");
        if (Backend.user(email) != null) return Reply.status(602, "This e-mail id is already registered");
        if (devId != null && owner(devId) != null) return Reply.status(651, "This device is already in use");
        User u = new User(email);
        u.name = str(j, "name");
        u.password = str(j, "pwd");
        u.gender = str(j, "gender");
        u.imageid = str(j, "imageid");
        u.phone = str(j, "mobile");
        JsonObject org = str(j, "orgCode") == null ? null : org(str(j, "orgCode"));
        u.orgCode = str(org != null ? org : Backend.seed().getAsJsonArray("orgs").get(0).getAsJsonObject(), "code"); // the seed's first org is the default
        if (j.has("dob")) u.dob = j.get("dob").getAsLong();
        if (u.dob != null) u.ageRange = ageRange(u.dob);
        if (j.has("height")) u.height = j.get("height").getAsFloat();
        if (j.has("weight")) u.weight = j.get("weight").getAsFloat();
        Backend.addUser(u);
        if (devId != null) attach(u, devId, str(j, "clientToken"), null);
        return Reply.status(200, "OK");
    }

    /** Sync data for the device's owner; 620 when no user has the device (the app drops the data and signs out). */
    @SuppressWarnings("unchecked")
    private static Reply upload(Req r) throws Exception {
        String devId = r.query("s");
        User u = devId == null ? null : owner(devId);
        if (u == null) return Reply.status(620, "No such device");
        String body = r.text().trim();
        if (body.startsWith("{")) {
            JsonObject entries = new JsonParser().parse(body).getAsJsonObject().getAsJsonObject("entries");
            Map<String, Object> act = (Map<String, Object>) u.ext.computeIfAbsent("activity", k -> new ConcurrentHashMap<String, Object>());
            Map<String, Object> steps = (Map<String, Object>) act.computeIfAbsent("steps", k -> new ConcurrentHashMap<String, Object>());
            SimpleDateFormat day = new SimpleDateFormat("ddMMyyyy");
            day.setTimeZone(TimeZone.getTimeZone("GMT"));
            Map<String, Object> extended = (Map<String, Object>) act.computeIfAbsent("extended", k -> new ConcurrentHashMap<String, Object>());
            for (Map.Entry<String, JsonElement> e : (entries == null ? new JsonObject() : entries).entrySet()) {
                JsonObject d = e.getValue().getAsJsonObject();
                int s = d.get("steps").getAsInt();
                String key = String.valueOf(day.parse(e.getKey()).getTime());
                // The app sends steps only: 1 Cal per 25 steps, 3/4 m a step, 100 steps a minute.
                steps.put(key, new ArrayList<>(java.util.Arrays.asList(s, s / 25, s * 3 / 4, s / 100)));
                if (!d.has("extended") || !d.get("extended").isJsonArray()) continue;
                List<Integer> quarters = (List<Integer>) extended.computeIfAbsent(key, k -> new ArrayList<>(java.util.Collections.nCopies(96, 0)));
                for (JsonElement q : d.getAsJsonArray("extended"))
                    if (q.isJsonObject()) quarters.set((int) (q.getAsJsonObject().get("time").getAsLong() / 15), q.getAsJsonObject().get("steps").getAsInt());
            }
        } else if (r.body.length > 0) {
            ((List<String>) u.ext.computeIfAbsent("deviceFrames", k -> new java.util.concurrent.CopyOnWriteArrayList<String>()))
                    .add(Base64.getEncoder().encodeToString(r.body));
        }
        return Reply.status(200, "OK");
    }

    /** What the type's device can do. */
    static Map<String, Object> devcap(String type) {
        boolean ble = BLE_TYPES.contains(String.valueOf(type).toLowerCase());
        return obj("isBLE", ble, "BLEBondingRequired", "tapp".equalsIgnoreCase(type), "currentDayData", true, "sleepData", ble);
    }

    private static User owner(String devId) {
        for (User o : Backend.users()) if (o.device != null && devId.equals(str(o.device, "devid"))) return o;
        return null;
    }

    /** A date of birth (ms) a year and a half past the youngest age of the seed's age range code ("18-25", "60+"; 60 is also in "46-60"), which ageRange gives back; null for none. */
    static Long dob(String range) {
        if (range == null) return null;
        java.util.Calendar born = java.util.Calendar.getInstance();
        born.setTimeInMillis(Backend.now());
        born.add(java.util.Calendar.YEAR, -1 - Integer.parseInt(range.split("[-+]")[0]));
        born.add(java.util.Calendar.MONTH, -6);
        return born.getTimeInMillis();
    }

    /** The code of the seed's age range ("18-25", "60+") that holds the age at the date of birth dob (ms), or null. */
    static String ageRange(long dob) {
        java.util.Calendar born = java.util.Calendar.getInstance(), now = java.util.Calendar.getInstance();
        born.setTimeInMillis(dob);
        now.setTimeInMillis(Backend.now());
        int age = now.get(java.util.Calendar.YEAR) - born.get(java.util.Calendar.YEAR) - (now.get(java.util.Calendar.DAY_OF_YEAR) < born.get(java.util.Calendar.DAY_OF_YEAR) ? 1 : 0);
        for (JsonElement e : Backend.seed().getAsJsonArray("ageRanges")) {
            String[] b = str(e.getAsJsonObject(), "code").split("[-+]");
            if (age >= Integer.parseInt(b[0]) && (b.length < 2 || age <= Integer.parseInt(b[1]))) return str(e.getAsJsonObject(), "code");
        }
        return null;
    }

    private static JsonObject org(String code) {
        for (JsonElement o : Backend.seed().getAsJsonArray("orgs")) if (code.equalsIgnoreCase(str(o.getAsJsonObject(), "code"))) return o.getAsJsonObject();
        return null;
    }
}
