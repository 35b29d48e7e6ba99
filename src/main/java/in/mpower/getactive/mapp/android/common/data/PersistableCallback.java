/*
 * Names a callback by class and id so it can be stored as JSON and invoked later. A target method
 * is one declared in the class and annotated with Callback whose id matches, ignoring case.
 * validate checks that such a method exists for given parameter types, and apply finds it from the
 * runtime classes of its arguments and invokes it. After fromJSON, the Class object is looked up
 * again from the stored class name.
 */
package in.mpower.getactive.mapp.android.common.data;

import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PersistableCallback {

    /**
     * Marked transient; fromJSON and init restore it from callbackClassName with Class.forName,
     * and getMatchingMethod needs it set.
     */
    private transient Class callbackClass = null;

    private String callbackClassName = null;

    private String callbackID = null;

    /**
     * callbackClass must be non-null, since its name is read here.
     */
    public PersistableCallback(Class callbackClass, String callbackID) {
        this.callbackClass = callbackClass;
        callbackClassName = callbackClass.getName();
        this.callbackID = callbackID;
    }

    public String toJSON() {
        try {
            return JSONAdapter.toJSON(this);
        } catch (DataAdapterException dae) {
            throw new RuntimeException("Cannot serialize PersistableCallback", dae);
        }
    }

    /**
     * Returns null for null input, and also logs and returns null when parsing fails or the named
     * class cannot be loaded.
     */
    public static PersistableCallback fromJSON(String cbStr) {
        if (cbStr == null)
            return null;

        try {
            PersistableCallback pCallback = JSONAdapter.toObject(cbStr, PersistableCallback.class);
            pCallback.resolveClass();
            return pCallback;
        } catch (DataAdapterException dae) {
            GALogger.severe(PersistableCallback.class.getSimpleName(), "Failed to deserialize PersistableCallback", dae);
        } catch (ClassNotFoundException cnfe) {
            GALogger.severe(PersistableCallback.class.getSimpleName(), "PersistableCallback class not fund ", cnfe);
        }

        return null;
    }

    public PersistableCallback init() throws ClassNotFoundException {
        resolveClass();
        return this;
    }

    private void resolveClass() throws ClassNotFoundException {
        callbackClass = Class.forName(callbackClassName);
    }

    public boolean validate(Class ...paramClazz) {
        return getMatchingMethod(paramClazz) != null;
    }

    /**
     * Only declared methods of callbackClass are searched, not inherited ones. The loop stops at
     * the first annotated method with the wanted id. Types must be equal exactly: a String argument does not
     * match an Object parameter. No arguments match only a parameterless method.
     */
    private Method getMatchingMethod(Class ...paramClazz) {

        Method matchingMethod = null;
        Method[] methods = callbackClass.getDeclaredMethods();

        if (methods ==  null || methods.length == 0) {
            return null;
        }

        for (int i = 0; i < methods.length; i++) {
            if (methods[i].isAnnotationPresent(Callback.class)) {
                if (!callbackID.equalsIgnoreCase(methods[i].getAnnotation(Callback.class).id())) {
                    continue;
                }
                Class[] parameterTypes = methods[i].getParameterTypes();
                if (!hasParameterTypes(paramClazz)) {
                    if (!hasParameterTypes(parameterTypes)) {
                        matchingMethod = methods[i];
                    }
                } else {
                    if (!hasParameterTypes(parameterTypes) || parameterTypes.length != paramClazz.length) {
                        matchingMethod = null;
                    } else {
                        boolean doesNotMatch = false;
                        for (int j = 0; j < parameterTypes.length; j++) {
                            if (!parameterTypes[j].equals(paramClazz[j])) {
                                doesNotMatch = true;
                                break;
                            }
                        }
                        if (!doesNotMatch) {
                            matchingMethod = methods[i];
                        }
                    }
                }
                // Exits after the first annotated method whose id matches, whether or not its
                // parameters fit, so a later method with the same id is never tried and the result
                // may be null.
                break;
            }
        }

        return matchingMethod;
    }

    private boolean hasParameterTypes(Class[] parameterTypes) {
        return parameterTypes != null && parameterTypes.length > 0;
    }

    public void apply(Object ...params) throws IllegalAccessException, InstantiationException,
            InvocationTargetException {

        // Calling apply with no arguments passes an empty array, which matches only a
        // parameterless method.
        Method method = getMatchingMethod(objToClass(params));
        if (method == null) {
            GALogger.info("PersistenceCallback", "Matching method not found");
            return;
        }

        if (Modifier.isPrivate(method.getModifiers())) {
            method.setAccessible(true);
        }

        // Static methods are invoked without a receiver; otherwise a fresh instance is made on
        // every call through the class's no-argument constructor.
        Object object = (Modifier.isStatic(method.getModifiers()) ? null : callbackClass.newInstance());
        method.invoke(object, params);
    }

    /**
     * Uses each argument's runtime class, so every argument must be non-null; an Integer argument
     * yields Integer.class and so matches an Integer parameter but not an int one.
     */
    private Class[] objToClass(Object[] params) {
        if (params == null) {
            return null;
        }

        Class[] clazzes = new Class[params.length];
        for (int i = 0; i < params.length; i++)
            clazzes[i] = params[i].getClass();

        return clazzes;
    }

    /**
     * Kept at runtime so isAnnotationPresent and getAnnotation can see it on methods.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Callback {
        String id();
    }
}
