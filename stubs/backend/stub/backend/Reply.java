// Stands in for the app's backend: one answer of the backend stand-in. Envelope calls (BaseAPIResponse) get HTTP 200
// with {code, message, data}; bare calls get the object itself; failures the app reads from the HTTP status get that status.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Reply {
    /** Thrown by a handler (or Req.user()) to answer at once. */
    public static final class Fail extends RuntimeException {
        final Reply reply;
        public Fail(Reply reply) { super("HTTP " + reply.status); this.reply = reply; }
    }

    public final int status;
    private final String type;
    private final byte[] body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Reply(int status, String type, byte[] body) {
        this.status = status; this.type = type; this.body = body;
    }

    /** BaseAPIResponse envelope {code, message, data}, sent with HTTP 200 (the app reads the code from the body). */
    public static Reply api(int code, String message, Object data) {
        return json(Backend.obj("code", code, "message", message, "data", data));
    }

    public static Reply ok(Object data) { return api(200, null, data); }

    /** A bare JSON answer with HTTP 200. */
    public static Reply json(Object body) { return json(200, body); }

    public static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", Backend.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** An HTTP status the app checks itself (603 signs out, 654, 701...), with {code, message} as the body. */
    public static Reply status(int status, String message) { return json(status, Backend.obj("code", status, "message", message)); }

    public static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    public Reply header(String name, String value) { headers.put(name, value); return this; }

    void send(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        for (Map.Entry<String, String> h : headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        boolean noBody = ex.getRequestMethod().equalsIgnoreCase("HEAD") || body.length == 0;
        ex.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
