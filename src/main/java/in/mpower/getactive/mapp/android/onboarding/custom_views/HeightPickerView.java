/*
 * Shows a scrollable wheel of height values: one selected value sits in a middle row, with up to
 * four neighbours above and below it, and each row is a container plus text view from an inflated
 * layout. The value list comes either from a string array resource in feet and inches or is built
 * as whole centimetres between configurable bounds. setData and setSelection change the selected
 * index and refill all nine rows. A touch is intercepted on down, and the drag is turned into
 * index steps through scrollBy, one step per half-row of finger travel. A fast release instead
 * starts a timer that keeps calling scrollBy on the UI thread until the fling's distance is used
 * up or a new touch stops it.
 */
package in.mpower.getactive.mapp.android.onboarding.custom_views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.onboarding.R;

import java.util.Timer;
import java.util.TimerTask;

public class HeightPickerView extends ConstraintLayout {

    /**
     * Divisor applied to the platform's maximum fling velocity; with 2, measured release speed is
     * capped at half the system maximum.
     */
    @VisibleForTesting
    private static final int SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT = 2;

    /**
     * init must run before resolveAttributes: it inflates the rows and loads the default
     * feet-and-inches list, which resolveAttributes may then replace with a centimetre list.
     */
    public HeightPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        resolveAttributes(context, attrs);
    }

    public HeightPickerView(Context context) {
        this(context, null);
    }

    public HeightPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Index into data of the value shown in the middle row; setData, incrementIndex and
     * decrementIndex keep it between minIndex and maxIndex.
     */
    @VisibleForTesting
    private int selectedDataIndex = 0;

    /**
     * Index shown before the latest change; populateWithAnimation compares it with
     * selectedDataIndex to choose the slide direction, and equal values mean text is set without
     * animation.
     */
    @VisibleForTesting
    private int previousIndex = 0;

    /**
     * Lowest selectable index; it stays 0, so rows that would fall above index 0 show empty text.
     */
    @VisibleForTesting
    private int minIndex = 0;

    /**
     * Highest selectable index, data.length - 1, recomputed by every setData call.
     */
    @VisibleForTesting
    private int maxIndex = 0;

    /**
     * Each of the nine text views pairs with the container field of the same prefix; the "last"
     * rows sit four places from the middle and the "fourth" rows one place.
     */
    @VisibleForTesting
    private TextView middleValueTv;

    @VisibleForTesting
    private TextView upperLastValueTv;

    @VisibleForTesting
    private TextView lowerLastValueTv;

    @VisibleForTesting
    private TextView secondUpperLastValueTv;

    @VisibleForTesting
    private TextView secondLowerLastValueTv;

    @VisibleForTesting
    private TextView thirdUpperLastValueTv;

    @VisibleForTesting
    private TextView thirdLowerLastValueTv;

    @VisibleForTesting
    private TextView fourthUpperLastValueTv;

    @VisibleForTesting
    private TextView fourthLowerLastValueTv;

    @VisibleForTesting
    private ConstraintLayout middleCl;

    @VisibleForTesting
    private ConstraintLayout upperLastCl;

    @VisibleForTesting
    private ConstraintLayout lowerLastCl;

    @VisibleForTesting
    private ConstraintLayout secondUpperLastCl;

    @VisibleForTesting
    private ConstraintLayout secondLowerLastCl;

    @VisibleForTesting
    private ConstraintLayout thirdUpperLastCl;

    @VisibleForTesting
    private ConstraintLayout thirdLowerLastCl;

    @VisibleForTesting
    private ConstraintLayout fourthUpperLastCl;

    @VisibleForTesting
    private ConstraintLayout fourthLowerLastCl;

    /**
     * Marker behind the middle row, turned yellow when a fling starts and back to the selection
     * blue when the fling timer stops.
     */
    View middleLargePointer;

    @VisibleForTesting
    private VelocityTracker velocityTracker;

    /**
     * Holds one of the OnScrollListener constants; drag handling waits for TOUCH_SCROLL before it
     * moves the selection.
     */
    @VisibleForTesting
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Checked and force-finished on touch-down together with flingScroller.
     */
    private Scroller adjustScroller;

    /**
     * Started by fling; touch-down uses its finished state to tell whether a fling was in
     * progress, while the actual steps come from the fling timer.
     */
    private Scroller flingScroller;

    /**
     * Y of the last ACTION_DOWN, used to test whether a drag has passed the touch slop.
     */
    private float lastDownEventY;

    /**
     * Set only on ACTION_DOWN, so each move measures its offset from the start of the gesture
     * rather than from the previous move.
     */
    private float lastDownOrMoveEventY;

    /**
     * Offset of the last scrollBy call that changed the index; comparing the new offset with it
     * picks the step direction, and a fling resumes counting from it.
     */
    @VisibleForTesting
    int pastY;

    /**
     * Last value of offset / deltaYNeededForScroll; scrollBy steps the index only when this
     * quotient changes.
     */
    @VisibleForTesting
    private int pastIncrementationPoint = 0;

    /**
     * Timer of the fling in progress, or null when no fling is stepping.
     */
    private Timer runningFlingTimer;

    private int touchSlop;

    /**
     * Half the middle text view's height in pixels, set on each layout; the finger travel per
     * index step.
     */
    @VisibleForTesting
    private int deltaYNeededForScroll;

    private int maxFlingVelocity;

    /**
     * Fixed at 2500 pixels per second in init; releases at or below this speed end the drag
     * without a fling, and the fling timer subtracts it from the release speed.
     */
    private int minFlingVelocity;

    /**
     * Inclusive bounds of the centimetre list, overridable through the min and max attributes; 50
     * to 200 yields 151 entries.
     */
    private int minHeightValueInCentimeters = 50;

    private int maxHeightValueInCentimeters = 200;

    /**
     * Values the wheel displays, one string per index; setData replaces the whole array.
     */
    private String[] data;

    @NonNull
    @VisibleForTesting
    private ScaleType selectedScaleType = ScaleType.FEET_INCHES;

    public enum ScaleType {
        CENTIMETERS,
        FEET_INCHES;
    }

    /**
     * Inflates the rows into this layout, looks up every row view, reads touch thresholds, creates
     * both scrollers and loads default data.
     */
    private void init() {
        setWillNotDraw(true);
        final Context context = getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.layout_height_picker, this, true);
        middleValueTv = findViewById(R.id.middle_data);
        upperLastValueTv = findViewById(R.id.upper_last_data);
        lowerLastValueTv = findViewById(R.id.lower_last_data);
        secondUpperLastValueTv = findViewById(R.id.second_upper_last_data);
        secondLowerLastValueTv = findViewById(R.id.second_lower_last_data);
        thirdUpperLastValueTv = findViewById(R.id.third_upper_last_data);
        thirdLowerLastValueTv = findViewById(R.id.third_lower_last_data);
        fourthUpperLastValueTv = findViewById(R.id.fourth_upper_last_data);
        fourthLowerLastValueTv = findViewById(R.id.fourth_lower_last_data);

        middleCl = findViewById(R.id.middle_cl);
        upperLastCl = findViewById(R.id.upper_last_cl);
        lowerLastCl = findViewById(R.id.lower_last_cl);
        secondUpperLastCl = findViewById(R.id.second_upper_last_cl);
        secondLowerLastCl = findViewById(R.id.second_lower_last_cl);
        thirdUpperLastCl = findViewById(R.id.third_upper_last_cl);
        thirdLowerLastCl = findViewById(R.id.third_lower_last_cl);
        fourthUpperLastCl = findViewById(R.id.fourth_upper_last_cl);
        fourthLowerLastCl = findViewById(R.id.fourth_lower_last_cl);
        middleLargePointer = findViewById(R.id.middle_large_pointer);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = 2500;
        // Example: a device maximum of 8000 px/s caps the measured release speed at 4000 px/s.
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity() / SELECTOR_MAX_FLING_VELOCITY_ADJUSTMENT;
        flingScroller = new Scroller(context, null, true);
        adjustScroller = new Scroller(context, new DecelerateInterpolator(2.5f));

        // data is still unset when the constructor calls init, so the feet-and-inches array
        // becomes the starting list.
        if(null == data) {
            setData(getFeetAndInchesData());
        }
    }

    /**
     * Min and max are read before the scale type because adjustScaleType may rebuild the
     * centimetre list from them; the TypedArray is recycled even if reading throws.
     */
    private void resolveAttributes(final Context context, final AttributeSet attributeSet) {
        final TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.HeightPickerView);
        try {
            if(typedArray.hasValue(R.styleable.HeightPickerView_min)) {
                minHeightValueInCentimeters = resolveIntegerFromAttributes(typedArray, R.styleable.HeightPickerView_min, R.integer.minimum_value_for_centimeter_scale);
            }
            if(typedArray.hasValue(R.styleable.HeightPickerView_max)) {
                maxHeightValueInCentimeters = resolveIntegerFromAttributes(typedArray, R.styleable.HeightPickerView_max, R.integer.maximum_value_for_centimeter_scale);
            }
            adjustScaleType(typedArray);
        } finally {
            typedArray.recycle();
        }
    }

    /**
     * A value typed as a reference yields the supplied fallback integer resource; any other type
     * returns the raw data field, e.g. a literal 120 returns 120.
     */
    private int resolveIntegerFromAttributes(@NonNull final TypedArray typedArray, final int attributedId, final int fallbackConfigurationId) {
        final TypedValue typedValue = new TypedValue();
        typedArray.getValue(attributedId, typedValue);
        return (TypedValue.TYPE_REFERENCE == typedValue.type) ? getResources().getInteger(fallbackConfigurationId) : typedValue.data;
    }

    private void adjustScaleType(@NonNull final TypedArray typedArray) {
        if(typedArray.hasValue(R.styleable.HeightPickerView_scale_type)) {
            final int scaleType = typedArray.getInt(R.styleable.HeightPickerView_scale_type, 0);
            // 0 selects feet and inches, and any other integer selects centimetres. The list is
            // rebuilt only when this attribute is present, so min and max given alone leave the
            // default feet-and-inches data.
            selectedScaleType = (scaleType == 0) ? ScaleType.FEET_INCHES : ScaleType.CENTIMETERS;
            updateScaleData();
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        // Example: a 48 px tall middle text gives a 24 px step. The value is 0 until the first
        // layout.
        deltaYNeededForScroll = middleValueTv.getHeight() / 2;
    }

    /**
     * Keeps the current index where possible and clamps it to the new last index; e.g. index 100
     * with a 50-entry list becomes 49.
     */
    public void setData(@lombok.NonNull String data[]) {
        this.data = data;
        maxIndex = data.length - 1;
        if(selectedDataIndex > maxIndex) {
            selectedDataIndex = maxIndex;
        }
        // Matching previousIndex to the index makes populateData set the texts directly instead of
        // animating them.
        previousIndex = selectedDataIndex;
        populateData();
    }

    private void updateScaleData() {
        String data[];
        if(ScaleType.CENTIMETERS.equals(selectedScaleType)) {
            // The range is inclusive, so the size is max - min + 1.
            data = new String[(maxHeightValueInCentimeters - minHeightValueInCentimeters) + 1];
            int dataIndex = 0;
            for(int centimeters = minHeightValueInCentimeters; centimeters <= maxHeightValueInCentimeters; centimeters++) {
                data[dataIndex++] = String.valueOf(centimeters);
            }
        } else {
            data = getFeetAndInchesData();
        }
        setData(data);
    }

    /**
     * Returns the middle row's string in the current scale's format.
     */
    public String getSelectedHeight() {
        return data[selectedDataIndex];
    }

    /**
     * Selects the first entry equal to selectedValue; with no match the index stays the same but
     * the rows are still repopulated. Both indices are set together, so the change is not
     * animated.
     */
    public void setSelection(@lombok.NonNull final String selectedValue) {
        if(null != data) {
            for (int dataIndex = 0;dataIndex < data.length; dataIndex++) {
                if (selectedValue.equals(data[dataIndex])) {
                    previousIndex = dataIndex;
                    selectedDataIndex = dataIndex;
                    break;
                }
            }
            populateData();
        }
    }

    /**
     * setData keeps the numeric index, so the position carries over rather than the value; e.g.
     * index 10 becomes min + 10 centimetres.
     */
    public void setScaleType(@lombok.NonNull final ScaleType scaleType) {
        selectedScaleType = scaleType;
        updateScaleData();
    }

    /**
     * Fills the middle row and the four rows on each side; does nothing until data is set.
     */
    private void populateData() {
        if(null != data) {
            populateMiddleValue();
            populateLastValues();
            populateSecondLastValues();
            populateThirdLastValues();
            populateFourthLastValues();
        }
    }

    private void populateMiddleValue() {
        populateWithAnimation(middleCl, middleValueTv, data[selectedDataIndex]);
    }

    private void populateLastValues() {
        // The outermost rows show values four places away, and indices outside minIndex..maxIndex
        // give empty text; e.g. at index 2 this upper row is blank while the lower one shows
        // data[6].
        final int upperLastValueIndex = selectedDataIndex - 4;
        String upperLastValue = (upperLastValueIndex < minIndex) ? "" : data[upperLastValueIndex];
        populateWithAnimation(upperLastCl, upperLastValueTv, upperLastValue);
        final int lowerLastValueIndex = selectedDataIndex + 4;
        String lowerLastValue = (lowerLastValueIndex > maxIndex) ? "" : data[lowerLastValueIndex];
        populateWithAnimation(lowerLastCl, lowerLastValueTv, lowerLastValue);
    }

    private void populateSecondLastValues() {
        final int secondUpperLastValueIndex = selectedDataIndex - 3;
        String secondUpperLastValue = (secondUpperLastValueIndex < minIndex) ? "" : data[secondUpperLastValueIndex];
        populateWithAnimation(secondUpperLastCl, secondUpperLastValueTv, secondUpperLastValue);
        final int secondLowerLastValueIndex = selectedDataIndex + 3;
        String secondLowerLastValue = (secondLowerLastValueIndex > maxIndex) ? "" : data[secondLowerLastValueIndex];
        populateWithAnimation(secondLowerLastCl, secondLowerLastValueTv, secondLowerLastValue);
    }

    private void populateThirdLastValues() {
        final int thirdUpperLastValueIndex = selectedDataIndex - 2;
        String thirdUpperLastValue = (thirdUpperLastValueIndex < minIndex) ? "" : data[thirdUpperLastValueIndex];
        populateWithAnimation(thirdUpperLastCl, thirdUpperLastValueTv, thirdUpperLastValue);
        final int thirdLowerLastValueIndex = selectedDataIndex + 2;
        String thirdLowerLastValue = (thirdLowerLastValueIndex > maxIndex) ? "" : data[thirdLowerLastValueIndex];
        populateWithAnimation(thirdLowerLastCl, thirdLowerLastValueTv, thirdLowerLastValue);
    }

    private void populateFourthLastValues() {
        final int fourthUpperLastValueIndex = selectedDataIndex - 1;
        String fourthUpperLastValue = (fourthUpperLastValueIndex < minIndex) ? "" : data[fourthUpperLastValueIndex];
        populateWithAnimation(fourthUpperLastCl, fourthUpperLastValueTv, fourthUpperLastValue);
        final int fourthLowerLastValueIndex = selectedDataIndex + 1;
        String fourthLowerLastValue = (fourthLowerLastValueIndex > maxIndex) ? "" : data[fourthLowerLastValueIndex];
        populateWithAnimation(fourthLowerLastCl, fourthLowerLastValueTv, fourthLowerLastValue);
    }

    private void populateWithAnimation(@lombok.NonNull final View parentView, @lombok.NonNull final TextView textView, @lombok.NonNull final String valueToSet) {
        // Half the container height, truncated to whole pixels before it becomes a float.
        float traversalYValue = parentView.getHeight() / 2;
        // An increased or equal index slides the row up; a decreased index slides it down.
        final float scaleY = (selectedDataIndex >= previousIndex) ? (traversalYValue * -1) : traversalYValue;
        if(previousIndex != selectedDataIndex) {
            // Slides the row out over 50 ms; only the translation animator is added to the set.
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(parentView, "translationY", 0f, scaleY);
            translationAnimator.setRepeatCount(0);

            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(parentView, "alpha", 1f, 0.0f);
            alphaAnimator.setRepeatCount(0);

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(translationAnimator);
            animatorSet.setDuration(50);

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once the row is off-centre the new text is set, and the row slides back to 0
                    // from the opposite side, so a step up leaves upward and re-enters from below.
                    textView.setText(valueToSet);
                    ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(parentView, "translationY", (scaleY * -1), 0f);
                    translationAnimator.setRepeatCount(0);
                    ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(parentView, "alpha", 0.0f , 1.0f);
                    alphaAnimator.setRepeatCount(0);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(translationAnimator);
                    animatorSet.setDuration(50);
                    animatorSet.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animatorSet.start();
        } else {
            // The index is unchanged here, as after setData or setSelection, so the text updates
            // in place.
            textView.setText(valueToSet);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, returns false so the children receive the gesture.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastDownEventY = lastDownOrMoveEventY = event.getY();
                // A touch stops a running fling timer, halting the wheel where it is.
                stopFlingTimer();
                // Keeps scrolling ancestors from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // If either scroller is still running, both are finished; only an unfinished fling
                // also returns the state to idle.
                if (!flingScroller.isFinished()) {
                    flingScroller.forceFinished(true);
                    adjustScroller.forceFinished(true);
                    onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                } else if(!adjustScroller.isFinished()) {
                    flingScroller.forceFinished(true);
                    adjustScroller.forceFinished(true);
                }
                // Returning true on down routes the rest of the gesture to onTouchEvent instead of
                // the child views.
                return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the event is consumed without effect.
        if (!isEnabled()) {
            return true;
        }
        // Obtained lazily for each gesture and recycled on ACTION_UP.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float currentMoveY = event.getY();
                // Until movement from the down point exceeds the touch slop, moves only switch the
                // state; the move that crosses it does not step the index.
                if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL != scrollState) {
                    int deltaDownY = (int) Math.abs(currentMoveY - lastDownEventY);
                    if (deltaDownY > touchSlop) {
                        onScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    }
                } else {
                    // Total offset since ACTION_DOWN; positive when the finger has moved down.
                    int deltaMoveY = (int) (currentMoveY - lastDownOrMoveEventY);
                    scrollBy(0, deltaMoveY);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Velocity in pixels per second, capped at maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int yVelocity = (int) velocityTracker.getYVelocity();
                // Example: a release at -3200 px/s exceeds 2500 in magnitude and starts a fling; a
                // release at 2000 px/s ends the drag.
                if (Math.abs(yVelocity) > minFlingVelocity) {
                    fling(yVelocity);
                    middleLargePointer.setBackgroundColor(getResources().getColor(R.color.on_boarding_yellow));
                    onScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
                } else {
                    onScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
                    // Resetting the offset trackers makes the next drag count steps from zero
                    // again.
                    pastY = 0;
                    pastIncrementationPoint = 0;
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    /**
     * Stores one of the OnScrollListener constants; no callback is invoked.
     */
    public void onScrollStateChange(int scrollState) {
        if (this.scrollState != scrollState) {
            this.scrollState = scrollState;
        }
    }

    /**
     * Advances one entry unless already at maxIndex, recording the old index so the rows slide the
     * right way.
     */
    private void incrementIndex() {
        if (selectedDataIndex + 1 <= maxIndex) {
            previousIndex = selectedDataIndex;
            ++selectedDataIndex;
            populateData();
        }
    }

    private void decrementIndex() {
        if (selectedDataIndex - 1 >= minIndex) {
            previousIndex = selectedDataIndex;
            --selectedDataIndex;
            populateData();
        }
    }

    // Moves the selection one step each time the offset crosses another half-row boundary.
    @Override
    public void scrollBy(int x, int y) {
        // Integer division truncates toward zero, so offsets from -(step-1) to step-1 all fall in
        // bucket 0. Example with a 20 px step: offsets 0, 25 and 45 give buckets 0, 1 and 2, and
        // so two index steps. The view's own scroll position is left unchanged here.
        int incrementationValue = y / deltaYNeededForScroll;
        if(pastIncrementationPoint != incrementationValue) {
            pastIncrementationPoint = incrementationValue;
            // An offset larger than the last stepping one means downward movement, which moves to
            // smaller indices; each call steps at most one entry, however many buckets were
            // crossed.
            if(y > pastY) {
                decrementIndex();
            } else {
                incrementIndex();
            }
            pastY = y;
        }
    }
    /**
     * Constants for the scrollState values passed to onScrollStateChange.
     */
    public interface OnScrollListener {
        /**
         * The view is not scrolling.
         */
        int SCROLL_STATE_IDLE = 0;

        /**
         * The user is scrolling using touch, and his finger is still on the screen.
         */
        int SCROLL_STATE_TOUCH_SCROLL = 1;

        /**
         * The user had previously been scrolling using touch and performed a
         * fling.
         */
        int SCROLL_STATE_FLING = 2;
        void onScrollStateChange(ValuePicker picker, int scrollState);
    }
    /**
     * Starts the fling scroller, whose finished state touch-down checks, and passes the velocity
     * to the timer that actually steps the selection.
     */
    private void fling(int velocityY) {
        if(velocityY > 0) {
            flingScroller.fling(0, 0, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
        } else {
            flingScroller.fling(0, Integer.MAX_VALUE, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
        }
        scrollOnFling(velocityY);
    }

    private void scrollOnFling(int velocityY) {
        // Cancels any earlier fling timer, which also resets pastY; if none is running, the drag's
        // last offset stays as the fling's starting point.
        stopFlingTimer();
        Timer flingTimer = new Timer();
        runningFlingTimer = flingTimer;
        final int finalFlingVelocity;
        if (velocityY < 0) {
            // Removes the minimum fling speed while keeping the sign: 4000 gives 1500 and -4000
            // gives -1500.
            finalFlingVelocity = -(Math.abs(velocityY) - Math.abs(minFlingVelocity));
        } else {
            finalFlingVelocity = velocityY - minFlingVelocity;
        }
        // Ticks every 30 ms on the Timer's own thread, starting immediately.
        flingTimer.scheduleAtFixedRate(new TimerTask() {
            private int flingY = pastY;

            @Override
            public void run() {
                // Each tick is posted to the UI thread because it changes views; a tick queued
                // before cancellation finds a different or null runningFlingTimer and is ignored.
                post(() -> {
                    if (runningFlingTimer != flingTimer) {
                        return;
                    }
                    // Example: starting from pastY 0 with 1500, offsets 150, 300 up to 1350 are
                    // scrolled, and the tick reaching 1500 stops the timer, so there are nine
                    // scrollBy calls.
                    flingY += finalFlingVelocity / 10;
                    int updatedVelocity = flingY;
                    // A per-tick amount of 0, from a release within 10 px/s of the minimum, ends
                    // the fling at once.
                    if(finalFlingVelocity / 10 != 0 && Math.abs(updatedVelocity) < Math.abs(finalFlingVelocity)) {
                        scrollBy(0, updatedVelocity);
                    } else {
                        stopFlingTimer();
                    }
                });
            }
        }, 0, 30);
    }

    /**
     * Acts only while a timer is running: it resets the offset trackers for the next gesture and
     * restores the pointer colour.
     */
    private void stopFlingTimer() {
        if (runningFlingTimer != null) {
            runningFlingTimer.cancel();
            runningFlingTimer = null;
            pastY = 0;
            pastIncrementationPoint = 0;
            middleLargePointer.setBackgroundColor(getResources().getColor(R.color.selection_blue));
        }
    }

    /**
     * Reads the feet-and-inches list from its string array resource.
     */
    @NonNull
    private String[] getFeetAndInchesData() {
        return getResources().getStringArray(R.array.height_data_in_feet_and_inches);
    }
}
