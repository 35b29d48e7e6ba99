/*
 * Shows a tribe's users with the RECEIVED_INVITATION status in a list that loads page by page,
 * through a TribeMembersViewModel scoped to this fragment. onCreateView inflates the layout, and
 * initializeView wires the views, the view model and a scroll listener that fires at the end of
 * the list. The view model drives the screen only through LiveData: new pages become inserted
 * rows, removals become removed rows, and loader, dialog, error and toast events toggle the
 * matching views. The adapter gets the view model's own user list and the view model itself, so
 * row actions go back into it.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin;

import android.app.ProgressDialog;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeAdmin.Adapters.InvitedTribeUserAdapter;

public class TribeInvitedMemberFragment extends Fragment {

    RecyclerView recyclerView;
    TribeMembersViewModel viewModel;
    TextView errorTv;
    ProgressBar progressBar, topProgressBar;
    /**
     * Blocking dialog shown while a per-user action runs; its message comes from the view model
     * each time.
     */
    ProgressDialog dialog;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tribe_invited_members_fragment_layout, container, false);
        initializeView(view);
        return view;
    }

    void initializeView(View view) {
        recyclerView = view.findViewById(R.id.recycle_lv);
        errorTv = view.findViewById(R.id.error_message_tv);
        progressBar = view.findViewById(R.id.progressBar);
        topProgressBar = view.findViewById(R.id.top_progressBar);
        dialog = new ProgressDialog(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The view model is set up before the scroll listener is added, so loadMore never runs on
        // a null viewModel.
        initialiseViewModel();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // canScrollVertically(1) is false once the list cannot move further down, so each
                // scroll-state change at the bottom shows the footer loader and asks for the next
                // page; the view model ignores the request while a load is running or once it
                // holds totalCount users.
                if (!view.canScrollVertically(1)) {
                    progressBar.setVisibility(View.VISIBLE);
                    viewModel.loadMore();
                }
            }
        });
    }

    void initialiseViewModel() {
        viewModel = ViewModelProviders.of(this).get(TribeMembersViewModel.class);
        // Runs on every view creation, and for this status setTribe only asks loadMore for the
        // page after the users already held.
        viewModel.setTribe((Tribe) getActivity().getIntent().getSerializableExtra("object"), Tribe.MembershipStatus.RECEIVED_INVITATION);

        viewModel.getMemberUpdatedLiveData().observe(this, added -> {
            if (added != null) {
                removeLoader();
                removeErrorMessage();
                // The first batch creates the adapter over the whole list; later batches insert
                // only the new rows from added.from, e.g. 10 users arriving after 20 held insert
                // rows 20 to 29.
                if (recyclerView.getAdapter() == null) {
                    InvitedTribeUserAdapter adapter = new InvitedTribeUserAdapter(getContext(), viewModel.getUserList(),viewModel);
                    recyclerView.setAdapter(adapter);
                } else {
                    recyclerView.getAdapter().notifyItemRangeInserted(added.from, added.count);
                }
            }
        });

        viewModel.getRemovedDataIndexLiveData().observe(this, integer -> {
            if (integer != null) {
                recyclerView.getAdapter().notifyItemRemoved(integer);
            }
        });

        viewModel.getRemoveLoaderLiveData().observe(this, aBoolean -> {
            if (aBoolean != null) {
                progressBar.setVisibility(View.GONE);
                if (dialog.isShowing()) dialog.dismiss();
            }
        });

        viewModel.getShowLoaderDialogLiveData().observe(this, msg -> {
            if (msg != null) {
                dialog.setMessage(msg);
                dialog.show();
            }
        });


        viewModel.getErrorMessageLiveData().observe(this, errorMsg -> {
            if (errorMsg != null) {
                removeLoader();
                showErrorMessage(errorMsg);
            }
        });

        viewModel.getShowPopUpLiveData().observe(this, msg -> {
            if (msg != null) Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        });

    }

    void showErrorMessage(String msg) {
        errorTv.setText(msg);
        errorTv.setVisibility(View.VISIBLE);
    }

    void removeErrorMessage() {
        errorTv.setVisibility(View.GONE);
    }

    void removeLoader() {
        topProgressBar.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    public void onDestroyView() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }
}
