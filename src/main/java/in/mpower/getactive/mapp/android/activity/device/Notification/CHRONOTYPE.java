/*
 * Names the time span a leaderboard entry covers: monthly, weekly or overall.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

enum CHRONOTYPE {MONTHLY, WEEKLY, OVERALL}
