/*
 * Shows the user's stamps in a three-column grid, with a back icon that hands control to the
 * activity. onCreateView builds the grid and its adapter first, then gets a fragment-scoped
 * ListOfStampsViewModel, empties any list it already holds, observes its stamp list and asks it to
 * load. The views must be built first, because the observer writes straight into the adapter.
 * Tapping a tile goes to the listener given to getInstance or, when that is absent, to the
 * activity's StampViewModel.
 */
package in.mpower.getactive.mapp.android.rewards.list_of_stamps;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import in.mpower.getactive.mapp.android.rewards.R;
import in.mpower.getactive.mapp.android.rewards.StampViewModel;
import in.mpower.getactive.mapp.android.rewards.listener.StampSelectionListener;

public class ListOfStampsFragment extends Fragment {

    ListOfStampsViewModel listOfStampsViewModel;
    private RecyclerView stampsRv;
    private StampsAdapter stampsAdapter;
    /**
     * Set by getInstance, which is always given the host's StampViewModel; a fragment the system
     * recreates without it takes that view model again when its views are built.
     */
    private StampSelectionListener stampSelectionListener;

    /**
     * Sets the listener on the new fragment, so the adapter built in onCreateView receives it.
     */
    public static ListOfStampsFragment getInstance(@NonNull StampSelectionListener stampSelectionListenerRef) {
        ListOfStampsFragment fragment = new ListOfStampsFragment();
        fragment.stampSelectionListener = stampSelectionListenerRef;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.layout_all_stamps, container, false);
        initializeViews(parentView);
        initializeViewModel();
        return parentView;
    }

    private void initializeViews(@NonNull View parentView) {
        ImageView backIcon = parentView.findViewById(R.id.back_iv);
        // The back icon behaves like the system back button by calling the activity's
        // onBackPressed.
        backIcon.setOnClickListener(v -> getActivity().onBackPressed());
        stampsRv = parentView.findViewById(R.id.stamps_rv);
        // The grid puts three stamp tiles in each row.
        stampsRv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        if (null == stampSelectionListener) {
            // Scoped to the activity, so it is the same StampViewModel instance the host activity
            // and its other fragments get.
            stampSelectionListener = ViewModelProviders.of(getActivity()).get(StampViewModel.class);
        }
        stampsAdapter = new StampsAdapter(stampSelectionListener);
        stampsRv.setAdapter(stampsAdapter);
    }

    private void initializeViewModel() {
        // Scoped to this fragment, so the instance outlives a rebuilt view and may still hold the
        // list from an earlier load.
        listOfStampsViewModel = ViewModelProviders.of(this).get(ListOfStampsViewModel.class);
        // Empties the held list in place without notifying observers, so the observer added next
        // first sees an empty list rather than stale stamps.
        listOfStampsViewModel.clear();
        // Bound to the view's lifecycle, so the observer is dropped when the view is destroyed and
        // a fresh one is added with each new view.
        listOfStampsViewModel.getStampListLiveData().observe(getViewLifecycleOwner(),
                stampInfoList -> {
                    // Null values are ignored.
                    if (stampInfoList != null)
                        stampsAdapter.setData(stampInfoList);
                });
        // A fresh load starts every time the view is created, even when the view model already
        // holds data.
        listOfStampsViewModel.loadStamps();
    }
}
