/*
 * Shows a tribe's joined members in a paged list and lets an admin remove one through a bottom
 * sheet. The TribeMembersViewModel, scoped to this fragment, first fills the list with the members
 * already in the Tribe from the activity intent, then replaces them with a fresh page from the
 * server; scrolling to the bottom asks for further pages. Each LiveData from the view model maps
 * to one view change: rows inserted, one row removed, the whole list redrawn, loaders hidden, a
 * progress dialog, an error text or a toast. A showOptions call on the view model reaches
 * showBottomSheet here, and option 1 calls removeFromMembership for the user chosen there.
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
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.TribeAdminBottomSheetListener;
import in.mpower.getactive.mapp.android.feed.ui.bottomsheet.TribeAdminOptionBottomSheet;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeMemberAdapter;

public class TribeMembersFragment extends Fragment implements TribeAdminBottomSheetListener {

    RecyclerView recyclerView;
    TribeMembersViewModel viewModel;
    TextView errorTv;
    ProgressBar progressBar, topProgressBar;
    /**
     * Recreated on each showOptions event; selectedAdminOptionListener dismisses the latest one.
     */
    private TribeAdminOptionBottomSheet bottomSheet;
    private ProgressDialog dialog;

    public TribeMembersFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tribe_members_fragment_layout, container, false);
        initializeView(view);
        return view;
    }

    void initializeView(View view) {
        recyclerView = view.findViewById(R.id.recycle_lv);
        errorTv = view.findViewById(R.id.error_message_tv);
        progressBar = view.findViewById(R.id.progressBar);
        topProgressBar = view.findViewById(R.id.top_progressBar);
        dialog = new ProgressDialog(getActivity());
        // Default text; the loader-dialog observer replaces it with the view model's message
        // before showing.
        dialog.setMessage("Removing...");
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        initialiseViewModel();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // At the bottom of the list every scroll-state change shows the footer loader and
                // calls loadMore, which does nothing while a page is loading and only hides
                // loaders once totalCount users are held.
                if (!view.canScrollVertically(1)) {
                    progressBar.setVisibility(View.VISIBLE);
                    viewModel.loadMore();
                }
            }
        });
    }

    void initialiseViewModel() {
        // Scoped to this fragment, so its list and status stay apart from the invited tab's view
        // model and outlive a recreation of this view.
        viewModel = ViewModelProviders.of(this).get(TribeMembersViewModel.class);
        // JOINED makes setTribe first show the members already held in the Tribe object, then
        // refresh the list from index 0.
        // A retained view model that already holds members keeps its list as it is.
        if (viewModel.getUserList() == null || viewModel.getUserList().isEmpty()) {
            viewModel.setTribe((Tribe) getActivity().getIntent().getSerializableExtra("object"), Tribe.MembershipStatus.JOINED);
        }

        viewModel.getMemberUpdatedLiveData().observe(this, added -> {
            if (added != null) {
                removeLoader();
                removeErrorMessage();
                if (recyclerView.getAdapter() == null) {
                    TribeMemberAdapter adapter = new TribeMemberAdapter(getContext(), viewModel.getUserList(), viewModel);
                    // Admin status from the tribe is set once, when the adapter is built.
                    adapter.setAdmin(viewModel.isAdmin());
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

        // Fires after a refresh replaced the whole list or after the list was cleared, so rows
        // cannot be mapped one by one and the adapter redraws everything; it builds the adapter if
        // the refresh came first.
        viewModel.getRefreshListLiveData().observe(this, aBoolean -> {
            if (aBoolean != null) {
                removeLoader();
                removeErrorMessage();
                if (recyclerView.getAdapter() == null) {
                    TribeMemberAdapter adapter = new TribeMemberAdapter(getContext(), viewModel.getUserList(), viewModel);
                    adapter.setAdmin(viewModel.isAdmin());
                    recyclerView.setAdapter(adapter);
                } else {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }
        });

        // Each showOptions call posts here and opens a new options sheet for the user stored in
        // the view model.
        viewModel.getShowBottomSheet().observe(this, showBottom -> {
            showBottomSheet();
        });

        // Shown when a load or action leaves the list empty, with a status-specific text such as
        // No members available.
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
    public void selectedAdminOptionListener(int option) {
        // option 1 removes the selected member from the tribe
        bottomSheet.dismiss();
        if (option == 1) {
            viewModel.removeFromMembership();
        }
    }

    void showBottomSheet() {
        // The sheet reports the chosen option back through selectedAdminOptionListener and is
        // shown on the activity's fragment manager.
        bottomSheet = TribeAdminOptionBottomSheet.getInstance(this::selectedAdminOptionListener);
        bottomSheet.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void onDestroyView() {
        // The dialog is tied to the activity window, so it is closed here before the view goes
        // away.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroyView();
    }
}
