/*
 * Builds the two survey network calls as RxJava Singles through DDMRx in user mode. One fetches a
 * survey by id for a given event, and the other posts a filled-in survey and maps the reply to
 * SurveySubmitResult.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DDMRx;
import in.mpower.getactive.mapp.android.survey.ui.model.Survey;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitRequest;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitResult;

import io.reactivex.Single;

class SurveyAPIHandler {
    static Single<BaseAPIResponse<Survey>> getSurvey(String surveyId, String eventId) {
        // Both ids are placed into the path and query as given, so ids s1 and e9 end the URL in
        // v1/s1?eventId=e9.
        return DDMRx.doUserModeGetAPI(String.format("https://www.surveyhost.example/api/survey/v1/%s?eventId=%s", surveyId, eventId), Survey.class);
    }

    static Single<BaseAPIResponse<SurveySubmitResult>> submitSurvey(SurveySubmitRequest surveyRequest) {
        return DDMRx.doUserModePostAPI("https://www.surveyhost.example/api/survey/v1/submit", surveyRequest, SurveySubmitResult.class);
    }
}
