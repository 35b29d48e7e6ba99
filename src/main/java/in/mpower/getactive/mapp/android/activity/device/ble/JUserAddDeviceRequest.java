/*
 * JSON request holding two strings, set once in the constructor and read through getters. isValid
 * always returns true, so neither field is checked.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

public class JUserAddDeviceRequest extends JSONAdapter {
    private String d;
    private String ct;

    public JUserAddDeviceRequest(String dt, String ce) {
        d=dt;
        ct=ce;
    }

    public String getD() {
        return d;
    }

    public String getCt() {
        return ct;
    }

    @Override
    public boolean isValid() {
        return true;

    }
}
