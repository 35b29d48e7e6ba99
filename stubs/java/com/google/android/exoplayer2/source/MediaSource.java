// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): a source the player prepares.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
