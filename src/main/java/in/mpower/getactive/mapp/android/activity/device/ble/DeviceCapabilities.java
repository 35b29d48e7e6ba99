/*
 * Public mutable flags: running, walking and FWOTA default to true and every other flag defaults
 * to false.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

/**
 * Define the various supported capabilities on the device
 */
public class DeviceCapabilities {

    public boolean supportsSleep = false;
    public boolean supportsRunning = true;
    public boolean supportsWalking = true;
    public boolean supportsFWOTA = true;
    public boolean appPIN = false;
    public boolean supportsAlarm = false;
    public boolean supportsCallNotif = false;
    public boolean supportsMsgNotif = false;
    public boolean supportsTimeFormat = false;
    public boolean supportsSedentaryAlert = false;
    public boolean supportsPowerMode = false;

    public DeviceCapabilities() {

    }

    /**
     * Leaves alarm, call and message notification, and power mode at their false defaults; note
     * that appPIN comes before the time-format argument.
     */
    public DeviceCapabilities(boolean supSleep, boolean supRunning, boolean supWalking, boolean supFWOTA, boolean appPIN,
            boolean supportsTimeFormat, boolean supportsSedentaryAlert) {
        this.supportsSleep = supSleep;
        this.supportsRunning = supRunning;
        this.supportsWalking = supWalking;
        this.supportsFWOTA = supFWOTA;
        this.appPIN = appPIN;
        this.supportsTimeFormat = supportsTimeFormat;
        this.supportsSedentaryAlert = supportsSedentaryAlert;
    }

    /**
     * Delegates to the seven-argument constructor, then sets the power-mode flag.
     */
    public DeviceCapabilities(boolean supSleep, boolean supRunning, boolean supWalking, boolean supFWOTA, boolean appPIN,
            boolean supportsTimeFormat, boolean supportsSedentaryAlert, boolean supportsPowerMode) {
        this(supSleep, supRunning, supWalking, supFWOTA, appPIN, supportsTimeFormat, supportsSedentaryAlert);
        this.supportsPowerMode = supportsPowerMode;
    }
}
