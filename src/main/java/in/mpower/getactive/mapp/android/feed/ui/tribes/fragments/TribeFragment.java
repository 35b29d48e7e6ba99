/*
 * Shows a searchable list of tribes and registers itself on the host TribesActivity as
 * tribeListener, so search text reaches the adapter's filter. A list given through setTribeList or
 * reloadTribeList before the view exists is stored and applied once initializeView sets the init
 * flag. The progress bar is visible from view creation until the first non-null list is applied.
 * Selecting a tribe opens TribeDetailsActivity for a result. Joining asks for confirmation, then
 * has the activity reload all fragments.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.feed.R;
import in.mpower.getactive.mapp.android.feed.ui.async.TribeService;
import in.mpower.getactive.mapp.android.feed.ui.model.Tribe;
import in.mpower.getactive.mapp.android.feed.ui.tribes.MembershipStatusAction;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribeDetailsActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.TribesActivity;
import in.mpower.getactive.mapp.android.feed.ui.tribes.UserConfirmation;
import in.mpower.getactive.mapp.android.feed.ui.tribes.adapter.TribeAdapter;
import in.mpower.getactive.mapp.android.feed.ui.tribes.enums.MembersStatus;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.ReloadList;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeJoinListener;
import in.mpower.getactive.mapp.android.feed.ui.tribes.interfaces.TribeListener;
import in.mpower.getactive.mapp.android.feed.utils.Constants;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TribeFragment extends Fragment implements TribeListener, TribeJoinListener, ReloadList {

    /**
     * Visible from view creation until reloadTribeList applies a non-null list.
     */
    private ProgressBar progressBar;
    private TextView tvNoMsg;
    private RecyclerView rvFollowedTribe;
    /**
     * Latest list handed in, kept so it can be applied when the view is created.
     */
    private List<Tribe> tribeList;
    /**
     * Backing list shared with tribeAdapter by reference, so it is cleared and refilled in place.
     */
    private List<Tribe> tribeFollowList;
    private TribeService tribeService;
    private TribeAdapter tribeAdapter;
    private CompositeDisposable disposable = null;
    private final String TAG = TribeFragment.class.getSimpleName();
    private AtomicBoolean init = new AtomicBoolean(false);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        disposable = new CompositeDisposable();
        View view = inflater.inflate(R.layout.tribe_fragment, null);
        initializeView(view);
        return view;
    }

    private void initializeView(View view) {
        progressBar = view.findViewById(R.id.progressBar);
        tvNoMsg = view.findViewById(R.id.tvNoMsg);
        tribeService = new TribeService();
        tribeFollowList = new ArrayList<>();
        rvFollowedTribe = view.findViewById(R.id.rvFollowedTribe);
        tribeAdapter = new TribeAdapter(getActivity(), tribeFollowList, this);
        rvFollowedTribe.setHasFixedSize(true);
        rvFollowedTribe.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rvFollowedTribe.setAdapter(tribeAdapter);
        // Shown before the reload below; if a list was already stored, that reload hides the bar
        // again at once.
        progressBar.setVisibility(View.VISIBLE);
        // Must precede the reload, or a pending list would only be stored and never shown.
        init.set(true);
        reloadTribeList(tribeList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be a TribesActivity.
        if(getActivity() != null) {
            ((TribesActivity) getActivity()).tribeListener = this;
        }
    }

    @Override
    public void onTribeSearch(String searchText) {
        // tribeAdapter exists only after onCreateView, so search must not reach this fragment
        // earlier.
        tribeAdapter.getFilter().filter(searchText);
    }

    public void onTribeJoin(Tribe item) {
        MembersStatus membersStatus = MembershipStatusAction.getMemberShipFollowingStatus(item);
        // On confirmation, the returned tribe triggers a reload of every fragment through the
        // activity.
        UserConfirmation.displayAlert(getActivity(), membersStatus, item.getId(), false, "", tribe  -> {
            updateItemChangedAtPosition(tribe);
        });
    }

    @Override
    public void onTribeItemSelected(Tribe item) {
        // The tribe travels as the "object" extra, and Constants.REFRESH_FRAGMENT is the request
        // code.
        startActivityForResult(new Intent(getActivity(), TribeDetailsActivity.class)
                .putExtra("object", item), Constants.REFRESH_FRAGMENT);
    }

    @Override
    public void reloadTribeList(List<Tribe> tribeList) {

        // A null list leaves the contents and the progress bar as they are.
        if(tribeList == null) return;

        // A list given before the view exists is kept and applied when the view is made.
        this.tribeList = tribeList;
        if(!init.get()) return;

        tribeFollowList.clear();
        tribeFollowList.addAll(this.tribeList);
        // The bar is hidden once any list is applied, including an empty one, which then shows the
        // no-message text.
        progressBar.setVisibility(View.GONE);
        if(tribeFollowList.size()>0){
            tvNoMsg.setVisibility(View.INVISIBLE);
        } else {
            tvNoMsg.setVisibility(View.VISIBLE);
        }
        tribeAdapter.notifyDataSetChanged();
    }

    private void updateItemChangedAtPosition(Tribe item) {
        ((TribesActivity)getActivity()).reloadAllFragments();
    }

    public void setTribeList(List<Tribe> tribeList) {
        // Stores the list only; it is shown on the next initializeView or reloadTribeList.
        this.tribeList = tribeList;
    }
}
