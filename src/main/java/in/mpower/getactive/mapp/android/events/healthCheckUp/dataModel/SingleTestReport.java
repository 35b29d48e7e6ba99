/*
 * Read-only holder for one test report: its id, name and a data string, each exposed only through
 * a getter.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class SingleTestReport {

    /**
     * Report Metadata
     */
    private Long reportId;
    private String name;
    private String data;

    public Long getReportId() {
        return reportId;
    }

    public String getData() {
        return data;
    }

    public String getName() {
        return name;
    }
}
