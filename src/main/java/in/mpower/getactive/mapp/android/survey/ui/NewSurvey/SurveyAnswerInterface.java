package in.mpower.getactive.mapp.android.survey.ui.NewSurvey;

import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;

import java.util.List;

/*
Interface containing the method that will help in getting the answers from the child view.
 */
public interface SurveyAnswerInterface {

    /**
     * method for getting the current answer for the answer view.
     * @return -> list of answers as filled out by the user.
     */
    List<SurveySingleSubmitResponse> getAnswers();


}
