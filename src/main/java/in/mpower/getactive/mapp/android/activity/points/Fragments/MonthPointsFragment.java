/*
 * Shows month-level points: a horizontal picker of periods above a vertical detail list, both fed
 * by PointsDetailViewModel through LiveData observers registered in initializeViewModel. The base
 * fragment calls initializeViewModel from onCreateView after binding its views, so every view
 * field used here is already set. When the picker settles, movedToPosition records the position
 * and asks the view model which detail row matches, then scrolls to it. selectedDate and the
 * next/previous buttons send requests to the view model, whose move-to-index LiveData scrolls both
 * lists.
 */
package in.mpower.getactive.mapp.android.activity.points.Fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.points.Adapters.MonthDetailAdapter;
import in.mpower.getactive.mapp.android.activity.points.Adapters.PointsDayAdapter;
import in.mpower.getactive.mapp.android.activity.points.ViewModel.PointsDetailViewModel;

public class MonthPointsFragment extends PointsDetailFragment {



    /**
     * Created once, when the first month list arrives; until then it is null.
     */
    PointsDayAdapter adapter;
    PointsDetailViewModel viewModel;


    @Override
    void initializeViewModel() {
        super.initializeViewModel();

        // Vertical list of detail rows with nested scrolling turned off.
        detailRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        detailRv.setNestedScrollingEnabled(false);

        // true moves forward and false moves back. The lambdas read viewModel at click time, so
        // assigning it a few lines below is enough.
        nextButton.setOnClickListener(view -> {
            viewModel.didPressNext(true);
        });
        prevButton.setOnClickListener(view -> {
            viewModel.didPressNext(false);
        });

        // Scoped to this fragment, so the same instance is returned while the fragment lives.
        viewModel = ViewModelProviders.of(this).get(PointsDetailViewModel.class);
        viewModel.loadData();

        MonthPointsFragment fragment = this;
        // The adapter is built once with the first list; later emissions only call
        // notifyDataSetChanged, so the adapter keeps showing the list it was built with.
        viewModel.getPeriodPointsListLiveData().observe(this,pointsDetailItems -> {
            if(pointsDetailItems != null){
                if (detailRv.getAdapter() == null){
                    RecyclerView.Adapter detailAdapter = new MonthDetailAdapter(getContext(),pointsDetailItems);
                    detailRv.setAdapter(detailAdapter);
                }else{
                    detailRv.getAdapter().notifyDataSetChanged();
                }
            }
        });

        viewModel.getMonthLiveData().observe(this,pointsData -> {
            if (pointsData != null){
                dateTitleTv.setText(pointsData.getName());
                totalPointsTv.setText(CommonUtils.formatNumberWithoutDecimal(String.valueOf(pointsData.getTotalPoints())));
            }
        });
        viewModel.getMonthListDataLiveData().observe(this,pointsDataList -> {
            if (pointsDataList != null) {
                // First list only: sets up the snapping picker and chooses where to start. With 12
                // items and no saved position, moveToPosition becomes 11, the last item; a saved
                // 15 is clamped to 11 as well.
                if (horizontalRv.getAdapter() == null) {
                    initHorizontalLayout();
                    adapter = new PointsDayAdapter(getContext(), pointsDataList,fragment);
                    horizontalRv.setAdapter(adapter);
                    if (moveToPosition == null || moveToPosition > pointsDataList.size() - 1) {
                        moveToPosition = pointsDataList.size() - 1;
                    }
                    scrollToPosition(moveToPosition);
                }else{
                    horizontalRv.getAdapter().notifyDataSetChanged();
                }
            }
        });

        // Error text replaces the bottom spinner; the loader and clear observers below hide it
        // again. Null values are ignored.
        viewModel.getShowBottomError().observe(this,s -> {
            if(s != null){
                bottomProgressBar.setVisibility(View.GONE);
                bottomErrorMessage.setText(s);
                bottomErrorMessage.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getShowBottomLoader().observe(this,aBoolean -> {
            if (aBoolean != null){
                bottomErrorMessage.setVisibility(View.GONE);
                bottomProgressBar.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getRemoveLoaderandMessagesLiveData().observe(this,aBoolean -> {
            if (aBoolean != null){
                bottomErrorMessage.setVisibility(View.GONE);
                bottomProgressBar.setVisibility(View.GONE);
            }
        });

        // Moves the picker to the view index once layout has run, and puts the detail row at the
        // data index at the top of its list, with offset 0.
        viewModel.getMoveToIndexLiveData().observe(this,moveToIndexData -> {
            if(moveToIndexData != null){
                scrollToPosition(moveToIndexData.getViewIndex());
                ((LinearLayoutManager) detailRv.getLayoutManager()).scrollToPositionWithOffset(moveToIndexData.getDataIndex(),0);
            }
        });

    }

    /**
     * Passes the chosen date to the view model, which decides where both lists move.
     */
    public void selectedDate(long date){
        viewModel.moveToDate(date);
    }

    /**
     * Runs when the picker settles or an item is tapped. The position is saved so that a rebuilt
     * list starts there. A negative data index from the view model means there is no matching
     * detail row, and the detail list is left where it is.
     */
    @Override
    void movedToPosition(int position) {
        super.movedToPosition(position);
        this.moveToPosition = position;

        int dataIndex = viewModel.getDataIndexFrom(position);
        if(dataIndex < 0){
            return;
        }

        ((LinearLayoutManager) detailRv.getLayoutManager()).scrollToPositionWithOffset(dataIndex,0);
    }

    /**
     * The day adapter draws the highlight on the centred holder.
     */
    @Override
    void updateSelectedView(RecyclerView.ViewHolder vh) {
        adapter.updateSelectedView(vh);
    }
}
