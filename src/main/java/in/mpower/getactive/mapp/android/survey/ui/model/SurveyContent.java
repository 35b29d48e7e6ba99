package in.mpower.getactive.mapp.android.survey.ui.model;

/**
 * One piece of question or answer content: its kind and its value (text, or the image URL).
 */
public class SurveyContent {
    private ContentType type;
    private String value;

    public ContentType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SurveyContent{type=" + type + ", value=" + value + '}';
    }
}
