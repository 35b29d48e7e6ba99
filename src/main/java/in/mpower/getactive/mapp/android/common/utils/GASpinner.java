/*
 * Shows and hides a loading overlay, and its message line, inside either an activity or a view,
 * with an image that slides side to side while fading in on a repeating one-second cycle. Each
 * constructor sets only one of the two holders, and every lookup goes through _findViewById.
 * show(true) reveals the overlay, brings it to the front, starts the animation and forces the
 * image visible. show(false) hides the overlay, then stops the animation and hides the image
 * through hideSpinner. Messages can be set on their own, and a null String hides the text.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.common.R;

public class GASpinner {

    private Activity _activity  = null;
    private View _view = null;

    public GASpinner(final Activity activity) {
        _activity = activity;
    }

    public GASpinner(final View view) {
        _view = view;
    }

    /**
     * The activity is checked first. An instance built from a view has a null _activity, so its
     * lookups search only that view's subtree.
     */
    private View _findViewById(int id) {
        if (_activity != null) {
            return _activity.findViewById(id);
        }

        return _view.findViewById(id);
    }

    public void setMessage(final int resId) {
        final TextView tv = (TextView) _findViewById(R.id.gaspinner_overlay_msg);
        if (tv != null) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(resId);
        }
    }

    /**
     * Unlike the resource-id overload, which always shows the line, a null text hides it with GONE
     * rather than showing empty text.
     */
    public void setMessage(final String text) {
        final TextView tv = (TextView) _findViewById(R.id.gaspinner_overlay_msg);
        if (tv != null) {
            if (text == null) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(text);
            }
        }
    }

    /**
     * show/ hide spinner
     */
    public void show(boolean flag) {
        // If the layout has no overlay, the call does nothing, including the spinner cleanup on
        // the hide path.
        final View wrapper = _findViewById(R.id.gaspinner_overlay);
        if (wrapper == null) {
            return;
        }

        // show or hide the overlay
        wrapper.setVisibility( flag ? View.VISIBLE : View.GONE);

        if ( flag ) {
            wrapper.bringToFront();
            final ImageView spinnerView = (ImageView) wrapper.findViewById(R.id.gaspinner_overlay_gif);
            final Context ctx = _activity != null ? _activity : _view.getContext().getApplicationContext();
            // The slide spans -2.5 to +2.5 times this offset, so 18 dp gives a sweep from -45 dp
            // to +45 dp around the image's position.
            int offset = AndroidUtils.dpToPx(18, ctx);

            // false lets each child keep its own interpolator. Both children repeat forever with
            // the same duration, so they stay in step.
            AnimationSet animSet = new AnimationSet (false);

            Animation anim = new TranslateAnimation(-offset * 2.5f, offset * 2.5f, 0, 0);
            anim.setRepeatCount ( Animation.INFINITE);
            anim.setDuration(1000);
            animSet.addAnimation(anim);

            anim = new AlphaAnimation (0.0f, 1.0f);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(1000);
            animSet.addAnimation(anim);

            spinnerView.startAnimation(animSet);
            hideSpinnerInternal(false); // force the spinner to be visible till the wrapper is visible
        } else {
            hideSpinner();
        }
    }

    public void hideSpinner() {
        hideSpinnerInternal(true);
    }

    /**
     * true stops the animation and sets the image to GONE. false only sets it VISIBLE and leaves a
     * running animation alone. The image is looked up from the whole activity or view, not from
     * within the overlay.
     */
    private void hideSpinnerInternal(boolean userTriggered) {
        final View spinnerView = _findViewById(R.id.gaspinner_overlay_gif);
        if (spinnerView == null) {
            return;
        }

        if ( userTriggered ) {
            spinnerView.clearAnimation();
        }

        spinnerView.setVisibility( userTriggered ? View.GONE : View.VISIBLE);
    }

}
