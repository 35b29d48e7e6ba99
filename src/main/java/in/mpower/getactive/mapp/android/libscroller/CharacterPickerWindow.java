/*
 * Wraps a CharacterPickerView in a full-width popup under a Done button and turns the wheel
 * indexes into one options-selected callback. Callers position the wheels with setSelectOptions;
 * the indexes are read only when Done is tapped.
 */
package in.mpower.getactive.mapp.android.libscroller;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup with a CharacterPickerView and a Done button; Done reports the selected indexes and
 * closes it.
 */
public class CharacterPickerWindow extends PopupWindow {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3);
    }

    private final CharacterPickerView pickerView;
    private OnOptionsSelectListener listener;

    public CharacterPickerWindow(Activity activity) {
        super(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        pickerView = new CharacterPickerView(activity);
        Button done = new Button(activity);
        done.setText("Done");
        // Dismisses even when no listener is set, so Done always closes the popup.
        done.setOnClickListener(v -> {
            if (listener != null) {
                int[] items = pickerView.getCurrentItems();
                listener.onOptionsSelect(items[0], items[1], items[2]);
            }
            dismiss();
        });
        // Added before the picker, so the button sits above the wheels.
        root.addView(done);
        root.addView(pickerView);
        setContentView(root);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup take key focus away from the activity while it is shown.
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setFocusable(true);
    }

    /**
     * Only positions the wheels; the Done listener hears nothing until the button is tapped.
     */
    public void setSelectOptions(int option1, int option2, int option3) {
        pickerView.setSelectOptions(option1, option2, option3);
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }
}
