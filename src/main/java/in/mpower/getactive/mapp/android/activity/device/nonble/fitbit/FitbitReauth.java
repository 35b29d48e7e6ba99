/*
 * Holds a device ID and client token, set once in the constructor, with no accessors.
 */
package in.mpower.getactive.mapp.android.activity.device.nonble.fitbit;

public class FitbitReauth {

    private String deviceid;
    private String clienttoken;


    public FitbitReauth(String deviceid, String clienttoken) {
        this.deviceid = deviceid;
        this.clienttoken = clienttoken;
    }

}
