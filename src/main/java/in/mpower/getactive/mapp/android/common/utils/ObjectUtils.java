/*
 * Reflection helpers that copy or compare same-named fields between two objects, which may be of
 * different classes. Only fields declared directly on each runtime class are seen; inherited
 * fields are not. Fields are made accessible before they are read or written. With mapEnums set,
 * an enum field and a String field of the same name are paired, converting through the enum's text
 * and Enum.valueOf.
 */
package in.mpower.getactive.mapp.android.common.utils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Utilities to deal with java pojo objects
 */
public final class ObjectUtils {

    /**
     * Returns false if either object is null, if either class lacks the field, or if the set
     * fails, for example on a type mismatch. Returns true both when the value is copied and when
     * it is skipped. For example, with ignoreValue 0 and a source Integer of 0, the target keeps
     * its old value.
     */
    public static boolean applyField(final Object object1, final Object object2, final String fieldName , final Object ignoreValue) {
        if (object1 == null || object2 == null) {
            return false;
        }

        try {
            final Field field1 = object1.getClass().getDeclaredField(fieldName);
            final Field field2 = object2.getClass().getDeclaredField(fieldName);

            field1.setAccessible(true);
            field2.setAccessible(true);

            final Object value = field1.get(object1);
            if (value == null || value.equals(ignoreValue)) { // if value is null or specified ignore value, do not apply it
                return true;
            }

            field2.set(object2, value);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Copy common fields from src object to target object
     *
     * Note : This is a best attempt method, in which case if no
     *        common fields are defined, no fields are copied
     */
    public static void copyFields(final Object src, final Object dst, boolean mapEnums) {
        // Returns early if either class declares no fields, so nothing is copied.
        final Field[] srcFields = src.getClass().getDeclaredFields();
        final Field[] dstFields = dst.getClass().getDeclaredFields();

        if (srcFields == null || srcFields.length == 0 || dstFields == null || dstFields.length == 0) {
            return;
        }

        // Indexes the target's fields by name, so each source field needs one map lookup.
        final Map<String, Field> dstFieldMap = new HashMap<>();
        for (Field field : dstFields) {
            dstFieldMap.put(field.getName(), field);
        }

        for (Field field : srcFields) {
            if (!dstFieldMap.containsKey(field.getName())) {
                continue;
            }

            final Field dstField = dstFieldMap.get(field.getName());

            dstField.setAccessible(true);
            field.setAccessible(true);

            try {
                // Types must be exactly equal: int and Integer do not match. Same-named fields
                // whose types neither match nor form an enum/String pair are skipped silently.
                if ( dstField.getType().equals(field.getType())) {
                    dstField.set(dst, field.get(src));
                } else if (mapEnums && dstField.getType().equals(String.class) && field.getType().isEnum()) {
                    // enum to String
                    Object fieldValue = field.get(src);

                    if (fieldValue != null) {
                        // Uses toString(), whereas isEqualByCommonFields compares using name().
                        fieldValue = fieldValue.toString();
                    }
                    dstField.set(dst, fieldValue);
                } else if (mapEnums && field.getType().equals(String.class) && dstField.getType().isEnum()) {
                    final Enum fieldValue;
                    final String stringValue = (String) field.get(src);

                    if (stringValue != null) {
                        // Enum.valueOf throws IllegalArgumentException if the text is not exactly
                        // a constant name, and that exception is not caught here. A null string
                        // leaves the target field unchanged.
                        fieldValue = Enum.valueOf((Class) dstField.getType(), stringValue);
                        dstField.set(dst, fieldValue);
                    }
                }
            } catch (IllegalAccessException e) {
                // Access failures are rethrown unchecked, which stops the copy partway with
                // earlier fields already written.
                throw new IllegalArgumentException("Cannot apply reflection, " + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns true when either class declares no fields. Otherwise it walks the target's fields
     * and returns false at the first common field whose values differ. Same-named fields with
     * unrelated types are not compared.
     */
    public static boolean isEqualByCommonFields(final Object src, final Object dst, boolean mapEnums) {
        final Field[] srcFields = src.getClass().getDeclaredFields();
        final Field[] dstFields = dst.getClass().getDeclaredFields();

        final boolean srcInvalid = srcFields == null || srcFields.length == 0;
        final boolean dstInvalid = dstFields == null || dstFields.length == 0;

        if (srcInvalid || dstInvalid) {
            return true;
        }

        final Map<String, Field> srcFieldMap = new HashMap<>();
        for (Field field : srcFields) {
            srcFieldMap.put(field.getName(), field);
        }

        for (Field dstField : dstFields) {
            if (!srcFieldMap.containsKey(dstField.getName())) {
                continue;
            }

            final Field srcField = srcFieldMap.get(dstField.getName());

            srcField.setAccessible(true);
            dstField.setAccessible(true);

            Object srcValue;
            Object dstValue;

            try {
                srcValue = srcField.get(src);
                dstValue = dstField.get(dst);

                if (srcField.getType().equals(dstField.getType())) {
                    // Both null, or the same instance, counts as equal. Exactly one null counts as
                    // unequal. Otherwise equals() decides.
                    if (srcValue != dstValue) {
                        if (srcValue == null || dstValue == null) {
                            return false;
                        }
                        else if (!srcValue.equals(dstValue)) {
                            return false;
                        }
                    }
                } else if (mapEnums && dstField.getType().equals(String.class) && srcField.getType().isEnum()) {
                    // notice that fields are compared crossly.
                    if (srcValue != dstValue) {
                        if (srcValue == null || dstValue == null) {
                            return false;
                        }
                        else if (!((Enum) srcValue).name().equals(dstValue.toString())) {
                            return false;
                        }
                    }
                } else if (mapEnums && srcField.getType().equals(String.class) && dstField.getType().isEnum()){
                    // notice that fields are compared crossly.
                    if (srcValue != dstValue) {
                        if (srcValue == null || dstValue == null) {
                            return false;
                        }
                        else if (!((Enum) dstValue).name().equals(srcValue.toString())) {
                            return false;
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot apply reflection, " + e.getMessage(), e);
            }
        }

        return true;
    }
}
