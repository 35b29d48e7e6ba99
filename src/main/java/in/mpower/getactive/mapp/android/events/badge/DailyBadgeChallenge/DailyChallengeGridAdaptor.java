/*
 * Adapts challenge days for the grid, producing one numbered circle cell per day, coloured by how
 * the day compares with the count of completed days. The fragments set gridWidth, and optionally
 * isFailed, after construction and before the grid asks for views. Cells are sized to gridWidth
 * only when first inflated; recycled cells are only restyled.
 */
package in.mpower.getactive.mapp.android.events.badge.DailyBadgeChallenge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.events.R;

public class DailyChallengeGridAdaptor extends BaseAdapter {
    Context mContext;
    int totalNumberOfdays, numberOfDaysCompleted, gridWidth;
    /**
     * When true, the day after the completed ones is drawn orange instead of yellow.
     */
    boolean isFailed = false;

    public DailyChallengeGridAdaptor(int totalNumberOfDays, int numberOfDaysCompleted, Context context) {
        this.totalNumberOfdays = totalNumberOfDays;
        this.numberOfDaysCompleted = numberOfDaysCompleted;
        mContext = context;
    }

    void setFailed(boolean value) {
        isFailed = value;
    }

    @Override
    public int getCount() {
        return totalNumberOfdays;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; each cell is derived from its position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tv_day;
        int dayNumber = position + 1;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            convertView = new View(mContext);
            // A new cell is made square at gridWidth pixels, with a fifth of gridWidth as padding
            // on each side; with 172 px cells, that is 34 px.
            convertView = inflate.inflate(R.layout.day_info_grid, null);
            tv_day = (TextView) convertView.findViewById(R.id.daynum_tv);
            tv_day.setBackground(getBackground(position));
            tv_day.setTextColor(getTextColor(position));
            // Day numbers below 10 get a leading zero, so position 6 shows "07" and position 11
            // shows "12".
            tv_day.setText(dayNumber < 10 ? String.format("0%d", dayNumber) : String.valueOf(dayNumber));

            convertView.setLayoutParams(new ViewGroup.LayoutParams( gridWidth , gridWidth));
            convertView.setPadding(gridWidth / 5, gridWidth / 5,gridWidth / 5,gridWidth / 5);
        } else {
            tv_day = (TextView) convertView.findViewById(R.id.daynum_tv);
            tv_day.setBackground(getBackground(position));
            tv_day.setTextColor(getTextColor(position));
            tv_day.setText(dayNumber < 10 ? String.format("0%d", dayNumber) : String.valueOf(dayNumber));
        }

        return convertView;
    }

    /**
     * Days up to one past the completed count get white text, and later days get the future-date
     * colour. With 3 completed days, days 1 to 4 are white and day 5 onward use the future colour.
     */
    int getTextColor(int position) {
        int dayInEpochFormat, currentDay;
        dayInEpochFormat = position + 1; // Count start from 1
        currentDay = numberOfDaysCompleted + 1; // count start from 1.
        if(dayInEpochFormat> currentDay){
            return mContext.getResources().getColor(R.color.daily_badge_future_date_background);
        }else{
            return Color.WHITE;
        }
    }

    /**
     * With 3 completed days, days 1 to 3 get the blue gradient circle, day 4 gets the yellow
     * circle (or orange when isFailed), and day 5 onward gets the gray circle.
     */
    Drawable getBackground(int position) {
        int dayInEpochFormat, currentDay;
        dayInEpochFormat = position + 1; // Count start from 1
        currentDay = numberOfDaysCompleted + 1; // count start from 1.
        if (dayInEpochFormat <= numberOfDaysCompleted) { // All completed days
            return mContext.getResources().getDrawable(R.drawable.badge_challenge_blue_gradient_circle);
        } else if (dayInEpochFormat == currentDay) { // Todays date
            if (isFailed) {
                return mContext.getResources().getDrawable(R.drawable.badge_challenge_orange_circle);
            } else {
                return mContext.getResources().getDrawable(R.drawable.badge_challenge_yellow_circle);
            }
        } else { // Future date days
            return mContext.getResources().getDrawable(R.drawable.badge_challenge_gray_circle);
        }
    }
}
