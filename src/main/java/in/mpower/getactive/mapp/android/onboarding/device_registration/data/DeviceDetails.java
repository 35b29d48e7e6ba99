/*
 * Holds the six string values sent to register a device, each with a plain getter and setter and
 * no checks, so any may be null. Gson turns it to and from JSON using these field names, which is
 * how ChangeEmailOrDeviceFragment carries it in its arguments. DeviceSelectionViewModel fills it
 * for the phone option.
 */
package in.mpower.getactive.mapp.android.onboarding.device_registration.data;

public class DeviceDetails {
    private String deviceid;
    private String devicetype;
    private String devicename;
    private String appversion;
    private String systemversion;
    private String clienttoken;

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    public void setDevicetype(String devicetype) {
        this.devicetype = devicetype;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public void setAppversion(String appversion) {
        this.appversion = appversion;
    }

    public void setSystemversion(String systemversion) {
        this.systemversion = systemversion;
    }

    public void setClienttoken(String clienttoken) {
        this.clienttoken = clienttoken;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getDevicetype() {
        return devicetype;
    }

    public String getDevicename() {
        return devicename;
    }

    public String getAppversion() {
        return appversion;
    }

    public String getSystemversion() {
        return systemversion;
    }

    public String getClienttoken() {
        return clienttoken;
    }
}
