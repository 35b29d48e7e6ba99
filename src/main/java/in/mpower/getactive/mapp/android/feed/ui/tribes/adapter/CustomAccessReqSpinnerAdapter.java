/*
 * Feeds a Spinner from a list of strings, building every row in code with one font loaded from the
 * app's assets. getView draws the closed spinner as the selected string with a drop-down arrow at
 * its end, while getDropDownView draws each row of the open list with wider left padding and no
 * arrow. Both draw light grey, centred 13sp text. Neither method reuses the convertView it is
 * given, so each call allocates a new RelativeLayout and TextView. The list is kept by reference,
 * so later changes to it change what getCount and getItem report.
 */
package in.mpower.getactive.mapp.android.feed.ui.tribes.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.feed.R;

import java.util.List;

public class CustomAccessReqSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    Typeface face;
    private final Context context;
    private List<String> _optionList;

    public CustomAccessReqSpinnerAdapter(final Context context, List<String> optionList_) {
        _optionList = optionList_;
        this.context = context;
        // The typeface is created once and shared by every row this adapter builds;
        // createFromAsset throws if the font file is not in assets.
        face = Typeface.createFromAsset(context.getAssets(), "fonts/Cabin-Regular.ttf");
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
        // The position doubles as the id, so an id keeps its meaning only while the list order
        // stays the same.
        return i;
    }

    //Row shown in the opened drop-down list
    @Override
    public View getDropDownView(int i, View view, ViewGroup viewgroup) {

        RelativeLayout mainLayout = new RelativeLayout(context);

        TextView listRow = new TextView(context);
        listRow.setTypeface(face);
        // These padding values are raw pixels, not dp, so the spacing looks smaller on denser
        // screens.
        listRow.setPadding(24, 16, 16, 16);
        listRow.setTextSize(13f);
        listRow.setGravity(Gravity.CENTER);
        listRow.setText(_optionList.get(i));
        listRow.setTextColor(Color.parseColor("#cccccc"));
        listRow.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        listRow.setGravity(Gravity.CENTER);

        mainLayout.addView(listRow);
        return mainLayout;

    }

    //Collapsed view showing the current selection with a drop-down arrow
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {

        RelativeLayout mainLayout = new RelativeLayout(context);

        TextView listRow = new TextView(context);
        listRow.setTypeface(face);
        listRow.setGravity(Gravity.CENTER);
        listRow.setPadding(16, 16, 16, 16);
        listRow.setTextSize(13f);
        // Only the end slot gets a drawable; the zeros leave the start, top and bottom slots
        // empty.
        listRow.setCompoundDrawablesWithIntrinsicBounds(0,
                0, R.drawable.ic_arrow_drop_down_tribe, 0);
        listRow.setText(_optionList.get(i));
        listRow.setTextColor(Color.parseColor("#cccccc"));
        listRow.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        listRow.setGravity(Gravity.CENTER);

        mainLayout.addView(listRow);
        return mainLayout;

    }

}
