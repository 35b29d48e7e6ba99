package in.mpower.getactive.mapp.android.leaderboard.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The leaderboard filters the user picked: an age range code, a gender code and label codes. Sent
 * with the leaderboard and search requests.
 */
public class LBFilters {
    private String age;
    private String gender;
    private List<String> labels = new ArrayList<>();

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * The label codes, a list the caller may change.
     */
    public List<String> getLabels() {
        if (labels == null) {
            labels = new ArrayList<>();
        }
        return labels;
    }

    /**
     * The label codes joined with commas, null when none is picked.
     */
    public String getLabel() {
        return getLabels().isEmpty() ? null : TextUtils.join(",", labels);
    }

    public boolean isEmpty() {
        return age == null && gender == null && getLabels().isEmpty();
    }
}
