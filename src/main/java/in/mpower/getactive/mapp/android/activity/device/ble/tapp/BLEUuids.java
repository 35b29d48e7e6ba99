/*
 * Holds the GATT UUID strings and numeric command IDs used to talk to the tracker over BLE.
 * Services and characteristics are given as UUID strings for the plain GATT read and write calls,
 * such as the notify characteristic that DataSyncFlow updates. The int commands are passed to
 * doGetActiveRead and doGetActiveWrite, which take a command number rather than a UUID.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.tapp;

/**
 * Contains all the BLE related UUIDs
 *
 */
public class BLEUuids {
    public static final int TAPP_NOMITM_VERSION_CUTIN = 34;
    public static final int TAPP_SLEEP_VERSION_CUTIN = 40;

    public static final String UUID128_CHAR_AUTHENTICATE_READ_UUID = "F000FC01-0451-4000-B000-000000000000";
    public static final String UUID128_CHAR_AUTHENTICATE_BOND_UUID = "F000FC02-0451-4000-B000-000000000000";
    /**
     * Standard Client Characteristic Configuration Descriptor from the Bluetooth specification;
     * writing it on a characteristic turns notifications or indications for that characteristic on
     * or off.
     */
    public static final String CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * 0xF000FFC0-0451-4000-B000-000000000000
     * OAD Service
     */
    public static final String UUID128_OAD_SERVICE = "F000FFC0-0451-4000-B000-000000000000";

    /**
     * 0xF000FFC1-0451-4000-B000-000000000000
     * OAD Image Identity Characteristic
     */
    public static final String UUID128_OAD_IMAGE_IDENTITY = "F000FFC1-0451-4000-B000-000000000000";
    /**
     * 0xF000FFC2-0451-4000-B000-000000000000
     * OAD Image Block Characteristic
     */
    public static final String UUID128_OAD_IMAGE_BLOCK = "F000FFC2-0451-4000-B000-000000000000";


    /**
     * 0xF000FFF0-0451-4000-B000-000000000000
     */
    public static final String UUID128_SERVICE_GETACTIVE = "F000FFF0-0451-4000-B000-000000000000";
    /**
     * 0xF000FFF1-0451-4000-B000-000000000000
     */
    public static final String UUID128_GETACTIVE_COMMAND = "F000FFF1-0451-4000-B000-000000000000";
    /**
     * 0xF000FFF2-0451-4000-B000-000000000000
     */
    public static final String UUID128_GETACTIVE_DATA = "F000FFF2-0451-4000-B000-000000000000";
    /**
     * 0xF000FFF3-0451-4000-B000-000000000000
     */
    public static final String UUID128_GETACTIVE_NOTIFY = "F000FFF3-0451-4000-B000-000000000000";

    // Authentication Service
    public static final String UUID128_SERVICE_AUTHENTICATE = "F000FC00-0451-4000-B000-000000000000";
    /**
     * 0xF000CCC0-0451-4000-B000-000000000000
     */
    public static final String CC_SERVICE_UUID = "F000CCC0-0451-4000-B000-000000000000";


    /**
     * Device information
     */
    public static final String SERVICE_DEVICE_INFO_UUID = "180A";
    /**
     * Full 128-bit form, on the Bluetooth base UUID, of the standard System ID characteristic,
     * while SERVICE_DEVICE_INFO_UUID above is in the 16-bit short form, so the two cannot be
     * compared as strings without converting one.
     */
    public static final String CHAR_SYSTEM_ID = "00002A23-0000-1000-8000-00805F9B34FB";

    // ////////////////// Operation Command Constants ///////////
    public static final int NOTIFICATION_PERIODIC = 5;
    public static final int NOTIFICATION_ALERT = 6;
    public static final int NOTIFICATION_SYSTEM_HEALTH_CHECK = 7;
    public static final int NOTIFICATION_DIAGONSE = 8;
    public static final int NOTIFICATION_SYSTEM_LOG = 9;
    public static final int NOTIFICATION_MISC = 10;
    /**
     * NOTIFICATION_BATTERY_LEVEL_BIT has the same value, 6, as NOTIFICATION_ALERT. DataSyncFlow
     * sets bit 5 (mask 0x20) of the notify value with a hardcoded mask, not from
     * NOTIFICATION_PERIODIC.
     */
    public static final int NOTIFICATION_BATTERY_LEVEL_BIT = 6;

    /**
     * Command numbers for doGetActiveRead and doGetActiveWrite; each is sent as an int command,
     * not as a UUID.
     */
    public static final int COMMAND_DISPLAY_ON = 0x02C2;
    public static final int COMMAND_DISPLAY_OFF = 0x03DE;
    public static final int COMMAND_SLEEP = 0x02C3;


    /**
     * COMMAND_STEPS_SYNC_ACK and COMMAND_DATA share the value 0x03F3, so they cannot be told apart
     * by value; using both as case labels in one switch will not compile.
     */
    public static final int COMMAND_STEPS_SYNC_ACK = 0x03F3;
    public static final int COMMAND_STEPS_SYNC_SEQ_NO = 0x03F2;
    public static final int COMMAND_STEPS_SYNC_AVAILABLE_SEQ_NO = 0x03F5;
    public static final int COMMAND_STEPS_DAY_COUNT = 0x03F4;

    public static final int COMMAND_SLEEP_SYNC_ACK = 0x03F7;
    public static final int COMMAND_SLEEP_SYNC_SEQ_NO = 0x03F6;
    public static final int COMMAND_SLEEP_SYNC_AVAILABLE_SEQ_NO = 0x03F8;

    /**
     * Read by DataSyncFlow.getTime and written by setTime to get and set the device clock.
     */
    public static final int COMMAND_RTC = 0x03FC;

    public static final int COMMAND_BATTERY_VALUE = 0x03ED;

    public static final int COMMAND_DATA = 0x03F3;


    public static final int NV_PERIODIC_BATTERY  = 0x2810; // 10256;
    /**
     * Derived from the battery slot: 0x2810 + 1 = 0x2811 (10257), so changing NV_PERIODIC_BATTERY
     * also moves this value.
     */
    public static final int NV_PERIODIC_DATA_SYNCUP = NV_PERIODIC_BATTERY+1; // 10257;


    /**
     * Image and partition commands run consecutively from 0x0401 to 0x0407, reboot and factory
     * reset included.
     */
    public static final int COMMAND_IMAGE_A_VALID = 0x0401;
    public static final int COMMAND_IMAGE_A_VERSION = 0x0402;
    public static final int COMMAND_IMAGE_B_VALID = 0x0403;
    public static final int COMMAND_IMAGE_B_VERSION = 0x0404;
    public static final int COMMAND_ACTIVE_PARTITION = 0x0405;

    public static final int COMMAND_REBOOT = 0x0406;
    public static final int COMMAND_FACTORY_RESET = 0x0407;

    public static final int COMMAND_DEVICE_CONFIGURATION =0x0410;
    public static final int COMMAND_NOTIFICATION = 0x041A;

}
