/*
 * A weight entry control with plus and minus buttons around a text view; holding a button repeats
 * a step every 100 ms until the press is released or cancelled. The weight is held in the selected
 * unit, kilograms or pounds, and converted when the unit changes. The limits are always kept in
 * kilograms and scaled to pounds when checked. Each step runs on the UI thread, because a Timer
 * task posts it to the text view, which then shows the weight with one decimal in kilograms or as
 * a whole number in pounds.
 */
package in.mpower.getactive.mapp.android.onboarding.custom_views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.onboarding.R;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class WeightMachineView extends ConstraintLayout {

    public enum ScaleType {
        KILOGRAM, POUND
    }

    private Timer timer;

    private TextView weightValueTv;

    /**
     * Limits read from XML attributes, with defaults of 30 and 140. When the view is built without
     * attributes they stay 0 until the setters are called.
     */
    private float minWeightInKg;

    private float maxWeightInKg;

    /**
     * Pounds are shown as kilograms times this factor. For example, 60 kg shows as 132 lb.
     */
    private float kgToPoundConversionUnit = 2.20462f;

    private ScaleType selectedScaleType = ScaleType.KILOGRAM;

    private DecimalFormat decimalFormatForWeightsInKg = new DecimalFormat("#.0");

    private DecimalFormat decimalFormatForWeightsInPound = new DecimalFormat("#");

    /**
     * The starting weight, also used by getCurrentWeight when the display is empty.
     */
    private float DEFAULT_WEIGHT_IN_KG = 60.0f;

    /**
     * Held in the selected unit, not always in kilograms.
     */
    private float currentWeight = DEFAULT_WEIGHT_IN_KG;

    /**
     * 0.5 in kilograms and 1 in pounds, set by updateStepValue.
     */
    private float stepSize = 0.5f;

    /**
     * Each flag is set while its button is held, and the other button ignores touches meanwhile,
     * so only one repeat timer runs at a time.
     */
    private boolean positiveButtonInUse = false;

    private boolean negativeButtonInUse = false;

    public WeightMachineView(@NonNull Context context) {
        this(context, null);
    }

    public WeightMachineView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeightMachineView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        resolveAttributes(context, attrs);
        init();
    }

    private void resolveAttributes(@NonNull Context context, @Nullable AttributeSet attributeSet) {
        if (attributeSet != null) {
            final TypedArray typedArray =
                    context.obtainStyledAttributes(attributeSet, R.styleable.WeightMachineView);
            minWeightInKg =
                    typedArray
                            .getFloat(R.styleable.WeightMachineView_minWeightInKg, 30);
            maxWeightInKg =
                    typedArray
                            .getFloat(R.styleable.WeightMachineView_maxWeightInKg, 140);
            typedArray.recycle();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void init() {
        setWillNotDraw(true);
        Context context = getContext();

        LayoutInflater.from(context).inflate(R.layout.layout_weight_machine, this, true);

        ImageButton positiveIbt = findViewById(R.id.positive_ibt);
        ImageButton negativeIbt = findViewById(R.id.negative_ibt);
        weightValueTv = findViewById(R.id.weight_value_et);

        final WeightMachineView weightMachineView = this;

        positiveIbt.setOnTouchListener((view, motionEvent) -> {
            // Forwards the event to the button's own handling so it still shows its pressed state;
            // returning true keeps the rest of the gesture coming to this listener.
            view.onTouchEvent(motionEvent);
            if (!weightMachineView.negativeButtonInUse) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The first step happens at once, because the timer starts with no delay.
                    weightMachineView.startTimerTask(new IncrementTask());
                    weightMachineView.positiveButtonInUse = true;
                } else if (MotionEvent.ACTION_UP == motionEvent.getAction()
                        || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
                    weightMachineView.stopTimerTask();
                    weightMachineView.positiveButtonInUse = false;
                }
            }
            return true;
        });

        negativeIbt.setOnTouchListener((view, motionEvent) -> {
            view.onTouchEvent(motionEvent);
            if (!weightMachineView.positiveButtonInUse) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    weightMachineView.startTimerTask(new DecrementTask());
                    weightMachineView.negativeButtonInUse = true;
                } else if (MotionEvent.ACTION_UP == motionEvent.getAction()
                        || MotionEvent.ACTION_CANCEL == motionEvent.getAction()) {
                    weightMachineView.stopTimerTask();
                    weightMachineView.negativeButtonInUse = false;
                }
            }
            return true;
        });

        updateWeightDisplay();
    }

    /**
     * Timer tasks run off the UI thread, so each one posts its step to the text view's thread.
     */
    final class IncrementTask extends TimerTask {
        public void run() {
            weightValueTv.post(() -> incrementWeight());
        }
    }

    final class DecrementTask extends TimerTask {
        public void run() {
            weightValueTv.post(() -> decrementWeight());
        }
    }

    /**
     * A new Timer is made for each press, since a cancelled Timer cannot schedule tasks again.
     */
    private void startTimerTask(@NonNull TimerTask timerTask) {
        this.timer = new Timer();
        timer.scheduleAtFixedRate(timerTask, 0, 100);
    }

    private void stopTimerTask() {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    private void incrementWeight() {
        // Limits are stored in kilograms and scaled when showing pounds; for example, 140 kg
        // becomes about 308.6. A step is applied only if the result stays within the limit.
        float maxWeightValue =
                ScaleType.KILOGRAM.equals(selectedScaleType) ?
                maxWeightInKg : maxWeightInKg * kgToPoundConversionUnit;
        if (maxWeightValue >= (currentWeight + stepSize)) {
            currentWeight += stepSize;
            updateWeightDisplay();
        }
    }

    /**
     * Mirror of incrementWeight, checked against the lower limit. For example, 30 kg is about 66.1
     * lb, so in pounds 67 can step to 66 but 66 cannot step to 65.
     */
    private void decrementWeight() {
        float minWeightValue =
                ScaleType.KILOGRAM.equals(selectedScaleType) ?
                        minWeightInKg : minWeightInKg * kgToPoundConversionUnit;
        if (minWeightValue <= (currentWeight - stepSize)) {
            currentWeight -= stepSize;
            updateWeightDisplay();
        }
    }

    private void updateStepValue() {
        if (ScaleType.KILOGRAM.equals(selectedScaleType)) {
            stepSize = 0.5f;
        } else {
            stepSize = 1f;
        }
    }

    /**
     * Converts currentWeight into the newly selected unit, dividing when switching to kilograms
     * and multiplying when switching to pounds.
     */
    private void updateWeight() {
        if (ScaleType.KILOGRAM.equals(selectedScaleType)) {
            currentWeight = currentWeight / kgToPoundConversionUnit;
        } else {
            currentWeight = currentWeight * kgToPoundConversionUnit;
        }
    }

    /**
     * The kilogram pattern shows one decimal, so 60 appears as 60.0; the pound pattern rounds to a
     * whole number, so 132.28 appears as 132.
     */
    private void updateWeightDisplay() {
        if (ScaleType.KILOGRAM.equals(selectedScaleType)) {
            weightValueTv.setText(decimalFormatForWeightsInKg.format(currentWeight));
        } else {
            weightValueTv.setText(decimalFormatForWeightsInPound.format(currentWeight));
        }
    }

    public ScaleType getScaleType() {
        return selectedScaleType;
    }

    public void setScaleType(@NonNull ScaleType scaleType) {
        ScaleType previousScaleType = this.selectedScaleType;
        this.selectedScaleType = scaleType;
        // The stored weight is converted only when the unit actually changes. For example, 60.5 kg
        // becomes about 133.4 lb (shown as 133) and converts back to 60.5.
        if (!this.selectedScaleType.equals(previousScaleType)) {
            updateWeight();
        }
        // Step size and display are refreshed even when the unit is unchanged.
        updateStepValue();
        updateWeightDisplay();
    }

    /**
     * New limits are not applied to the current weight; they take effect on the next step.
     */
    public void setMaxWeightInKg(float maxWeightInKg) {
        this.maxWeightInKg = maxWeightInKg;
    }

    public void setMinWeightInKg(float minWeightInKg) {
        this.minWeightInKg = minWeightInKg;
    }

    /**
     * Returns the rounded text on display, not the stored float. If that text is empty, it falls
     * back to the default weight in the current unit: 60.0 in kilograms or 132 in pounds.
     */
    public String getCurrentWeight() {
        String currentWeight = weightValueTv.getText().toString().trim();
        if (currentWeight.isEmpty()) {
            if (ScaleType.KILOGRAM.equals(selectedScaleType)) {
                currentWeight = decimalFormatForWeightsInKg.format(DEFAULT_WEIGHT_IN_KG);
            } else {
                currentWeight =
                        decimalFormatForWeightsInPound
                                .format(DEFAULT_WEIGHT_IN_KG * kgToPoundConversionUnit);
            }
        }
        return currentWeight;
    }
}
