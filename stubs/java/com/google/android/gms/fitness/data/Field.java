// Stand-in for Google Fit (play-services-fitness): a data field with its value format.
package com.google.android.gms.fitness.data;

/**
 * Only steps and distance exist here, and there is no getName as on the real class.
 */
public final class Field {
    public static final int FORMAT_INT32 = 1;
    public static final int FORMAT_FLOAT = 2;
    public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
    public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);

    private final String name;
    private final int format;

    Field(String name, int format) { this.name = name; this.format = format; }

    public int getFormat() { return format; }

    @Override public boolean equals(Object o) { return o instanceof Field && name.equals(((Field) o).name) && format == ((Field) o).format; }

    @Override public int hashCode() { return name.hashCode(); }

    @Override public String toString() { return name + "(" + (format == FORMAT_INT32 ? "i" : "f") + ")"; }
}
