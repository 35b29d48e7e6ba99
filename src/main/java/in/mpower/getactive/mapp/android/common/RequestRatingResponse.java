package in.mpower.getactive.mapp.android.common;

import in.mpower.getactive.mapp.android.common.profile.JAppRating;

/**
 * The user's answer to the rating prompt, posted as userdata with the time it was given.
 */
public class RequestRatingResponse {
    private String resp;
    private long time;

    public RequestRatingResponse(JAppRating.RESPONSE response) {
        this.resp = response.name();
        this.time = System.currentTimeMillis();
    }

    public String getResp() {
        return resp;
    }

    public long getTime() {
        return time;
    }
}
