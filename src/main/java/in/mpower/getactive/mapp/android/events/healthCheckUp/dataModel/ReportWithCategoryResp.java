/*
 * Groups a category's description with the single-test reports filed under it; both fields are
 * read-only and may be null.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import java.util.List;

public class ReportWithCategoryResp {

    private ReportCategoryData categoryData;

    private List<SingleTestReport> reports;

    public ReportCategoryData getCategoryData() {
        return categoryData;
    }

    public List<SingleTestReport> getReports() {
        return reports;
    }
}
