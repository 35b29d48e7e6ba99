/*
 * Survey report variant that adds one message string, read through getMsg.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

public class FormReport extends SurveyReport {

    private String msg;

    public String getMsg() {
        return msg;
    }

}
