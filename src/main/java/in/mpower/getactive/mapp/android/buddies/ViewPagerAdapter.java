package in.mpower.getactive.mapp.android.buddies;

import android.support.v4.app.FragmentManager;

/**
 * Tab pages of the buddy request screen, in the order they are added, titled for the TabLayout.
 */
public class ViewPagerAdapter extends in.mpower.getactive.mapp.android.activity.points.Adapters.ViewPagerAdapter {

    public ViewPagerAdapter(FragmentManager manager) {
        super(manager);
    }
}
