/*
 * Declares a single getter that returns the current list of answer responses.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey;

import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;

import java.util.List;

public interface SurveyInterface {
    List<SurveySingleSubmitResponse> getCurrentValue();
}
