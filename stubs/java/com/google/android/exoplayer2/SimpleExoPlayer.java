// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): a player without renderers; it keeps the prepared source, the play flag and the position it is sought to.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public class SimpleExoPlayer {
    private MediaSource source;
    private boolean playWhenReady;
    private long position;

    SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        source = mediaSource;
        position = 0;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, positionMs);
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getContentPosition() {
        return position;
    }

    public void release() {
        source = null;
        playWhenReady = false;
    }
}
