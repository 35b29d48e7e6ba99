/*
 * Lists the reference types a points transaction can carry and maps each type to the label shown
 * to the user. PointsTransactionInfo looks up constants by name from its stored text and uses
 * UNKNOWN for any text that does not match.
 */
package in.mpower.getactive.mapp.android.activity.points.Data;

public enum TXN_REFTYPE {
    /**
     * Constant names must match the stored ref-type strings exactly, because lookup goes through
     * valueOf.
     */
    THIRD_FRIDAY, APP_LAUNCH, BOUNTYHUNTER, BUDDY_ADD, CHALLENGE, FEED, GIFT, GRATIF, GROUPATHON, HRA, QUIZ, RUN_RIOT, SELFIE,SIGNUP,  STEPS, STEPS_EXT, STORY, SURVEY, TEAM_REG, WALKATHON, WEIGHT_UPD,CHECKIN,UNKNOWN;





    /**
     * Returns a fixed label for each case listed; GRATIF, CHECKIN and UNKNOWN fall to the default
     * "Rewarded".
     */
    public static String getDesc(TXN_REFTYPE type) {
        String desc;
        switch (type) {
            case THIRD_FRIDAY:
                desc = "Getactive day points";
                break;
            case SURVEY:
                desc = "Survey Completion";
                break;
            case BUDDY_ADD:
                desc = "New buddy";
                break;
            case APP_LAUNCH:
                desc = "Launching the app";
                break;
            case CHALLENGE:
                desc = "Challenge";
                break;
            case FEED:
                desc = "Posts";
                break;
            case GROUPATHON:
                desc = "Groupathon";
                break;
            case HRA:
                desc = "HRA completion";
                break;
            case QUIZ:
                desc = "Quiz";
                break;
            case STORY:
                desc = "Story contest";
                break;
            case SIGNUP:
                desc = "Registration";
                break;
            case STEPS:
                desc = "Daily steps";
                break;
            case STEPS_EXT:
                desc = "Hourly steps";
                break;
            case WEIGHT_UPD:
                desc = "Updating weight";
                break;
            case SELFIE:
                desc = "Selfie contest";
                break;
            case WALKATHON:
                desc = "Walkathon";
                break;
            case RUN_RIOT:
                desc = "Run riot";
                break;
            case BOUNTYHUNTER:
                desc = "Bounty Hunter";
                break;
            case GIFT:
                desc = "Gift";
                break;
            case TEAM_REG:
                desc = "Team formation";
                break;
            default:
                desc = "Rewarded";
        }
        return desc;
    }
}
