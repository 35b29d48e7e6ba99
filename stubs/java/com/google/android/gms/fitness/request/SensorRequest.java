// Stand-in for Google Fit (play-services-fitness): a live sensor registration: source, type and sampling rate.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest {
    private final DataSource dataSource;
    private final DataType dataType;
    private final long samplingRateMicros;

    private SensorRequest(Builder b) {
        dataSource = b.dataSource;
        dataType = b.dataType;
        samplingRateMicros = b.samplingRateMicros;
    }

    public static final class Builder {
        private DataSource dataSource;
        private DataType dataType;
        private long samplingRateMicros = -1;

        public Builder setDataSource(DataSource dataSource) { this.dataSource = dataSource; return this; }

        public Builder setDataType(DataType dataType) { this.dataType = dataType; return this; }

        public Builder setSamplingRate(long interval, TimeUnit unit) { samplingRateMicros = unit.toMicros(interval); return this; }

        public SensorRequest build() {
            // Unlike the real builder, a data type that differs from the data source's own type is
            // not rejected here.
            if (dataSource == null && dataType == null) throw new IllegalStateException("Must call setDataSource() or setDataType()");
            return new SensorRequest(this);
        }
    }
}
