package in.mpower.getactive.mapp.android.dataModel;

/**
 * One age range the organisation offers: the code stored in the profile and the text shown for it.
 */
public class AgeRangeDisplayInfo {
    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
