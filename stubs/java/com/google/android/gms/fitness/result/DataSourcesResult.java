// Stand-in for Google Fit (play-services-fitness): the data sources a lookup found.
package com.google.android.gms.fitness.result;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSource;

import java.util.List;

/**
 * No per-type getDataSources(DataType) here, unlike the real result.
 */
public final class DataSourcesResult implements Result {
    private final List<DataSource> dataSources;
    private final Status status;

    public DataSourcesResult(List<DataSource> dataSources, Status status) {
        this.dataSources = dataSources;
        this.status = status;
    }

    public List<DataSource> getDataSources() { return dataSources; }

    @Override public Status getStatus() { return status; }
}
