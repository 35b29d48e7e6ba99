/*
 * Maps a percentage to one of eleven progress drawables, one for each multiple of ten.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

import in.mpower.getactive.mapp.android.activity.R;

public class WidgetImageProvider {
    /**
     * Each band is centred on a multiple of ten: below 5 gives zero_percent, 5 to 14 gives
     * ten_percent, and 47 falls in 45 to 54 and gives fifty_percent. Any value of 95 or more,
     * including values above 100, gives hundred_percent, and negative values give zero_percent.
     */
    public static int getPercentImage(int percentValue) {
        int widget_resource;

        if (percentValue < 5)
            widget_resource = R.drawable.zero_percent;

        else if (percentValue < 15)
            widget_resource = R.drawable.ten_percent;

        else if (percentValue < 25)
            widget_resource = R.drawable.twenty_percent;

        else if (percentValue < 35)
            widget_resource = R.drawable.thirty_percent;

        else if (percentValue < 45)
            widget_resource = R.drawable.fourty_percent;

        else if (percentValue < 55)
            widget_resource = R.drawable.fifty_percent;

        else if (percentValue < 65)
            widget_resource = R.drawable.sixty_percent;

        else if (percentValue < 75)
            widget_resource = R.drawable.seventy_percent;

        else if (percentValue < 85)
            widget_resource = R.drawable.eighty_percent;

        else if (percentValue < 95)
            widget_resource = R.drawable.ninty_percent;

        else
            widget_resource = R.drawable.hundred_percent;

        return widget_resource;
    }
}
