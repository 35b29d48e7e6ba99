// Stand-in for Google Fit (play-services-fitness): one field value of a data point.
package com.google.android.gms.fitness.data;

/**
 * No setFloat here, unlike the real class, so a float value always reads 0.
 */
public final class Value {
    private final int format;
    private int intValue;
    private float floatValue;

    Value(int format) { this.format = format; }

    public int asInt() {
        if (format != Field.FORMAT_INT32) throw new IllegalStateException("Value is not in int format");
        return intValue;
    }

    public void setInt(int value) {
        if (format != Field.FORMAT_INT32) throw new IllegalStateException("Value is not in int format");
        intValue = value;
    }

    public float asFloat() {
        if (format != Field.FORMAT_FLOAT) throw new IllegalStateException("Value is not in float format");
        return floatValue;
    }
}
