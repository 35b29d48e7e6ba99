package in.mpower.getactive.mapp.android.events.selfieContest.models;

import java.io.Serializable;

import lombok.Data;

/**
 * A class which represents the RelScore of a selfie post.
 */
@Data
public class SelfieRelScore implements Serializable {

    /**
     * Kept fixed so previously serialized instances still deserialize after edits.
     */
    private static final long serialVersionUID = 4L;
    private Long relScore;
    private Long updatedAt;

    public SelfieRelScore(Long relScore) {
        this.relScore = relScore;
    }
}
