package in.mpower.getactive.mapp.android.common.views.curveanimatedprogress;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The run-riot progress ring: a FitChart over 0 to 100 (per cent of the run done).
 */
public class FitChartRunriot extends FitChart {

    public FitChartRunriot(Context context) {
        super(context);
    }

    public FitChartRunriot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
