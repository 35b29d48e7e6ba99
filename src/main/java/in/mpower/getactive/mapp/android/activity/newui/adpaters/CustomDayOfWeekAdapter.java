/*
 * Shows one label cell per string in the given list, in list order. Each cell is inflated new from
 * the day-of-week layout.
 */
package in.mpower.getactive.mapp.android.activity.newui.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;

import java.util.List;

public class CustomDayOfWeekAdapter extends BaseAdapter {
    /**
     * Held per instance, obtained from the context passed to the constructor.
     */
    private LayoutInflater inflater=null;
    Context context;
    List<String> dayOfWeek;

    public CustomDayOfWeekAdapter(Context mainActivity, List<String> data) {
        dayOfWeek=data;
        context=mainActivity;
        inflater = ( LayoutInflater )context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return dayOfWeek.size();
    }

    @Override
    public Object getItem(int city) {
        // Returns the position itself, boxed, not the string at that position.
        return city;
    }

    public class Holder implements View.OnClickListener
    {
        TextView tvDate;

        @Override
        public void onClick(View p1)
        {
            int m=p1.getId();
            switch(m)
            {
                case R.id.tvDate:

                    break;
            }
        }
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View m, ViewGroup parent) {
        Holder holder=new Holder();
        // The recycled view argument is ignored, so every call inflates a new label.
        View view=inflater.inflate(R.layout.sample_day_of_week, parent, false);
        // The field is named tvDate, but here it is bound to the tvDayOfWeek view of this layout.
        holder.tvDate=(TextView)view.findViewById(R.id.tvDayOfWeek);
        holder.tvDate.setText(dayOfWeek.get(position));
        return view;
    }


}
