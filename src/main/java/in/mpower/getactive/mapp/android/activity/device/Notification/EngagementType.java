/*
 * Lists the kinds of engagement an EngagementInfo can carry, such as walkathons, quizzes and
 * surveys.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

public enum EngagementType{
    GROUPATHON,
    WALKATHON,
    BOUNTY_HUNTER,
    RUN_RIOT,
    SELFIE,
    HRA,
    SURVEY,
    FEEDBACK,
    QUIZ,
    DAILY_CHALLENGE,
    AVERAGE_CHALLENGE,
    STEPS_COUNTDOWN
}
