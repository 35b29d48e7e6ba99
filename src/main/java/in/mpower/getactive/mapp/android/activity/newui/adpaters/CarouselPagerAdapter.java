/*
 * Feeds a ViewPager an endlessly repeating carousel of cards. The page count is cardCount times
 * 50, and each page maps to a card by position modulo cardCount. The adapter also handles its
 * pager's scroll events: during a swipe it scales the two visible pages, and when scrolling stops
 * on the first or last page it jumps without animation to the opposite end. That handling only
 * runs if the adapter is also added as the pager's page-change listener. Stamp, points and
 * check-in card fragments are collected as they are created or restored, so updateStampCounts and
 * updateData can push refreshes to them.
 */
package in.mpower.getactive.mapp.android.activity.newui.adpaters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import in.mpower.getactive.mapp.android.activity.DataActivity;
import in.mpower.getactive.mapp.android.activity.checkIn.CheckInUpdateListener;
import in.mpower.getactive.mapp.android.activity.checkIn.ui.CheckInCardFragment;
import in.mpower.getactive.mapp.android.activity.newui.fragments.ActivityCardFragment;
import in.mpower.getactive.mapp.android.activity.points.Fragments.PointsCardFragment;
import in.mpower.getactive.mapp.android.activity.points.PointsCardUpdateListener;
import in.mpower.getactive.mapp.android.rewards.stamp_card.StampCardFragment;
import in.mpower.getactive.mapp.android.rewards.stamp_card.StampCardUpdateListener;

import java.util.ArrayList;
import java.util.List;

import lombok.NonNull;

