/*
 * Pairs a chart LineData with a plain int array of the per-point colors, so that one LiveData
 * value carries both.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.viewmodel;

import com.github.mikephil.charting.data.LineData;

public class GraphData {
    LineData lineData;
    int[] colors;

    public GraphData(LineData lineData, int[] colors) {
        this.lineData = lineData;
        this.colors = colors;
    }

    public LineData getLineData() {
        return lineData;
    }

    public int[] getColors() {
        return colors;
    }
}
