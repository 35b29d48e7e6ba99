/*
 * Selectable reason entry with an id, text and a SurveyAnswerInputType; it starts unselected, and
 * setIsSelected marks or clears it.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import in.mpower.getactive.mapp.android.survey.ui.model.SurveyAnswerInputType;

public class ReasonItem {
    private Long id;
    private String reason;
    private SurveyAnswerInputType type;
    /**
     * Boxed Boolean defaulting to false, so getIsSelected returns null only after
     * setIsSelected(null).
     */
    private Boolean isSelected = false;

    public void setId(Long id) {
        this.id = id;
    }

    public void setIsSelected(Boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setType(SurveyAnswerInputType type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The constructor leaves isSelected at its false default.
     */
    public ReasonItem(Long id, String reason, SurveyAnswerInputType type) {
        this.id = id;
        this.reason = reason;
        this.type = type;
    }

    public Boolean getIsSelected() {
        return isSelected;
    }

    public SurveyAnswerInputType getType() {
        return type;
    }
}
