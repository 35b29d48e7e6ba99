/*
 * Shows a date-of-birth picker made of three ValuePicker wheels for day, month and year, and keeps
 * the chosen values as strings. The month and year listeners call adjustDay, which sets the number
 * of days for the chosen month and year, rebuilds the day wheel and caps the chosen day. The
 * selected fields start at today's day and month, MINIMUM_AGE_REQUIRED years back. Callers read
 * the date with the month as a name or as a number, and can preset it from a numeric-month string.
 */
package in.mpower.getactive.mapp.android.onboarding.custom_views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import in.mpower.getactive.mapp.android.onboarding.R;

import java.util.Calendar;

public class DatePickerView extends ConstraintLayout {
    private final int MINIMUM_AGE_REQUIRED = 10;
    private ValuePicker daysVp;
    private ValuePicker monthsVp;
    private ValuePicker yearsVp;

    /**
     * The day, month and year are kept as strings. The month is a three-letter upper-case name,
     * because adjustDay and getNumericRepresentationOfMonth switch on that form.
     */
    private String selectedDay = String.valueOf(Calendar.getInstance().
            get(Calendar.DAY_OF_MONTH));

    private String selectedMonth =  getStringConvertedValueFromNumericMonth(Calendar.
            getInstance().get(Calendar.MONTH));

    private String selectedYear = String.valueOf(Calendar.getInstance().get
            (Calendar.YEAR) - MINIMUM_AGE_REQUIRED);

    private String[] days;
    private String[] months;
    private String[] years;
    /**
     * Holds the day count of the selected month. It persists between adjustDay calls and sets the
     * length of the days array.
     */
    private int dateLimit = 31;
    public DatePickerView(Context context) {
        this(context, null);
    }

