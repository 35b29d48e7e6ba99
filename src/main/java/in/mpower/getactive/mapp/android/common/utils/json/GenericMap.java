/*
 * Holds a string-keyed JSON object as a Map by delegating every Map call to a backing map, and
 * adds typed getters that return null for missing keys and otherwise cast the stored value. The
 * nested deserializer builds an instance from a JsonObject, picking Boolean, String, Integer, Long
 * or Double for primitive values. The nested serializer writes the entries back as a flat
 * JsonObject. JSONAdapter's shared Gson registers both for this type.
 */
package in.mpower.getactive.mapp.android.common.utils.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bean this for holding a JSON object / HashMap
 *
 */
public class GenericMap extends JSONAdapter implements Map<String, Object> {

    private Map<String, Object> _map = new HashMap<String, Object>();

    public GenericMap() {
        _map = new HashMap<>();
    }

    /**
     * Keeps the given map itself as the backing store, so changes made through either reference
     * show in both.
     */
    public GenericMap(Map<String, Object> map) {
        _map = map;
    }

    protected Map<String, Object> getMap() {
        return _map;
    }

    /**
     * Serializes the backing map rather than this wrapper, using JSONAdapter's shared Gson.
     */
    public String toJSON() throws DataAdapterException {
        return toJSON(_map);
    }

    public void clear() {
        _map.clear();
    }


    @Override
    public boolean containsKey(Object key) {
        return _map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return _map.containsValue(value);
    }


    @Override
    public Set<Entry<String, Object>> entrySet() {
        return _map.entrySet();
    }


    @Override
    public Object get(Object key) {
        return _map.get(key);
    }


    @Override
    public boolean isEmpty() {
        return _map.isEmpty();
    }


    @Override
    public Set<String> keySet() {
        return _map.keySet();
    }


    public Object put(String key, Object value) {
        return _map.put(key, value);
    }


    @Override
    public void putAll(Map<? extends String, ? extends Object> t) {
        _map.putAll(t);
    }


    @Override
    public Object remove(Object key) {
        return _map.remove(key);
    }


    @Override
    public int size() {
        return _map.size();
    }


    public Collection<Object> values() {
        return _map.values();
    }


    /**
     * Null only for an absent key; a stored Double 3.9 gives 3, a null value throws
     * NullPointerException and a non-Number throws ClassCastException.
     */
    public Long getLong(Object key) {
        if (!_map.containsKey(key))
            return null;
        return ((Number) _map.get(key)).longValue();
    }


    public Integer getInt(Object key) {
        if (!_map.containsKey(key))
            return null;
        return ((Number) _map.get(key)).intValue();
    }


    /**
     * A present value that is not a String throws ClassCastException instead of being converted.
     */
    public String getString(Object key) {
        if (!_map.containsKey(key))
            return null;
        return (String) _map.get(key);
    }


    public Boolean getBoolean(Object key) {
        if (!_map.containsKey(key))
            return null;
        return (Boolean) _map.get(key);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public static class GenericMapDeSerializer implements JsonDeserializer<GenericMap> {

        @Override
        public GenericMap deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) throws JsonParseException {
            GenericMap map = new GenericMap();
            JsonObject jo = je.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : jo.entrySet()) {
                String key = e.getKey();
                JsonElement val = e.getValue();
                // Nested objects, arrays and JSON null fall to the else branch and are handed to
                // Gson's handling for Object.
                if (val.isJsonPrimitive()) {
                    JsonPrimitive prim = val.getAsJsonPrimitive();
                    if (prim.isBoolean()) {
                        map.put(key, prim.getAsBoolean());
                    } else if (prim.isString()) {
                        map.put(key, prim.getAsString());
                    } else if (prim.isNumber()) {
                        // Narrows numbers: 12 becomes Integer, 3000000000 fails intValueExact and
                        // becomes Long, and 2.5 fails toBigIntegerExact and becomes Double; 2.0
                        // has a zero fraction, so it becomes Integer 2.
                        BigDecimal bigNumber = prim.getAsBigDecimal();
                        try {
                            bigNumber.toBigIntegerExact();
                            try {
                                map.put(key, bigNumber.intValueExact());
                            } catch (ArithmeticException ex) {
                                // If this also throws for integers beyond long range, the outer
                                // catch stores the value as a Double.
                                map.put(key, bigNumber.longValueExact());
                            }
                        } catch (ArithmeticException ex) {
                            map.put(key, bigNumber.doubleValue());
                        }
                    }
                } else {
                    map.put(e.getKey(), jdc.deserialize(e.getValue(), Object.class));
                }
            }
            return map;
        }

    }

    public static class GenericMapSerializer implements JsonSerializer<GenericMap> {

        @Override
        public JsonElement serialize(GenericMap src, Type type, JsonSerializationContext context) {
            JsonObject jo = new JsonObject();
            for (Map.Entry<String, Object> e : src.entrySet()) {
                String key = e.getKey();
                Object val = e.getValue();
                // Boolean, String, Integer, Byte, Long, Float and Double values stay JSON
                // primitives, and null is written as an explicit JSON null. Any other value, such
                // as a Short 5 or a nested map, is written as its toString text, so it becomes the
                // string "5".
                if (val instanceof Boolean)
                    jo.addProperty(key, ((Boolean) val));
                else if (val instanceof String)
                    jo.addProperty(key, ((String) val));
                else if (val instanceof Integer || val instanceof Byte)
                    jo.addProperty(key, ((Number) val));
                else if (val instanceof Long)
                    jo.addProperty(key, ((Long) val));
                else if (val instanceof Float || val instanceof Double)
                    jo.addProperty(key, ((Number) val));
                else if (val == null)
                    jo.add(key, JsonNull.INSTANCE);
                else
                    jo.addProperty(key, val.toString()); //use toString for non-primitives!
            }
            return jo;
        }

    }


}
