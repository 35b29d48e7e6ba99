/*
 * Constant identifiers for talking to the device over Bluetooth LE: 128-bit GATT service and
 * characteristic UUIDs as strings, one 16-bit short service UUID, and integer codes for device
 * commands, settings and notification types. There is no state and there are no methods; other
 * classes compare against or send these values.
 */
package in.mpower.getactive.mapp.android.ble;

public class BLEUuids
{

    public static final String UUID128_OAD_SERVICE = 				"F000FFC0-0451-4000-B000-000000000000";
    public static final String UUID128_OAD_IMAGE_IDENTITY = 		"F000FFC1-0451-4000-B000-000000000000";
    public static final String UUID128_OAD_IMAGE_BLOCK =			"F000FFC2-0451-4000-B000-000000000000";


    public static final String UUID128_CHAR_AUTHENTICATE_READ_UUID = "F000FC01-0451-4000-B000-000000000000";
    public static final String UUID128_CHAR_AUTHENTICATE_BOND_UUID = "F000FC02-0451-4000-B000-000000000000";

    public static final String UUID128_SERVICE_AUTHENTICATE =		"F000FC00-0451-4000-B000-000000000000";
    public static final String UUID128_SERVICE_GETACTIVE =			"F000FFF0-0451-4000-B000-000000000000";
    public static final String UUID128_GETACTIVE_COMMAND =			"F000FFF1-0451-4000-B000-000000000000";
    public static final String UUID128_GETACTIVE_DATA =				"F000FFF2-0451-4000-B000-000000000000";
    public static final String UUID128_GETACTIVE_NOTIFY =			"F000FFF3-0451-4000-B000-000000000000";

    /**
     * Short 16-bit form, unlike the full strings around it; code matching against 128-bit UUIDs
     * has to expand it into the same base form CHAR_SYSTEM_ID is written in.
     */
    public static final String SERVICE_DEVICE_INFO_UUID = 			"180A";

    public static final String CHAR_SYSTEM_ID = 					"00002A23-0000-1000-8000-00805F9B34FB";

    public static final int NV_PERIODIC_BATTERY 			= 0x2810;
    public static final int NV_PERIODIC_DATA_SYNCUP 		= 0x2811;

    /**
     * Command codes are 16-bit values grouped in the 0x03xx and 0x04xx ranges.
     */
    public static final int COMMAND_SEQ_NO					= 0x03F2;
    public static final int COMMAND_DATA					= 0x03F3;
    /**
     * Has the same value as COMMAND_DATA, so the two compare equal wherever either is tested and
     * cannot both be case labels in one switch.
     */
    public static final int COMMAND_DATA_ACKNOWLEDGE		= 0x03F3;
    public static final int COMMAND_DAY_COUNT 				= 0x03F4;
    public static final int COMMAND_AVAILABLE_SEQ_NO		= 0x03F5;

    public static final int COMMAND_RTC						= 0x03FC;

    public static final int COMMAND_BATTERY_VALUE			= 0x03ED;

    public static final int COMMAND_IMAGE_A_VALID			= 0x0401;
    public static final int COMMAND_IMAGE_A_VERSION			= 0x0402;
    public static final int COMMAND_IMAGE_B_VALID			= 0x0403;
    public static final int COMMAND_IMAGE_B_VERSION			= 0x0404;
    public static final int COMMAND_ACTIVE_PARTITION		= 0x0405;
    public static final int COMMAND_REBOOT					= 0x0406;
    public static final int COMMAND_FACTORY_RESET			= 0x0407;
    public static final int COMMAND_DEVICE_CONFIGURATION	= 0x0410;

    public static final int COMMAND_NOTIFICATION			= 0x041A;

    public static final int NOTIFICATION_BATTERY_LEVEL_BIT	= 0x06;

    /**
     * Notification type codes run consecutively from 0x05 to 0x0A; NOTIFICATION_BATTERY_LEVEL_BIT
     * above shares 0x06 with NOTIFICATION_ALERT.
     */
    public static final int NOTIFICATION_PERIODIC			= 0x05;
    public static final int NOTIFICATION_ALERT				= 0x06;
    public static final int NOTIFICATION_SYSTEM_HEALTH_CHECK= 0x07;
    public static final int NOTIFICATION_DIAGONSE			= 0x08;
    public static final int NOTIFICATION_SYSTEM_LOG			= 0x09;
    public static final int NOTIFICATION_MISC				= 0x0A;

}
