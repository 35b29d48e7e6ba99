package in.mpower.getactive.mapp.android.survey.ui.model;

/**
 * One answer to a question: the id of the answer definition (option) chosen and the value given.
 */
public class SurveySingleSubmitResponse {
    private Long optionId;
    private String value;

    public static SurveySingleSubmitResponse getInstance(Long optionId, String value) {
        SurveySingleSubmitResponse response = new SurveySingleSubmitResponse();
        response.optionId = optionId;
        response.value = value;
        return response;
    }

    public Long getOptionId() {
        return optionId;
    }

    public void setOptionId(Long optionId) {
        this.optionId = optionId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
