/*
 * Lists PointsTransactionInfo entries, each with its reference value and a time label built from
 * the entry's ISO-style date string. The reference type picks the label: STEPS gives a calendar
 * day, and every other type gives a one-hour range starting at the parsed time. Parsing and output
 * both use GMT, so the label shows the string's own clock time with no zone shift. The row count
 * can be capped at four.
 */
package in.mpower.getactive.mapp.android.activity.points.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.mpower.getactive.mapp.android.activity.R;
import in.mpower.getactive.mapp.android.activity.points.Data.PointsTransactionInfo;
import in.mpower.getactive.mapp.android.activity.points.Data.TXN_REFTYPE;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PointToolTipAdapter extends RecyclerView.Adapter<PointToolTipAdapter.CustomViewHolder> {

    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    private static long HOUR_IN_MILI = 3600000l;
    private List<PointsTransactionInfo> infos;
    /**
     * Parses the entry's date string. DateFormat.parse(String) may stop after the seconds field,
     * so trailing text such as fractional seconds does not make the parse fail.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
    private Context context;
    private TXN_REFTYPE reftype;
    private Boolean isLimitedToFour = false;

    PointToolTipAdapter(Context context, List<PointsTransactionInfo> infos, TXN_REFTYPE reftype, Boolean isLimitedToFour) {
        this.context = context;
        this.infos = infos;
        this.reftype = reftype;
        this.isLimitedToFour = isLimitedToFour;
        this.isoDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @NonNull
    @Override
    public CustomViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new CustomViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.tooltip_point_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CustomViewHolder customViewHolder, int i) {
        PointsTransactionInfo info = infos.get(i);
        customViewHolder.stepsTv.setText(info.getRefValue());
        customViewHolder.dateTimeTv.setText(getDateString(info));
    }

    private String getDateString(PointsTransactionInfo info) {
        // Only STEPS gets the day format. STEPS_EXT and every other type fall through to the hour
        // range.
        if (reftype == TXN_REFTYPE.STEPS) {
            return getDateFormat(info);
        } else {
            return getTimeFormat(info);
        }
    }

    private String getTimeFormat(PointsTransactionInfo info) {
        String isoDate = info.getDate();
        Date parseddate;
        try {
            parseddate = isoDateFormat.parse(isoDate);
            // The end of the range is the start plus one hour, and the "h a" pattern drops
            // minutes. So 14:00:00 and 14:30:00 both give "2 PM - 3 PM", and 23:00:00 gives "11 PM
            // - 12 AM".
            Date newDate = new Date(parseddate.getTime() + HOUR_IN_MILI);
            SimpleDateFormat dateFormat = new SimpleDateFormat("h a", Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            return String.format("%s - %s",
                    dateFormat.format(parseddate).toUpperCase(),
                    dateFormat.format(newDate).toUpperCase());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A date string that cannot be parsed leaves the label empty instead of failing the bind.
        return "";
    }

    private String getDateFormat(PointsTransactionInfo info) {
        String isoDate = info.getDate();
        Date parseddate;
        try {
            parseddate = isoDateFormat.parse(isoDate);
            // Day without a leading zero, abbreviated month and four-digit year; the time of day
            // is dropped.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            return sdf.format(parseddate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public int getItemCount() {
        // With the cap on, six entries show as four rows and three entries as three. Later entries
        // are hidden, but the list itself is left unchanged.
        if (isLimitedToFour && infos.size() > 4) return 4;
        return infos.size();
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {

        TextView dateTimeTv, stepsTv;

        public CustomViewHolder(View itemView) {
            super(itemView);

            dateTimeTv = itemView.findViewById(R.id.datetime_tv);
            stepsTv = itemView.findViewById(R.id.steps_tv);
        }
    }
}
