/*
 * Lays out three LoopView wheels in a horizontal row and reports their combined selection.
 * setPicker decides which wheels show and what they list, and setSelectOptions positions them.
 * Whenever any wheel calls back, and on each setSelectOptions call, all three indexes go to the
 * listener. Lists should be set before positions, because a wheel clamps its start position to the
 * items it holds at that moment.
 */
package in.mpower.getactive.mapp.android.libscroller;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Up to three wheels side by side; setPicker fills the first one (the only one shown for a single
 * list). The listener hears the three selected indexes whenever a wheel settles.
 */
public class CharacterPickerView extends LinearLayout {

    public interface OnOptionChangedListener {
        void onOptionChanged(CharacterPickerView view, int option1, int option2, int option3);
    }

    private final LoopView[] wheels = new LoopView[3];
    private OnOptionChangedListener listener;

    public CharacterPickerView(Context context) {
        this(context, null);
    }

    public CharacterPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = new LoopView(context);
            // Wheels stop at the first and last item instead of wrapping round.
            wheels[i].setNotLoop();
            wheels[i].setListener(item -> notifyChanged());
            wheels[i].setVisibility(i == 0 ? View.VISIBLE : View.GONE);
            // Zero width with weight 1 makes the visible wheels share the row equally; gone wheels
            // take no space.
            addView(wheels[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    public void setPicker(List<String> options1, Typeface typeface) {
        setPicker(options1, null, null, typeface);
    }

    public void setPicker(List<String> options1, List<String> options2, List<String> options3, Typeface typeface) {
        List<?>[] lists = {options1, options2, options3};
        for (int i = 0; i < wheels.length; i++) {
            // A null list hides the wheel but keeps whatever items it had before.
            boolean shown = lists[i] != null;
            wheels[i].setVisibility(shown ? View.VISIBLE : View.GONE);
            if (shown) {
                @SuppressWarnings("unchecked") List<String> items = (List<String>) lists[i];
                wheels[i].setArrayList(items);
                if (typeface != null) {
                    wheels[i].setTypeface(typeface);
                }
            }
        }
    }

    public void setSelectOptions(int option1) {
        setSelectOptions(option1, 0, 0);
    }

    /**
     * Each wheel's scroll is reset to its clamped position: with five items, option1 = 9 selects
     * item 4. A set listener hears the result at once.
     */
    public void setSelectOptions(int option1, int option2, int option3) {
        int[] options = {option1, option2, option3};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i].setInitPosition(options[i]);
        }
        notifyChanged();
    }

    /**
     * Hidden wheels are read too; one that never got a list reports 0.
     */
    public int[] getCurrentItems() {
        return new int[]{wheels[0].getSelectedItem(), wheels[1].getSelectedItem(), wheels[2].getSelectedItem()};
    }

    public void setOnOptionChangedListener(OnOptionChangedListener listener) {
        this.listener = listener;
    }

    private void notifyChanged() {
        if (listener != null) {
            int[] items = getCurrentItems();
            listener.onOptionChanged(this, items[0], items[1], items[2]);
        }
    }
}
