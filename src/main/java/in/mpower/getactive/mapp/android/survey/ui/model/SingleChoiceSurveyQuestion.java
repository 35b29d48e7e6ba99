/*
 * Single-choice question model that fixes its kind to SINGLE_CHOICE and keeps its answer
 * definitions in a map keyed by id. The answer views look up the definition under key 1.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import java.util.Map;

public class SingleChoiceSurveyQuestion extends SurveyQuestion {

    private Map<Long, SurveyAnswerDefinition> answerDefinition;

    public SingleChoiceSurveyQuestion() {
        super(QuestionType.SINGLE_CHOICE);
    }

    @Override
    public Map<Long, SurveyAnswerDefinition> getAnswerDefinition() {
        return answerDefinition;
    }

    @Override
    public void setAnswerDefinition(Map<Long, SurveyAnswerDefinition> answerDefinition) {
        this.answerDefinition = answerDefinition;
    }

}
