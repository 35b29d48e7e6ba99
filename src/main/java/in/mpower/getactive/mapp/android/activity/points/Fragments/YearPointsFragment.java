/*
 * Year view on top of PointsDetailFragment: the picker lists months and the detail list shows
 * YearDetailAdapter rows, both fed by YearPointsViewModel. The view model first builds its month
 * list and then loads data, in that order. Picking a month stores the position and passes it to
 * didSelectMonthWith, and next/previous go to didPressNext. Unlike the month screen, every later
 * month list also scrolls the picker back to the saved position.
 */
package in.mpower.getactive.mapp.android.activity.points.Fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import in.mpower.getactive.mapp.android.activity.CommonUtils;
import in.mpower.getactive.mapp.android.activity.points.Adapters.MonthListAdapter;
import in.mpower.getactive.mapp.android.activity.points.Adapters.YearDetailAdapter;
import in.mpower.getactive.mapp.android.activity.points.ViewModel.YearPointsViewModel;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class YearPointsFragment extends PointsDetailFragment {

    MonthListAdapter adapter;
    YearPointsViewModel viewModel;

    /**
     * Pattern of year and full month name in the device locale; its time zone is set to GMT in
     * initializeViewModel.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy, MMMM", Locale.getDefault());

    @Override
    void initializeViewModel() {
        super.initializeViewModel();
        detailRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,false));
        detailRv.setNestedScrollingEnabled(false);

        dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // true moves forward and false moves back; viewModel is read at click time, after it has
        // been assigned below.
        nextButton.setOnClickListener(view -> {
            viewModel.didPressNext(true);
        });
        prevButton.setOnClickListener(view -> {
            viewModel.didPressNext(false);
        });

        // Scoped to this fragment; createMonthList is called before loadData.
        viewModel = ViewModelProviders.of(this).get(YearPointsViewModel.class);
        viewModel.createMonthList();
        viewModel.loadData();

        YearPointsFragment fragment = this;

        // Built once with the first list; later emissions only notify the existing adapter.
        viewModel.getPeriodPointsListLiveData().observe(this,pointsDetailDataList -> {
            if(pointsDetailDataList != null){
                if (detailRv.getAdapter() == null){
                    YearDetailAdapter detailAdapter = new YearDetailAdapter(getContext(),pointsDetailDataList);
                    detailRv.setAdapter(detailAdapter);
                }else{
                    detailRv.getAdapter().notifyDataSetChanged();
                }
            }
        });

        viewModel.getYearPointsDataMutableLiveData().observe(this,pointsData -> {
            if (pointsData != null){
                dateTitleTv.setText(pointsData.getName());
                totalPointsTv.setText(CommonUtils.formatNumberWithoutDecimal(String.valueOf(pointsData.getTotalPoints())));
            }
        });
        // On the first list, sets up the picker and clamps the start position: with 12 months and
        // a saved 20, it starts at 11. On later lists it notifies and scrolls back to
        // moveToPosition, which the first branch has already set.
        viewModel.getMonthListDataLiveData().observe(this,pointsDataList -> {
            if(pointsDataList != null){
                if(horizontalRv.getAdapter() == null){
                    initHorizontalLayout();
                    adapter = new MonthListAdapter(getContext(), pointsDataList,fragment);
                    horizontalRv.setAdapter(adapter);

                    if(moveToPosition == null || moveToPosition > pointsDataList.size()-1){
                        moveToPosition = pointsDataList.size()-1;
                    }
                    scrollToPosition(moveToPosition);
                }else{
                    horizontalRv.getAdapter().notifyDataSetChanged();
                    scrollToPosition(moveToPosition);
                }

            }
        });

        // Error text replaces the spinner; null values are ignored.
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

    }

    /**
     * Saves the position for later list updates, then tells the view model which month to show.
     */
    @Override
    void movedToPosition(int position) {
        super.movedToPosition(position);
        this.moveToPosition = position;
        viewModel.didSelectMonthWith(position);
    }

    /**
     * The month adapter draws the highlight; the adapter is null until the first month list
     * arrives.
     */
    @Override
    void updateSelectedView(RecyclerView.ViewHolder vh) {
        adapter.updateSelectedView(vh);
    }

}
