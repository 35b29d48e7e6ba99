package in.mpower.getactive.mapp.android.activity.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Option lists of the alarm and sedentary pickers. Index mapping as the fragments read it: hours
 * index i shows i + 1 (1..12), minutes index i is minute i, format 0 = AM and 1 = PM, sedentary
 * index i is (i + 1) * 15 minutes.
 */
public class ArrayDataDemo {

    private static final int SEDENTARY_OPTIONS = 8;

    private static final List<String> hours = new ArrayList<String>();
    private static final List<String> mins = new ArrayList<String>();
    private static final List<String> format = new ArrayList<String>();
    private static final List<String> sedentary = new ArrayList<String>();

    private ArrayDataDemo() {}

    public static synchronized void createOptions() {
        if (!hours.isEmpty()) {
            return;
        }
        for (int h = 1; h <= 12; h++) {
            hours.add(String.valueOf(h));
        }
        for (int m = 0; m < 60; m++) {
            mins.add(String.format("%02d", m));
        }
        format.add("AM");
        format.add("PM");
        for (int i = 1; i <= SEDENTARY_OPTIONS; i++) {
            sedentary.add(String.valueOf(i * 15));
        }
    }

    public static List<String> getHours() {
        return hours;
    }

    public static List<String> getMins() {
        return mins;
    }

    public static List<String> getFormat() {
        return format;
    }

    public static List<String> getSedentary() {
        return sedentary;
    }
}
