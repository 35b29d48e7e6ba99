// Stand-in for Google Fit (play-services-fitness): a recording subscription for a data type.
package com.google.android.gms.fitness.data;

public final class Subscription {
    private final DataType dataType;

    public Subscription(DataType dataType) { this.dataType = dataType; }

    public DataType getDataType() { return dataType; }

    @Override public String toString() { return "Subscription{" + dataType.getName() + "}"; }
}
