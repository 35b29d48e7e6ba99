package in.mpower.getactive.mapp.android.activity.newui;

/**
 * Labels of the hourly charts: index i is the hour slot starting at i o'clock, 24 being the end
 * of the day.
 */
public class Constants {

    public static String[] axisLabels = {
            "12AM", "1AM", "2AM", "3AM", "4AM", "5AM", "6AM", "7AM", "8AM", "9AM", "10AM", "11AM",
            "12PM", "1PM", "2PM", "3PM", "4PM", "5PM", "6PM", "7PM", "8PM", "9PM", "10PM", "11PM",
            "12AM"
    };
}
