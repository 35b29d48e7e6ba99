/*
 * Bundles one date string with an optional year summary, an optional month summary and a list of
 * day summaries. Callers build it through the constructor, then call save, which stores the year
 * first, then the month, then each day in list order.
 */
package in.mpower.getactive.mapp.android.activity.StepsRefactor.datamodel;

import java.util.List;

public class ChronoSummary {
    private String date;
    private YearSummary yearSummary;
    private MonthSummary monthSummary;
    private List<DaySummary> daySummary;
    public ChronoSummary(String date,
                         YearSummary yearSummary,
                         MonthSummary monthSummary,
                         List<DaySummary> daySummary){
        this.date = date;
        this.yearSummary = yearSummary;
        this.monthSummary = monthSummary;
        this.daySummary = daySummary;
    }

    public String getDate() {
        return date;
    }

    public YearSummary getYearSummary() {
        return yearSummary;
    }

    public MonthSummary getMonthSummary() {
        return monthSummary;
    }

    public List<DaySummary> getDaySummary() {
        return daySummary;
    }

    public void save(){
        if (yearSummary != null) yearSummary.save();
        if (monthSummary != null) monthSummary.save();
        // The list has no null check, so it must be non-null; an empty list saves no days.
        for (DaySummary summary : daySummary){
            summary.save();
        }
    }
}
