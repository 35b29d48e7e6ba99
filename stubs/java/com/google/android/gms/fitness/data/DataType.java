// Stand-in for Google Fit (play-services-fitness): data types by name and fields.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
    public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("com.google.step_count.cumulative", Field.FIELD_STEPS);
    public static final DataType TYPE_ACTIVITY_SEGMENT = new DataType("com.google.activity.segment", new Field("activity", Field.FORMAT_INT32));
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", new Field("calories", Field.FORMAT_FLOAT));
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);
    /** Step and distance deltas aggregate into the same types. */
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;
    public static final DataType AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA;

    private final String name;
    private final List<Field> fields;

    DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public String getName() { return name; }

    public List<Field> getFields() { return fields; }

    @Override public boolean equals(Object o) { return o instanceof DataType && name.equals(((DataType) o).name) && fields.equals(((DataType) o).fields); }

    @Override public int hashCode() { return name.hashCode(); }

    @Override public String toString() { return "DataType{" + name + fields + "}"; }
}
