package in.mpower.getactive.mapp.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.backend.Backend;
import stub.backend.User;

/** Test helper: a second user acting on the backend stand-in through its HTTP API, as that user's own app would. */
public final class Peer {
    /**
     * Signs the user in with SignedIn, first dropping the profile cached for an earlier test class's user, as the app's
     * logout does (ServiceContinuityManager would otherwise put that profile's id back into the session).
     */
    public static void signIn(String email, String name) {
        in.mpower.getactive.mapp.android.common.profile.ProfileDataManager.shutDown();
        in.mpower.getactive.mapp.android.SignedIn.user(email, name);
    }
    public final User user;
    private final String token;

    public Peer(String email, String name) {
        Backend.start();
        User u = Backend.user(email);
        if (u == null) {
            u = new User(email);
            u.name = name;
            u.orgCode = "ACME";
            Backend.addUser(u);
        }
        user = u;
        token = Backend.issueToken(u);
    }

    /** Sends userdata=<json> (POST) or ?userdata=<json> (GET) and returns the body; fails on a non-200 status. */
    public String call(String method, String path, String userdata) {
        try {
            boolean get = method.equals("GET");
            String q = userdata != null && get ? "?userdata=" + URLEncoder.encode(userdata, "UTF-8") : "";
            return send(method, path + q, !get && userdata != null ? ("userdata=" + URLEncoder.encode(userdata, "UTF-8")).getBytes(StandardCharsets.UTF_8) : null,
                    "application/x-www-form-urlencoded");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Uploads the bytes through the resumable upload routes, as the user's app does; returns the file's URL. */
    public String upload(byte[] bytes, String type) {
        String id = call("POST", "/api/doc/upload?uploadType=resumable&isStart=true", "{\"contentType\":\"" + type + "\",\"contentLength\":" + bytes.length + "}")
                .replaceAll(".*\"uploadId\":\"([^\"]+)\".*", "$1");
        return send("POST", "/api/doc/upload?uploadType=resumable&uploadId=" + id, bytes, "application/octet-stream").replaceAll(".*\"url\":\"([^\"]+)\".*", "$1");
    }

    private String send(String method, String path, byte[] body, String type) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("X-GA-API-TOKEN", token);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(body);
                }
            }
            if (c.getResponseCode() != 200) throw new IllegalStateException(path + " -> " + c.getResponseCode());
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                for (int n; (n = in.read()) >= 0; ) b.write(n);
            }
            return b.toString("UTF-8");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Uploads today's steps through the device sync route, as this user's app does after it reads Google Fit. */
    public void sync(int steps) {
        if (user.device == null) user.device = Backend.GSON.toJsonTree(Backend.obj("userid", user.email, "devid", "GFIT-" + Integer.toHexString(user.email.hashCode()), "dtype", "gfit")).getAsJsonObject();
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("ddMMyyyy");
        day.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        send("POST", "/ud/bt?s=" + Backend.str(user.device, "devid"), ("{\"entries\":{\"" + day.format(Backend.now()) + "\":{\"steps\":" + steps + "}}}").getBytes(StandardCharsets.UTF_8), "application/json");
    }

    public void invite(String email) {
        call("POST", "/api/m1/user/data/buddy2/invite", "{\"to\":[\"" + email + "\"]}");
    }

    /** Accepts every invite this user has received. */
    public void acceptAll() {
        String inv = call("GET", "/api/m1/user/data/buddy2/fetchinvite", "{\"target\":\"all\",\"status\":\"1\"}");
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"notifID\":(\\d+)").matcher(inv.substring(inv.indexOf("\"invitee\"")));
        while (m.find()) call("POST", "/api/m1/user/data/buddy2/respondtoinvite", "{\"notificationid\":" + m.group(1) + ",\"status\":\"accepted\"}");
    }
}
