/*
 * A vertical picker that shows one string from an array in the middle text view, with up to three
 * neighbours above and below it, and leaves blank any position that falls outside the array. Drags
 * and flings do not move any content; they are turned into single index steps. onTouchEvent feeds
 * the finger's total offset into scrollBy, and fling drives the same scrollBy from a timer, so
 * both share pastY and pastIncrementationPoint. Each index change refills all seven text views,
 * slides the changed ones out and back in, and reports the old and new values to the value-change
 * listener.
 */
package in.mpower.getactive.mapp.android.onboarding.custom_views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.onboarding.R;

import java.util.Timer;
import java.util.TimerTask;

import lombok.NonNull;

public class ValuePicker extends ConstraintLayout {

    public interface OnValueChangeListener {
        void onValueChange(ValuePicker valuePicker, String oldVal, String newVal);
    }

    public interface OnScrollListener {

        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChange(ValuePicker view, int scrollState);
    }

    /**
     * Used in init to halve the system maximum fling velocity, which caps the speed used to decide
     * and size a fling.
     */
    private static final int SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT = 2;

    private TextView middleValueTv;

    private TextView upperLastValueTv;

    private TextView lowerLastValueTv;

    private TextView secondUpperLastValueTv;

    private TextView secondLowerLastValueTv;

    private TextView thirdUpperLastValueTv;

    private TextView thirdLowerLastValueTv;

    /**
     * Index into data shown in the middle view. previousIndex keeps the index from before the
     * latest step, so populateWithAnimation can tell whether to slide and in which direction.
     */
    private int selectedDataIndex = 0;

    private int previousIndex = 0;

    private int minIndex = 0;

    /**
     * Last valid index, data.length - 1, set by setData; minIndex stays 0.
     */
    private int maxIndex = 0;

    private String[] data;

    private int touchSlop;

    private int minFlingVelocity;

    private int maxFlingVelocity;

    private VelocityTracker velocityTracker;

    private Scroller flingScroller;

    private Scroller adjustScroller;

    private OnValueChangeListener valueChangeListener;

    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Finger travel in pixels per index step: half the middle view's height, measured in onLayout.
     */
    private int deltaYNeededForScroll;

    /**
     * Set only on ACTION_DOWN, so the offset passed to scrollBy during a drag is measured from the
     * down point, not from the previous move.
     */
    private float lastDownOrMoveEventY;

    private float lastDownEventY;

    /**
     * The last offset passed to scrollBy divided by deltaYNeededForScroll. A step happens only
     * when this quotient changes, and it is reset to 0 on each ACTION_DOWN.
     */
    private int pastIncrementationPoint = 0;

    /**
     * The last offset that caused a step, or the offset the fling timer has reached. scrollBy
     * compares against it to choose a direction, and it is reset to 0 when a gesture or fling
     * ends.
     */
    int pastY;

    /**
     * The timer driving the current fling; once it is replaced or cleared, ticks already posted by
     * an earlier timer return without stepping.
     */
    private Timer flingTimer;

    public ValuePicker(Context context) {
        this(context, null);
    }

    public ValuePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ValuePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout draws nothing itself; only its inflated child text views draw.
        setWillNotDraw(true);
        Context context = getContext();

        LayoutInflater
                .from(context)
                .inflate(R.layout.layout_value_picker, this, true);

        middleValueTv = findViewById(R.id.middle_tv);

        upperLastValueTv = findViewById(R.id.upper_last_tv);
        lowerLastValueTv = findViewById(R.id.lower_last_tv);

        secondUpperLastValueTv = findViewById(R.id.second_upper_last_tv);
        secondLowerLastValueTv = findViewById(R.id.second_lower_last_tv);

        thirdUpperLastValueTv = findViewById(R.id.third_upper_last_tv);
        thirdLowerLastValueTv = findViewById(R.id.third_lower_last_tv);

