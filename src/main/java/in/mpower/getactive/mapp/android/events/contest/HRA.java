/*
 * JSON-mapped holder of a survey id, used as an HRA event's data payload; isValid accepts every
 * instance.
 */
package in.mpower.getactive.mapp.android.events.contest;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class HRA extends JSONAdapter {

    private String surveyid;

    public HRA() {

    }

    public HRA(String surveyid) {
        this.surveyid = surveyid;
    }

    public String getSurveyid() {
        return surveyid;
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
