package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

/**
 * Helper class to manage app rating user prompt requests and responses
 */
public class JAppRating extends JSONAdapter {
    private long whenDispatched = -1; // when was the dialog sent to the user
    private long whenAsked = -1; // when was the user asked
    private String appVer = null; // appVer this was asked
    private String resp = RESPONSE.NONE.name(); // name of a RESPONSE value
    private int serverUpdateResponse = 0; // server response


    /**
     * && binds before ||. With NONE and whenAsked never set, this is true at once. With NONE or
     * ASK_LATER, it is true once more than 3 days (259,200,000 ms, within int range) have passed
     * since whenAsked. OK and ASK_NEVER never ask again.
     */
    public boolean shouldAskForRating() {
        // check if never been asked or asked for update later and the time passed since has been more than 3 days
        return getResp() == RESPONSE.NONE && getWhenAsked() < 0 ||
                ((getResp() == RESPONSE.NONE || getResp() == RESPONSE.ASK_LATER) && (System.currentTimeMillis() - getWhenAsked() >
                        3 * 24 * 60 * 60 * 1000));
    }

    public int getServerUpdateResponse() {
        return serverUpdateResponse;
    }

    public void setServerUpdateResponse(int serverUpdateResponse) {
        this.serverUpdateResponse = serverUpdateResponse;
    }

    public static enum RESPONSE {NONE, OK, ASK_LATER, ASK_NEVER}

    public long getWhenDispatched() {
        return whenDispatched;
    }

    public void setWhenDispatched(long whenDispatched) {
        this.whenDispatched = whenDispatched;
    }

    public long getWhenAsked() {
        return whenAsked;
    }

    public void setWhenAsked(long whenAsked) {
        this.whenAsked = whenAsked;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public RESPONSE getResp() {
        return resp == null ? null : RESPONSE.valueOf(resp);
    }

    public void setResp(RESPONSE resp) {
        // Throws NullPointerException on null, so only apply can store a null response.
        this.resp = resp.name();
    }

    /**
     * Copies only the app version, response and time asked. The dispatch time and server response
     * stay as they were.
     */
    public void apply(JAppRating jAppRating) {
        appVer = jAppRating.getAppVer();
        resp = jAppRating.getResp() == null ? null : jAppRating.getResp().name();
        whenAsked = jAppRating.getWhenAsked();
    }

    @Override
    public boolean isValid() {
        return false;
    }


}
