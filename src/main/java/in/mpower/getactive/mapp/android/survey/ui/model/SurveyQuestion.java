/*
 * Holds one survey question as a plain data object: its id and order, its content items, whether
 * an answer is required, points, question and answer types, and a map of answer definitions keyed
 * by Long. It extends JSONAdapter, and isValid reports true whatever the fields hold.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.List;
import java.util.Map;

public class SurveyQuestion extends JSONAdapter {

    private Long id;

    private Integer seq;

    private List<SurveyContent> questionData;

    /**
     * Primitive boolean, so it reads false when never set, while the boxed fields stay null.
     */
    private boolean mandatory;

    private Long points;

    private QuestionType questionType;

    private MCQAnswerType answerType;

    /**
     * Has a getter but no setter in this class.
     */
    private ContentType answerContentType;

    public ContentType getAnswerContentType() {
        return answerContentType;
    }

    private Map<Long, SurveyAnswerDefinition> answerDefinition;

    public SurveyQuestion() {
    }

    public MCQAnswerType getAnswerType() {
        return answerType;
    }

    public void setAnswerType(MCQAnswerType answerType) {
        this.answerType = answerType;
    }

    /**
     * Sets only the question type; every other field keeps its default, null or false for
     * mandatory.
     */
    public SurveyQuestion(QuestionType questionType) {
        this.questionType = questionType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public List<SurveyContent> getQuestionData() {
        return questionData;
    }

    public void setQuestionData(List<SurveyContent> questionData) {
        this.questionData = questionData;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean aMandatory) {
        mandatory = aMandatory;
    }

    public Long getPoints() {
        return points;
    }

    public void setPoints(Long points) {
        this.points = points;
    }

    public QuestionType getQuestionType() {
        return questionType;
    }

    public void setQuestionType(QuestionType questionType) {
        this.questionType = questionType;
    }

    public Map<Long, SurveyAnswerDefinition> getAnswerDefinition() {
        return answerDefinition;
    }

    public void setAnswerDefinition(Map<Long, SurveyAnswerDefinition> answerDefinition) {
        this.answerDefinition = answerDefinition;
    }

    @Override
    public String toString() {
        // Builds a readable dump of the fields for logging; answerContentType is left out.
        return "SurveyQuestion{" +
                "id=" + id +
                ", seq=" + seq +
                ", questionData=" + questionData +
                ", isMandatory=" + mandatory +
                ", points=" + points +
                ", questionType=" + questionType +
                ", questionType=" + answerType +
                ", answerDefinition=" + answerDefinition +
                '}';
    }

    /**
     * Always true, even with a null id or empty question data.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
