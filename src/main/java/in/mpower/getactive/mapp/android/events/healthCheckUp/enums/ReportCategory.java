/*
 * Categories a report can fall under. TestReportResponse uses them as map keys.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.enums;

public enum ReportCategory {
    DOCTOR,
    LAB,
    SMART_REPORT
}
