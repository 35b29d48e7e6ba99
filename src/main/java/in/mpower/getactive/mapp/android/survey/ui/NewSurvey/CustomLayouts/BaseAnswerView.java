/*
 * Base for the survey answer widgets. It holds the question and the survey callback, and reads any
 * stored answer through that callback. Subclasses override getAnswers and showInvalidInputMessage;
 * here they return null and do nothing.
 */
package in.mpower.getactive.mapp.android.survey.ui.NewSurvey.CustomLayouts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.constraint.ConstraintLayout;

import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyAnswerInterface;
import in.mpower.getactive.mapp.android.survey.ui.NewSurvey.SurveyInterface;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveyQuestion;
import in.mpower.getactive.mapp.android.survey.ui.model.SurveySingleSubmitResponse;

import java.util.List;

@SuppressLint("ViewConstructor")
public class BaseAnswerView extends ConstraintLayout
        implements SurveyAnswerInterface{
    SurveyQuestion question;
    SurveyInterface anInterface;

    public BaseAnswerView(Context context, SurveyQuestion question, SurveyInterface anInterface) {
        super(context);
        this.question= question;
        this.anInterface = anInterface;
    }
    /**
     * Returns the value of the first stored response, or null when the callback gives null or an
     * empty list; each subclass casts it to the type it stores.
     */
    Object getCurrentAnswer(){
        List<SurveySingleSubmitResponse> currentValue= anInterface.getCurrentValue();
        if(currentValue !=null && !currentValue.isEmpty()){
            return currentValue.get(0).getValue();
        }
        return null;
    }
    @Override
    public List<SurveySingleSubmitResponse> getAnswers() {
        return null;
    }

    public void showInvalidInputMessage(String message) {

    }
}