public class CarouselPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private static final float BIG_SCALE = 1.0f;
    private static final float SMALL_SCALE = 0.7f;
    /**
     * Equals 0.3, the range a page scales across while a swipe moves between the selected size and
     * the neighbour size.
     */
    private static final float DIFF_SCALE = BIG_SCALE - SMALL_SCALE;
    private DataActivity context;
    private FragmentManager fragmentManager;
    private ViewPager mViewPager;
    private int mCurrentPosition;
    private int mScrollState;
    private int cardCount;
    private List<StampCardUpdateListener> stampCardUpdateListeners = new ArrayList<>();
    private List<PointsCardUpdateListener> pointsCardUpdateListeners = new ArrayList<>();
    private List<CheckInUpdateListener> checkInUpdateListeners = new ArrayList<>();

    public CarouselPagerAdapter(@NonNull ViewPager viewPager, @NonNull DataActivity context,
                                @NonNull FragmentManager fm, int cardCount) {
        super(fm);
        if (viewPager == null) {
            throw new NullPointerException("viewPager");
        }
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (fm == null) {
            throw new NullPointerException("fm");
        }
        this.fragmentManager = fm;
        this.context = context;
        this.mViewPager = viewPager;
        this.cardCount = cardCount;
    }

    @Override
    public Fragment getItem(int position) {
        float mScale;
        // Compares the raw, unreduced position with the pager's current item. The scale is only
        // the initial one, and onPageScrolled changes it during swipes.
        if (position == mViewPager.getCurrentItem()) {
            mScale = BIG_SCALE;
        } else {
            mScale = SMALL_SCALE;
        }
        Fragment fragment = null;
        // For example, with cardCount 4, page 9 becomes card 1, which is the second
        // ActivityCardFragment.
        position = position % cardCount;
        // Only a count of exactly five adds the stamp card. Any other count uses the four-card
        // mapping, which has no case above 3.
        if (cardCount == 5) {
            switch (position) {
                case 0:
                    fragment = ActivityCardFragment.newInstance(context, position, mScale);
                    break;
                case 1:
                    fragment = ActivityCardFragment.newInstance(context, position, mScale);
                    break;
                case 2:
                    fragment = CheckInCardFragment.getInstance(mScale);
                    break;
                case 3:
                    fragment = PointsCardFragment.getInstance(mScale);
                    break;
                case 4:
                    fragment = StampCardFragment.getInstance(mScale);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    fragment = ActivityCardFragment.newInstance(context, position, mScale);
                    break;
                case 1:
                    fragment = ActivityCardFragment.newInstance(context, position, mScale);
                    break;
                case 2:
                    fragment = CheckInCardFragment.getInstance(mScale);
                    break;
                case 3:
                    fragment = PointsCardFragment.getInstance(mScale);
                    break;
            }
        }
        // Fragments created here are listed at once. The contains checks in instantiateItem then
        // stop the same instance from being added a second time.
        if(fragment instanceof StampCardFragment){
            stampCardUpdateListeners.add((StampCardFragment)fragment);
        }else if(fragment instanceof PointsCardFragment){
            pointsCardUpdateListeners.add((PointsCardFragment)fragment);
        }else if(fragment instanceof CheckInCardFragment){
            checkInUpdateListeners.add((CheckInCardFragment) fragment);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A card restored by the fragment manager does not pass through getItem, so it is
        // recorded here as well.
        Object item = super.instantiateItem(container, position);
        if (item instanceof StampCardFragment && !stampCardUpdateListeners.contains(item)) {
            stampCardUpdateListeners.add((StampCardFragment) item);
        } else if (item instanceof PointsCardFragment && !pointsCardUpdateListeners.contains(item)) {
            pointsCardUpdateListeners.add((PointsCardFragment) item);
        } else if (item instanceof CheckInCardFragment && !checkInUpdateListeners.contains(item)) {
            checkInUpdateListeners.add((CheckInCardFragment) item);
        }
        return item;
    }

    @Override
    public int getCount() {
        // Repeats the card sequence 50 times; for example, 4 cards give 200 pages, indexes 0 to
        // 199.
        return cardCount * 50;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // As the offset goes from 0 to 1, the left page shrinks from 1.0 to 0.7 while the right
        // one grows from 0.7 to 1.0. At an offset of 0.5, both are 0.85.
        if (positionOffset >= 0f && positionOffset <= 1f) {
            View left = getRootView(position);
            View right = getRootView(position + 1);
            // A page with no attached fragment yet yields null, and the scaling is then skipped
            // for this frame.
            if(right == null) return;
            left.setScaleX((BIG_SCALE - DIFF_SCALE * positionOffset));
            left.setScaleY((BIG_SCALE - DIFF_SCALE * positionOffset));

            right.setScaleX((SMALL_SCALE + DIFF_SCALE * positionOffset));
            right.setScaleY((SMALL_SCALE + DIFF_SCALE * positionOffset));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // handleScrollState runs before mScrollState is updated, so it sees the previous state. An
        // idle state reached straight from settling therefore does not trigger the end-wrap jump.
        handleScrollState(state);
        mScrollState = state;
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
    }

    private View getRootView(int position) {
        Fragment fragment = fragmentManager.findFragmentByTag(getFragmentTag(position));
        if (fragment == null) {
            return null;
        }
        return fragment.getView();
    }

    private String getFragmentTag(int position) {
        // Rebuilds the tag that FragmentPagerAdapter gives its fragments from the container id and
        // item id. It uses context.pager's id, so that must be the same pager this adapter serves
        // or lookups return null.
        return "android:switcher:" + context.pager.getId() + ":" + position;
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
        return mScrollState == ViewPager.SCROLL_STATE_SETTLING;
    }

    private void handleSetNextItem() {
        // The last page index; with 4 cards this is 199.
        int lastPostion = mViewPager.getAdapter().getCount() - 1;
        // Stopping on page 0 jumps to the last page, and stopping on the last page jumps to page
        // 0. With 4 cards, page 0 (card 0) moves to page 199, which shows card 3.
        if (mCurrentPosition == 0) {
            mViewPager.setCurrentItem(lastPostion, false);
        } else if (mCurrentPosition == lastPostion) {
            mViewPager.setCurrentItem(0, false);
        }
    }

    private void changeViewScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    /**
     * Notifies every stamp card fragment collected so far, including ones no longer on screen,
     * because entries are never removed.
     */
    public void updateStampCounts(){
        for(StampCardUpdateListener listener: stampCardUpdateListeners){
            listener.onStampCountUpdated();
        }
    }

    /**
     * Refreshes the points cards first, then the check-in cards. Stamp cards are refreshed
     * separately through updateStampCounts.
     */
    public void updateData(){
        updatePointsData();
        updateCheckInData();
    }

    private void updatePointsData(){
        for(PointsCardUpdateListener listener: pointsCardUpdateListeners){
            listener.updatePointsData();
        }
    }

    private void updateCheckInData(){
        for(CheckInUpdateListener listener: checkInUpdateListeners){
            listener.updateCheckIns();
        }
    }
}
