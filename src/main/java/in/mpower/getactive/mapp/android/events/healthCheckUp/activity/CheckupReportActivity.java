/*
 * Displays a finished check-up's report. The CheckUpEventResponse JSON from the intent goes to
 * CheckupReportViewModel, whose LiveData drive the patient name, booking date, warning text,
 * loading dialog, feedback button and the list of report categories. Categories arrive as a map
 * whose values are sorted by seq and shown through ReportCategoryAdapter, which calls
 * downloadReport for a single test. Downloading decodes the Base64 PDF into a public
 * external-storage folder and offers it in an app chooser. If write permission is missing, the
 * report is parked in downloadedReport and saved once the permission result comes back.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.activity;

import android.Manifest;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.FeedbackDialog;
import in.mpower.getactive.mapp.android.events.healthCheckUp.FeedbackViewModel;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.ReportCategoryAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.CheckUpEventResponse;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.FeedbackData;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.ReportWithCategoryResp;
import in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel.SingleTestReport;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.DownloadTestReport;
import in.mpower.getactive.mapp.android.events.healthCheckUp.viewmodel.CheckupReportViewModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CheckupReportActivity extends AppCompatActivity implements DownloadTestReport {
    private RecyclerView resultRv;
    private TextView nameTv, bookingDateTv,warningText;
    private ConstraintLayout feedbackButton;
    CheckupReportViewModel viewModel;
    private android.support.v7.app.AlertDialog feedbackDialog;
    private AlertDialog loadingDialog;
    /**
     * Request code matched in onRequestPermissionsResult for the storage write permission.
     */
    static final int storagePermissionId = 1001;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.health_checkup_report_layout);
        initialiseView();
        initialiseViewModel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, because saveOpenPdf requests exactly one
        // permission. A denial does nothing further.
        if (requestCode == storagePermissionId && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            // downloadedReport is the report that saveOpenPdf stored before asking for permission.
            saveOpenPdf(downloadedReport);
        }
    }

    void initialiseView() {
        loadingDialog = CommonUtil.getBarLoaderLayoutDialog(this, "");
        nameTv = findViewById(R.id.patient_name_tv);
        bookingDateTv = findViewById(R.id.booking_date_tv);
        feedbackButton = findViewById(R.id.feedback_button);
        resultRv = findViewById(R.id.test_result_recycler_view);
        findViewById(R.id.back_iv).setOnClickListener(v->{
            onBackPressed();
        });
        resultRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        resultRv.setNestedScrollingEnabled(false);
        feedbackButton.setOnClickListener(v->{
            // feedbackDialog is assigned in the feedback-data observer, which is also where this
            // button is made visible.
            feedbackDialog.show();
        });
        warningText = findViewById(R.id.report_warning);
    }

    private AlertDialog initFeedback(FeedbackData feedbackData){
        // FeedbackViewModel is scoped to this activity, so FeedbackDialog shares the same
        // instance. The builder steps run in order, and setUpDialog yields the AlertDialog.
        FeedbackViewModel feedbackViewModel = ViewModelProviders.of(this).get(FeedbackViewModel.class);
        feedbackViewModel.setFeedback(feedbackData.getFeedBack());
        return FeedbackDialog.getInstance(
                feedbackData.getUserOrderId(),
                this,
                this,
                feedbackViewModel,
                feedbackData.getEventId(),viewModel
        ).initViews().setupViewModel().observerViewModel().setUpDialog();
    }

    void handleProgressDialog(Boolean showProgressDialog, String message) {
        if (showProgressDialog) {
            // The message is set after show(), once the dialog's views have been created.
            loadingDialog.show();
            ((TextView) loadingDialog.findViewById(R.id.loading_message)).setText(message);
        } else {
            loadingDialog.dismiss();
        }
    }

    void initialiseViewModel() {
        viewModel = ViewModelProviders.of(this).get(CheckupReportViewModel.class);
        viewModel.setCheckupDataAndReport(getResponseFromIntent());
        viewModel.getPatientDetailMutableLiveData().observe(this, patientName -> {
            if (patientName != null)
                nameTv.setText(patientName);
        });

        viewModel.getFinishActivityErrorMessageMutableLiveData().observe(this, errorMessage -> {
            if (errorMessage != null) {
                showPopUpErrorAlert(errorMessage,true);
            }
        });
        viewModel.getShowReportLoader().observe(this,showLoader->{
            if(showLoader!=null)
            {
                // The report loader uses a fixed message.
                handleProgressDialog(showLoader,"Fetching your report...");
            }
        });
        viewModel.getBookingDate().observe(this,bookingDate->{
            bookingDateTv.setText(bookingDate);
        });
        viewModel.getReportValues().observe(this,reportMap->{
            if(reportMap!=null)
            {
                // The map values are copied into a list and sorted ascending by category seq, so
                // seqs 3, 1, 2 display as 1, 2, 3. Each emission replaces the adapter with a new
                // one.
                ArrayList<ReportWithCategoryResp> categoryList = new ArrayList<>(reportMap.values());
                Collections.sort(categoryList, new Comparator<ReportWithCategoryResp>() {
                    @Override
                    public int compare(ReportWithCategoryResp o1, ReportWithCategoryResp o2) {
                        return Integer.compare(o1.getCategoryData().getSeq(),o2.getCategoryData().getSeq());
                    }
                });
                ReportCategoryAdapter adapter = new ReportCategoryAdapter(categoryList,this,this);
                resultRv.setAdapter(adapter);
            }
        });
        // This observer and the feedback-data observer both set the feedback button's visibility,
        // so whichever emits last decides it.
        viewModel.getFeedbackSubmitted().observe(this,isSubmitted-> {
            if(isSubmitted!=null)
                feedbackButton.setVisibility(isSubmitted?View.GONE:View.VISIBLE);
        });
        viewModel.getShowFeedbackMutableLiveData().observe(this,feedbackData->{
           if(feedbackData!=null)
           {
               feedbackButton.setVisibility(View.VISIBLE);
               feedbackDialog = initFeedback(feedbackData);
           }
           else
                feedbackButton.setVisibility(View.GONE);
        });
        viewModel.getWarningTextMutableLiveData().observe(this,warningMsgData->{
           if(warningMsgData!=null) {
               warningText.setVisibility(View.VISIBLE);
               // The warning is rendered as HTML markup only when it is flagged isHtml; otherwise
               // its text is shown as it is.
               if(warningMsgData.isHtml())
                   warningText.setText(Html.fromHtml(warningMsgData.getText()));
               else
                   warningText.setText(warningMsgData.getText());
           }
           else warningText.setVisibility(View.GONE);
        });
    }

    void showPopUpErrorAlert(String message,boolean finishActivity) {
        AlertDialog alertDialog = CommonUtil.getErrorPopupDialog(this,
                null,
                message,
                "Dismiss",
                null
        );
        // finishActivity decides whether dismissing the popup also closes the screen. View model
        // errors pass true and the save failure passes false.
        alertDialog.setOnDismissListener(dialog -> {
            if(finishActivity)
                finish();
        });
        alertDialog.show();
    }

    void saveOpenPdf(SingleTestReport report) {
        //Ask for the write permission
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            // The permission request is asynchronous, so the report is stored and the method
            // returns at once. onRequestPermissionsResult calls back here with it.
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},storagePermissionId);
            downloadedReport = report;
            return;
        }
        File file = saveFile(report);
        if(file!=null) {
            openPDF(file);
        }
        else {
            showPopUpErrorAlert("Unable to save file",false);
        }
    }

    File saveFile(SingleTestReport report) {
        // The folder is created on each save. The mkdirs result is ignored, so an existing folder
        // causes no problem.
        File parentFolder = Environment.getExternalStoragePublicDirectory("Getactive"+ File.separator+"Reports");
        parentFolder.mkdirs();
        // The file name comes from the report id, so id 42 gives Report_42.pdf. Saving the same id
        // again overwrites that file.
        String name = String.format("Report_%s.pdf",report.getReportId());
        File file = new File(parentFolder,name);
        // The report's data string is decoded as Base64 with DEFAULT flags to get the raw PDF
        // bytes.
        byte[] data = Base64.decode(report.getData().getBytes(), android.util.Base64.DEFAULT);
        FileOutputStream writer = null;
        try{
            writer = new FileOutputStream(file);
            writer.write(data);
            writer.flush();
            writer.close();
            // The file is returned only after a full write. Any exception falls through to null,
            // which saveOpenPdf turns into an error popup.
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            // The finally block closes the stream on failure paths. Closing it again after a
            // successful write has no effect.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
    @Override
    public void finish() {
        // Every way out of this screen, including dismissing a fatal error popup, reports
        // RESULT_OK to the caller.
        setResult(RESULT_OK);
        super.finish();
    }
    SingleTestReport downloadedReport=null;
    void openPDF(File outputFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The PDF is passed as a file Uri with the PDF MIME type. NO_HISTORY keeps the viewer out
        // of the back stack, and the chooser lets the user pick an app each time.
        intent.setDataAndType(
                Uri.fromFile(outputFile),
                "application/pdf"
        );
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Intent chooser = Intent.createChooser(intent, "Open File");
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // No app available to open the PDF.
        }
    }

    CheckUpEventResponse getResponseFromIntent() {
        Intent intent = getIntent();
        CheckUpEventResponse response = null;
        if (intent != null) {
            // Reads the same CHECKUP_DETAILS extra key that CheckupConfirmActivity writes.
            String responseString = intent.getStringExtra("CHECKUP_DETAILS");
            response = JSONAdapter.toObjectSafe(responseString, CheckUpEventResponse.class);
        }
        return response;
    }

    @Override
    public void downloadReport(SingleTestReport singleReport) {
        // Callback for one test's PDF. It goes through the permission check in saveOpenPdf on
        // every call.
        saveOpenPdf(singleReport);
    }
}
