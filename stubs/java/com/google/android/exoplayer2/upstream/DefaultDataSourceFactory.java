// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): the data source factory handed to the media source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
