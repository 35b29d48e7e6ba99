package in.mpower.getactive.mapp.android.dataModel;

import lombok.Getter;

/**
 * One age range the organisation offers: the code stored in the profile and the text shown for it.
 */
@Getter
public class AgeRangeDisplayInfo {
    private String code;
    private String description;
}
