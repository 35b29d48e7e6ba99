// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): the track selection factory type.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
