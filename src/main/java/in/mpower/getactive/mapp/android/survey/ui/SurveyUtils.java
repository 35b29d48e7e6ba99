/*
 * Logout hook that removes every stored survey object through SurveyRealmModule.clearData.
 */
package in.mpower.getactive.mapp.android.survey.ui;

public class SurveyUtils {
    public static void clearDataOnLogout() {
        SurveyRealmModule.clearData();
    }
}
