// Stand-in for Google Fit (play-services-fitness): the task-based answer to a history read.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;

import java.util.List;

public final class DataReadResponse {
    private final DataReadResult result;

    public DataReadResponse(DataReadResult result) { this.result = result; }

    public List<Bucket> getBuckets() { return result.getBuckets(); }

    public List<DataSet> getDataSets() { return result.getDataSets(); }
}
