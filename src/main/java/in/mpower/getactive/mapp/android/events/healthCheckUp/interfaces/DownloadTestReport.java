/*
 * Callback asking its implementer to download the report described by one single-test report
 * object.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces;

import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SingleTestReport;

public interface DownloadTestReport {
    public void downloadReport(SingleTestReport singleTestReport);
}
