/*
 * Read-only report response that groups patient details, a header, a content type, raw data, a
 * disclaimer and per-category report entries.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import in.mpower.getactive.mapp.android.events.healthCheckUp.enums.ReportCategory;

import java.util.Map;

public class TestReportResponse {
    private PatientResponse patientDetail;
    private ReportHeader header;
    private String data;
    private ReportContentType reportType;
    private DisplayMessage disclaimer;
    /**
     * Keyed by ReportCategory, so it holds at most one entry each for DOCTOR, LAB and
     * SMART_REPORT.
     */
    private Map<ReportCategory, ReportWithCategoryResp> values;


    public PatientResponse getPatientDetail() {
        return patientDetail;
    }

    public ReportHeader getHeader() {
        return header;
    }

    public ReportContentType getReportType() {
        return reportType;
    }

    public String getData() {
        return data;
    }

    public Map<ReportCategory, ReportWithCategoryResp> getValues() {
        return values;
    }

    public DisplayMessage getDisclaimer() {
        return disclaimer;
    }
}
