// Stands in for the app's backend, core area: accounts and tokens, the onboarding calls (user check, sign-up and
// sign-in OTPs, password sign-in and reset, registration), profile, server time, push tokens, app lifecycle, rating,
// weight, Firebase custom token, profile images and the debug log dump. Shapes follow the app's Gson models.
package stub.backend;

import static stub.backend.Backend.obj;
import static stub.backend.Backend.route;
import static stub.backend.Backend.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CoreRoutes {
    private static final Pattern EMAIL = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    private static final Pattern NUMBER = Pattern.compile("[0-9]+(\\.[0-9]+)?");
    /** Pending OTP flows (kind regn, login or rpw) by the flow token handed out at init. */
    private static final Map<String, Flow> FLOWS = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();
    public static final List<JsonElement> LOGS = new CopyOnWriteArrayList<>();
    /** The X-GA-API-TOKEN each profile fetch carried, in order ("null" for none). */
    public static final List<String> PROFILE_FETCHES = new CopyOnWriteArrayList<>();

    private static final class Flow {
        final String kind, email, token = Backend.newId();
        String otp;
        boolean verified;
        Flow(String kind, String email) { this.kind = kind; this.email = email; otp = Backend.newOtp(email); FLOWS.put(token, this); }
    }

    public static void register() {
        for (JsonElement e : arr(Backend.seed(), "users")) seedUser(e.getAsJsonObject());
        route("GET", "/util/server/time", r -> Reply.json(obj("currentTime", Backend.now())));
        route("*", "/api/m1/user/regn/checkuser/{email}", CoreRoutes::checkUser);
        for (String kind : new String[]{"regn", "login", "rpw"}) {
            String base = kind.equals("regn") ? "/api/m1/user/regn/otp/" : kind.equals("login") ? "/api/m1/user/auth/login/otp/" : "/api/m1/user/auth/rpw/otp/";
            route("POST", kind.equals("rpw") ? "/api/m1/user/auth/rpw/init" : base + "init", r -> otpInit(r, kind));
            route("POST", base + "check", r -> otpCheck(r, kind));
            route("POST", base + "resend", r -> otpResend(r, kind));
        }
        route("POST", "/api/m1/user/auth/rpw/commit", CoreRoutes::rpwCommit);
        route("POST", "/api/m1/user/auth/signin", CoreRoutes::signIn);
        route("POST", "/api/m1/user/regn/doreg", CoreRoutes::doReg);
        route("GET", "/api/0.1/user/auth/genfirebasetoken", r -> Reply.json(obj("firebasetoken", firebaseToken(r.user().email))));
        route("GET", "/api/m1/user/data/profile/fetch", r -> {
            PROFILE_FETCHES.add(String.valueOf(r.header("X-GA-API-TOKEN")));
            return Reply.json(jProfile(r.user()));
        });
        route("POST", "/api/0.1/user/data/profile/fupdate", CoreRoutes::fullUpdate);
        route("POST", "/api/0.1/user/data/profile/update", CoreRoutes::update);
        route("POST", "/api/0.1/user/data/profile/wtupdate", CoreRoutes::weightUpdate);
        route("POST", "/api/m1/user/data/apprating/ur", CoreRoutes::rating);
        route("GET", "/api/m1/user/app/lifecycle/resume", r -> {
            User u = r.user();
            u.lastResume = Backend.now();
            return Reply.json(obj("user", u.email, "lastResume", u.lastResume, "appVersion", r.header("X-GA-APP-VN")));
        });
        route("POST", "/api/m1/user/app/pn/register", CoreRoutes::pushRegister);
        route("POST", "/api/m1/user/app/pn/unregister", CoreRoutes::pushUnregister);
        route("POST", "/dres/images", CoreRoutes::imageUpload);
        route("GET", "/dres/images/{id}", r -> IMAGES.containsKey(r.param("id"))
                ? new Reply(200, "image/png", IMAGES.get(r.param("id"))) : Reply.status(404, "no such image"));
        route("POST", "/dbg/dump", r -> {
            JsonElement l = r.field(r.text(), "l");
            if (l == null) return Reply.status(701, "missing l");
            LOGS.add(l);
            Backend.log("dbg/dump stored a log record of " + r.body.length + " bytes");
            return Reply.json(obj("stored", LOGS.size()));
        });
    }

    // ---- onboarding ----

    private static Reply checkUser(Req r) {
        String email = email(r.param("email"));
        if (email == null) return Reply.api(655, "Please enter a valid e-mail id", null);
        if (Backend.user(email) != null) return Reply.api(602, "This e-mail id is already registered", null);
        JsonObject org = org(email);
        if (org == null && !open()) return Reply.api(605, notWhitelisted(email), null);
        return Reply.api(606, "This e-mail id is not registered yet", obj("isOrgResolved", org != null,
                "hasGADevice", org != null && org.has("hasGADevice") && org.get("hasGADevice").getAsBoolean(),
                "passwordSetttings", pws(org), "ageRangeList", arr(Backend.seed(), "ageRanges"),
                "tnc", org == null ? null : org.get("tnc")));
    }

    private static Reply otpInit(Req r, String kind) {
        checkSig(r, !kind.equals("rpw"));
        String email = email(str(r.json(), "emailId"));
        if (email == null) return Reply.api(701, "Please enter a valid e-mail id", null);
        if (kind.equals("regn")) {
            if (Backend.user(email) != null) return Reply.api(602, "This e-mail id is already registered", null);
            if (org(email) == null && !open()) return Reply.api(605, notWhitelisted(email), null);
        } else if (Backend.user(email) == null) {
            return Reply.api(606, "This e-mail id is not registered", null);
        }
        Flow f = new Flow(kind, email);
        return Reply.ok(resp(f.token, email, pws(org(email)), null));
    }

    private static Reply otpCheck(Req r, String kind) {
        checkSig(r, !kind.equals("rpw"));
        JsonObject j = r.json();
        Flow f = flow(j, kind);
        if (!f.otp.equals(str(j, "otp"))) return Reply.api(601, "The OTP you entered is incorrect", null);
        f.verified = true;
        if (!kind.equals("login")) return Reply.ok(resp(f.token, f.email, pws(org(f.email)), null));
        FLOWS.remove(f.token);
        return signedIn(Backend.user(f.email), j);
    }

    private static Reply otpResend(Req r, String kind) {
        checkSig(r, !kind.equals("rpw"));
        Flow f = flow(r.json(), kind);
        f.otp = Backend.newOtp(f.email);
        f.verified = false;
        return Reply.ok(resp(f.token, f.email, pws(org(f.email)), null));
    }

    private static Reply signIn(Req r) {
        checkSig(r, false);
        JsonObject j = r.json();
        User u = Backend.user(email(str(j, "loginId")));
        String pwd = password(j.get("pass"));
        if (u == null || (u.password != null && !u.password.equals(pwd))) return Reply.api(603, "Invalid e-mail id or password", null);
        if (u.password == null || u.mustResetPassword) {
            Flow f = new Flow("rpw", u.email);
            return Reply.api(607, "Please reset your password", resp(f.token, u.email, pws(org(u.email)), null));
        }
        return signedIn(u, j);
    }

    private static Reply rpwCommit(Req r) {
        checkSig(r, false);
        JsonObject j = r.json();
        Flow f = flow(j, "rpw");
        User u = Backend.user(f.email);
        if (u == null) return Reply.api(606, "This e-mail id is not registered", null);
        if (!f.verified && !f.otp.equals(str(j, "otp"))) return Reply.api(601, "The OTP you entered is incorrect", null);
        String pwd = password(j.get("pass"));
        JsonObject pws = pws(org(u.email));
        if (!validPassword(pwd, pws)) return Reply.api(701, str(pws, "errorMsg"), null);
        u.password = pwd;
        u.mustResetPassword = false;
        FLOWS.remove(f.token);
        return Reply.ok(resp(null, u.email, pws, null));
    }

    private static Reply doReg(Req r) {
        checkSig(r, false);
        JsonObject j = r.json(), otpReq = object(j, "otpReq"), dev = object(j, "device");
        String email = email(str(j, "email")), devId = str(dev, "deviceid");
        if (email == null) return Reply.api(701, "Please enter a valid e-mail id", null);
        if (Backend.user(email) != null) return Reply.api(602, "This e-mail id is already registered", null);
        Flow f = FLOWS.get(String.valueOf(str(otpReq, "accessToken")));
        if (f == null || !f.kind.equals("regn") || !(f.verified || f.email.equals(email) && f.otp.equals(str(otpReq, "otp")))) {
            return Reply.api(604, "This e-mail id has not been verified with an OTP", null);
        }
        JsonObject org = org(email);
        if (org == null && !open()) return Reply.api(605, notWhitelisted(email), null);
        for (User o : Backend.users()) {
            if (devId != null && o.device != null && devId.equals(str(o.device, "devid"))) return Reply.api(651, "This device is already in use", null);
        }
        String pwd = password(j.get("pwd"));
        if (pwd != null && !validPassword(pwd, pws(org))) return Reply.api(701, str(pws(org), "errorMsg"), null);
        User u = new User(email);
        u.name = str(j, "name");
        u.password = pwd;
        u.phone = str(j, "phone");
        u.ageRange = str(j, "ageRange");
        u.dob = DeviceRoutes.dob(u.ageRange); // sign-up asks an age range only; the server gives every user a date of birth in it
        u.gender = str(j, "gender");
        u.imageid = str(j, "imageid");
        u.timezone = str(j, "timezone");
        u.weight = measure(j.get("weight"));
        u.height = measure(j.get("height"));
        u.orgCode = org == null ? null : str(org, "code");
        if (devId != null) {
            u.device = Backend.GSON.toJsonTree(obj("username", u.name, "userid", u.email, "devid", devId,
                    "clientToken", str(dev, "clienttoken"), "dtype", str(dev, "devicetype"), "oname", str(dev, "devicename"),
                    "devcap", DeviceRoutes.devcap(str(dev, "devicetype")))).getAsJsonObject();
        }
        Backend.addUser(u);
        FLOWS.remove(f.token);
        Backend.log("registered " + u.email + (devId == null ? "" : " with device " + devId));
        return Reply.ok(obj("user", u.email, "token", Backend.issueToken(u), "firebasetoken", firebaseToken(u.email)));
    }

    private static Reply signedIn(User u, JsonObject req) {
        boolean fb = req.has("create_firebase_token") && req.get("create_firebase_token").getAsBoolean();
        return Reply.ok(resp(Backend.issueToken(u), u.email, pws(org(u.email)), fb ? firebaseToken(u.email) : null));
    }

    /** SignInResp / RPWResp (they share token and passwordSetttings). */
    private static Map<String, Object> resp(String token, String email, JsonObject pws, String fbtoken) {
        return obj("token", token, "userId", email, "fbtoken", fbtoken, "passwordSetttings", pws);
    }

    private static Flow flow(JsonObject j, String kind) {
        Flow f = FLOWS.get(String.valueOf(str(j, "accessToken")));
        if (f == null || !f.kind.equals(kind) || !f.email.equals(email(str(j, "emailId")))) {
            throw new Reply.Fail(Reply.api(604, "Invalid or expired token", null));
        }
        return f;
    }

    /** X-GA-API-SIG: Base64 HmacSHA256 of the body; required on the sign-up/sign-in OTP calls, checked wherever sent. */
    private static void checkSig(Req r, boolean required) {
        String sig = r.header("X-GA-API-SIG");
        if ((sig != null || required) && !Backend.hmac(r.body).equals(sig)) throw new Reply.Fail(Reply.status(401, "bad request signature"));
    }

    // ---- profile and app ----

    /** JProfile: device, profile (JUserProfile), orgInfo, with the profile's ctag. */
    public static Map<String, Object> jProfile(User u) {
        return obj("ctags", obj("userprofile", String.valueOf(u.version)), "device", u.device, "profile", profile(u),
                "orgInfo", orgInfo(u), "featureGates", Backend.seed().get("featureGates"));
    }

    public static Map<String, Object> profile(User u) {
        Map<String, Object> p = obj("id", u.email, "imageuri", u.imageid,
                "imageURL", u.imageid == null ? null : "https://www.appserver.example/dres/images/" + u.imageid,
                "healthdetails", obj("conditions", new JsonArray(), "weight", u.weight, "height", u.height),
                "personaldetails", obj("id", u.email, "altemail", u.email, "name", u.name, "dispname", u.name, "gender", u.gender, "dob", u.dob,
                        "ageRange", u.ageRange, "phone", u.phone, "timezone", u.timezone),
                "appPreferences", u.appPreferences == null ? new JsonObject() : u.appPreferences, "appRating", u.appRating, "userToken", u.userToken,
                "recommendedSteps", Backend.seed().get("recommendedSteps"), "lastWeightAskTS", u.lastWeightTS,
                "ageRangeList", arr(Backend.seed(), "ageRanges"));
        p.putAll(u.profileExtras);
        return p;
    }

    /** JOrgInfo: the seed org's info plus its code and name. */
    public static JsonObject orgInfo(User u) {
        for (JsonElement e : arr(Backend.seed(), "orgs")) {
            JsonObject org = e.getAsJsonObject();
            if (str(org, "code").equals(u.orgCode)) {
                JsonObject info = org.has("info") ? org.getAsJsonObject("info").deepCopy() : new JsonObject();
                info.addProperty("code", str(org, "code"));
                info.addProperty("name", str(org, "name"));
                return info;
            }
        }
        return null;
    }

    private static Reply fullUpdate(Req r) {
        User u = r.user();
        Map<String, String> f = r.form();
        if (f.containsKey("name")) u.name = f.get("name");
        // The profile edit sends its button's word, sign-up the code: the app reads "Female" and "F" as one gender, kept as "F"
        if (f.containsKey("gender")) u.gender = f.get("gender").matches("(?i)female|male") ? f.get("gender").substring(0, 1).toUpperCase() : f.get("gender");
        if (f.containsKey("imageID")) u.imageid = f.get("imageID");
        try {
            if (f.containsKey("dob")) u.ageRange = DeviceRoutes.ageRange(u.dob = Long.parseLong(f.get("dob").trim()));
            if (f.containsKey("weightInKG") && !f.get("weightInKG").trim().isEmpty()) u.weight = Float.parseFloat(f.get("weightInKG").trim());
        } catch (NumberFormatException e) {
            return Reply.status(701, "invalid dob or weightInKG");
        }
        u.version++;
        return Reply.json(profile(u));
    }

    private static Reply update(Req r) {
        User u = r.user();
        JsonObject j = r.json();
        if (j.has("userToken")) u.userToken = str(j, "userToken");
        if (j.has("appPreferences")) u.appPreferences = object(j, "appPreferences");
        if (!j.has("userToken") && !j.has("appPreferences")) return Reply.status(701, "nothing to update");
        u.version++;
        return Reply.json(profile(u));
    }

    /** Weight update: points once per interval; addedpoints -1 when the weight was already updated in it. */
    private static Reply weightUpdate(Req r) {
        User u = r.user();
        JsonObject j = r.json(), pts = Backend.seed().getAsJsonObject("points");
        int added = 0;
        if (j.has("weight")) {
            boolean recent = u.lastWeightTS > 0 && Backend.now() - u.lastWeightTS < pts.get("weightUpdateIntervalDays").getAsLong() * 86400000L;
            u.weight = j.get("weight").getAsFloat();
            added = recent ? -1 : pts.get("weightUpdate").getAsInt();
            if (added > 0) u.award(added, "WEIGHT_UPDATE", null);
        }
        u.lastWeightTS = Backend.now();
        u.version++;
        return Reply.json(obj("addedpoints", added, "totalpoints", u.totalPoints()));
    }

    private static Reply rating(Req r) {
        User u = r.user();
        JsonObject j = r.json();
        String resp = str(j, "resp");
        if (resp == null || !resp.matches("NONE|OK|ASK_LATER|ASK_NEVER")) return Reply.status(701, "Invalid or missing parameter");
        u.appRating = Backend.GSON.toJsonTree(obj("whenAsked", j.has("time") ? j.get("time").getAsLong() : Backend.now(),
                "appVer", r.header("X-GA-APP-VN"), "resp", resp, "serverUpdateResponse", 200)).getAsJsonObject();
        u.version++;
        return Reply.ok(null);
    }

    private static Reply pushRegister(Req r) {
        User u = r.user();
        JsonObject j = r.json();
        String device = str(j, "deviceID"), token = str(j, "token");
        if (device == null || token == null) return Reply.status(701, "deviceID and token are needed");
        if ("1".equals(r.header("X-GA-REPLACE"))) u.pushTokens.clear();
        u.pushTokens.put(device, obj("provider", str(j, "provider"), "token", token, "messageType", str(j, "messageType")));
        return Reply.ok(obj("devices", u.pushTokens.size()));
    }

    private static Reply pushUnregister(Req r) {
        JsonObject j = r.json();
        User u = Backend.user(str(j, "userID"));
        if (u == null) return Reply.status(606, "unknown user");
        boolean removed = str(j, "deviceID") != null && u.pushTokens.remove(str(j, "deviceID")) != null;
        return Reply.ok(obj("removed", removed));
    }

    private static Reply imageUpload(Req r) {
        byte[] image = r.parts().get("scaledImage");
        if (image == null) return Reply.status(701, "scaledImage part missing");
        String id = Backend.newId();
        IMAGES.put(id, Base64.getMimeDecoder().decode(image));
        return Reply.json(obj("id", id));
    }

    /** A JWT-shaped Firebase custom token whose payload's uid is the user id (the e-mail), signed with the seed's hmacKey. */
    public static String firebaseToken(String uid) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = Backend.now() / 1000;
        // A real Firebase custom token is signed with RS256 using a service account's private key,
        // and it also carries iss, sub and aud claims. This token declares HS256, is signed with
        // Backend.hmac and carries only uid, iat and exp, so Firebase Authentication itself would
        // not accept it.
        String head = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64.encodeToString(Backend.GSON.toJson(obj("uid", uid, "iat", now, "exp", now + 3600))
                .getBytes(StandardCharsets.UTF_8));
        String sig = Backend.hmac((head + "." + body).getBytes(StandardCharsets.UTF_8)).replace('+', '-').replace('/', '_').replace("=", "");
        return head + "." + body + "." + sig;
    }

    // ---- helpers ----

    private static String email(String s) {
        return s == null || !EMAIL.matcher(s.trim()).matches() ? null : s.trim().toLowerCase();
    }

    /** The seed org whose domains include the e-mail's domain, or null. */
    private static JsonObject org(String email) {
        String domain = email == null ? "" : email.substring(email.indexOf('@') + 1);
        for (JsonElement e : arr(Backend.seed(), "orgs")) {
            for (JsonElement d : arr(e.getAsJsonObject(), "domains")) {
                if (d.getAsString().equalsIgnoreCase(domain)) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean open() { return Backend.seed().get("openSignup").getAsBoolean(); }

    private static String notWhitelisted(String email) {
        return email.substring(email.indexOf('@') + 1) + " is not registered with us. Please use your organisation's e-mail id";
    }

    private static JsonObject pws(JsonObject org) {
        return org != null && org.has("passwordSettings") ? org.getAsJsonObject("passwordSettings") : Backend.seed().getAsJsonObject("passwordSettings");
    }

    private static boolean validPassword(String pwd, JsonObject pws) {
        return pwd != null && pwd.length() >= pws.get("minLength").getAsInt() && (str(pws, "regExp") == null || pwd.matches(str(pws, "regExp")));
    }

    /** Password as the app sends it: {pwd, encScheme} (UTF8_BASE64 by default, or PLAIN) or a plain string. */
    private static String password(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) return e.getAsString();
        JsonObject p = e.getAsJsonObject();
        String pwd = str(p, "pwd");
        if (pwd == null || "PLAIN".equals(str(p, "encScheme"))) return pwd;
        try {
            return new String(Base64.getMimeDecoder().decode(pwd), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Weight in kg / height in cm from a number or {value, unit} (units KG, LB, CM, FT_IN as feet'inches, IN). */
    private static float measure(JsonElement e) {
        if (e == null || e.isJsonNull()) return -1;
        String v = e.isJsonObject() ? str(e.getAsJsonObject(), "value") : e.getAsString();
        String unit = e.isJsonObject() ? String.valueOf(str(e.getAsJsonObject(), "unit")).toUpperCase() : "";
        Matcher m = NUMBER.matcher(v == null ? "" : v);
        if (!m.find()) return -1;
        float x = Float.parseFloat(m.group());
        float y = m.find() ? Float.parseFloat(m.group()) : 0;
        return unit.startsWith("FT") ? x * 30.48f + y * 2.54f : unit.startsWith("LB") ? x * 0.4536f : unit.equals("IN") ? x * 2.54f : x;
    }

    private static JsonObject object(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : null;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static void seedUser(JsonObject s) {
        User u = new User(str(s, "email"));
        u.name = str(s, "name");
        u.password = str(s, "password");
        u.gender = str(s, "gender");
        u.ageRange = str(s, "ageRange");
        u.dob = DeviceRoutes.dob(u.ageRange);
        u.weight = measure(s.get("weight"));
        u.height = measure(s.get("height"));
        JsonObject org = org(u.email);
        u.orgCode = org == null ? null : str(org, "code");
        Backend.addUser(u);
    }
}
