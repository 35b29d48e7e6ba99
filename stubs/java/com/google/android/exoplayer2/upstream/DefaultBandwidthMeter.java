// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): the bandwidth meter shared by selector and data source.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
