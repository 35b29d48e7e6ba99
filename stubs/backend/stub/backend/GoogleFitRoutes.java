// Stands in for Google's Fitness REST API (www.googleapis.com/fitness/v1): the data sources that apps (e.g. Mi Fit)
// created in a Google account, kept per OAuth bearer token; the app lists them to see whether Mi Fit writes there.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleFitRoutes {
    private static final Map<String, JsonArray> SOURCES = new ConcurrentHashMap<>();

    private GoogleFitRoutes() {
    }

    public static void register() {
        Backend.route("GET", "/fitness/v1/users/me/dataSources", r -> {
            String token = token(r);
            return token == null ? unauthorised() : Reply.json(Backend.obj("dataSource", SOURCES.getOrDefault(token, new JsonArray())));
        });
        Backend.route("POST", "/fitness/v1/users/me/dataSources", r -> {
            String token = token(r);
            if (token == null) return unauthorised();
            JsonObject s = r.json();
            s.addProperty("dataStreamId", "derived:" + Backend.str(s, "dataStreamName") + ":" + Backend.newId());
            SOURCES.computeIfAbsent(token, k -> new JsonArray()).add(s);
            return Reply.json(s);
        });
    }

    private static String token(Req r) {
        String auth = r.header("Authorization");
        return auth == null || !auth.startsWith("Bearer ") || auth.equals("Bearer null") ? null : auth.substring(7);
    }

    private static Reply unauthorised() {
        return Reply.json(401, Backend.obj("error", Backend.obj("code", 401, "message", "Request is missing a valid OAuth token")));
    }
}
