package in.mpower.getactive.mapp.android.common.utils.json;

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

import in.mpower.getactive.mapp.android.common.data.ChronoUnit;
import in.mpower.getactive.mapp.android.common.data.TimeSpan;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * An adaptation to store/retrieve beans to/from JSON. This class provides functions to convert beans
 * to/from a JSON string
 */
public abstract class JSONAdapter<V> {

    /**
     * One Gson instance is shared by every call, and Gson instances may be used from several
     * threads. Registering a serializer and a deserializer separately for the same type gives that
     * type both directions.
     */
    public final static Gson _gson = new GsonBuilder()
            .registerTypeAdapter(GenericMap.class, new GenericMap.GenericMapSerializer())
            .registerTypeAdapter(GenericMap.class, new GenericMap.GenericMapDeSerializer())
            .registerTypeAdapter(Date.class, new DateSerializer())
            .registerTypeAdapter(Date.class, new DateDeSerializer())
            .registerTypeAdapter(TimeSpan.class, new TimeSpanDeserializer()).create();

    /**
     * Convert this object to native JSON object
     *
     * @return a JSON string
     * @throws DataAdapterException
     */
    public String toJSON() throws DataAdapterException {
        // getClass() makes Gson write the runtime subclass's fields, not only the declared type's.
        return _gson.toJson(this, getClass());
    }

    /**
     * Convert a map to native JSON
     *
     * @param obj object to serialize
     * @return a JSON based string
     * @throws DataAdapterException
     */
    public static String toJSON(Map<String, Object> obj) throws DataAdapterException {
        // This body throws no DataAdapterException itself. Gson's unchecked exceptions pass
        // straight through.
        return _gson.toJson(obj);
    }

    /**
     * Convert an object to native JSON
     *
     * @param obj object to serialize
     * @return a JSON based string
     */
    public static String toJSONSafe(Object obj) {
        return _gson.toJson(obj);
    }

    /**
     * Serialize object to JSON
     *
     * @param obj object to serialize
     * @return a JSON based string
     * @throws DataAdapterException
     */
    public static String toJSON(Object obj) throws DataAdapterException {
        return _gson.toJson(obj);
    }

    /**
     * Convert an object to a string
     *
     * @param obj object to serialize into a string
     * @return JSON string representation
     */
    public static String toJSONString(Object obj) {
        return _gson.toJson(obj);
    }

    /**
     * Convert JSON string into an object
     *
     * @param <T>
     * @param jsonStr JSON string
     * @param clazz   expected Bean class
     * @return T bean object populated with JSON data
     */
    public static <T> T toObjectSafe(String jsonStr, Class<T> clazz) {
        // Returns null without calling Gson when Assert.isValid rejects the input.
        if (!Assert.isValid(jsonStr))
            return null;
        return _gson.<T>fromJson(jsonStr, clazz);
    }

    /**
     * Convert JSON string into an object
     *
     * @param <T>
     * @param jsonStr JSON string
     * @param clazz   expected Bean class
     * @return T bean object populated with JSON data
     */
    public static <T> T toObject(String jsonStr, Class<T> clazz) throws DataAdapterException {
        // No input check. Malformed JSON surfaces as Gson's unchecked JsonSyntaxException.
        return _gson.<T>fromJson(jsonStr, clazz);
    }

    /**
     * Convert JSON string into an object
     *
     * @param <T>
     * @param jsonStr JSON string
     * @param type    expected Bean class
     * @return T bean object populated with JSON data
     */
    public static <T> T toObjectSafe(String jsonStr, Type type) {

        if (!Assert.isValid(jsonStr))
            return null;
        return _gson.<T>fromJson(jsonStr, type);
    }

    /**
     * Convert JSON string into an object
     *
     * @param <T>
     * @param jsonStr JSON string
     * @param type    expected Bean class
     * @return T bean object populated with JSON data
     */
    public static <T> T toObject(String jsonStr, Type type) throws DataAdapterException {
        return _gson.<T>fromJson(jsonStr, type);
    }

    /**
     * Convert JSON string to a HashMap object
     *
     * @param jsonStr json string
     * @return HashMap object
     * @throws DataAdapterException JSON conversion exception
     */
    public static Map<String, Object> toMap(String jsonStr) throws DataAdapterException {
        try {
            // A plain Map target uses Gson's default number handling, so {"a":1} yields Double
            // 1.0, unlike GenericMap's narrowing.
            Map<String, Object> obj = _gson.fromJson(jsonStr, new TypeToken<Map<String, Object>>() {
            }.getType());
            return obj;
        } catch (Exception ex) {
            // Any failure becomes a DataAdapterException whose message repeats the whole input
            // string.
            throw new DataAdapterException("Invalid JSON " + jsonStr + " : " + ex.getMessage(), ex);
        }
    }

    /**
     * Convert to a specified JSONAdapter derived object
     *
     * @param <S>    expected JSONAdapter object
     * @param jsonStr json string
     * @param clz     Specified JSONAdapter class
     * @return J a derived JSONAdapter object
     * @throws DataAdapterException JSON conversion exception
     */
    public static <S extends JSONAdapter> S instance(String jsonStr, Class<S> clz) throws DataAdapterException {
        try {
            return _gson.fromJson(jsonStr, clz);
        } catch (Exception ex) {
            throw new DataAdapterException("Invalid JSON " + jsonStr + " : " + ex.getMessage(), ex);
        }
    }

    /**
     * Checks whether this object holds valid data
     *
     * @return true for success
     */
    public abstract boolean isValid();

    /**
     * Merge from another object.
     *
     * @param to data to merge from
     */
    public boolean merge(V to) {
        // The default does no merge and reports false. Subclasses that support merging override
        // it.
        return false;
    }

    public static void main(String[] args) throws Exception {
        String str = "[{'client': 'XYZ Online','cod_amount': 0.0}]";
        ArrayList list = toObject(str, ArrayList.class);
        System.out.println(list.get(0).toString());
    }

    private static class DateSerializer implements JsonSerializer<Date> {
        @Override
        public JsonElement serialize(Date src, Type type, JsonSerializationContext jsc) {
            // Dates are written as epoch milliseconds, e.g. a Date with getTime() 1500 becomes the
            // number 1500.
            return src == null ? null : new JsonPrimitive(src.getTime());
        }
    }

    private static class DateDeSerializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            // Reads the value with getAsLong, so the input must be a number or a numeric string of
            // milliseconds.
            return je == null ? null : new Date(je.getAsLong());
        }
    }

    private static class TimeSpanDeserializer implements JsonDeserializer<TimeSpan> {

        @Override
        public TimeSpan deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            // A primitive is handed to TimeSpan.from as text. An object must carry "chronoUnit",
            // naming a ChronoUnit constant, and a numeric "time".
            if (je == null)
                return null;
            else if (je.isJsonPrimitive())
                return TimeSpan.from(je.getAsString());
            else
                return TimeSpan.from(ChronoUnit.valueOf(je.getAsJsonObject().get("chronoUnit").getAsString()),
                        je.getAsJsonObject().get("time").getAsLong());
        }

    }


}
