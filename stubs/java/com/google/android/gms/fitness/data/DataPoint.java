// Stand-in for Google Fit (play-services-fitness): one reading from a data source, with a value per field of its type.
package com.google.android.gms.fitness.data;

import java.util.HashMap;
import java.util.Map;

public final class DataPoint {
    private final DataSource originalDataSource;
    private final Map<Field, Value> values = new HashMap<>();

    DataPoint(DataSource originalDataSource) { this.originalDataSource = originalDataSource; }

    public DataType getDataType() { return originalDataSource.getDataType(); }

    public DataSource getOriginalDataSource() { return originalDataSource; }

    public Value getValue(Field field) {
        if (!getDataType().getFields().contains(field)) throw new IllegalArgumentException(field + " not a field of " + getDataType());
        Value v = values.get(field);
        if (v == null) values.put(field, v = new Value(field.getFormat()));
        return v;
    }
}
