/*
 * Feeds a Spinner from a list of strings, building every row in code with one font loaded from the
 * app's assets. getView draws the closed spinner as the selected string with a black drop-down
 * arrow at its end, and getDropDownView draws the rows of the open list with wider left padding
 * and no arrow. Both show blue 11sp text that ends up centred, because the CENTER gravity set
 * after the layout params replaces the earlier LEFT. Neither method reuses the convertView it is
 * given, so every call allocates a new layout and TextView.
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

public class CustomSpinnerUserActionAdapter extends BaseAdapter implements SpinnerAdapter {

    Typeface face;
    private final Context context;
    private List<String> _optionList;

    public CustomSpinnerUserActionAdapter(final Context context, List<String> optionList_) {
        _optionList = optionList_;
        this.context = context;
        // The font is loaded once here and shared by every row; createFromAsset throws if the
        // asset path does not exist.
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
        // The id is simply the position, so it matches an option only while the list order stays
        // the same.
        return i;
    }

    //Row shown in the opened drop-down list
    @Override
    public View getDropDownView(int i, View view, ViewGroup viewgroup) {

        RelativeLayout mainLayout = new RelativeLayout(context);

        TextView listRow = new TextView(context);
        listRow.setTypeface(face);
        // Padding is given in raw pixels, not dp, and the extra left padding sets the open rows
        // apart from the closed view.
        listRow.setPadding(24, 16, 16, 16);
        listRow.setTextSize(11f);
        listRow.setGravity(Gravity.LEFT);
        listRow.setText(_optionList.get(i));
        listRow.setTextColor(Color.parseColor("#0288d1"));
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
        listRow.setGravity(Gravity.LEFT);
        listRow.setPadding(16, 16, 16, 16);
        listRow.setTextSize(11f);
        // The arrow sits in the end slot; the three zero arguments leave the other compound
        // drawable slots empty.
        listRow.setCompoundDrawablesWithIntrinsicBounds(0,
                0, R.drawable.ic_arrow_drop_down_black_18dp, 0);
        listRow.setText(_optionList.get(i));
        listRow.setTextColor(Color.parseColor("#0288d1"));
        listRow.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        listRow.setGravity(Gravity.CENTER);

        mainLayout.addView(listRow);
        return mainLayout;

    }

}
