/*
 * Describes one answer option of a question: its id, input type, display content, validation
 * rules, hint and metadata. Answer views turn typed values into submit responses through
 * getAnswerResponse, which tags each value with this definition's id.
 */
package in.mpower.getactive.mapp.android.survey.ui.model;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.List;

public class SurveyAnswerDefinition extends JSONAdapter {

    private Long id;
    private SurveyAnswerInputType type;
    private List<SurveyContent> answerData;
    private AnswerInputValidation validation;

    private String metaData;
    private String hint;

    /**
     * Always reports valid. Answers are checked through the validation object instead.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    public String getHint() {
        return hint;
    }

    public String getMetaData() {
        return metaData;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SurveyAnswerInputType getType() {
        return type;
    }

    public void setType(SurveyAnswerInputType type) {
        this.type = type;
    }

    public List<SurveyContent> getAnswerData() {
        return answerData;
    }

    public void setAnswerData(List<SurveyContent> answerData) {
        this.answerData = answerData;
    }

    public AnswerInputValidation getValidation() {
        return validation;
    }

    public void setValidation(AnswerInputValidation validation) {
        this.validation = validation;
    }

    @Override
    public String toString() {
        return "SurveyAnswerDefinition{" +
                "id=" + id +
                ", type=" + type +
                ", answerData=" + answerData +
                ", validation=" + validation +
                '}';
    }

    public SurveySingleSubmitResponse getAnswerResponse(String value) {
        // For a definition with id 1 and value "42", this gives a response carrying 1 and "42".
        return SurveySingleSubmitResponse.getInstance(getId(), value);
    }


    /**
     * True only for the types NONE and ALL. Any other type, and a null type, gives false.
     */
    public boolean isAllOrNone() {
        return getType() == SurveyAnswerInputType.NONE
                || getType() == SurveyAnswerInputType.ALL;
    }
}
