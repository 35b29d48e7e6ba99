package in.mpower.getactive.mapp.android.common.profile;

/**
 * An organisation label (e.g. a campus location): its category, code, display text and creation
 * time.
 */
public class LabelInfo {
    private String category;
    private String code;
    private String description;
    private long created;

    public String getCategory() {
        return category;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public long getCreated() {
        return created;
    }
}
