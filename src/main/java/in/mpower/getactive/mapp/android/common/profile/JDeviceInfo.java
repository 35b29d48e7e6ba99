/*
 * Describes the device tied to a user: ids, client token, capabilities, type names, a reauthorize
 * flag and a device-switch history keyed by Integer. The constructor sets only the device id and
 * capabilities. The user, token and type fields have getters but no setters here, so they stay
 * null unless filled in some other way. isValid always returns true.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.Map;

/**
 * Data structure to hold the device info for the user
 *
 */
public class JDeviceInfo extends JSONAdapter {
    private String username = null;
    private String userid = null;
    private String devid = null;
    private String clientToken = null;
    private JDeviceCapabilities devcap = null;
    private String dtype = null;
    private String oname = null;
    private String otype = null;
    /**
     * Java defaults this to false until setReauthorize is called.
     */
    private boolean reauthorize;

    /**
     * Null until set, which is different from an empty map, so callers must check for null.
     */
    private Map<Integer,DeviceSwitchInfo> deviceSwitchHistory = null;

    public boolean isReauthorize() {
        return reauthorize;
    }

    public void setReauthorize(boolean reauthorize) {
        this.reauthorize = reauthorize;
    }

    public String getClientToken() {
        return clientToken;
    }

    public String getDevid() {
        return devid;
    }

    public String getUserID() {
        return userid;
    }

    public String getUserName() {
        return username;
    }

    public String getDeviceType() {
        return dtype;
    }

    public JDeviceInfo(String devid, JDeviceCapabilities devcap) {
        this.devid = devid;
        this.devcap = devcap;
    }

    public void setDevid(String devid) {
        this.devid = devid;
    }

    public JDeviceCapabilities getDevcap() {
        return devcap;
    }

    public void setDevcap(JDeviceCapabilities devcap) {
        this.devcap = devcap;
    }

    public Map<Integer, DeviceSwitchInfo> getDeviceSwitchHistory() {
        return deviceSwitchHistory;
    }

    public void setDeviceSwitchHistory(Map<Integer, DeviceSwitchInfo> deviceSwitchHistory) {
        this.deviceSwitchHistory = deviceSwitchHistory;
    }

    @Override
    public String toString() {
        // Prints every field, including the client token and the whole switch history map.
        return "JDeviceInfo{" +
                "username='" + username + '\'' +
                ", userid='" + userid + '\'' +
                ", devid='" + devid + '\'' +
                ", clientToken='" + clientToken + '\'' +
                ", devcap=" + devcap +
                ", dtype='" + dtype + '\'' +
                ", oname='" + oname + '\'' +
                ", otype='" + otype + '\'' +
                ", reauthorize=" + reauthorize +
                ", deviceSwitchHistory=" + deviceSwitchHistory +
                '}';
    }

    @Override
    public boolean isValid() {
        return true;
    }
}
