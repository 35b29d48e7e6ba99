package in.mpower.getactive.mapp.android.feed.ui.tribes.adapter;

import android.support.v4.app.FragmentManager;

/**
 * Tab pages of the tribe screens, in the order they are added, titled for the TabLayout.
 */
public class TribeOptionAdapter extends in.mpower.getactive.mapp.android.activity.points.Adapters.ViewPagerAdapter {

    public TribeOptionAdapter(FragmentManager manager) {
        super(manager);
    }
}
