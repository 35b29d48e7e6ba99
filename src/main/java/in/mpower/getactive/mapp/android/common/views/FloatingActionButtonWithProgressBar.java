/*
 * Wraps a FloatingActionButton from an inflated layout and can overlay a spinning ArcView on it as
 * a busy indicator. The constructor inflates the layout first, so the button exists when XML
 * attributes set its icon, tint and the arc color. A press while enabled calls showLoader.
 * showLoader hides the icon by alpha, creates the ArcView and its rotation animator once, and
 * restarts the animation. The hide methods cancel the animator and collapse the arc, and differ
 * only in whether the icon alpha is restored.
 */
package in.mpower.getactive.mapp.android.common.views;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import in.mpower.getactive.mapp.android.common.R;

public class FloatingActionButtonWithProgressBar extends RelativeLayout
   {
       private ArcView arcView;
       private ObjectAnimator arcAnimator;
       private FloatingActionButton floatingActionButton;
       /**
        * Read only when the ArcView is first created in showLoader, so it must be set through XML
        * before the first showLoader call to take effect.
        */
       private int arcViewColor = getResources().getColor(R.color.white);

       public FloatingActionButtonWithProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
           super(context, attrs, defStyleAttr);
           init();
           resolveAttributes(context, attrs);
       }

       public FloatingActionButtonWithProgressBar(Context context) {
           this(context, null);
       }

       public FloatingActionButtonWithProgressBar(Context context, AttributeSet attrs) {
           this(context, attrs, 0);
       }

       private void init() {
           // Inflating with attachToRoot false and then calling addView adds the layout's root as
           // a single child of this RelativeLayout.
           View divInContainer = LayoutInflater.from(getContext()).inflate(R.layout.layout_custom_fab_with_progress_bar, this, false);
           addView(divInContainer);
           floatingActionButton = (FloatingActionButton) divInContainer.findViewById(R.id.fab);
       }

       private void resolveAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
           if (attrs != null) {
               // The finally block recycles the TypedArray even if reading a color or drawable
               // throws.
               final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButtonWithProgressBar);
               try {

                   arcViewColor = styledAttrs.getColor(R.styleable.FloatingActionButtonWithProgressBar_progress_color, arcViewColor);
                   int fabBgColor = getResources().getColor(R.color.on_boarding_yellow);
                   fabBgColor = styledAttrs.getColor(R.styleable.FloatingActionButtonWithProgressBar_fab_background_color, fabBgColor);
                   Drawable image = styledAttrs.getDrawable(R.styleable.FloatingActionButtonWithProgressBar_fab_image);
                   if(image != null) {
                       floatingActionButton.setImageDrawable(image);
                   }

                   floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(fabBgColor));
               } finally {
                   styledAttrs.recycle();
               }
           }
       }


       @Override
       public boolean onTouchEvent(MotionEvent event) {
           // Only ACTION_DOWN starts the loader, and the event is still passed to the superclass
           // so normal touch handling continues.
           if (isEnabled() && event.getAction() == MotionEvent.ACTION_DOWN) {
               showLoader();
           }
           return super.onTouchEvent(event);
       }


       public void showLoader() {
           // Alpha 0 hides the icon but keeps the button's size and background, so the arc spins
           // over an empty button.
           floatingActionButton.setImageAlpha(0);
           //Setup ArcView if not setup already
           if (arcView == null) {
               arcView = new ArcView(getContext());
               // RelativeLayout.LayoutParams is a MarginLayoutParams, which ArcView.onSizeChanged
               // casts its layout params to. The arc fills this container.
               arcView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
               // ArcView builds its arc rectangle inside the padding, so this 25-pixel inset keeps
               // the arc inside the button area.
               arcView.setPadding(25, 25, 25, 25);
               arcView.setArcColor(arcViewColor);

               addView(arcView);
           } else {
               arcView.setVisibility(View.VISIBLE);
           }

           if (arcAnimator == null) {
               // Rotates the arc view from 0 to 350 degrees every 500 ms and restarts forever. The
               // animator targets the first ArcView, which is reused on later calls.
               arcAnimator = ObjectAnimator.ofFloat(arcView, "rotation", 0f, 350f);
               arcAnimator.setRepeatCount(ValueAnimator.INFINITE); //Forever
               arcAnimator.setRepeatMode(ValueAnimator.RESTART);  //Repeat mode
               arcAnimator.setDuration(500);
           }
           if (arcAnimator != null) {
               arcAnimator.start();
           }

       }

       public void hideLoader() {
           // Unlike hideLoaderAndImage, this restores the icon to full opacity while the arc is
           // collapsed with GONE.
           floatingActionButton.setImageAlpha(255);
           if (arcAnimator != null) {
               arcAnimator.cancel();
           }
           if (arcView != null) {
               arcView.setVisibility(View.GONE);
           }
       }

       public void hideLoaderAndImage() {
           // Leaves both the icon and the arc hidden; showImage can bring the icon back later.
           floatingActionButton.setImageAlpha(0);
           if (arcAnimator != null) {
               arcAnimator.cancel();
           }
           if (arcView != null) {
               arcView.setVisibility(View.GONE);
           }
       }

       public void showImage() {
           floatingActionButton.setImageAlpha(255);
       }

       public void setFloatingActionButtonBackgroundColor(int color){
           floatingActionButton.setBackgroundTintList(ColorStateList.valueOf(color));
       }
   }
