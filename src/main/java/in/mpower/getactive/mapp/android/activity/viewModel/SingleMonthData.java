/*
 * Monthly view model that adds a calendar of per-day entries to the inherited data. Each
 * CalenderObject carries a day of the month, its ColorType and a key. CalenderActivityData wraps
 * that list together with its size.
 */
package in.mpower.getactive.mapp.android.activity.viewModel;

import java.util.List;

/*
Represents the view model for the monthly representation of the data
 */

public class SingleMonthData extends ActivityDataModel {

    public void setCalenderActivityData(CalenderActivityData calenderActivityData) {
        this.calenderActivityData = calenderActivityData;
    }

    public CalenderActivityData getCalenderActivityData() {
        return calenderActivityData;
    }

    private CalenderActivityData calenderActivityData;

    public SingleMonthData(ActivityDataViewModelBuilder builder, List<CalenderObject> calenderObjects) {
        super(builder);
        // size is fixed from the list at construction. The list itself is stored, so later changes
        // to it show through getCalenderObjectList but not through getSize.
        calenderActivityData = new CalenderActivityData(calenderObjects.size(), calenderObjects);
    }

    /**
     * An inner, non-static class, so each instance belongs to an enclosing SingleMonthData.
     */
    public class CalenderActivityData {
        int size;
        List<CalenderObject> calenderObjectList;

        public CalenderActivityData(int size, List<CalenderObject> calenderObjectList) {
            this.size = size;
            this.calenderObjectList = calenderObjectList;
        }

        public int getSize() {
            return size;
        }

        public List<CalenderObject> getCalenderObjectList() {
            return calenderObjectList;
        }
    }


    public static class CalenderObject {
        ColorType colorType;
        int dayOfMonth;
        String key;

        public void setColorType(ColorType colorType) {
            this.colorType = colorType;
        }

        public void setDayOfMonth(int dayOfMonth) {
            this.dayOfMonth = dayOfMonth;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public CalenderObject(ColorType colorType, int dayOfMonth, String key) {
            this.colorType = colorType;
            this.dayOfMonth = dayOfMonth;
            this.key = key;
        }

        public ColorType getColorType() {
            return colorType;
        }

        public int getDayOfMonth() {
            return dayOfMonth;
        }

        public String getKey() {
            // Returns null for GRAY days, so those entries expose no key; colorType must be
            // non-null, or equals throws.
            return colorType.equals(ColorType.GRAY) ? null : key;
        }
    }
}
