/*
 * A RelativeLayout that covers other content with a grid overlay and can switch into an
 * indeterminate progress bar. It inflates a layout that holds a blur view and a progress view. The
 * blur view carries a grid drawable, and the layout itself can show a caller-supplied blurred
 * bitmap as its background. showProgressBar enlarges the whole view to 1.2× and then starts an
 * endlessly repeating horizontal stretch of the progress view; hideProgressBar reverses this.
 * onLayout rebuilds the stretch animator for the current widths and restarts it if it was running.
 */
package in.mpower.getactive.mapp.android.rewards.custom_view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import in.mpower.getactive.mapp.android.rewards.R;

import java.util.ArrayList;
import java.util.List;

public class ObscureViewWithProgressBar extends RelativeLayout {
    private View blurView;
    private View progressView;
    private ObjectAnimator progressAnimator;

    /**
     * Can be overridden by the progress_color XML attribute. It is applied to the progress view
     * once, in init.
     */
    @ColorInt
    private int progressColor = Color.RED;
    private boolean shouldShowBlur = true;
    private float defaultXScaleOfProgressView = 1f;
    /**
     * The end ScaleX of the progress stretch, recomputed in onLayout as twice the ratio of this
     * view's width to the progress view's width. For example, a 300 px view over a 30 px progress
     * view gives 20.
     */
    private float utmostScaleValue = 10f;
    private Bitmap blurBitmap = null;

    public ObscureViewWithProgressBar(Context context) {
        this(context, null);
    }

    public ObscureViewWithProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public ObscureViewWithProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes must be resolved before init, because init paints the progress view with
        // progressColor.
        resolveAttributes(context, attrs);
        init();
    }

    private void resolveAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context
                    .obtainStyledAttributes(attrs, R.styleable.ObscureViewWithProgressBar);

            progressColor = typedArray.getColor(R.styleable.ObscureViewWithProgressBar_progress_color, progressColor);

            typedArray.recycle();
        }
    }

    private void init() {
        // Tells the framework this view does no drawing in onDraw; its look comes from its
        // background and its inflated children.
        setWillNotDraw(true);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_obsecured_view,
                this, true);

        blurView = findViewById(R.id.blur_view);
        progressView = findViewById(R.id.progress_view);

        progressView.setBackgroundColor(progressColor);

        setUpBlur();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        utmostScaleValue = (float) getWidth() / progressView.getWidth() * 2;

        // The animator is rebuilt on every layout because its end scale depends on the widths. Its
        // running state is captured before cancelling, so a progress bar that is showing keeps
        // animating across a relayout.
        boolean wasRunning = progressAnimator != null && progressAnimator.isStarted();
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        setUpProgressAnimator();
        if (wasRunning) {
            progressAnimator.start();
        }
        // A bitmap passed to setBlurBitmap becomes the background only here, in showBlur, or at
        // the end of hideProgressBar when the blur is on.
        setUpBlur();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Takes the size from the measure specs whatever their mode, so under wrap_content the
        // view fills the space the parent offers rather than fitting its children.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = widthSize;
        int height = hSize;

        setMeasuredDimension(width, height);
    }

    private void setUpProgressAnimator() {
        // Stretches the progress view from normal width to utmostScaleValue over 1.5 s, starting
        // again from normal width on each cycle, until it is cancelled.
        progressAnimator = ObjectAnimator.ofFloat(progressView, "ScaleX",
                defaultXScaleOfProgressView, utmostScaleValue);
        progressAnimator.setDuration(1500);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setRepeatMode(ValueAnimator.RESTART);
    }

    private void setUpBlur() {
        // With blur on, a set bitmap becomes this layout's background and the opaque grid goes on
        // the blur view; with no bitmap, the previous background stays. With blur off, both the
        // background and the grid are transparent.
        if (shouldShowBlur) {
            if (blurBitmap != null) {
                setBackground(new BitmapDrawable(getResources(), blurBitmap));
            }

            blurView.setBackground(getResources()
                    .getDrawable(R.drawable.grid_background));
        } else {
            setBackgroundResource(android.R.color.transparent);
            blurView.setBackground(getResources()
                    .getDrawable(R.drawable.grid_background_transparent));
        }
    }

    /**
     * Sets the {@link Bitmap} for the blurred background of the view. You must provide
     * actual blurred version of your view that you intent to cover with this view.
     */
    public void setBlurBitmap(@NonNull Bitmap bitmap) {
        // Only stored; invalidate redraws but does not apply the bitmap, which setUpBlur does.
        blurBitmap = bitmap;
        invalidate();
    }

    public void showBlur() {
        shouldShowBlur = true;
        setUpBlur();
    }

    public void hideBlur() {
        shouldShowBlur = false;
        setUpBlur();
    }

    public boolean isBlurShown() {
        return shouldShowBlur;
    }

    /**
     * The view first scales up over 300 ms. Only after that are the views swapped and the stretch
     * started, and on Lollipop and later the elevation is raised to 5 so it draws above its
     * siblings.
     */
    public void showProgressBar() {
        scaleSlightlyBigger(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                progressView.setVisibility(VISIBLE);
                blurView.setVisibility(GONE);
                if (progressAnimator != null) {
                    progressAnimator.start();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setElevation(5f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    public void hideProgressBar() {
        scaleToNormal(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                progressView.setVisibility(INVISIBLE);
                blurView.setVisibility(VISIBLE);

                // The blur is reapplied only if it is still enabled, so a hideBlur call made while
                // progress was showing stays in effect.
                if (shouldShowBlur) {
                    showBlur();
                }

                // Resetting ScaleX and cancelling the stretch return the progress view to its
                // resting width for the next showProgressBar.
                progressView.setScaleX(defaultXScaleOfProgressView);

                if (progressAnimator != null) {
                    progressAnimator.cancel();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    setElevation(1.0f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    private void scaleSlightlyBigger(@NonNull Animator.AnimatorListener listener) {
        scaleWithAnimation(1f, 1.2f, listener);
    }

    /**
     * Starts at 1.2, the scale that scaleSlightlyBigger ends at, so a show followed by a hide
     * leaves the view at its normal size.
     */
    private void scaleToNormal(@NonNull Animator.AnimatorListener listener) {
        scaleWithAnimation(1.2f, 1f, listener);
    }

    /**
     * Animates ScaleX and ScaleY of the whole view together over 300 ms. The listener is attached
     * to the AnimatorSet, so its onAnimationEnd runs once, after both animations finish.
     */
    private void scaleWithAnimation(float fromScale, float toScale,
                                    @NonNull Animator.AnimatorListener listener) {
        ObjectAnimator objectAnimation1 = ObjectAnimator.ofFloat(this,
                "ScaleX", fromScale, toScale);
        ObjectAnimator objectAnimation2 = ObjectAnimator.ofFloat(this,
                "ScaleY", fromScale, toScale);

        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> animators = new ArrayList<>();
        animators.add(objectAnimation1);
        animators.add(objectAnimation2);

        animatorSet.playTogether(animators);
        animatorSet.setDuration(300);
        animatorSet.addListener(listener);
        animatorSet.start();
    }
}
