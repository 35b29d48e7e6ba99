/*
 * Shows a list of test reports in a RecyclerView, one row per report with its name and a download
 * area. Rows are inflated from one layout, and tapping a row's download area hands that row's
 * report to the DownloadTestReport callback given at construction. The adapter keeps the list it
 * was given by reference, so the item count follows whatever that list holds when the RecyclerView
 * asks.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SingleTestReport;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.DownloadTestReport;

import java.util.List;

public class ReportListAdapter extends RecyclerView.Adapter<ReportListAdapter.ReportListItemViewHolder> {

    private List<SingleTestReport> reports;
    private DownloadTestReport downloadTestReport;

    public ReportListAdapter(List<SingleTestReport> singleTestReports, DownloadTestReport downloadTestReport) {
        this.reports = singleTestReports;
        this.downloadTestReport = downloadTestReport;
    }

    @NonNull
    @Override
    public ReportListItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ReportListItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.test_result_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ReportListItemViewHolder reportListItemViewHolder, int i) {
        // Each bind sets a new click listener that captures this position's report, so a recycled
        // row never downloads the report it showed before.
        SingleTestReport report = reports.get(i);
        reportListItemViewHolder.testName.setText(report.getName());
        reportListItemViewHolder.downloadButton.setOnClickListener(v ->
            downloadTestReport.downloadReport(report)
        );
    }

    @Override
    public int getItemCount() {
        return reports.size();
    }

    /**
     * Looks up the name text and the download container once per inflated row, so binding only has
     * to set text and a listener.
     */
    static class ReportListItemViewHolder extends RecyclerView.ViewHolder {
        TextView testName;
        ConstraintLayout downloadButton;

        public ReportListItemViewHolder(@NonNull View itemView) {
            super(itemView);
            testName = itemView.findViewById(R.id.test_name_tv);
            downloadButton = itemView.findViewById(R.id.download_container);
        }
    }
}
