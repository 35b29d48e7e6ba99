/*
 * Hosts three swipeable tabs for day, month and year step data and acts as their
 * FragmentToActivityInterface. initialiseView builds the fragments, gives each one this activity
 * as its callback and adds them to a pager adapter in DAY, MONTH, YEAR order, which fixes the tab
 * indices that moveToDate relies on. Fragments call back to show or hide one shared loading
 * dialog, or to switch to the day or month tab at a given date.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.Fragments.DayStepsDataFragment;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.Fragments.MonthStepsDataFragment;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.Fragments.YearStepsDataFragment;
import in.mpower.getactive.mapp.android.activity.points.Adapters.ViewPagerAdapter;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

public class StepsDataActivity extends AppCompatActivity implements FragmentToActivityInterface {

    TabLayout tabLayout;
    ViewPager viewPager;

    ViewPagerAdapter adapter;

    DayStepsDataFragment stepsDataFragment;
    MonthStepsDataFragment monthStepsDataFragment;
    YearStepsDataFragment yearStepsDataFragment;

    private AlertDialog barLoaderLayoutDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.steps_data_activity_layout);
        initialiseView();
    }

    void initialiseView() {
        tabLayout = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);

        findViewById(R.id.ibBack).setOnClickListener(v -> StepsDataActivity.this.onBackPressed());

        tabLayout.setupWithViewPager(viewPager);
        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        // Each fragment gets its callback before it is added, because a fragment calls
        // showOrHideLoader from its observers as soon as its view model publishes.
        stepsDataFragment = new DayStepsDataFragment();
        stepsDataFragment.setFragmentToActivityInterface(this);

        adapter.addFragment(stepsDataFragment, "DAY");

        monthStepsDataFragment = new MonthStepsDataFragment();
        monthStepsDataFragment.setFragmentToActivityInterface(this);

        adapter.addFragment(monthStepsDataFragment, "MONTH");

        yearStepsDataFragment = new YearStepsDataFragment();
        yearStepsDataFragment.setFragmentToActivityInterface(this);

        adapter.addFragment(yearStepsDataFragment, "YEAR");

        viewPager.setAdapter(adapter);
    }

    //FragmentToActivityInterface
    @Override
    public void moveToDate(String date, STEPS_DATA_TYPE stepsDataType) {
        // Updates the target fragment's date first, then selects its tab by index (MONTH is 1, DAY
        // is 0); only these two types are handled, and a null type changes nothing.
        if (stepsDataType == STEPS_DATA_TYPE.MONTH) {
            monthStepsDataFragment.moveToDate(date);

            // getTabAt returns null when no tab exists at that index, which leaves the current tab
            // selected.
            TabLayout.Tab tab = tabLayout.getTabAt(1);
            if (tab != null) {
                tab.select();
            }
        } else if (stepsDataType == STEPS_DATA_TYPE.DAY) {
            stepsDataFragment.moveToDate(date);

            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        }
    }

    //FragmentToActivityInterface
    @Override
    public void showOrHideLoader(Boolean shouldShow) {
        // shouldShow is unboxed here, so a null Boolean throws NullPointerException;
        // DayStepsDataFragment filters out null before calling.
        if (shouldShow) {
            // Created lazily on the first show request and reused for later ones.
            if (barLoaderLayoutDialog == null) {
                barLoaderLayoutDialog = CommonUtil.getBarLoaderLayoutDialog(this, "Loading your data...");
            }
            barLoaderLayoutDialog.show();
        } else {
            // A hide request that arrives before any show is ignored, because no dialog exists
            // yet.
            if (barLoaderLayoutDialog != null) {
                barLoaderLayoutDialog.dismiss();
            }
        }
    }
}
