/*
 * Grid adapter for a month calendar. Each UserGoalSummary becomes a cell that shows its day index
 * and a background chosen by its status. Tapping a cell reports the summary's index through
 * CalendarOnClickInterface.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.CalendarOnClickInterface;
import in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel.UserGoalSummary;

import java.util.List;

public class MonthCalendarAdapter extends BaseAdapter {

    private Context context;
    private List<UserGoalSummary> list;
    private CalendarOnClickInterface calendarOnClickInterface;
    /**
     * Obtained once from the context in the constructor and reused for every cell.
     */
    private final LayoutInflater inflater;


    public MonthCalendarAdapter(Context context, List<UserGoalSummary> list, CalendarOnClickInterface calendarOnClickInterface) {
        this.context = context;
        this.list = list;
        this.calendarOnClickInterface = calendarOnClickInterface;


        inflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the summary.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated on every call and convertView is not reused. The holder is only
        // used to look up date_tv.
        View v = inflater.inflate(R.layout.calender_month_item, parent, false);

        CustomViewHolder customViewHolder = new CustomViewHolder(v);
        UserGoalSummary userGoalSummary = list.get(position);

        // A non-positive index gives an empty label: 5 shows "5", and 0 shows "".
        customViewHolder.dateTv.setText(userGoalSummary.getIndex() > 0 ? String.valueOf(userGoalSummary.getIndex()) : "");

        // Cells with a null status get a transparent background and return before a click listener
        // is attached, so tapping them does nothing.
        if (userGoalSummary.getStatus() == null) {
            customViewHolder.dateTv.
                    setBackgroundColor(Color.TRANSPARENT);
            return v;

        }
        // There is no default case, so any status not listed keeps the background from the layout.
        switch (userGoalSummary.getStatus()) {
            case GREEN:
                customViewHolder.dateTv.
                        setBackground(context.getResources().getDrawable(R.drawable.calendar_green_bg));
                break;
            case YELLOW:
                customViewHolder.dateTv.
                        setBackground(context.getResources().getDrawable(R.drawable.calender_yellow_bg));

                break;

            case RED:
                customViewHolder.dateTv.
                        setBackground(context.getResources().getDrawable(R.drawable.calender_red_bg));
                break;

            case GREY:
                customViewHolder.dateTv.
                        setBackground(context.getResources().getDrawable(R.drawable.calendaer_gray_bg));
                break;
        }
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the summary's own index, not the grid position.
                calendarOnClickInterface.clickedAtIndex(userGoalSummary.getIndex());
            }
        });
        return v;
    }


    class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView dateTv;

        public CustomViewHolder(View itemView) {
            super(itemView);


            dateTv = itemView.findViewById(R.id.date_tv);

        }
    }
}
