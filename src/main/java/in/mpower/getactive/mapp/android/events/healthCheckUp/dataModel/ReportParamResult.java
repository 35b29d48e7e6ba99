/*
 * One parameter result: name, numeric value, unit, and low and high Doubles. All are boxed, so any
 * may be null and must be checked before unboxing.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class ReportParamResult {

    private String param;
    private Double value;
    private String unit;
    private Double low;
    private Double high;

    public Double getValue() {
        return value;
    }

    public Double getLow() {
        return low;
    }

    public Double getHigh() {
        return high;
    }

    public String getParam() {
        return param;
    }

    public String getUnit() {
        return unit;
    }
}
