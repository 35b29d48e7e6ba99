/*
 * Read-only description of one test: id, code, name, info, procedure, parameter list, a chargeable
 * flag and an amount.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import java.util.List;

public class TestProfileDetail {
    /**
     * Starts at 0, so getAmount returns 0.0 rather than null unless a value is assigned.
     */
    private Float amount = (float) 0;
    private boolean chargeable;
    private String code;
    private String info;
    private String name;
    private List<String> params;
    private String procedure;
    private Integer testId;

    public Integer getTestId() {
        return testId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }

    public String getProcedure() {
        return procedure;
    }

    public boolean isChargeable() {
        return chargeable;
    }

    public Float getAmount() {
        return amount;
    }

    public List<String> getParams() {
        return params;
    }
}
