/*
 * Grows itself to 110% when touched or focused, and shrinks back to normal size when focus is
 * lost, when a key reaches it before the input method, or when Enter is released. Every trigger
 * goes through startFocusAnimation, which keeps a single scale animation in focusAnimator and
 * cancels the previous one before starting another.
 */
package in.mpower.getactive.mapp.android.onboarding.custom_views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

@SuppressLint("AppCompatCustomView")
public class RegistrationEditText extends EditText {

    /**
     * Most recent scale animation; it is cancelled before a new one starts so that two sets never
     * animate the scale at once.
     */
    private AnimatorSet focusAnimator;

    public RegistrationEditText(Context context) {
        this(context, null);
    }

    public RegistrationEditText(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public RegistrationEditText(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RegistrationEditText(Context context, AttributeSet attributeSet, int defaultStyle, int defaultStyleRes) {
        super(context, attributeSet, defaultStyle, defaultStyleRes);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        startFocusAnimation(focused);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs for every key seen before the input method, such as Back while the keyboard is
        // open, and shrinks the field whatever the key.
        startFocusAnimation(false);
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Grows the field on the initial press of an enabled field, before focus has changed.
        if(MotionEvent.ACTION_DOWN == event.getAction() && isEnabled()) {
            startFocusAnimation(true);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_ENTER == keyCode) {
            startFocusAnimation(false);
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Builds a 300 ms animation toward 1.1 or 1.0 on both axes; no animator is made when either
     * axis already equals the target, so a second touch while enlarged leaves the current
     * animation alone.
     */
    private void startFocusAnimation(boolean focused) {
        ObjectAnimator scaleXAnimator = null, scaleYAnimator = null;
        float valueX = this.getScaleX(), valueY = this.getScaleY();
        if(focused) {
            // Skips only when neither axis is already at the target. The animation starts from
            // the current scale.
            if (valueX != 1.1f && valueY != 1.1f) {
                scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", valueX, 1.1f);
                scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", valueY, 1.1f);
            }
        } else {
            if (valueX != 1.0f && valueY != 1.0f) {
                scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", valueX, 1.0f);
                scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", valueY, 1.0f);
            }
        }

        // Example: losing focus halfway at scale 1.05 cancels the grow and animates from 1.05 back
        // to 1.0.
        if (null != scaleXAnimator && null != scaleYAnimator) {
            if (null != focusAnimator) {
                focusAnimator.cancel();
            }
            AnimatorSet animatorSet = new AnimatorSet();
            focusAnimator = animatorSet;
            animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
            animatorSet.setDuration(300);
            animatorSet.start();
        }
    }
}
