/*
 * Shows a caller-supplied view in a frame inside a full-screen constraint layout, optionally over
 * a blurred copy of a bitmap, and closes with a fade. onCreate loads the layout and wires it up.
 * setBottomSheetView then adds content, while a global layout listener keeps the frame at
 * heightPercent of the parent's height. Tapping the surrounding layout closes the sheet unless
 * that is switched off. The setters that touch views need the layout loaded by onCreate.
 */
package in.mpower.getactive.mapp.android.common.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import in.mpower.getactive.mapp.android.common.R;

public class CommonBottomSheetActivity extends AppCompatActivity implements CustomBottomSheetDismissListener {

    private Bitmap backgroundToBeBlurred = null;
    private ConstraintLayout bottomSheetConstraintLayout;
    private FrameLayout bottomSheetFrameLayout;
    private boolean isCancelableWhenTouchedOutside = true;
    /**
     * Fraction of the constraint layout's height given to the frame; the default 0.5 means half.
     * It is read at each layout pass, so a change applies at the next one.
     */
    private float heightPercent = 0.5f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bottom_sheet);
        if(bottomSheetFrameLayout == null){
            initBottomSheetFrameLayout();
        }
    }

    /**
     * Blurs the bitmap with the given radius through CommonUtil.fastblur and sets the result as
     * the window background; a null bitmap leaves the background as it was.
     */
    public void setBackgroundToBeBlurred(Bitmap bitmap, int radius) {
        this.backgroundToBeBlurred = bitmap;
        if (backgroundToBeBlurred != null) {
            getWindow().getDecorView().setBackground(new BitmapDrawable(getResources(), CommonUtil.fastblur(backgroundToBeBlurred, radius)));
        }
    }

    /**
     * Same as the other overload, with a fixed radius of 60.
     */
    public void setBackgroundToBeBlurred(Bitmap bitmap) {
        this.backgroundToBeBlurred = bitmap;
        if (backgroundToBeBlurred != null) {
            getWindow().getDecorView().setBackground(new BitmapDrawable(getResources(), CommonUtil.fastblur(backgroundToBeBlurred, 60)));

        }
    }

    public void setCancelableWhenTouchedOutside(boolean isCancelableWhenTouchedOutside) {
        this.isCancelableWhenTouchedOutside = isCancelableWhenTouchedOutside;
        if (this.isCancelableWhenTouchedOutside) {
            // bottomSheetConstraintLayout is only set by initBottomSheetFrameLayout, so this must
            // follow it. Passing false removes the click listener.
            bottomSheetConstraintLayout.setOnClickListener(view -> finish());
        } else {
            bottomSheetConstraintLayout.setOnClickListener(null);
        }
    }

    /**
     * Only stores the value; the global layout listener applies it, and setBottomSheetView's
     * requestLayout triggers such a pass.
     */
    public void setHeightPercent(float heightPercent) {
        this.heightPercent = heightPercent;
    }

    private void initBottomSheetFrameLayout() {
        bottomSheetConstraintLayout = findViewById(R.id.common_bottomsheet_constraint_layout);
        // Applies the current flag, which stays true unless changed, so closing on a tap outside
        // is on from the start.
        setCancelableWhenTouchedOutside(isCancelableWhenTouchedOutside);
        bottomSheetFrameLayout = findViewById(R.id.common_bottomsheet_frame_layout);
        // The same frame id is looked up again within the constraint layout; the listener resizes
        // this one, and the cast below needs its parent to be a ConstraintLayout.
        FrameLayout layout = bottomSheetConstraintLayout.findViewById(R.id.common_bottomsheet_frame_layout);
        bottomSheetFrameLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout.getLayoutParams();
            // Set only when it changes: setLayoutParams requests another layout, which would call this again, endlessly.
            if (layoutParams.matchConstraintPercentHeight == heightPercent) return;
            layoutParams.matchConstraintPercentHeight = heightPercent;
            layout.setLayoutParams(layoutParams);
        });
    }

    public void setBottomSheetView(View view) {
        if(bottomSheetFrameLayout == null){
            initBottomSheetFrameLayout();
        }
        // Views are added, not swapped, so calling this twice shows both.
        bottomSheetFrameLayout.addView(view);
        bottomSheetFrameLayout.requestLayout();
    }

    @Override
    public void finish(){
        super.finish();
        // Called after super.finish so the fade animations replace the default exit transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void dismiss() {
        finish();
    }

}
