package in.mpower.getactive.mapp.android.events.healthCheckUp.adapters;

import android.support.v4.app.FragmentManager;

/**
 * The reschedule sheet's tabs (Date, Time) in the order they are added, each with its title.
 */
public class ReschedulePagerAdapter extends in.mpower.getactive.mapp.android.activity.points.Adapters.ViewPagerAdapter {

    public ReschedulePagerAdapter(FragmentManager manager) {
        super(manager);
    }
}
