/*
 * Multiple-choice question model that fixes its kind to MCQ through the parent constructor. It
 * keeps its own answer style and its own list of answer definitions. It overrides the parent's
 * answer type accessors so they read and write this class's field.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import java.util.List;

public class MCQSurveyQuestion extends SurveyQuestion {

    private MCQAnswerType answerType;
    /**
     * A list, unlike the id-keyed map in SingleChoiceSurveyQuestion, so definitions keep the order
     * given.
     */
    private List<SurveyAnswerDefinition> mcqAnswerDefinitionList;

    public MCQSurveyQuestion() {
        super(QuestionType.MCQ);
    }

    @Override
    public MCQAnswerType getAnswerType() {
        return answerType;
    }

    @Override
    public void setAnswerType(MCQAnswerType answerType) {
        this.answerType = answerType;
    }

    public List<SurveyAnswerDefinition> getMcqAnswerDefinitionList() {
        return mcqAnswerDefinitionList;
    }

    public void setMcqAnswerDefinitionList(List<SurveyAnswerDefinition> mcqAnswerDefinitionList) {
        this.mcqAnswerDefinitionList = mcqAnswerDefinitionList;
    }

    @Override
    public String toString() {
        return "MCQSurveyQuestion{" +
                "answerType=" + answerType +
                ", mcqAnswerDefinitionList=" + mcqAnswerDefinitionList +
                '}';
    }
}
