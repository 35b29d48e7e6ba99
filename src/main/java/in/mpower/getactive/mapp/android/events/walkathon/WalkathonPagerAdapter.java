/*
 * Supplies alternating card fragments to a ViewPager that appears endless. It has 1000 pages: even
 * positions hold the user's own card (a leaderboard card for spectators) and odd positions hold a
 * leaderboard card. Because the adapter is also the pager's page listener, it scales the outgoing
 * and incoming pages during a swipe. When scrolling goes idle on the first or last page, it jumps
 * without animation to the far end, to a page of the same kind. Each MyCardFragment it creates or
 * gets back is kept as a StealthStateChangeListener, so updateMyData can pass a new walkathon to
 * them.
 */
package in.mpower.getactive.mapp.android.events.walkathon;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import in.mpower.getactive.mapp.android.events.walkathon.my_details.StealthStateChangeListener;
import in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.WalkathonCardSelectionListener;
import in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.leadeboard_card.LeaderBoardCardFragment;
import in.mpower.getactive.mapp.android.events.walkathon.walkathon_cards.my_card.MyCardFragment;

import java.util.ArrayList;
import java.util.List;

public class WalkathonPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Number of card kinds; a position modulo this value picks the kind of card.
     */
    private final int GROUPATHON_CARD_COUNT = 2;
    /**
     * Side pages are drawn at 0.75 and the current page at 1.0. DIFF_SCALE is the gap between them
     * and is used to interpolate during a swipe.
     */
    private static final float SMALL_SCALE = 0.75f;
    private static final float DIFF_SCALE = 0.25f;
    private static final float BIG_SCALE = 1.0f;

    private FragmentManager fragmentManager;
    private Walkathon walkathon;
    private Integer totalDistance;
    private ViewPager viewPager;

    private int currentPosition;
    private int scrollState;

    private boolean isSpectator;

    private final WalkathonCardSelectionListener groupathonCardSelectionListener;
    private List<StealthStateChangeListener> stealthStateChangeListeners = new ArrayList<>();

    public WalkathonPagerAdapter(@NonNull FragmentManager fm,
                                 @NonNull ViewPager viewPager,
                                 @NonNull Walkathon walkathon,
                                 Integer totalDistance,
                                 boolean isSpectator,
                                 @NonNull WalkathonCardSelectionListener groupathonCardSelectionListener) {
        super(fm);
        fragmentManager = fm;
        this.viewPager = viewPager;
        this.walkathon = walkathon;
        this.totalDistance = totalDistance;
        this.isSpectator = isSpectator;
        this.groupathonCardSelectionListener = groupathonCardSelectionListener;
    }

    @Override
    public Fragment getItem(int position) {

        // The scale is fixed when the fragment is created, based on the pager's current item.
        // Later swipes rescale the views through onPageScrolled.
        float scale = this.viewPager.getCurrentItem() == position ?
                BIG_SCALE : SMALL_SCALE;
        Fragment fragment = null;
        // Position 4 gives the own card (a leaderboard for spectators), and position 7 gives a
        // leaderboard card.
        if (position % GROUPATHON_CARD_COUNT == 0) {
            if (!this.isSpectator) {
                fragment = MyCardFragment.getInstance(
                        walkathon, scale, groupathonCardSelectionListener
                );
            } else {
                fragment = LeaderBoardCardFragment.getInstance(
                        walkathon,
                        totalDistance,
                        isSpectator,
                        scale,
                        groupathonCardSelectionListener
                );
            }
        } else {
            fragment = LeaderBoardCardFragment.getInstance(
                    walkathon, totalDistance, isSpectator, scale, groupathonCardSelectionListener
            );
        }
        // Only MyCardFragment instances are collected as listeners.
        if (fragment instanceof MyCardFragment) {
            stealthStateChangeListeners.add((MyCardFragment) fragment);
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Fragments restored by the fragment manager skip getItem, so they are collected here.
        Object item = super.instantiateItem(container, position);
        if (item instanceof MyCardFragment && !stealthStateChangeListeners.contains(item)) {
            stealthStateChangeListeners.add((MyCardFragment) item);
        }
        return item;
    }

    @Override
    public int getCount() {
        // A large fixed count, so an end is rarely reached; handleSetNextItem wraps at positions 0
        // and 999.
        return 1000;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the left page and positionOffset is how far the next page has come in. At
        // 0.4 the left view is scaled to 1.0 - 0.1 = 0.9 and the right view to 0.75 + 0.1 = 0.85.
        // Views whose fragment is not found are skipped.
        if (positionOffset >= 0f && positionOffset <= 1f) {

            View rootView = this.getRootView(position);
            View routeView = this.getRootView(position + 1);

            float rootScale = DIFF_SCALE * positionOffset;
            if (rootView != null) {
                changeScaleOfTheView(rootView, BIG_SCALE - rootScale);
            }

            float routeScale = (SMALL_SCALE + DIFF_SCALE * positionOffset);
            if (routeView != null) {
                changeScaleOfTheView(routeView, routeScale);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // handleScrollState runs before scrollState is updated, so the settling check sees the
        // state that came before idle.
        handleScrollState(state);
        scrollState = state;
    }

    private View getRootView(int position) {
        Fragment fragment = this.fragmentManager
                .findFragmentByTag(this.getFragmentTag(position));
        return fragment == null ? null : fragment.getView();
    }

    // Tag under which FragmentPagerAdapter stores its fragments.
    private String getFragmentTag(int position) {
        return "android:switcher:" + viewPager.getId() + ":" + position;
    }

    private void handleScrollState(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            setNextItemIfNeeded();
        }
    }

    private void setNextItemIfNeeded() {
        if (!isScrollStateSettling()) {
            handleSetNextItem();
        }
    }

    private boolean isScrollStateSettling() {
        return scrollState == ViewPager.SCROLL_STATE_SETTLING;
    }

    // Wraps around between the first and the last page.
    private void handleSetNextItem() {
        // With 1000 pages, lastPosition is 999. From position 0 the jump goes to 998, which is
        // even like 0, and from 999 it goes to 1, which is odd.
        final int lastPosition = viewPager.getAdapter().getCount() - 1;
        if (currentPosition == 0) {
            // Jumps without animation so the wrap is not seen as a scroll.
            // Lands on the last page of the same card kind.
            viewPager.setCurrentItem(lastPosition - lastPosition % GROUPATHON_CARD_COUNT, false);
        } else if (currentPosition == lastPosition) {
            viewPager.setCurrentItem(lastPosition % GROUPATHON_CARD_COUNT, false);
        }
    }

    private void changeScaleOfTheView(@NonNull View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Stores the new walkathon for pages created later and passes it to every collected own-card
     * fragment.
     */
    void updateMyData(@NonNull Walkathon walkathon) {
        this.walkathon = walkathon;
        if (!stealthStateChangeListeners.isEmpty()) {
            for (StealthStateChangeListener stealthStateChangeListener : stealthStateChangeListeners) {
                stealthStateChangeListener.onStealthStateChange(walkathon);
            }
        }
    }
}
