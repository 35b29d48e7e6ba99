/*
 * Builds a request to move a user to a new device, holding the user, the new device id, a client
 * token, a dashboard-access flag and the last data frame with its timestamp. The two frame setters
 * turn a Date and a byte array into strings, so the object keeps only strings and booleans.
 * isValid requires just the user and the new device id.
 */
package in.mpower.getactive.mapp.android.common.profile;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeviceSwitchRequest extends JSONAdapter {

    private String user = null;
    private String newdeviceid = null;
    private String ct = null;
    /**
     * Starts true, so dashboard access is requested unless setCreateDashboardAccess(false) is
     * called.
     */
    private boolean createdashboardaccess = true; // default

    // the data
    private String lastDataFrameTime = null; // this is a date in string => dd-mm-yyyy hh:mm:ss 24-hr format
    private String lastDataFrame = null; // this is byte[] => hex string in caps


    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getNewDeviceID() {
        return newdeviceid;
    }

    public void setNewDeviceID(String deviceid) {
        this.newdeviceid = deviceid;
    }

    public boolean isCreateDashboardAccess() {
        return createdashboardaccess;
    }

    public void setCreateDashboardAccess(boolean createdashaccess) {
        this.createdashboardaccess = createdashaccess;
    }

    /**
     * The pattern uses MM for month and HH for 24-hour time. A Date at 5 March 2021 14:07:09 local
     * time becomes "05-03-2021 14:07:09". The default time zone is used.
     */
    public void setLastDataFrameTime(Date frameTime) {
        DateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        lastDataFrameTime = df.format(frameTime);
    }


    public void setLastDataFrame(byte[] frame) {
        lastDataFrame = convertByteArrayToHexString(frame);
    }

    /**
     * Each byte gives two upper-case hex digits, high nibble first. The mask with 0xFF stops the
     * sign extension of negative bytes. For example, byte -1 gives 255 and then "FF", and byte 10
     * gives "0A". An empty array gives "".
     */
    private String convertByteArrayToHexString(byte[] frame) {
        char[] hc = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

        char[] value;
        int i = 0;
        value = new char[frame.length * 2];
        for (byte b : frame) {
            int v = b & 0xFF;
            value[i++] = hc[v >>> 4];
            value[i++] = hc[v & 0x0F];
        }

        return new String(value);
    }

    /// implementing JSONAdapter
    /**
     * Is the object valid?
     */
    @Override
    public boolean isValid() {
        // The token, the flag and the frame fields are optional for validity.
        return (user != null && newdeviceid != null);
    }

    public String getClientToken() {
        return ct;
    }

    public void setClientToken(String clientToken) {
        this.ct = clientToken;
    }
}
