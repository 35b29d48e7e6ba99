/*
 * Builds the POST request that submits answers to a check-in follow-up event. The answers, survey
 * id and event id go into a SurveySubmitRequest sent as the JSON body, and the reply comes back as
 * an RxJava Observable of BaseAPIResponse.
 */
package in.mpower.getactive.mapp.android.survey.ui.popUpQuestions;

import com.google.gson.reflect.TypeToken;

import in.mpower.getactive.mapp.android.common.data.BaseAPIResponse;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySubmitRequest;

import io.reactivex.Observable;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

class FeedbackApiHandler {


    static Observable<BaseAPIResponse> submitCheckInAnswer(Long surveyId, String eventId,
                                                           Map<Long, List<SurveySingleSubmitResponse>> responseValues) {
        // The anonymous TypeToken subclass captures the response type for JSON parsing.
        Type type = new TypeToken<BaseAPIResponse>() {
        }.getType();
        SurveySubmitRequest surveySubmitRequest = new SurveySubmitRequest();
        surveySubmitRequest.setEventId(eventId);
        surveySubmitRequest.setSurveyId(surveyId);
        surveySubmitRequest.setResponseData(responseValues);
        // The event id fills the %s path segment; a null id is written as the text null.
        String url = String.format("https://server.example/api/checkin/%s/followUpEvent", eventId);

        // Sends the device's default time zone ID, for example Asia/Kolkata, in a header, and maps
        // the raw reply through BaseAPIResponse.from.
        return new DataDownloadManager.DownloadRequest.Builder(url, null)
                .method(HTTP_METHOD.POST)
                .asUserMode()
                .postData(PostData.with(surveySubmitRequest))
                .header("X-GA-TIMEZONE", TimeZone.getDefault().getID())
                .asJSON(type)
                .contentType("application/json")
                .asObservable(DataDownloadManager.getInstance())
                .map(BaseAPIResponse::from);
    }
}
