// Stand-in for ExoPlayer 2.7 (com.google.android.exoplayer2): the controller view type and its visibility callback.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlaybackControlView extends FrameLayout {
    public PlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
