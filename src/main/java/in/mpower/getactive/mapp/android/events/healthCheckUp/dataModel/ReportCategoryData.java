/*
 * Read-only description of a report category: its ReportCategory value, name, icon string and an
 * int seq that is zero when never set.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.ReportCategory;

public class ReportCategoryData {

    private ReportCategory category;
    private String name;
    private String icon;
    private int seq;

    public ReportCategory getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public int getSeq() {
        return seq;
    }
}
