// Stands in for the app's backend: one request to the backend stand-in, read the ways the app sends data
// (JSON body, form field userdata=<json> raw or URL-encoded, query userdata, multipart, user-mode token headers).
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Req {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    public final String method, path;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, String> query;
    public final byte[] body;
    private final Headers headers;

    Req(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getRawPath();
        query = form(ex.getRequestURI().getRawQuery());
        headers = ex.getRequestHeaders();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        InputStream in = ex.getRequestBody();
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        body = out.toByteArray();
    }

    public String param(String name) { return params.get(name); }
    public String query(String name) { return query.get(name); }
    public String header(String name) { return headers.getFirst(name); }
    public String text() { return new String(body, StandardCharsets.UTF_8); }

    /** The signed-in user from the user-mode headers (X-GA-API-TOKEN, X-GA-USER); otherwise answers HTTP 603. */
    public User user() {
        User u = Backend.userForToken(header("X-GA-API-TOKEN"));
        String who = header("X-GA-USER");
        if (u == null || (who != null && !who.equalsIgnoreCase(u.email))) throw new Reply.Fail(Reply.status(603, "invalid or missing access token"));
        return u;
    }

    /** The JSON object sent as the body, as form field userdata, or as query userdata; empty when there is none. */
    public JsonObject json() {
        String t = text().trim();
        JsonElement e = t.startsWith("{") ? new JsonParser().parse(t) : field(t, "userdata");
        if (e == null && query("userdata") != null) e = new JsonParser().parse(query("userdata"));
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    public <T> T json(Class<T> type) { return Backend.GSON.fromJson(json(), type); }

    /** The form body as name -> value (values URL-decoded). */
    public Map<String, String> form() { return form(text()); }

    /** The ctags query parameter (JSON map of ctag name -> value). */
    public Map<String, String> ctags() {
        String c = query("ctags");
        Map<String, String> m = c == null ? null : Backend.GSON.fromJson(c, new TypeToken<Map<String, String>>() {}.getType());
        return m == null ? new HashMap<String, String>() : m;
    }

    /** A form field whose value is JSON, sent either raw (as the app's postParameter does) or URL-encoded. */
    public JsonElement field(String text, String name) {
        int at = text.startsWith(name + "=") ? 0 : text.indexOf("&" + name + "=") + 1;
        if (at <= 0 && !text.startsWith(name + "=")) return null;
        String v = text.substring(at + name.length() + 1);
        if (v.startsWith("{") || v.startsWith("[")) return new JsonParser().parse(new JsonReader(new StringReader(v)));
        int end = v.indexOf('&');
        String s = formDecode(end < 0 ? v : v.substring(0, end)).trim();
        return s.isEmpty() ? null : new JsonParser().parse(s);
    }

    /** multipart/form-data parts as name -> bytes. */
    public Map<String, byte[]> parts() {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String ct = header("Content-Type");
        int b = ct == null ? -1 : ct.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = "--" + ct.substring(b + 9).replace("\"", "").trim();
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher m = PART_NAME.matcher(h < 0 ? "" : part.substring(0, h));
            if (!m.find()) continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            // The app sends some forms URL-encoded and some raw (e.g. profile/fupdate): decode only what looks encoded.
            if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1).matches(".*%[0-9A-Fa-f]{2}.*")
                    ? formDecode(kv.substring(eq + 1)) : kv.substring(eq + 1));
        }
        return m;
    }

    private static String formDecode(String s) {
        try {
            return java.net.URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
