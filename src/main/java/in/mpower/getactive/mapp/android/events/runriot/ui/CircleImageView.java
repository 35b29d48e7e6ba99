package in.mpower.getactive.mapp.android.events.runriot.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round avatar image; the same circle clipping as the common CircleImageView.
 */
public class CircleImageView extends in.mpower.getactive.mapp.android.common.views.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