    public DatePickerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DatePickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The layout itself draws nothing; only the inflated children draw.
        setWillNotDraw(true);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_date_of_birth, this, true);
        daysVp = findViewById(R.id.day_vp);
        monthsVp = findViewById(R.id.month_vp);
        yearsVp = findViewById(R.id.year_vp);

        daysVp.setOnValueChangeListener((picker, oldVal, newVal) -> {
            selectedDay = newVal;
        });

        monthsVp.setOnValueChangeListener((picker, oldVal, newVal) -> {
            selectedMonth = newVal;
            adjustDay();
        });

        yearsVp.setOnValueChangeListener((picker, oldVal, newVal) -> {
            selectedYear = newVal;
            if(isCurrentMonthFebruary())
                adjustDay();
        });


        // adjustDay runs first because it builds the days array that setUpDateViews hands to the
        // day wheel. It relies on the field initializers having already set selectedMonth and
        // selectedYear.
        adjustDay();
        populateMonths();
        populateYears();
        setUpDateViews();
        setDefaultDate();
    }

    //Returns the selected date as day-month-year, with the month as its short name
    public String getSelectedDate(){
        return String.format("%s-%s-%s", selectedDay, selectedMonth, selectedYear);
    }

    /**
     * Swaps the month name for its two-digit number, so "7-MAR-1995" becomes "7-03-1995". The day
     * is not zero-padded.
     */
    public String getSelectedFormattedDate(){
        return String.format("%s-%s-%s", selectedDay, getNumericRepresentationOfMonth
                (selectedMonth), selectedYear);
    }


    private void populateDays()
    {
        days = new String[dateLimit];
        for (int day = 1; day <= dateLimit; day++)
            days[day - 1] = String.valueOf(day);
    }

    private void populateMonths()
    {
        months = getResources().getStringArray(R.array.months_in_string);
    }

    //Latest selectable year is MINIMUM_AGE_REQUIRED years before the current year
    private void populateYears()
    {
        // The year list runs from 1900 up to this year, so it has latestYear - 1899 entries,
        // ascending.
        int latestYear = Calendar.getInstance().get(Calendar.YEAR) - MINIMUM_AGE_REQUIRED;
        int startYear = 1900;
        years = new String[(latestYear - startYear) + 1];
        int index = 0;
        for (int year = startYear; year <= latestYear; year++)
            years[index++] = String.valueOf(year);
    }

    private void setDefaultDate(){
            daysVp.setSelection(selectedDay);
            monthsVp.setSelection(selectedMonth);
            yearsVp.setSelection(selectedYear);
    }

    /**
     * Expects day-month-year with a one-based numeric month. For example, "5-03-1990" selects day
     * "5", year "1990" and month index 3 - 1 = 2, which is "MAR".
     */
    public void setSelectedData(@NonNull String data){
        if(data == null || data.isEmpty())
            return;

        String[] dataCollection =  data.split("-");

        daysVp.setSelection(dataCollection[0]);

        yearsVp.setSelection(dataCollection[2]);

        monthsVp.setSelection(getStringConvertedValueFromNumericMonth(Integer.
                parseInt(dataCollection[1]) -1));

    }

    private void setUpDateViews()
    {
        setDayView();
        setMonthView();
        setYearView();
    }

    private void setDayView()
    {
        daysVp.setData(days);
    }
    private void setMonthView()
    {
        monthsVp.setData(months);
    }

    private void setYearView(){
        yearsVp.setData(years);
    }

    /**
     * Maps a month name to its two-digit number. Any name not in the switch falls back to "01".
     */
    private String getNumericRepresentationOfMonth(@NonNull String month){
        String numericRepresentation = "01";
        switch (month)
        {
            case "JAN": numericRepresentation = "01";
                        break;
            case "FEB": numericRepresentation = "02";
                        break;
            case "MAR": numericRepresentation = "03";
                        break;
            case "APR": numericRepresentation =  "04";
                        break;
            case "MAY": numericRepresentation =  "05";
                        break;
            case "JUN": numericRepresentation = "06";
                        break;
            case "JUL": numericRepresentation = "07";
                        break;
            case "AUG": numericRepresentation = "08";
                        break;
            case "SEP": numericRepresentation = "09";
                        break;
            case "OCT": numericRepresentation = "10";
                        break;
            case "NOV": numericRepresentation = "11";
                        break;
            case "DEC": numericRepresentation = "12";
                        break;
        }
        return numericRepresentation;
    }

    private void adjustDay(){
            // A month name that matches no case leaves dateLimit at its previous value.
            switch (selectedMonth){
                case "JAN":
                case "MAR":
                case "MAY":
                case "JUL":
                case "AUG": case "OCT":
                case "DEC":
                    dateLimit = 31; //months with days=31
                    break;
                case "APR":
                case "JUN":
                case "SEP":
                case "NOV":
                    dateLimit = 30; //months with days=30
                    break;
                case "FEB":
                    // February starts at 28 days, and the leap-year check can raise it to 29.
                    dateLimit = 28;
                    checkForLeapYearAndAdjustDay();
                    break;
            }
            // The day list is rebuilt and selectedDay is capped at the new dateLimit.
            populateDays();
            setDayView();
            // Shrinking the month clamps the day. For example, day "31" with the month switched to
            // "APR" gives dateLimit 30, so the selection moves to "30".
            if (Integer.parseInt(selectedDay) > dateLimit) {
                selectedDay = String.valueOf(dateLimit);
                daysVp.setSelection(selectedDay);
            }
    }

    private void checkForLeapYearAndAdjustDay() {
        if(isLeapYear())
            dateLimit = 29;
    }

    /**
     * Returns false whenever the month is not February, whatever the year. Otherwise it uses the
     * Gregorian rule: 2000 is divisible by 400 and is a leap year, 1900 is divisible by 100 but
     * not 400 and is not, and 1996 is divisible by 4 and is.
     */
    private boolean isLeapYear(){
        if(isCurrentMonthFebruary()) {
                int year = Integer.parseInt(selectedYear);
                if (year % 400 == 0)
                    return true;
                else if (year % 100 == 0)
                    return false;
                else if(year % 4 == 0)
                    return true;
        }
        return false;
    }

    /**
     * The year listener uses this to re-run adjustDay only in February, the one month whose length
     * depends on the year.
     */
    private boolean isCurrentMonthFebruary() {
        return "FEB".equals(selectedMonth);
    }

    /**
     * Takes a zero-based month index, as Calendar.MONTH returns, so 0 is "JAN" and 11 is "DEC".
     * Any value outside 0 to 11 gives "JAN".
     */
    private String getStringConvertedValueFromNumericMonth(int numericMonth){
        String month = "JAN";
        switch(numericMonth){

            case 0: month = "JAN";
                    break;
            case 1: month = "FEB";
                    break;
            case 2: month = "MAR";
                break;
            case 3: month = "APR";
                break;
            case 4: month = "MAY";
                break;
            case 5: month = "JUN";
                break;
            case 6: month = "JUL";
                break;
            case 7: month = "AUG";
                break;
            case 8: month = "SEP";
                break;
            case 9: month = "OCT";
                break;
            case 10: month = "NOV";
                break;
            case 11: month = "DEC";
                break;
        }

        return month;
    }


}
