/*
 * Shows the pending join requests of the tribe passed in the launching intent and lets the owner
 * accept or reject them one by one or all at once. Data and actions live in TribeMembersViewModel,
 * which also serves as the adapter's listener. The activity only observes its LiveData streams and
 * updates the list, loaders, error text and toasts to match. The adapter wraps the view model's
 * own user list, so the view model's change events and the notify calls here must stay in step.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Adapters.RequestedTribeUserAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Data.UserActionRequest;

public class TribeRequestActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    TextView errorTv;
    ProgressBar progressBar, topProgressbar;
    Button approveAllBtn, rejectAllBtn;
    ProgressDialog dialog;
    TribeMembersViewModel viewModel;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tribe_request_layout);
        initializeView();
        initialiseViewModel();

    }

    /**
     * Finds the views, sets up a vertical list, and wires paging and the bulk buttons. These
     * callbacks use viewModel, which is only assigned afterwards in initialiseViewModel, so they
     * depend on the call order in onCreate.
     */
    void initializeView() {
        recyclerView = findViewById(R.id.recycle_lv);
        errorTv = findViewById(R.id.error_message_tv);
        progressBar = findViewById(R.id.progressBar);
        topProgressbar = findViewById(R.id.top_progressBar);
        approveAllBtn = findViewById(R.id.approve_all_btn);
        rejectAllBtn = findViewById(R.id.reject_all_btn);
        dialog = new ProgressDialog(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(TribeRequestActivity.this, LinearLayoutManager.VERTICAL, false));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down. Each
                // scroll-state change at the bottom therefore shows the lower progress bar and
                // asks for the next page, and removeLoader hides the bar again when a result or
                // error arrives.
                if (!recyclerView.canScrollVertically(1)) {
                    progressBar.setVisibility(View.VISIBLE);
                    viewModel.loadMore();
                }
            }
        });
        // Bulk actions go to the view model, which reports progress and results back through the
        // observed LiveData.
        approveAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.respondToAll(UserActionRequest.OwnerUserAction.ACCEPT_REQUEST);
            }
        });
        rejectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.respondToAll(UserActionRequest.OwnerUserAction.REJECT_REQUEST);
            }
        });
    }

    /**
     * ViewModelProviders returns the same view model across configuration changes. setTribe
     * receives the Tribe from the "object" extra, which must hold a serialized Tribe, together
     * with REQUEST_SENT as the membership status to list.
     */
    void initialiseViewModel() {
        viewModel = ViewModelProviders.of(this).get(TribeMembersViewModel.class);
        viewModel.setTribe((Tribe) getIntent().getSerializableExtra("object"), Tribe.MembershipStatus.REQUEST_SENT);
        viewModel.getMemberUpdatedLiveData().observe(this, added -> {
            if (added == null) return;
            removeLoader();
            removeErrorMessage();
            // The first batch creates the adapter over the view model's list. Later batches only
            // announce the appended range; for example, from 20 with count 10 redraws rows 20 to
            // 29.
            if (recyclerView.getAdapter() == null) {
                RequestedTribeUserAdapter adapter = new RequestedTribeUserAdapter(TribeRequestActivity.this, viewModel.getUserList(), viewModel);
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.getAdapter().notifyItemRangeInserted(added.from, added.count);
            }
        });
        // A removed index is announced as a single-row removal, so the rows below shift up without
        // a full redraw.
        viewModel.getRemovedDataIndexLiveData().observe(this, index -> {
            if (index != null) {
                recyclerView.getAdapter().notifyItemRemoved(index);
            }
        });
        // A non-null message shows the progress dialog with that text, and the dialog stays up
        // until removeLoader runs.
        viewModel.getShowLoaderDialogLiveData().observe(this, message -> {
            if (message != null) {
                dialog.setMessage(message);
                dialog.show();
            }
        });
        viewModel.getRemoveLoaderLiveData().observe(this, noUse -> {
            if (noUse != null) removeLoader();
        });
        // Used when the whole list changes, so the existing adapter is told that everything
        // changed rather than a range.
        viewModel.getRefreshListLiveData().observe(this, noUse -> {
            if (noUse == null) return;
            removeLoader();
            removeErrorMessage();
            if (recyclerView.getAdapter() == null) {
                RequestedTribeUserAdapter adapter = new RequestedTribeUserAdapter(TribeRequestActivity.this, viewModel.getUserList(), viewModel);
                recyclerView.setAdapter(adapter);
            } else {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        });
        // An error hides all loaders and shows its text in the error view.
        viewModel.getErrorMessageLiveData().observe(this, message -> {
            if (message != null) {
                removeLoader();
                showErrorMessage(message);
            }
        });
        viewModel.getShowPopUpLiveData().observe(this, message -> {
            if (message != null) Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }


    void showErrorMessage(String message) {
        errorTv.setText(message);
        errorTv.setVisibility(View.VISIBLE);
    }

    void removeErrorMessage() {
        errorTv.setVisibility(View.GONE);
    }

    /**
     * Hides both progress bars and dismisses the dialog only when it is showing.
     */
    void removeLoader() {
        topProgressbar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A dialog still visible when the activity is destroyed makes Android report a leaked window,
     * so it is dismissed first.
     */
    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
