// Stand-in for Firebase Realtime Database's object mapping: Java values and beans to the stored tree and back.
package com.google.firebase.database;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

final class Mapper {
    /** Keys that are 32-bit integers come first in numeric order, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = index(a), y = index(b);
        return x != null && y != null ? x.compareTo(y) : x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };
    private static final Map<Class<?>, Map<String, AccessibleObject>> GETTERS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, AccessibleObject>> SETTERS = new ConcurrentHashMap<>();

    private Mapper() {
    }

    private static Integer index(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Stored form: String, Boolean, Long, Double or a key-ordered map; null and empty maps mean no value. */
    static Object toStore(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) {
            return v;
        }
        // Characters are stored as one-letter strings here, whereas the real mapper throws a
        // DatabaseException for Character values.
        if (v instanceof Character || v instanceof Enum) {
            return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (v instanceof Number) {
            // Any other Number, such as Short, Byte or BigDecimal, is cut to a long here, dropping
            // any fraction; the real mapper accepts only int, long, float and double and throws
            // for the rest.
            return ((Number) v).longValue();
        }
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        if (v instanceof Map) {
            if ("timestamp".equals(((Map<?, ?>) v).get(".sv"))) {
                // The server-timestamp placeholder takes the device clock at write time; the real
                // database fills in the server's own time.
                return System.currentTimeMillis();
            }
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                // Non-string map keys are turned into strings here; the real mapper throws for
                // maps whose keys are not strings.
                putStored(node, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (v instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) v) {
                putStored(node, String.valueOf(i++), item);
            }
        } else {
            // An array lands in this branch, finds no properties and so stores no value, whereas
            // the real mapper throws for arrays.
            for (Map.Entry<String, AccessibleObject> p : properties(v.getClass(), GETTERS).entrySet()) {
                putStored(node, p.getKey(), access(p.getValue(), v, null));
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putStored(Map<String, Object> node, String key, Object value) {
        Object stored = toStore(value);
        if (stored != null) {
            node.put(key, stored);
        }
    }

    /** What DataSnapshot.getValue() gives: HashMap, ArrayList (for index-keyed nodes), String, Boolean, Long, Double. */
    static Object plain(Object v) {
        if (!(v instanceof Map)) {
            return v;
        }
        Map<String, Object> node = (Map<String, Object>) v;
        List<Object> list = list(node, Object.class, false);
        if (list != null) {
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : node.entrySet()) {
            map.put(e.getKey(), plain(e.getValue()));
        }
        return map;
    }

    private static List<Object> list(Map<String, Object> node, Type itemType, boolean sparse) {
        int max = -1;
        for (String key : node.keySet()) {
            Integer i = index(key);
            if (i == null || i < 0) {
                return null;
            }
            max = Math.max(max, i);
        }
        if (!sparse && max >= 2 * node.size()) {
            return null;
        }
        List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
        for (Map.Entry<String, Object> e : node.entrySet()) {
            list.set(index(e.getKey()), convert(e.getValue(), itemType));
        }
        return list;
    }

    static Object convert(Object v, Type type) {
        if (v == null) {
            return null;
        }
        Class<?> c = box(raw(type));
        if (c == Object.class) {
            return plain(v);
        }
        if (c.isInstance(v) && (v instanceof String || v instanceof Boolean)) {
            return v;
        }
        if (v instanceof Number && Number.class.isAssignableFrom(c)) {
            Number n = (Number) v;
            // A Long outside int range wraps silently when the target is Integer; the real mapper
            // throws a DatabaseException instead.
            return c == Long.class ? n.longValue() : c == Integer.class ? n.intValue() : c == Double.class
                    ? n.doubleValue() : c == Float.class ? n.floatValue() : c == Short.class ? (Object) n.shortValue()
                    : c == Byte.class ? (Object) n.byteValue() : n;
        }
        if (c.isEnum() && v instanceof String) {
            // An unknown name throws IllegalArgumentException from Enum.valueOf here; the real
            // mapper throws a DatabaseException there.
            return Enum.valueOf((Class) c, (String) v);
        }
        boolean scalar = c == String.class || c == Boolean.class || Number.class.isAssignableFrom(c) || c.isEnum();
        if (v instanceof Map && !scalar) {
            Map<String, Object> node = (Map<String, Object>) v;
            if (Map.class.isAssignableFrom(c)) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, Object> e : node.entrySet()) {
                    map.put(e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
                }
                return map;
            }
            if (!Collection.class.isAssignableFrom(c)) {
                return toBean(node, c);
            }
            // For a List target, any node whose keys are all non-negative integers becomes a list
            // padded with nulls, however sparse; the real mapper throws unless the node was dense
            // enough to read back as an array.
            List<Object> list = list(node, typeArgument(type, 0), true);
            if (list != null) {
                return list;
            }
        }
        throw new DatabaseException("Can't convert " + v.getClass().getSimpleName() + " to " + c.getName());
    }

    // Unknown properties are left out, as @IgnoreExtraProperties asks (the real client only logs them otherwise).
    private static Object toBean(Map<String, Object> node, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " needs a constructor without arguments", e);
        }
        Map<String, AccessibleObject> setters = properties(c, SETTERS);
        for (Map.Entry<String, Object> e : node.entrySet()) {
            AccessibleObject setter = setters.get(e.getKey());
            if (setter != null) {
                Type type = setter instanceof Method ? ((Method) setter).getGenericParameterTypes()[0]
                        : ((Field) setter).getGenericType();
                access(setter, bean, new Object[]{convert(e.getValue(), type)});
            }
        }
        return bean;
    }

