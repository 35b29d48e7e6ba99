/*
 * Feeds a ViewPager 1000 pages that alternate between the team card on even positions and the
 * leaderboard card on odd ones, or leaderboard cards only for spectators. As the pager's page
 * listener, it shrinks the outgoing page and grows the incoming one during a swipe. When the user
 * is left at the first or last page, it jumps without animation to the opposite end, onto a page
 * of the same kind, so swiping seems endless. Team card fragments are collected so
 * updateMyTeamData can pass them new groupathon data.
 */
package in.mpower.getactive.mapp.android.events.groupathon;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import in.mpower.getactive.mapp.android.events.data.Groupathon;
import in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.GroupathonCardSelectionListener;
import in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.leadeboard_card.LeaderBoardCardFragment;
import in.mpower.getactive.mapp.android.events.groupathon.groupathon_cards.my_team_card.MyTeamCardFragment;
import in.mpower.getactive.mapp.android.events.groupathon.my_team_details.StealthStateChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The team card and the leaderboard card on alternate pages of an endless pager (spectators get
 * the leaderboard on every page). As the page listener it scales the pages while swiping and wraps
 * around at the ends.
 */
public class GroupathonPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private static final int GROUPATHON_CARD_COUNT = 2;
    private static final float SMALL_SCALE = 0.75f;
    /**
     * The difference between BIG_SCALE and SMALL_SCALE, the range the swipe animation interpolates
     * across.
     */
    private static final float DIFF_SCALE = 0.25f;
    private static final float BIG_SCALE = 1.0f;

    private final FragmentManager fragmentManager;
    private final ViewPager viewPager;
    private Groupathon groupathon;
    private final Integer groupathonDistance;
    private final boolean isSpectator;
    private final GroupathonCardSelectionListener groupathonCardSelectionListener;
    private final List<StealthStateChangeListener> stealthStateChangeListeners = new ArrayList<>();

    private int currentPosition;
    private int scrollState;

    public GroupathonPagerAdapter(@NonNull FragmentManager fm,
                                  @NonNull ViewPager viewPager,
                                  @NonNull Groupathon groupathon,
                                  Integer groupathonDistance,
                                  Boolean isSpectator,
                                  @NonNull GroupathonCardSelectionListener groupathonCardSelectionListener) {
        super(fm);
        this.fragmentManager = fm;
        this.viewPager = viewPager;
        this.groupathon = groupathon;
        this.groupathonDistance = groupathonDistance;
        // A null isSpectator counts as false.
        this.isSpectator = isSpectator != null && isSpectator;
        this.groupathonCardSelectionListener = groupathonCardSelectionListener;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the page that is current when the fragment is made starts at full size; the rest
        // start at 0.75.
        float scale = viewPager.getCurrentItem() == position ? BIG_SCALE : SMALL_SCALE;
        if (position % GROUPATHON_CARD_COUNT == 0 && !isSpectator) {
            MyTeamCardFragment fragment = MyTeamCardFragment.getInstance(groupathon, scale, groupathonCardSelectionListener);
            // Team cards already made are told when stealth changes the team's data.
            stealthStateChangeListeners.add(fragment);
            return fragment;
        }
        return LeaderBoardCardFragment.getInstance(groupathon, groupathonDistance, isSpectator, scale, groupathonCardSelectionListener);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Team cards restored by the fragment manager are told as well.
        if (item instanceof MyTeamCardFragment && !stealthStateChangeListeners.contains(item)) {
            stealthStateChangeListeners.add((MyTeamCardFragment) item);
        }
        return item;
    }

    @Override
    public int getCount() {
        // The fixed count of 1000 leaves room to swipe far in either direction;
        // onPageScrollStateChanged wraps at pages 0 and 999.
        return 1000;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // With positionOffset 0.4, the page at position scales to 0.9 and the next one to 0.85; at
        // an offset of 1 they have traded sizes.
        if (positionOffset >= 0f && positionOffset <= 1f) {
            changeScaleOfTheView(getRootView(position), BIG_SCALE - DIFF_SCALE * positionOffset);
            changeScaleOfTheView(getRootView(position + 1), SMALL_SCALE + DIFF_SCALE * positionOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Wraps only when idle is reached without a settling phase just before it. That happens
        // when a drag ends without the pager animating to a new page, such as a swipe past either
        // end.
        if (state == ViewPager.SCROLL_STATE_IDLE && scrollState != ViewPager.SCROLL_STATE_SETTLING) {
            int lastPosition = getCount() - 1;
            // With 1000 pages the last is 999. From 0 the pager jumps to 998, which is even like
            // 0; from 999 it jumps to 1, which is odd like 999. Keeping the parity keeps the same
            // card kind.
            if (currentPosition == 0) {
                // Lands on the last page of the same card kind.
                viewPager.setCurrentItem(lastPosition - lastPosition % GROUPATHON_CARD_COUNT, false);
            } else if (currentPosition == lastPosition) {
                viewPager.setCurrentItem(lastPosition % GROUPATHON_CARD_COUNT, false);
            }
        }
        // Recorded after the check so the next call can tell whether settling came right before
        // idle.
        scrollState = state;
    }

    private View getRootView(int position) {
        // FragmentPagerAdapter keeps its pages under this tag.
        Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
        // A page not yet made, or one without a view, gives null, which changeScaleOfTheView
        // ignores.
        return fragment == null ? null : fragment.getView();
    }

    private void changeScaleOfTheView(View view, float scale) {
        if (view != null) {
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    void updateMyTeamData(@NonNull Groupathon groupathon) {
        // Storing the groupathon means fragments that getItem makes later also get the new data.
        this.groupathon = groupathon;
        for (StealthStateChangeListener listener : stealthStateChangeListeners) {
            listener.onStealthStateChange(groupathon);
        }
    }
}
