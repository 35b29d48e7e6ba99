/*
 * Plays an animated GIF from a raw resource by decoding it into an android.graphics.Movie. The
 * view sizes itself to the movie's frame and redraws itself after every frame. Each onDraw picks
 * the frame from the time elapsed since the first frame, wrapped by the movie's duration, so
 * playback loops.
 */
package in.mpower.getactive.mapp.android.common.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class GifView extends View {
    private Movie mMovie;
    private long mMovieStart = 0;
    private int mCurrentAnimationTime = 0;
    private int mMovieResourceId;
    private static final int DEFAULT_MOVIEW_DURATION = 1000;


    @SuppressLint ("NewApi")
    public GifView( final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The view is rendered into a software layer, so Movie frames are drawn on a
        // software-backed canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }


    public void setImageResource(final int resId) {
        this.mMovieResourceId = resId;
        final InputStream is = getResources().openRawResource(mMovieResourceId);
        try {
            mMovie = Movie.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (final IOException ignored) {
            }
        }
        // A new movie can change the view's dimensions, so a new measure pass is requested.
        requestLayout();
    }


    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (null != mMovie) {
            // The measure specs are ignored; the view always takes the GIF's natural size, or the
            // suggested minimum while no movie is loaded.
            setMeasuredDimension(mMovie.width(), mMovie.height());
        } else {
            setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        if (null != mMovie) {
            // then we need to draw the next frame of the gif
            updateAnimtionTime();
            drawGif(canvas);
            // Invalidating from inside onDraw schedules another draw, which keeps the animation
            // running for as long as a movie is set.
            invalidate();
        } else {
            super.onDraw(canvas);
        }
    }


    private void updateAnimtionTime() {
        final long now = SystemClock.uptimeMillis();
        // Zero means no frame has been drawn yet, so the first draw fixes the start time.
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int dur = mMovie.duration();
        // A movie that reports a duration of 0 is given 1000 ms so that the modulo below never
        // divides by zero.
        if (dur == 0) {
            dur = DEFAULT_MOVIEW_DURATION;
        }
        // Elapsed time wraps into one cycle. For example, 2500 ms elapsed with a 1000 ms duration
        // gives frame time 500.
        mCurrentAnimationTime = (int) ((now - mMovieStart) % dur);
    }

    private void drawGif( final Canvas canvas) {
        mMovie.setTime(mCurrentAnimationTime);
        canvas.save();
        mMovie.draw(canvas, 0, 0 );
        canvas.restore();
    }
}
