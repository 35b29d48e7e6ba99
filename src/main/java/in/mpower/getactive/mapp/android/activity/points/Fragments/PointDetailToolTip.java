/*
 * A ConstraintLayout that fills itself from point_tooltip_layout; all three constructors, used
 * from code or from XML with or without a style, end in initView.
 */
package in.mpower.getactive.mapp.android.activity.points.Fragments;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import in.mpower.getactive.mapp.android.activity.R;

public class PointDetailToolTip extends ConstraintLayout {

    public PointDetailToolTip(Context context) {
        super(context);
        initView();
    }

    public PointDetailToolTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PointDetailToolTip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * With attachToRoot true, the inflated views become direct children of this layout.
     */
    void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.point_tooltip_layout, this,true);
    }


}
