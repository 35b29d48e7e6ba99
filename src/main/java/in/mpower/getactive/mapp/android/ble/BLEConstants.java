/*
 * Holds the shared enums, integer status codes, broadcast and worker-bundle keys, endpoint
 * addresses and sync-packet values used by the BLE layer. The TASK_TYPE names are carried as
 * strings in worker messages, because BLEDeviceManager stores p_task.name() under
 * WORKER_KEY_TASK_TYPE, so renaming a constant changes the value placed in every message.
 */
package in.mpower.getactive.mapp.android.ble;

/**
 * Constants relating to BLE services and devices
 *
 */
public class BLEConstants {
    /**
     * Kinds of job posted to the GATT worker handler; the constant's name, not its ordinal, is
     * what goes into the message bundle.
     */
    public enum TASK_TYPE {
        CONNECT,
        READ_CHARAC,
        WRITE_CHARAC,
        WRITE_CHARAC_NR,
        NOTIFY,
        INET_UPLOAD,
        INET_DOWNLOAD
    };

    /**
     * BLEDeviceManager checks for UPGRADE when a flow runs out of tasks, so it knows to fall back
     * to the sync flow.
     */
    public enum FLOW_TYPE {
        SYNC,
        UPGRADE,
    };

    /**
     * These service codes reuse the same values 0 to 3 as the BLE_ codes below; both are plain
     * ints, so the compiler cannot tell them apart.
     */
    public static final int SERVICE_NOT_CONNECTED = 0;
    public static final int SERVICE_CONNECTED = 1;
    public static final int SERVICE_CONNECTING = 2;
    public static final int SERVICE_CONNECTION_FAILED = 3;

    /**
     * Stored in BLEDeviceManager._bleConnectionStatus, which is set to BLE_CONNECTED on a
     * successful connect and to BLE_NOT_CONNECTED on disconnect.
     */
    public static final int BLE_NOT_CONNECTED = 0;
    public static final int BLE_CONNECTED = 1;
    public static final int BLE_CONNECTING = 2;
    public static final int BLE_CONNECTION_FAILED = 3;

    /**
     * Sync-flow states: the device manager moves the sync flow from IN_SYNC to OUT_OF_SYNC with a
     * recorded sequence range, and setInSync passes IN_SYNC with a range of -1 to -1.
     */
    public static final int OUT_OF_SYNC = 0;
    public static final int IN_SYNC = 1;
    public static final int OUT_OF_SYNC_IN_PROGRESS = 2;

    /**
     * Delay before a failed authentication read is retried: 10000 ms, which is 10 seconds.
     */
    public static final int BLE_TASK_RETRY_MILLIS = 10000;

    public static final String FINISH_LOGIN_ACTIVITY_ACTION = "in.mpower.ga.FINISH_LOGIN_ACTIVITY_ACTION";
    public static final String FINISH_NEW_DEVICE_PAGES_ACTION = "in.mpower.ga.FINISH_NEW_DEVICE_PAGES_ACTIVITY_ACTION";

    //Broadcast intent keys
    public static final String INTENT_BLE_REGISTERED_EMAIL_ID = "in.mpower.ga.registeredEmailId";

    public static final String INTENT_BLE_NEW_USER_BUNDLE = "in.mpower.ga.newUserDataBundle";

    public static final String INTENT_BLE_NEW_USER_DOB = "in.mpower.ga.newUserDOB";
    public static final String INTENT_BLE_NEW_USER_DISPLAY_NAME = "in.mpower.ga.newUserDisplayName";
    public static final String INTENT_BLE_NEW_USER_FULL_NAME = "in.mpower.ga.newUserFullName";
    public static final String INTENT_BLE_NEW_USER_GENDER = "in.mpower.ga.newUserGender";
    public static final String INTENT_BLE_NEW_USER_HEIGHT = "in.mpower.ga.newUserHeight";
    public static final String INTENT_BLE_NEW_USER_WEIGHT = "in.mpower.ga.newUserWeight";
    public static final String INTENT_BLE_NEW_USER_PASSWORD = "in.mpower.ga.newUserPassword";
    public static final String INTENT_BLE_USER_TIME="in.mpower.ga.userTime";
    public static final String INTENT_BLE_DEVICE_ID = "in.mpower.ga.device_id";

    public static final String INTENT_BLE_DEVICE_NAME = "in.mpower.ga.device_name";
    public static final String INTENT_BLE_DEVICE_ADDRESS = "in.mpower.ga.device_address";

    public static final String URL_DEV_REG_DEVICE_ID_CHECK = "https://www.tracker-cloud.example/cr";

    public static final String URL_NEW_DEV_REGISTRATION = "https://www.tracker-cloud.example/dr/api";

    public static final String URL_NEW_DEV_EMAIL_VALIDITY_CHECK = "https://www.tracker-cloud.example/api/0.1/user/auth/checkuser";

    /**
     * Each task message bundle always carries the device address, the task name and the three
     * boolean keys below; the characteristic UUID and its data are added only when present.
     */
    public static final String WORKER_KEY_TASK_TYPE = "ga_task_type";

    public static final String WORKER_KEY_CHARACTERISTIC_DATA = "ga_characteristic_data";

    public static final String WORKER_KEY_CHARACTERISTIC = "ga_characteristic";

    public static final String WORKER_KEY_DEVICE_ADDRESS = "ga_device_address";

    public static final String WORKER_KEY_OUT_OF_SYNC = "ga_out_of_sync";

    public static final String WORKER_KEY_FORCE_INET_POST = "ga_force_post";

    public static final String WORKER_KEY_ENABLE_NOTIFY = "ga_enable_notify";

    public static final String URL_SYNC_DATA_PACKET_POST = "https://www.tracker-cloud.example/ud/bt";

    public static final String SYNC_DATA_CONTENT_TYPE = "text/plain";

    public static final String SYNC_DATA_MAPKEY_MISMATCH_START_SEQ = "start";

    public static final String SYNC_DATA_MAPKEY_MISMATCH_END_SEQ = "end";

    public static final int SYNC_DATA_PACKET_LENGTH=19;
    public static final int SYNC_DATA_MISMATCH_RESPONSE_CODE=210;
}
