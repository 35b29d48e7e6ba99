/*
 * Base of every JSON-backed type here, holding one shared Gson instance plus static helpers that
 * convert between JSON text, maps and objects. Dates travel as epoch milliseconds in both
 * directions, and GenericMap uses its own serializer and deserializer. Subclasses only supply
 * isValid. instance() turns any parse failure into a DataAdapterException, while toObject and
 * toMap let Gson's unchecked exceptions pass through.
 */
package in.mpower.getactive.mapp.android.backend.data.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.utils.json.GenericMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public abstract class JSONAdapter {

    private static class DateSerializer implements JsonSerializer<Date> {

        public JsonElement serialize(Date src, Type typeOfSrc,
                JsonSerializationContext context) {
            // For example, a Date 1000 ms after the epoch becomes the JSON number 1000.
            return src == null ? null : new JsonPrimitive(src.getTime());
        }
    }

    private static class DateDeSerializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            // getAsLong expects a numeric primitive, so a date sent as a formatted string fails to
            // parse.
            return json == null ? null : new Date(json.getAsLong());
        }
    }

    /**
     * Gson instances are thread-safe, so this single static instance serves every adapter and
     * every call.
     */
    public static final Gson _gson = new GsonBuilder()
	    .registerTypeAdapter(GenericMap.class,
		    new GenericMap.GenericMapSerializer())
	    .registerTypeAdapter(GenericMap.class,
		    new GenericMap.GenericMapDeSerializer())
	    .registerTypeAdapter(Date.class, new DateSerializer())
	    .registerTypeAdapter(Date.class,
		    new DateDeSerializer()).create();

    public abstract boolean isValid();

    public String toJSON() throws DataAdapterException {
	// Passing the runtime class makes Gson write the subclass's fields, not just those declared on
	// JSONAdapter.
	return _gson.toJson(this, this.getClass());
    }

    public static String toJSON(Map<String, Object> data)
	    throws DataAdapterException {
	return _gson.toJson(data);
    }

    public static String toJSON(Object object) throws DataAdapterException {
	return _gson.toJson(object);
    }

    public static <T> T toObject(String jsonDump,
	    Class<T> resultClass) throws DataAdapterException {
	return _gson.fromJson(jsonDump, resultClass);
    }

    public static Map<String, Object> toMap(String jsonDump)
	    throws DataAdapterException {
	// The TypeToken keeps the generic type. With Object values, Gson yields nested maps, lists,
	// strings and booleans, and a Double for every number.
	return _gson.fromJson(jsonDump,
		new TypeToken<Map<String, Object>>() {
		}.getType());
    }

    public static <S extends JSONAdapter> S instance(String json,
	    Class<S> resultClass) throws DataAdapterException {
	try {
	    return _gson.fromJson(json, resultClass);
	} catch (Exception e) {
	    // Any parse failure becomes a checked DataAdapterException whose message carries both the
	    // JSON text and Gson's message.
	    throw new DataAdapterException("Invalid JSON " + json + " : " + e.getMessage());
	}

    }

    public static void main(String[] args) throws Exception {

	// Gson parses leniently here, so single-quoted names and strings are accepted.
	String json = "[{'client': 'XYZ Online','cod_amount': 0.0}]";

	// With a raw ArrayList target, each element becomes a map, so this prints the first object's
	// entries with 0.0 as a Double.
	ArrayList obj = toObject(json, ArrayList.class);
	System.out.println(obj.get(0).toString());

    }

}
