/*
 * Shows a user's check-in totals and a paged history list, with everything driven by
 * CheckInHistoryViewModel. onCreate inflates the layout and finds the views, then starts the load
 * and registers one observer per LiveData stream. Each stream maps to one piece of UI: totals,
 * list, error text, no-data view, main loader or bottom loader. Reaching the end of the list while
 * scrolling asks the view model for the next page.
 */
package in.mpower.getactive.mapp.android.activity.checkIn.ui;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.checkIn.CheckInHistoryAdapter;
import in.mpower.getactive.mapp.android.activity.checkIn.dataModel.CheckInCumilativeData;
import in.mpower.getactive.mapp.android.activity.checkIn.viewModel.CheckInHistoryViewModel;

public class CheckInHistoryActivity extends AppCompatActivity {

    private TextView totalCheckInsTv,totalPointsTv;
    TextView errorMessageTv;
    private RecyclerView historyRv;
    ConstraintLayout noDataLayout;
    private ProgressBar progressBar,bottomProgressBar;
    private CheckInHistoryViewModel viewModel;
    /**
     * Made from the first non-null list; later lists are never passed to it, and only
     * notifyDataSetChanged is called.
     */
    CheckInHistoryAdapter adapter;
    private LinearLayout topContainer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in_history_layout);
        initialiseView();
        initialiseViewModel();
    }

    private void initialiseView(){
        findViewById(R.id.back_iv).setOnClickListener(v -> onBackPressed());
        totalCheckInsTv = findViewById(R.id.total_check_ins_tv);
        totalPointsTv = findViewById(R.id.total_points_tv);
        historyRv  = findViewById(R.id.history_rv);
        topContainer = findViewById(R.id.top_container);
        progressBar = findViewById(R.id.progress_bar);
        noDataLayout = findViewById(R.id.no_data_view_container);
        errorMessageTv = findViewById(R.id.error_message_tv);
        bottomProgressBar = findViewById(R.id.bottom_progress_bar);
        historyRv.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));
        historyRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, and this
                // runs on every scroll-state change there. So loadMore can be called several times
                // in a row, for example on both the drag and the settle.
                if (!recyclerView.canScrollVertically(1)) {
                    viewModel.loadMore();
                }
            }
        });

    }

    private void initialiseViewModel(){
        viewModel =  ViewModelProviders.of(this).get(CheckInHistoryViewModel.class);
        // Loading starts before the observers are registered; each observer still gets the latest
        // value when the activity becomes active.
        viewModel.loadData();
        viewModel.getCheckInDataMutableLiveData().observe(this,data->{
            if(data != null){
                updateCumilativeData(data);
            }
        });

        viewModel.getCheckInDataListMutableLiveData().observe(this,data->{
            if(data != null){
                // An empty list leaves any error message showing; only a non-empty list hides it.
                if(!data.isEmpty()) {
                    errorMessageTv.setVisibility(View.GONE);
                }
                if(adapter == null){
                    adapter = new CheckInHistoryAdapter(data);
                    historyRv.setAdapter(adapter);
                }else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        viewModel.getErrorMessageLiveData().observe(this,s->{
            if(s != null){
                showErrorMessage(s);
            }
        });

        // Any non-null flag, even false, shows the no-data view, and nothing in this class hides
        // it again.
        viewModel.getShowNodataLiveData().observe(this,flag->{
            if(flag != null){
                showNoDataView(true);
            }
        });

        viewModel.getShowProgressBarLiveData().observe(this,flag->{
            if(flag != null){
                showLoader(flag);
            }
        });

        viewModel.getShowBottomLoaderLiveData().observe(this,flag->{
            if(flag != null){
                bottomProgressBar.setVisibility(flag?View.VISIBLE:View.GONE);
            }
        });
    }

    void showLoader(Boolean flag){
        progressBar.setVisibility(flag?View.VISIBLE:View.GONE);
    }

    void showNoDataView(Boolean flag){
        noDataLayout.setVisibility(flag?View.VISIBLE:View.GONE);
    }

    void showErrorMessage(String errorMessage){
        errorMessageTv.setVisibility(View.VISIBLE);
        errorMessageTv.setText(errorMessage);
    }

    void updateCumilativeData(CheckInCumilativeData data){
        // INVISIBLE keeps the container's space in the layout, so the list does not shift when the
        // total is zero.
        topContainer.setVisibility(data.getTotalCheckIns() > 0?View.VISIBLE:View.INVISIBLE);
        // Numbers are turned into strings first because CommonUtils formats from a string.
        totalPointsTv.setText(CommonUtils.formatNumberWithoutDecimal(String.valueOf(data.getTotalPoints())));
        totalCheckInsTv.setText(CommonUtils.formatNumberWithoutDecimal(String.valueOf(data.getTotalCheckIns())));
    }
}
