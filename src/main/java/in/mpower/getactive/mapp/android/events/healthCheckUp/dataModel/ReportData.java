/*
 * Pairs a checkup event response with its test report so both travel as one value; the fields are
 * package-private and set only by the constructor.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class ReportData {

    CheckUpEventResponse checkUpEventResponse;

    TestReportResponse report;

    public ReportData(CheckUpEventResponse checkUpEventResponse, TestReportResponse report) {
        this.checkUpEventResponse = checkUpEventResponse;
        this.report = report;
    }

    public CheckUpEventResponse getCheckUpEventResponse() {
        return checkUpEventResponse;
    }

    public TestReportResponse getReport() {
        return report;
    }
}
