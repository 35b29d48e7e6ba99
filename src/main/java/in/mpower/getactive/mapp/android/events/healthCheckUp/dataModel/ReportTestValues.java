/*
 * One test in a report, with its code, name, description and list of parameter results; everything
 * is set in the constructor and exposed through getters only.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import java.util.List;

public class ReportTestValues {

    private String code;
    private String name;
    private String desc;
    private List<ReportParamResult> paramValues;

    /**
     * The list is stored as passed, not copied, so later changes by the caller show through
     * getParamValues.
     */
    public ReportTestValues(String code, String name, String desc, List<ReportParamResult> paramValues) {
        this.code = code;
        this.name = name;
        this.desc = desc;
        this.paramValues = paramValues;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public List<ReportParamResult> getParamValues() {
        return paramValues;
    }
}
