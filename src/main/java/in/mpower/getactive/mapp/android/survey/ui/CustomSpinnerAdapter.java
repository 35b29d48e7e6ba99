/*
 * Spinner adapter over a list of option strings that builds plain TextViews in code rather than
 * inflating layouts. The closed spinner shows the selected option in white with a down-arrow
 * drawable on its right, while each entry in the open dropdown is grey with wider left padding;
 * both are centred at text size 17 sp.
 */
package in.mpower.getactive.mapp.android.survey.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.survey.R;

import java.util.ArrayList;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private ArrayList<String> _optionList;
    private final Context context;


    /**
     * The list is stored directly and read on every getCount and view call, so it must not be
     * null.
     */
    public CustomSpinnerAdapter(Context context, ArrayList<String> options) {
        _optionList = options;
        this.context = context;
    }


    @Override
    public int getCount() {
        return _optionList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the option string itself, while getItemId below just returns the position.
        return _optionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        //for the view of dropdown
        TextView tv = new TextView(context);
        // Padding is in pixels: 24 on the left and 16 on the other sides.
        tv.setPadding(24, 16, 16, 16);
        tv.setTextSize(17);
        tv.setGravity(Gravity.CENTER);
        tv.setText(_optionList.get(position));
        tv.setTextColor(Color.parseColor("#666666"));
        return tv;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        //for the view of spinner
        TextView tv = new TextView(context);

        tv.setGravity(Gravity.CENTER);
        tv.setPadding(16, 16, 16, 16);
        tv.setTextSize(17);
        // The four slots are left, top, right and bottom, so the arrow sits on the right at its
        // intrinsic size.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_keyboard_arrow_down, 0);
        tv.setText(_optionList.get(position));
        tv.setTextColor(Color.parseColor("#ffffff"));
        return tv;
    }

}
