/*
 * Shows a countdown in a TextView. start() resets the count and posts a Runnable on the
 * main-thread Handler. Each second it shows the current number with a shrink-and-fade animation
 * and decrements the count. At zero it hides the view and notifies the listener, while cancel()
 * removes any pending tick.
 */
package in.mpower.getactive.mapp.android.events.runriot.animation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

/**
 * Counts down from the start count to 1 in a TextView, one number a second, each growing and
 * fading out; then tells the listener.
 */
public class CountDownAnimation {

    public interface CountDownListener {
        void onCountDownEnd(CountDownAnimation animation);
    }

    private final TextView textView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Animation animation;
    private int startCount;
    private int currentCount;
    private CountDownListener listener;

    /**
     * With a start count of 3 this shows 3, 2 and 1, and the fourth run hides the view; a start
     * count of zero or less hides it at once and calls the listener.
     */
    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            if (currentCount > 0) {
                textView.setText(String.valueOf(currentCount));
                textView.startAnimation(animation);
                currentCount--;
                handler.postDelayed(this, 1000);
            } else {
                textView.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onCountDownEnd(CountDownAnimation.this);
                }
            }
        }
    };

    public CountDownAnimation(TextView textView, int startCount) {
        this.textView = textView;
        this.startCount = startCount;
        AnimationSet set = new AnimationSet(false);
        // Shrinks to nothing about the view's centre while fading out, over the same 1000 ms each
        // number stays on screen.
        set.addAnimation(new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        set.setDuration(1000);
        animation = set;
    }

    /**
     * Takes effect only on the next start(), which copies it into currentCount.
     */
    public void setStartCount(int startCount) {
        this.startCount = startCount;
    }

    public void setCountDownListener(CountDownListener listener) {
        this.listener = listener;
    }

    public void start() {
        // Dropping any pending tick first keeps a restart from running two countdowns at once.
        handler.removeCallbacks(countDown);
        currentCount = startCount;
        textView.setVisibility(View.VISIBLE);
        handler.post(countDown);
    }

    /**
     * The text is neither hidden nor is the listener called, so the view stays on its last number.
     */
    public void cancel() {
        handler.removeCallbacks(countDown);
        textView.clearAnimation();
    }
}
