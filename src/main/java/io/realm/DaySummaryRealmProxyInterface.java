/*
 * Getter and setter pairs for four String fields: a date and three summary strings, each realmGet$
 * read matched by a realmSet$ write.
 */
package io.realm;

public interface DaySummaryRealmProxyInterface {
    public String realmGet$date();
    public void realmSet$date(String value);
    public String realmGet$totalString();
    public void realmSet$totalString(String value);
    public String realmGet$dailyGoalSummaryString();
    public void realmSet$dailyGoalSummaryString(String value);
    public String realmGet$extGoalSummaryString();
    public void realmSet$extGoalSummaryString(String value);
}
