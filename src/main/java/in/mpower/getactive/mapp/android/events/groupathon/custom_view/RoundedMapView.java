/*
 * Clips the map's drawing to a rounded rectangle set up in onLayout. The canvas is saved before
 * the children draw and restored afterwards, so the clip does not affect later drawing.
 */
package in.mpower.getactive.mapp.android.events.groupathon.custom_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.google.android.gms.maps.MapView;

public class RoundedMapView extends MapView {
    
    final RectF rect = new RectF();

    public RoundedMapView(Context context) {
        this(context, null);
    }

    public RoundedMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The clip rectangle reaches 100 px past each side, so the bottom curves begin outside the
        // visible width.
        rect.set(-100, 0, r - l + 100, b - t);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final Path clipPath = new Path();
        int count = canvas.save();

        float r = getHeight();
        // Each corner takes an x radius and a y radius: the bottom corners get the full height
        // across and height/1.35 down.
        float l = r/1.35f;
        // Only the bottom corners are rounded
        float []radius = new float[]{0,0,0,0,r,l,r,l};
        clipPath.addRoundRect(rect,radius, Path.Direction.CW);
        
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
