/*
 * Shows a searchable list of tribes in a RecyclerView and registers itself on the host
 * TribesActivity as tribeFindListener, so search text reaches the adapter's filter. Tribe data
 * arrives through setTribes or reloadTribeList, possibly before the view exists; it is stored in
 * tribeList and copied into the adapter's backing list once initializeView has set the init flag.
 * Joining a tribe first asks for confirmation, then shows a blocking progress dialog and asks the
 * activity to reload all fragments. The next reloadTribeList call on this fragment dismisses that
 * dialog.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.MembershipStatusAction;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribesActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.UserConfirmation;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeFindAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.enums.MembersStatus;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.ReloadList;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeFindListener;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeJoinListener;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TribeFindFragment extends Fragment implements TribeFindListener, TribeJoinListener, ReloadList {

    private TextView tvNoMsg;
    private RecyclerView rvUnfollowedTribe;
    /**
     * Latest list handed in by the activity, kept so it can be applied when the view is created.
     */
    private List<Tribe> tribeList;
    /**
     * Backing list shared with tribeAdapter by reference, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<Tribe> tribeUnFollowList;
    private TribeService tribeService;
    private TribeFindAdapter tribeAdapter;
    private CompositeDisposable disposable = null;
    private final String TAG = TribeFindFragment.class.getSimpleName();
    /**
     * Non-cancelable dialog shown after a confirmed join; only reloadTribeList dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set only once the views exist. Until then, reloadTribeList only keeps the list and touches
     * no view.
     */
    private AtomicBoolean init = new AtomicBoolean(false);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so the dialog exists before onCreateView runs the first reload;
        // reloadTribeList still checks for null in case it is called earlier.
        initProgress();
    }

    private void initProgress() {
        progressDialog = new ProgressDialog(getActivity());
        // With both cancel paths off, the user cannot close the dialog, so it stays until the
        // reload arrives.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Please wait...");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        disposable = new CompositeDisposable();
        View view = inflater.inflate(R.layout.tribe_find_fragment, null);
        initializeView(view);
        return view;
    }

    private void initializeView(View view) {
        tvNoMsg = view.findViewById(R.id.tvNoMsg);
        tribeService = new TribeService();
        tribeUnFollowList = new ArrayList<>();
        rvUnfollowedTribe = view.findViewById(R.id.rvUnfollowedTribe);
        tribeAdapter = new TribeFindAdapter(getActivity(), tribeUnFollowList, this);
        rvUnfollowedTribe.setHasFixedSize(true);
        rvUnfollowedTribe.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvUnfollowedTribe.setAdapter(tribeAdapter);
        // Set before the reload below; otherwise reloadTribeList would only store the pending list
        // and return, leaving the view empty.
        init.set(true);
        reloadTribeList(tribeList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be a TribesActivity.
        if(getActivity() != null) {
            ((TribesActivity) getActivity()).tribeFindListener = this;
        }
    }

    @Override
    public void onTribeSearch(String searchText) {
        // tribeAdapter is created in onCreateView, so search must only reach this fragment after
        // its view exists.
        tribeAdapter.getFilter().filter(searchText);
    }

    @Override
    public void reloadTribeList(List<Tribe> tribeList) {
        // Dismissed before the null check, so a dialog shown by a join closes on any reload, even
        // one carrying no list.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // A null list keeps the current contents and the stored list unchanged.
        if(tribeList == null) return;

        // A list given before the view exists is kept and applied when the view is made.
        this.tribeList = tribeList;
        if(!init.get()) return;

        tribeUnFollowList.clear();
        tribeUnFollowList.addAll(this.tribeList);
        // An empty list shows the no-message text; INVISIBLE keeps the text's layout space when
        // hidden.
        if(tribeUnFollowList.size() > 0){
            tvNoMsg.setVisibility(View.INVISIBLE);
        } else {
            tvNoMsg.setVisibility(View.VISIBLE);
        }
        tribeAdapter.notifyDataSetChanged();
    }

    public void onTribeJoin(Tribe item) {
        MembersStatus membersStatus = MembershipStatusAction.getMemberShipFollowingStatus(item);
        // The lambda runs with the tribe handed back by the confirmation and starts a full reload
        // of every fragment.
        UserConfirmation.displayAlert(getActivity(), membersStatus, item.getId(), false, "", tribe  -> {
            updateItemChangedAtPosition(tribe);
        });

    }

    /**
     * Selecting a tribe in this list does nothing.
     */
    @Override
    public void onTribeItemSelected(Tribe item) {
    }

    private void updateItemChangedAtPosition(Tribe item) {
        // The item is ignored; the dialog stays up until the activity's reload calls
        // reloadTribeList on this fragment.
        progressDialog.show();
        ((TribesActivity)getActivity()).reloadAllFragments();
    }

    /**
     * Stores the list without touching any view; it is applied only on the next initializeView or
     * reloadTribeList.
     */
    public void setTribes(List<Tribe> tribeList) {
        this.tribeList = tribeList;
    }
}
