/*
 * Holds the UUID strings for the Klik GATT service and its two write/notify characteristic pairs,
 * each a 16-bit value inside the Bluetooth base UUID.
 */
package in.mpower.getactive.mapp.android.activity.device.ble.klik;

public final class KlikUUID {
    public static final String UUID_KLIK_SERVICE = "00000af0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_KLIK_ACT_WRITE = "00000af1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_KLIK_ACT_NOTIFY = "00000af2-0000-1000-8000-00805f9b34fb";
    public static final String UUID_KLIK_DEV_WRITE = "00000af6-0000-1000-8000-00805f9b34fb";
    public static final String UUID_KLIK_DEV_NOTIFY = "00000af7-0000-1000-8000-00805f9b34fb";
}
