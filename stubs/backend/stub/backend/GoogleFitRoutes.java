// Stands in for Google's Fitness REST API (www.googleapis.com/fitness/v1): the data sources that apps (e.g. Mi Fit)
// created in a Google account, kept per OAuth bearer token; the app lists them to see whether Mi Fit writes there.
// The step counts written into them go to the account's Fit store, which the phone's Google Fit stand-in
// (com.google.android.gms.fitness.HistoryApi) reads: a JVM-wide system property, so both class loaders share it.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GoogleFitRoutes {
    private static final Map<String, JsonArray> SOURCES = new ConcurrentHashMap<>();
    private static final String STEPS = "com.google.android.gms.fitness.steps";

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
        // PATCH (sent as POST with X-HTTP-Method-Override, as HttpURLConnection can't send PATCH): a dataset's points.
        Backend.route("POST", "/fitness/v1/users/me/dataSources/{dataSourceId}/datasets/{datasetId}", r -> {
            String token = token(r);
            if (token == null) return unauthorised();
            JsonObject set = r.json();
            for (JsonElement e : set.getAsJsonArray("point")) {
                JsonObject p = e.getAsJsonObject();
                if (!"com.google.step_count.delta".equals(Backend.str(p, "dataTypeName"))) continue;
                steps(token).add(new long[]{p.get("startTimeNanos").getAsLong() / 1_000_000, p.get("endTimeNanos").getAsLong() / 1_000_000,
                        p.getAsJsonArray("value").get(0).getAsJsonObject().get("intVal").getAsLong()});
            }
            return Reply.json(set);
        });
    }

    /** The account's step points {start ms, end ms, steps}. */
    @SuppressWarnings("unchecked")
    private static List<long[]> steps(String token) {
        Map<String, List<long[]>> store = (Map<String, List<long[]>>) System.getProperties()
                .computeIfAbsent(STEPS, k -> new ConcurrentHashMap<String, List<long[]>>());
        return store.computeIfAbsent(token, k -> new CopyOnWriteArrayList<>());
    }

    private static String token(Req r) {
        String auth = r.header("Authorization");
        return auth == null || !auth.startsWith("Bearer ") || auth.equals("Bearer null") ? null : auth.substring(7);
    }

    private static Reply unauthorised() {
        return Reply.json(401, Backend.obj("error", Backend.obj("code", 401, "message", "Request is missing a valid OAuth token")));
    }
}
