/*
 * A radio button that paints one extra drawable, read from a custom styled attribute, on top of
 * the normal radio button drawing. The two shorter constructors chain into the three-argument one,
 * which loads the drawable once. Each onDraw call then syncs the drawable's state, centres it
 * horizontally and places it vertically by the view's gravity.
 */
package in.mpower.getactive.mapp.android.chat.newChat.custom_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import in.mpower.getactive.mapp.android.chat.R;

@SuppressLint("AppCompatCustomView")
public class ImageOnlyRadioButton extends RadioButton {

    public ImageOnlyRadioButton(Context context){
        this(context, null);
    }

    public ImageOnlyRadioButton(Context context, AttributeSet attrs){
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    @SuppressLint("ResourceType")
    public ImageOnlyRadioButton(Context context, AttributeSet attrs, int defStyle){

        super(context, attrs, defStyle);

        // The drawable is null when the attribute is absent, and onDraw then adds nothing; recycle
        // hands the TypedArray back once it has been read.
        TypedArray drawable = context.obtainStyledAttributes(attrs, R.styleable.ImageOnlyRadioButton, 0, 0);
        buttonDrawable = drawable.getDrawable(R.styleable.ImageOnlyRadioButton_image_button);
        drawable.recycle();
    }

    private Drawable buttonDrawable;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(buttonDrawable != null) {
            // Copying the view's state lets a state-list drawable show its checked or pressed
            // image.
            buttonDrawable.setState(getDrawableState());
            // Only the vertical gravity bits count here; TOP or no vertical gravity leaves y at 0.
            // Example: a 100px view with a 40px drawable gives y=60 for BOTTOM and y=30 for
            // CENTER_VERTICAL.
            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            final int height = buttonDrawable.getIntrinsicHeight();

            int y = 0;

            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    y = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    y = (getHeight() - height) / 2;
                    break;
            }
            final int width = buttonDrawable.getIntrinsicWidth();
            // The drawable is always centred horizontally; if it is wider than the view, x goes
            // negative.
            int x = (getWidth() - width) / 2;
            buttonDrawable.setBounds(x, y, x + width, y + height);
            buttonDrawable.draw(canvas);
        }
    }
}
