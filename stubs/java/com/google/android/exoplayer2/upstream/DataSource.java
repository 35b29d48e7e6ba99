// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): the data source factory type.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
