package in.mpower.getactive.mapp.android.rewards.stamp_details;

import android.view.ViewTreeObserver;

/**
 * Listener to handle view tree layout listener on the reward break up layout. It's used to animate the expansion
 * of the content. This is required because the height won't be available until the event is fired.
 */
class RewardBreakupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Holds the instance of StampDetailsFragment.
     */
    final StampDetailsFragment stampDetailsFragment;

    /**
     * Constructs an instance of {@code RewardBreakupLayoutListener} with the StampDetailsFragment instance.
     *
     * @param stampDetailsFragment Instance of StampDetailsFragment.
     */
    RewardBreakupLayoutListener(StampDetailsFragment stampDetailsFragment) {
        this.stampDetailsFragment = stampDetailsFragment;
    }

    @Override
    public void onGlobalLayout() {
        // Animate the breakup card and remove the listener.
        stampDetailsFragment.animateRewardBreakUpLayout(0, 180f,
                stampDetailsFragment.rewardBreakupCl.getHeight(), 0);
        // The listener removes itself so the expand animation runs once. Otherwise every later
        // layout pass would restart it.
        stampDetailsFragment.rewardBreakupCl.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
