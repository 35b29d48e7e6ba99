/*
 * Two fire-and-forget view animations built from ObjectAnimator: a reveal that grows a child view
 * from nothing while its parent fades out and reports to a listener, and a short fade-in of a
 * single view.
 */
package in.mpower.getactive.mapp.android.onboarding.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.annotation.NonNull;
import android.view.View;

public class AnimationUtil {

    public static void showRevealAnimation(@NonNull View childView, @NonNull View parentView, @NonNull Animator.AnimatorListener listener) {
        AnimatorSet animatorSet = new AnimatorSet();
        int childViewHeight = childView.getHeight();

        // A child with zero height, such as one not yet laid out, skips the whole animation, and
        // the listener then receives no events at all.
        if (childViewHeight != 0) {
            // The heights are ints, so the division truncates before scaling. For example, a
            // parent of 1000 and a child of 300 give 1000/300 = 3, and 3 times 2.5 is 7.5.
            float scaleFactor = (parentView.getHeight() / childViewHeight) * 2.5f;

            ObjectAnimator scaleX = ObjectAnimator.ofFloat(childView, "ScaleX", 0f, scaleFactor);
            scaleX.setRepeatCount(0);

            ObjectAnimator scaleY = ObjectAnimator.ofFloat(childView, "ScaleY", 0f, scaleFactor);
            scaleY.setRepeatCount(0);

            ObjectAnimator revealAnim = ObjectAnimator.ofFloat(childView, "alpha", 1f, 0.2f);
            revealAnim.setRepeatCount(0);

            ObjectAnimator fadeOutAnim = ObjectAnimator.ofFloat(parentView, "alpha", 1f, 0f);
            fadeOutAnim.setRepeatCount(0);

            // All four animators share the set's 500 ms duration and start together; the listener
            // is on the set, so it gets the set's events rather than each animator's.
            animatorSet.playTogether(scaleX, scaleY, revealAnim, fadeOutAnim);
            animatorSet.setDuration(500);
            animatorSet.addListener(listener);
            animatorSet.start();
        }
    }

    public static void showFadeInAnimation(@NonNull View view) {
        ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeInAnimation.setRepeatCount(0);
        fadeInAnimation.setDuration(250);
        fadeInAnimation.start();
    }

}
