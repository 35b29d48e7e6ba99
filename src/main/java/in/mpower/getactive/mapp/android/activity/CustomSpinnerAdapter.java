/*
 * Spinner adapter over a list of strings that builds each row in code: a centered blue TextView
 * inside a RelativeLayout. The closed spinner shows a drop-down arrow icon and the open list shows
 * plain labels. The list is held by reference, so later changes to it show up in getCount and in
 * the labels on the next redraw.
 */
package in.mpower.getactive.mapp.android.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context context;
    private List<String> _optionList;

    public CustomSpinnerAdapter(Context context, List<String> optionList) {
        this._optionList = optionList;

        this.context = context;

    }

    @Override
    public int getCount() {
        return _optionList.size();
    }

    @Override
    public Object getItem(int i) {
        return _optionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, so ids follow positions if the list is reordered.
        return i;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A fresh layout and TextView are built on every call and convertView is not reused, so
        // each opening of the drop-down allocates one view per visible row.
        RelativeLayout dropDownLayout = new RelativeLayout(context);
        TextView labelTextView = new TextView(context);

        // Padding values are raw pixels and the text size is 17 sp. The left padding of 24 is
        // wider than the 16 used by the closed view.
        labelTextView.setPadding(24, 16, 16, 16);
        labelTextView.setTextSize(17);
        labelTextView.setGravity(Gravity.CENTER);

        labelTextView.setText(_optionList.get(position));

        labelTextView.setTextColor(context.getResources().getColor(R.color.g2_login_blue));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelTextView.setLayoutParams(layoutParams);
        labelTextView.setGravity(Gravity.CENTER);

        dropDownLayout.addView(labelTextView);
        return dropDownLayout;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        RelativeLayout mainLayout = new RelativeLayout(context);
        TextView labelTextView = new TextView(context);

        labelTextView.setGravity(Gravity.CENTER);
        labelTextView.setPadding(16, 16, 16, 16);

        labelTextView.setTextSize(17);
        // Passing the drawable as the third argument puts the arrow to the right of the label; the
        // zeros leave the other sides empty.
        labelTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_white_24dp, 0);
        labelTextView.setText(_optionList.get(i));
        labelTextView.setTextColor(context.getResources().getColor(R.color.g2_login_blue));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelTextView.setLayoutParams(layoutParams);
        labelTextView.setGravity(Gravity.CENTER);

        mainLayout.addView(labelTextView);

        return mainLayout;
    }
}
