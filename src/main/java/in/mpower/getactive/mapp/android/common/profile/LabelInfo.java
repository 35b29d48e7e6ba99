package in.mpower.getactive.mapp.android.common.profile;

import lombok.Getter;

/**
 * An organisation label (e.g. a campus location): its category, code, display text and creation
 * time.
 */
@Getter
public class LabelInfo {
    private String category;
    private String code;
    private String description;
    private long created;
}
