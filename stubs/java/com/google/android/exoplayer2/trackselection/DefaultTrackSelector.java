// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): the selector handed to the player factory.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