    private static Object access(AccessibleObject member, Object bean, Object[] set) {
        try {
            if (member instanceof Method) {
                return ((Method) member).invoke(bean, set == null ? new Object[0] : set);
            }
            if (set == null) {
                return ((Field) member).get(bean);
            }
            ((Field) member).set(bean, set[0]);
            return null;
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Error in " + member + ": " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Can't access " + member, e);
        }
    }

    /**
     * Bean properties: getters (getX, boolean isX) and public fields for writing to the tree; setters and
     * fields of any access for reading from it. @Exclude on the member or the same-named field leaves it out.
     */
    private static Map<String, AccessibleObject> properties(Class<?> c, Map<Class<?>, Map<String, AccessibleObject>> cache) {
        Map<String, AccessibleObject> properties = cache.get(c);
        if (properties != null) {
            return properties;
        }
        boolean getters = cache == GETTERS;
        properties = new LinkedHashMap<>();
        for (Method m : c.getMethods()) {
            String n = m.getName();
            int params = m.getParameterTypes().length;
            String name = getters && params == 0 && m.getReturnType() != void.class
                    ? (n.startsWith("get") && n.length() > 3 ? n.substring(3)
                    : n.startsWith("is") && n.length() > 2 && m.getReturnType() == boolean.class ? n.substring(2) : null)
                    : !getters && params == 1 && n.startsWith("set") && n.length() > 3 ? n.substring(3) : null;
            if (name != null && !Modifier.isStatic(m.getModifiers()) && !m.isBridge()
                    && m.getDeclaringClass() != Object.class) {
                add(properties, c, Character.toLowerCase(name.charAt(0)) + name.substring(1), m);
            }
        }
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic()
                        && (getters ? Modifier.isPublic(mod) : !Modifier.isFinal(mod))) {
                    add(properties, c, f.getName(), f);
                }
            }
        }
        cache.put(c, properties);
        return properties;
    }

    private static void add(Map<String, AccessibleObject> properties, Class<?> c, String name, AccessibleObject member) {
        if (properties.containsKey(name) || member.isAnnotationPresent(Exclude.class)) {
            return;
        }
        String is = "is" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if ((f.getName().equals(name) || f.getName().equals(is)) && f.isAnnotationPresent(Exclude.class)) {
                    return;
                }
            }
        }
        member.setAccessible(true);
        properties.put(name, member);
    }

    private static Class<?> raw(Type type) {
        return type instanceof Class ? (Class<?>) type : type instanceof ParameterizedType
                ? raw(((ParameterizedType) type).getRawType()) : type instanceof WildcardType
                ? raw(((WildcardType) type).getUpperBounds()[0]) : Object.class;
    }

    private static Type typeArgument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    private static Class<?> box(Class<?> c) {
        return c == long.class ? Long.class : c == int.class ? Integer.class : c == double.class ? Double.class
                : c == float.class ? Float.class : c == short.class ? Short.class : c == byte.class ? Byte.class
                : c == boolean.class ? Boolean.class : c;
    }
}
