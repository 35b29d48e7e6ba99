/*
 * Shows reschedule dates for up to two months, each as its own flexbox list under a month-and-year
 * title, and keeps one date highlighted across both lists. Callers create it through getInstance
 * with the listener that receives picked dates, then call the setters before the view is built,
 * because onCreateView reads the date lists and the confirm flag only once. Each adapter reports
 * taps back through this fragment's dateSelected, which clears the other month's highlight and
 * forwards the date. When enabled, the confirm button reports presses to a separate listener, and
 * showFloatingLoader swaps the button for a progress indicator.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.views.FloatingActionButtonWithProgressBar;
import in.mpower.getactive.mapp.android.events.R;
import in.mpower.getactive.mapp.android.events.healthCheckUp.adapters.RescheduleDateAdapter;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleBottomSheetConfirmButtonListener;
import in.mpower.getactive.mapp.android.events.healthCheckUp.interfaces.RescheduleDateSelectInterface;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RescheduleDateFragment extends Fragment implements RescheduleDateSelectInterface {
    /**
     * Outer listener, set only in getInstance. dateSelected forwards every pick to it.
     */
    private RescheduleDateSelectInterface rescheduleDateSelectInterface;
    private List<String> month1Dates;
    private List<String> month2Dates;
    /**
     * Last picked date. It stays an empty string until the first pick.
     */
    private String dateSelected = "";
    private View view;
    private RecyclerView recyclerView1;
    private RecyclerView recyclerView2;
    private RescheduleDateAdapter rescheduleDateAdapter1;
    private RescheduleDateAdapter rescheduleDateAdapter2;
    private boolean shouldShowConfirmButton = false;
    private TextView confirmButton;
    private FloatingActionButtonWithProgressBar floatingActionButtonWithProgressBar;
    private RescheduleBottomSheetConfirmButtonListener rescheduleBottomSheetConfirmButtonListener;

    public void setMonth1Dates(List<String> month1Dates) {
        this.month1Dates = month1Dates;
    }

    public void setMonth2Dates(List<String> month2Dates) {
        this.month2Dates = month2Dates;
    }

    public void setShouldShowConfirmButton(boolean shouldShowConfirmButton) {
        this.shouldShowConfirmButton = shouldShowConfirmButton;
    }

    public void setRescheduleBottomSheetConfirmButtonListener(RescheduleBottomSheetConfirmButtonListener rescheduleBottomSheetConfirmButtonListener) {
        this.rescheduleBottomSheetConfirmButtonListener = rescheduleBottomSheetConfirmButtonListener;
    }

    /**
     * Stores only the outer listener. Date lists and flags must be supplied through the setters
     * before onCreateView runs.
     */
    public static RescheduleDateFragment getInstance(RescheduleDateSelectInterface rescheduleDateSelectInterface) {
        RescheduleDateFragment rescheduleDateFragment = new RescheduleDateFragment();
        rescheduleDateFragment.rescheduleDateSelectInterface = rescheduleDateSelectInterface;
        return rescheduleDateFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.reschedule_date_tab_fragment, container, false);
        initRecyclerView();
        // The button keeps its layout default unless this flag was set before onCreateView. In
        // that case the loader view is also looked up for later use by showFloatingLoader.
        if (shouldShowConfirmButton) {
            confirmButton = view.findViewById(R.id.confirm_button);
            confirmButton.setVisibility(View.VISIBLE);
            floatingActionButtonWithProgressBar = view.findViewById(R.id.data_loader_fabp);
            confirmButton.setOnClickListener(view -> {
                if (rescheduleBottomSheetConfirmButtonListener != null)
                    rescheduleBottomSheetConfirmButtonListener.didPressConfirmButton(true);
            });
        }
        return view;
    }

    /**
     * Converts a yyyy-MM-dd string into the full month name followed by the four-digit year, in
     * the device locale. A string that fails to parse yields an empty title.
     */
    private String getMonthAndYear(String isoDate) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        try {
            return outputFormat.format(inputFormat.parse(isoDate));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Needs the confirm flag to have been set before the view was built, because both views are
     * looked up only then. INVISIBLE keeps the button's space while the loader shows, and hiding
     * the loader brings the button back.
     */
    public void showFloatingLoader(Boolean show) {
        if (show)
            floatingActionButtonWithProgressBar.showLoader();
        floatingActionButtonWithProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

    }

    private void initRecyclerView() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float horizontalMargin = CommonUtil.convertDpToPixel(80, getContext());
        // Screen width minus 80dp of margins, split into six cells. On a 1080px-wide screen at 3x
        // density, 80dp is 240px, so each cell is (1080 - 240) / 6 = 140px.
        int width = (int) (displayMetrics.widthPixels - horizontalMargin) / 6;
        recyclerView1 = view.findViewById(R.id.month_1_rv);
        TextView month1Tv = view.findViewById(R.id.month_1_tv);

        // A null or empty list hides both the month title and its list. Otherwise the title is
        // taken from the first date only.
        if (month1Dates != null && month1Dates.size() > 0) {
            FlexboxLayoutManager flexboxLayoutManager1 = new FlexboxLayoutManager(getContext());
            // Items stretch to the line height and each row is centered, so a short final row sits
            // in the middle.
            flexboxLayoutManager1.setAlignItems(AlignItems.STRETCH);
            flexboxLayoutManager1.setJustifyContent(JustifyContent.CENTER);
            recyclerView1.setLayoutManager(flexboxLayoutManager1);
            rescheduleDateAdapter1 = new RescheduleDateAdapter(month1Dates, getContext(), width, this);
            recyclerView1.setAdapter(rescheduleDateAdapter1);
            recyclerView1.setVisibility(View.VISIBLE);
            month1Tv.setText(getMonthAndYear(month1Dates.get(0)));
            month1Tv.setVisibility(View.VISIBLE);

        } else {
            recyclerView1.setVisibility(View.GONE);
            month1Tv.setVisibility(View.GONE);
        }

        // The second month mirrors the first, using the same cell width and this fragment as its
        // callback.
        recyclerView2 = view.findViewById(R.id.month_2_rv);
        TextView month2Tv = view.findViewById(R.id.month_2_tv);
        if (month2Dates != null && month2Dates.size() > 0) {
            FlexboxLayoutManager flexboxLayoutManager2 = new FlexboxLayoutManager(getContext());
            flexboxLayoutManager2.setAlignItems(AlignItems.STRETCH);
            flexboxLayoutManager2.setJustifyContent(JustifyContent.CENTER);
            recyclerView2.setLayoutManager(flexboxLayoutManager2);
            rescheduleDateAdapter2 = new RescheduleDateAdapter(month2Dates, getContext(), width, this);
            recyclerView2.setAdapter(rescheduleDateAdapter2);
            recyclerView2.setVisibility(View.VISIBLE);
            month2Tv.setText(getMonthAndYear(month2Dates.get(0)));
            month2Tv.setVisibility(View.VISIBLE);
        } else {
            recyclerView2.setVisibility(View.GONE);
            month2Tv.setVisibility(View.GONE);
        }


    }


    /**
     * Called by either adapter on a tap. If the previous pick is in one adapter's list and the new
     * date is not, that adapter's highlight is cleared and redrawn. For example, if a first-month
     * date is selected and a second-month date is tapped, adapter 1 is cleared. Tapping another
     * first-month date clears nothing here.
     */
    @Override
    public void dateSelected(String date) {
        if (rescheduleDateAdapter1 != null && rescheduleDateAdapter1.getDateList().contains(dateSelected) && !rescheduleDateAdapter1.getDateList().contains(date)) {
            rescheduleDateAdapter1.setSelected("");
            rescheduleDateAdapter1.notifyDataSetChanged();
        } else if (rescheduleDateAdapter2 != null && rescheduleDateAdapter2.getDateList().contains(dateSelected) && !rescheduleDateAdapter2.getDateList().contains(date)) {
            rescheduleDateAdapter2.setSelected("");
            rescheduleDateAdapter2.notifyDataSetChanged();
        }
        // Updated before forwarding, so the next call compares against this pick.
        dateSelected = date;
        rescheduleDateSelectInterface.dateSelected(dateSelected);

    }
}
