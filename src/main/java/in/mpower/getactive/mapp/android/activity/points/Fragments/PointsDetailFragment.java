/*
 * Base for the points detail screens. It inflates the shared layout, binds the views and a
 * PickerLayoutManager, then calls initializeViewModel, which subclasses override to attach their
 * own view model. The horizontal picker snaps with a LinearSnapHelper. When a scroll stops, the
 * reported view is turned into an adapter position and passed to the movedToPosition and
 * updateSelectedView hooks; taps arrive through selectedIndex. Scrolls requested before layout are
 * deferred with one-shot global layout listeners.
 */
package in.mpower.getactive.mapp.android.activity.points.Fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.points.HorizontalSelectionListener;
import in.mpower.getactive.mapp.android.activity.points.PickerLayoutManager;

public class PointsDetailFragment extends Fragment implements HorizontalSelectionListener {

    ImageButton nextButton,prevButton;
    TextView dateTitleTv,totalPointsTv;
    RecyclerView horizontalRv,detailRv;

    ProgressBar bottomProgressBar;
    TextView bottomErrorMessage;
    PickerLayoutManager pickerLayoutManager;

    /**
     * Last picker position. It stays null until one is chosen, and subclasses read it to pick
     * where a new list starts.
     */
    Integer moveToPosition = null;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * initialiseView must run before initializeViewModel, because subclasses use the bound views
     * there.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.points_fragment_layout,container,false);
        initialiseView(view);
        initializeViewModel();
        return view;
    }

    void initialiseView(View view){
        nextButton = (ImageButton) view.findViewById(R.id.next_button);
        prevButton = (ImageButton) view.findViewById(R.id.prev_button);
        dateTitleTv = (TextView) view.findViewById(R.id.date_title_tv);
        totalPointsTv = (TextView) view.findViewById(R.id.total_points_tv);
        horizontalRv = (RecyclerView) view.findViewById(R.id.horizontal_rv);
        detailRv = (RecyclerView) view.findViewById(R.id.detail_rv);
        bottomProgressBar = (ProgressBar) view.findViewById(R.id.bottom_progress_bar);
        bottomErrorMessage = (TextView) view.findViewById(R.id.bottom_error_Message);

        pickerLayoutManager = new PickerLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        pickerLayoutManager.setScaleDownBy(0.2f);
    }


    void initializeViewModel(){
    }

    /**
     * Subclasses call this once, just before setting the first picker adapter.
     */
    void initHorizontalLayout(){
        LinearSnapHelper pagerSnapHelper = new LinearSnapHelper();
        pagerSnapHelper.attachToRecyclerView(horizontalRv);
        horizontalRv.setLayoutManager(pickerLayoutManager);
        horizontalRv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Early layouts can have no children yet; the listener stays registered until an
                // item exists to measure.
                View firstChild = pickerLayoutManager.getChildAt(0);
                if(firstChild == null){
                    return;
                }
                // Half of the leftover width goes on each side so the first and last items can
                // reach the centre. For example, a 1080px screen and a 200px item give 880, so 440
                // on each side.
                int padding = getResources().getDisplayMetrics().widthPixels - firstChild.getWidth();
                horizontalRv.setPadding(padding/2, 0, padding/2, 0);
                // Removed after the first layout with children so padding is set only once.
                horizontalRv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        startListeningForHorizontalScroll();
    }


    /**
     * The scroll waits for a layout pass so it works even right after an adapter is set, and each
     * listener removes itself so it runs only once.
     */
    void scrollToPosition(int position){
        horizontalRv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                horizontalRv.scrollToPosition(position);
                updateSelectedAfterScroll();
                horizontalRv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Uses a separate listener because the scroll only takes effect on the next layout, which is
     * when the selection can be read.
     */
    void updateSelectedAfterScroll(){
        horizontalRv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pickerLayoutManager.updateSelected();
                horizontalRv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }


    void startListeningForHorizontalScroll(){
        pickerLayoutManager.setOnScrollStopListener(new PickerLayoutManager.onScrollStopListener() {
            @Override
            public void selectedView(int position, View view) {
                // A view with no holder is ignored. getAdapterPosition can be -1 while adapter
                // updates are pending, and that value is passed to the hooks as is.
                RecyclerView.ViewHolder vh = horizontalRv.findContainingViewHolder(view);
                if(vh == null){
                    return;
                }
                int index = vh.getAdapterPosition();
                movedToPosition(index);
                updateSelectedView(vh);
            }
        });
    }

    /**
     * Hook that does nothing here; subclasses react to the new centred position.
     */
    void movedToPosition(int position){

    }

    /**
     * Hook for highlighting the centred holder; empty here.
     */
    void updateSelectedView(RecyclerView.ViewHolder vh){

    }

    /**
     * Tap path: the smooth scroll starts and the hook fires straight away, without waiting for the
     * scroll to stop.
     */
    @Override
    public void selectedIndex(int index) {
        horizontalRv.smoothScrollToPosition(index);
        movedToPosition(index);
    }
}
