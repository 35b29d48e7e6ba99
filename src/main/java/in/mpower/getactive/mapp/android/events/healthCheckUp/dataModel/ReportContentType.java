/*
 * Two formats that a report's content can take: PDF or JSON.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public enum ReportContentType {

    PDF,
    JSON
}
