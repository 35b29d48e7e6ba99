// Stand-in for Google Fit (play-services-fitness): a data source lookup by data types and source types.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;

import java.util.Arrays;
import java.util.List;

public final class DataSourcesRequest {
    private final DataType[] dataTypes;
    private final int[] dataSourceTypes;

    private DataSourcesRequest(DataType[] dataTypes, int[] dataSourceTypes) {
        this.dataTypes = dataTypes;
        this.dataSourceTypes = dataSourceTypes;
    }

    public List<DataType> getDataTypes() { return Arrays.asList(dataTypes); }

    public int[] getDataSourceTypes() { return dataSourceTypes.clone(); }

    public static final class Builder {
        private DataType[] dataTypes = new DataType[0];
        private int[] dataSourceTypes = {0, 1};

        public Builder setDataTypes(DataType... dataTypes) { this.dataTypes = dataTypes.clone(); return this; }

        public Builder setDataSourceTypes(int... dataSourceTypes) { this.dataSourceTypes = dataSourceTypes.clone(); return this; }

        public DataSourcesRequest build() {
            if (dataTypes.length == 0) throw new IllegalStateException("Must add at least one data type");
            return new DataSourcesRequest(dataTypes, dataSourceTypes);
        }
    }
}
