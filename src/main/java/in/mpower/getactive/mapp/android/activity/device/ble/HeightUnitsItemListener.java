/*
 * Switches a height form between a single centimetre field and a feet-based view when a spinner
 * selection changes. Each selection passes the selected item, cast to String, to toggleUnitsUI.
 * That method finds both views in the given Activity and shows exactly one of them: the heightView
 * layout for "Feet", the heightCM text otherwise. Adapter items must therefore be Strings.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import in.mpower.getactive.mapp.android.activity.R;

public class HeightUnitsItemListener implements AdapterView.OnItemSelectedListener {

    private Activity activity;

    public HeightUnitsItemListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos,
            long id) {

        toggleUnitsUI((String) parent.getItemAtPosition(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing.
    }

    private void toggleUnitsUI(String unit) {
        EditText heightText = (EditText) activity.findViewById(R.id.heightCM);
        LinearLayout heightViews = (LinearLayout) activity
                .findViewById(R.id.heightView);
        // The match ignores case, so "feet" also selects the feet view; any other value, such as
        // "cm", shows the centimetre field.
        if (unit.equalsIgnoreCase("Feet")) {
            heightText.setVisibility(View.GONE);
            heightViews.setVisibility(View.VISIBLE);
        } else {
            heightText.setVisibility(View.VISIBLE);
            heightViews.setVisibility(View.GONE);
        }
    }
}