        final ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        touchSlop = viewConfiguration.getScaledTouchSlop();
        // A fixed threshold in pixels per second, not scaled for density; scrollOnFling also
        // subtracts it from the fling velocity.
        minFlingVelocity = 2500;
        maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity()
                / SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT;
        flingScroller = new Scroller(context, null, true);
        adjustScroller = new Scroller(context, new DecelerateInterpolator(2.5f));

        // data is still null here, so populateData returns at once; the views are first filled
        // when setData is called.
        populateData();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // For example, a middle view 80 px high gives a step every 40 px of finger travel.
        deltaYNeededForScroll = middleValueTv.getHeight() / 2;
    }

    /**
     * Clamps the current selection to the new last index and makes previousIndex equal to it, so
     * the views are refilled without sliding. For example, with index 7 selected and a new array
     * of 5 items, index 4 becomes selected. No change is reported to the listener.
     */
    public void setData(@NonNull String[] data) {
        if (data == null) {
            throw new NullPointerException("data");
        }
        this.data = data;
        maxIndex = this.data.length - 1;
        if (selectedDataIndex > maxIndex) {
            selectedDataIndex = maxIndex;
        }
        previousIndex = selectedDataIndex;
        populateData();
    }

    public String getSelectedValue() {
        return data[selectedDataIndex];
    }

    public int getSelectedDataIndex() {
        return selectedDataIndex;
    }

    /**
     * Selects the first entry equal to selectedValue. The listener hears the old and new value
     * before the views refresh, and only when the index changes. If no entry matches, the
     * selection stays and the views are just refilled; while data is null nothing happens.
     */
    public void setSelection(@NonNull String selectedValue) {
        if (selectedValue == null) {
            throw new NullPointerException("selectedValue");
        }
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                if (selectedValue.equals(data[i])) {
                    if (i != selectedDataIndex) {
                        notifyChange(data[selectedDataIndex], selectedValue);
                    }
                    this.previousIndex = i;
                    this.selectedDataIndex = i;
                    break;
                }
            }
            populateData();
        }
    }

    private void populateData() {
        if (data != null) {
            populateMiddleValue();
            populateLastValues();
            populateSecondLastValues();
            populateThirdLastValues();
        }
    }

    private void populateMiddleValue() {
        populateWithAnimation(middleValueTv, data[selectedDataIndex]);
    }

    /**
     * Fills the outermost pair, three positions above and below the selection. An index beyond
     * either end gets an empty string, so that view is blanked instead of being read out of range.
     * For example, with 10 items and index 1 selected, the upper view is blank and the lower one
     * shows index 4.
     */
    private void populateLastValues() {
        int upperValueIndex = selectedDataIndex - 3;
        String newDataToSetInUpper =
                upperValueIndex < minIndex ? "" : data[upperValueIndex];
        populateWithAnimation(upperLastValueTv, newDataToSetInUpper);

        int lowerValueIndex = selectedDataIndex + 3;
        String newDataToSetInLower =
                lowerValueIndex > maxIndex ? "" : data[lowerValueIndex];
        populateWithAnimation(lowerLastValueTv, newDataToSetInLower);
    }

    /**
     * Works like populateLastValues, for the pair two positions away.
     */
    private void populateSecondLastValues() {
        int upperValueIndex = selectedDataIndex - 2;
        String newDataToSetInUpper =
                upperValueIndex < minIndex ? "" : data[upperValueIndex];
        populateWithAnimation(secondUpperLastValueTv, newDataToSetInUpper);

        int lowerValueIndex = selectedDataIndex + 2;
        String newDataToSetInLower =
                lowerValueIndex > maxIndex ? "" : data[lowerValueIndex];
        populateWithAnimation(secondLowerLastValueTv, newDataToSetInLower);
    }

    /**
     * Works the same way for the pair next to the selection, one position away.
     */
    private void populateThirdLastValues() {
        int upperValueIndex = selectedDataIndex - 1;
        String newDataToSetInUpper =
                upperValueIndex < minIndex ? "" : data[upperValueIndex];
        populateWithAnimation(thirdUpperLastValueTv, newDataToSetInUpper);

        int lowerValueIndex = selectedDataIndex + 1;
        String newDataToSetInLower =
                lowerValueIndex > maxIndex ? "" : data[lowerValueIndex];
        populateWithAnimation(thirdLowerLastValueTv, newDataToSetInLower);
    }

    /**
     * When the index has just changed, slides the view out over 50 ms by its height divided by
     * 1.2, sets the new text when that ends, and slides it back in from the opposite side over 50
     * ms. It moves up after an increment and down after a decrement: for a 60 px view after an
     * increment, it goes from 0 to -50 and returns from 50 to 0. With no change, the text is set
     * at once.
     */
    private void populateWithAnimation(@NonNull final TextView textView,
                                       @NonNull final String valueToSet) {
        if (textView == null) {
            throw new NullPointerException("textView");
        }
        if (valueToSet == null) {
            throw new NullPointerException("valueToSet");
        }
        float dy = textView.getHeight() / 1.2f;
        if (selectedDataIndex >= previousIndex) {
            dy *= -1;
        }
        if (previousIndex != selectedDataIndex) {
            ObjectAnimator animationOut = ObjectAnimator.ofFloat(textView, "translationY", 0, dy);
            animationOut.setRepeatCount(0);
            ObjectAnimator alphaOut = ObjectAnimator.ofFloat(textView, "alpha", 1, 0);
            alphaOut.setRepeatCount(0);
            AnimatorSet animatorSetOut = new AnimatorSet();
            animatorSetOut.playTogether(animationOut);
            animatorSetOut.setDuration(50);

            // once the text has slid out, set the new value and slide it back in
            final float scaleY = dy;
            animatorSetOut.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    textView.setText(valueToSet);
                    ObjectAnimator animation = ObjectAnimator.ofFloat(textView, "translationY", scaleY * -1, 0);
                    animation.setRepeatCount(0);
                    ObjectAnimator alpha = ObjectAnimator.ofFloat(textView, "alpha", 0, 1);
                    alpha.setRepeatCount(0);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(animation);
                    animatorSet.setDuration(50);
                    animatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animatorSetOut.start();
        } else {
            textView.setText(valueToSet);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        // Intercepting every ACTION_DOWN routes the whole gesture to onTouchEvent instead of the
        // child text views, and the parent is asked not to take it over. A running fling is
        // stopped: its timer is cancelled, pastY is reset and the state goes back to idle.
        if (action == MotionEvent.ACTION_DOWN) {
            lastDownOrMoveEventY = lastDownEventY = event.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
            if (!flingScroller.isFinished()) {
                flingScroller.forceFinished(true);
                adjustScroller.forceFinished(true);
                if (flingTimer != null) {
                    flingTimer.cancel();
                    flingTimer = null;
                }
                pastY = 0;
                onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
            } else if (!adjustScroller.isFinished()) {
                flingScroller.forceFinished(true);
                adjustScroller.forceFinished(true);
            }
            // Restarts the quotient, so the first step of the new drag comes after a full
            // deltaYNeededForScroll of travel in either direction.
            pastIncrementationPoint = 0;
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled picker still consumes events but ignores them.
        if (!isEnabled()) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float currentMoveY = event.getY();
                // A drag counts as scrolling only after the finger has moved more than touchSlop
                // from the down point; the move that crosses the slop changes the state but does
                // not step.
                if (scrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    int deltaDownY = (int) Math.abs(currentMoveY - lastDownEventY);
                    if (deltaDownY > touchSlop) {
                        onScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    }
                } else {
                    // Passes the total offset since ACTION_DOWN, which is positive when the finger
                    // has moved down.
                    scrollBy(0, (int) (currentMoveY - lastDownOrMoveEventY));
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second, capped at maxFlingVelocity. Only a speed above
                // 2500 starts a fling, which continues from the pastY the drag left behind;
                // otherwise pastY is reset.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int initialVelocity = (int) velocityTracker.getYVelocity();
                if (Math.abs(initialVelocity) > minFlingVelocity) {
                    fling(initialVelocity);
                    onScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                } else {
                    onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                    pastY = 0;
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /**
     * Only records the state; onTouchEvent reads it to tell whether a drag has passed the slop.
     */
    public void onScrollStateChange(int scrollState) {
        if (this.scrollState == scrollState) {
            return;
        }
        this.scrollState = scrollState;
    }

    /**
     * Steps one entry towards the end of data and does nothing at the last index. previousIndex is
     * set first so the refresh slides views upward, and then the listener gets the old and new
     * values.
     */
    private void incrementIndex() {
        if (selectedDataIndex + 1 > maxIndex) {
            return;
        }
        this.previousIndex = selectedDataIndex;
        this.selectedDataIndex = selectedDataIndex + 1;
        populateData();
        notifyChange(data[selectedDataIndex - 1], data[selectedDataIndex]);
    }

    /**
     * Mirror of incrementIndex: stops at minIndex and slides views downward.
     */
    private void decrementIndex() {
        if (selectedDataIndex - 1 < minIndex) {
            return;
        }
        this.previousIndex = selectedDataIndex;
        this.selectedDataIndex = selectedDataIndex - 1;
        populateData();
        notifyChange(data[selectedDataIndex + 1], data[selectedDataIndex]);
    }

    @Override
    public void scrollBy(int x, int y) {
        int incrementationPoint = (y / deltaYNeededForScroll);
        if (pastIncrementationPoint != incrementationPoint) {
            pastIncrementationPoint = incrementationPoint;
            if (y > pastY) {
                decrementIndex();
            } else {
                incrementIndex();
            }
            pastY = y;
        }
    }

    /**
     * The scroller run leaves an unfinished fling for onInterceptTouchEvent to stop on the next
     * touch; the index steps themselves come from scrollOnFling.
     */
    private void fling(int velocityY) {
        if (velocityY > 0) {
            flingScroller.fling(0, 0, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
        } else {
            flingScroller.fling(0, Integer.MAX_VALUE, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
        }

        scrollOnFling(velocityY);
    }

    public void setOnValueChangeListener(@NonNull OnValueChangeListener valueChangeListener) {
        if (valueChangeListener == null) {
            throw new NullPointerException("valueChangeListener");
        }
        this.valueChangeListener = valueChangeListener;
    }

    private void notifyChange(String previous, String current) {
        if (valueChangeListener != null) {
            valueChangeListener.onValueChange(this, previous, current);
        }
    }

    /**
     * Every 30 ms a task on the timer thread posts a tick to the UI thread, and a tick from a
     * timer no longer held in flingTimer returns. Each tick adds a tenth of the reduced velocity
     * to pastY and passes the result to scrollBy, until its size would reach that velocity. For
     * example, 4000 becomes 1500, so pastY rises by 150 per tick up to 1350, and the tick that
     * would reach 1500 stops the timer and resets pastY.
     */
    private void scrollOnFling(int velocityY) {
        final Timer timer = new Timer();
        flingTimer = timer;
        // Keeps the sign and subtracts minFlingVelocity from the magnitude: -3000 becomes -500.
        final int finalFlingVelocity = velocityY < 0 ?
                -(Math.abs(velocityY) - Math.abs(minFlingVelocity)) :
                velocityY - minFlingVelocity;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                post(() -> {
                    if (flingTimer != timer) {
                        return;
                    }
                    final int nextPastY = pastY + finalFlingVelocity / 10;
                    // A step of 0, which happens when the reduced velocity is under 10 in
                    // magnitude, ends the fling at once.
                    if (nextPastY != pastY && Math.abs(nextPastY) < Math.abs(finalFlingVelocity)) {
                        scrollBy(0, nextPastY);
                        pastY = nextPastY;
                    } else {
                        pastY = 0;
                        timer.cancel();
                    }
                });
            }
        }, 0, 30);
    }
}
