/*
 * Builds the cells of a one-month calendar grid. Each CalenderObject becomes a newly inflated date
 * cell, whose background colour comes from its ColorType. Cells whose day is -1 get a white
 * background and no number. Tapping a cell that has a key passes that key to the DayCallback.
 */
package in.mpower.getactive.mapp.android.activity.newui.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.newui.interfaces.DayCallback;
import in.mpower.getactive.mapp.android.activity.viewModel.ColorType;
import in.mpower.getactive.mapp.android.activity.viewModel.SingleMonthData;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.List;

public class CustomCalendarAdapter extends BaseAdapter {
    /**
     * Held per instance, obtained from the context passed to the constructor.
     */
    private LayoutInflater inflater = null;
    Context context;
    List<SingleMonthData.CalenderObject> calenderObjectList;
    String month;
    private DayCallback dayCallback;

    public CustomCalendarAdapter(Context mainActivity, String month, List<SingleMonthData.CalenderObject> calenderObjectList,
                                 DayCallback dayCallback) {
        this.calenderObjectList = calenderObjectList;
        context = mainActivity;
        this.month = month;
        this.dayCallback = dayCallback;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return calenderObjectList.size();
    }

    @Override
    public Object getItem(int city) {
        // Returns the position itself, boxed, rather than the CalenderObject at that position.
        return city;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder implements View.OnClickListener {
        TextView tvDate;

        @Override
        public void onClick(View p1) {
            int m = p1.getId();
            switch (m) {
                case R.id.tvDate:
                    break;
            }
        }
    }

    @Override
    public View getView(int position, View m, ViewGroup parent) {
        // The recycled view argument is ignored, so every call inflates a new cell even while the
        // grid scrolls.
        Holder holder = new Holder();
        View view = inflater.inflate(R.layout.sample_gridlayout, parent, false);
        holder.tvDate = (TextView) view.findViewById(R.id.tvDate);

        final SingleMonthData.CalenderObject calenderObject = calenderObjectList.get(position);
        // A day of -1 marks a filler cell. It gets only a white background and no date text or
        // colour.
        if (calenderObject.getDayOfMonth() == -1) {
            holder.tvDate.setBackgroundResource(R.drawable.date_white_bg);
        } else {
            holder.tvDate.setText(calenderObject.getDayOfMonth() + "");
            // The colours are checked in the order gray, red, yellow. Any other ColorType,
            // including GREEN, falls through to the green background.
            if (calenderObjectList.get(position).getColorType().equals(ColorType.GRAY)) {
                holder.tvDate.setBackgroundResource(R.drawable.date_grey);
            } else if (calenderObjectList.get(position).getColorType().equals(ColorType.RED)) {
                holder.tvDate.setBackgroundResource(R.drawable.date_red);
            } else if (calenderObjectList.get(position).getColorType().equals(ColorType.YELLOW)) {
                holder.tvDate.setBackgroundResource(R.drawable.date_yellow);
            } else {
                holder.tvDate.setBackgroundResource(R.drawable.date_green);
            }
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The key is logged before the null check, so taps on cells without a key are
                // logged as well, then ignored.
                GALogger.info("Calendar","data " + calenderObject.getKey());
                if(calenderObject.getKey() == null) return;
                dayCallback.onDay(calenderObject.getKey());
            }
        });

        return view;
    }


}
