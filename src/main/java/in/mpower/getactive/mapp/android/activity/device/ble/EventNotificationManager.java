/*
 * Forwards incoming phone calls and SMS arrivals to a connected BLE wearable as notification
 * commands. init registers a receiver for device-update and permission-granted broadcasts, then
 * tries to enable listening. Listening is enabled only when a device manager reports a connected
 * device whose capabilities include call or message notifications; enabling registers the
 * call-state listener and/or SMS receiver and sets _listeningForCallMsgEvents. Each event turns
 * the number into a contact name when one is found and sends a user-config command through the
 * device's task manager. close undoes the registrations made in init.
 */
package in.mpower.getactive.mapp.android.activity.device.ble;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import in.mpower.getactive.mapp.android.activity.device.DeviceServiceComponentContext;
import in.mpower.getactive.mapp.android.activity.device.DeviceServiceInterface;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

public class EventNotificationManager {

    private static final String LOG_TAG = "NOTIF_RECEIVER";
    /**
     * Set only by registerCallAndMsgListeners. Every callback checks it so that events arriving
     * while listening is off are dropped.
     */
    private boolean _listeningForCallMsgEvents = false;
    /**
     * True from a ringing event until the next offhook or idle event, so an END command is sent
     * only for a call whose START was sent. An outgoing call goes straight to offhook without
     * ringing, so nothing is sent for it.
     */
    private boolean _dispatchedEvent = false;
    private DeviceServiceComponentContext _componentContext;
    private DeviceServiceInterface _deviceServInterface;
    private Context _context;
    /**
     * Tracks whether smsListener is registered, because unregistering a receiver that was never
     * registered throws IllegalArgumentException.
     */
    private boolean _smsListenerRegistered = false;
    private static String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Must run before any other method, since it sets _context and _deviceServInterface. One
     * receiver is registered under two filters, so _eventListener gets both actions and branches
     * on getAction.
     */
    void init(DeviceServiceComponentContext componentContext) {
        _componentContext = componentContext;
        _context = _componentContext.getContext();
        _deviceServInterface = _componentContext.getDeviceServiceInterface();
        _context.registerReceiver(_eventListener, new IntentFilter("in.mpower.ga.DEVICE_UPDATED"));
        _context.registerReceiver(_eventListener, new IntentFilter("in.mpower.ga.action.PERMISSION_GRANTED"));
        //check whether device is in connected state, if yes register call and sms event listeners
        checkAndSetCallAndMsgListeners(false);
        return;
    }

    private PhoneStateListener phoneStateListener = new StateListener();

    class StateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String ingoingNumber) {
            // The super call comes first; the method then returns early when listening is off, so
            // no state changes while unregistered.
            super.onCallStateChanged(state, ingoingNumber);
            if (!_listeningForCallMsgEvents)
                return;
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING: { //Phone is ringing.
                    // The flag is set before sending so that the later offhook or idle event knows
                    // to end this notification.
                    _dispatchedEvent = true;
                    sendNotif(ingoingNumber, USER_DEVICE_COMMAND.START_TRIGGER_CALL_NOTIF);
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                /*When Call is picked up or an outgoing
                * call is dialed.*/
                    if (_dispatchedEvent) // only end a notification that was started
                    {
                        // For an answered call (ringing, then offhook), START is followed by END
                        // here and the flag is cleared, so the idle event that follows sends
                        // nothing more.
                        sendNotif(ingoingNumber,
                                USER_DEVICE_COMMAND.END_TRIGGER_CALL_NOTIF);
                    }
                    _dispatchedEvent = false;
                    break;
                }
                case TelephonyManager.CALL_STATE_IDLE: {
                    /*When call is idle or state is changed from
                    * a ringing state to idle state*/
                    if (_dispatchedEvent ) // only end a notification that was started
                    {
                        // For a missed or rejected call (ringing, then idle), END is sent here
                        // instead.
                        sendNotif(ingoingNumber,
                                USER_DEVICE_COMMAND.END_TRIGGER_CALL_NOTIF);
                    }
                    _dispatchedEvent = false;
                    break;
                }
            }
        }
    }


    /**
     * Only the first PDU is parsed, and only its originating address is used; the message body is
     * never forwarded.
     */
    private final BroadcastReceiver smsListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_SMS_RECEIVED)) {
                Bundle bundle = intent.getExtras();           //---get the SMS message passed in---
                SmsMessage[] msgs = null;
                String msg_from;
                if (bundle != null) {
                    try {
                        // If the pdus extra is missing, pdus.length throws a NullPointerException,
                        // which the catch below prints and swallows.
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        msgs = new SmsMessage[pdus.length];
                        if (msgs.length > 0) {
                            // From API 23 the bundle's format extra is passed to createFromPdu.
                            // Older versions use the one-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                String format = bundle.getString("format");
                                msgs[0] = SmsMessage.createFromPdu((byte[]) pdus[0], format);
                            } else {
                                msgs[0] = SmsMessage.createFromPdu((byte[]) pdus[0]);//deprecated
                            }

                            msg_from = msgs[0].getOriginatingAddress();
                            // The check runs after parsing, so an SMS that arrives while not
                            // listening is decoded but not sent.
                            if (!_listeningForCallMsgEvents)
                                return;
                            sendNotif(msg_from, USER_DEVICE_COMMAND.START_TRIGGER_MSG_NOTIF);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    private final BroadcastReceiver _eventListener =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("in.mpower.ga.DEVICE_UPDATED")) {
                        boolean deviceStatus = intent.getBooleanExtra("in.mpower.ga.DEVICE_CONNECTED", false);
                        // A disconnect while listening turns everything off. null capabilities are
                        // fine here because the unregister branch never reads them.
                        if (!deviceStatus & _listeningForCallMsgEvents) { //if device is not connected, then unregister callbacks
                            registerCallAndMsgListeners(false, null);
                        } else if (!_listeningForCallMsgEvents) { //check if call/msg listeners should be registered
                            // Reached whenever not listening, whatever deviceStatus says. A
                            // disconnect update is harmless here because
                            // checkAndSetCallAndMsgListeners does nothing unless the device is
                            // connected.
                            checkAndSetCallAndMsgListeners(false);
                        }
                    } else if (intent.getAction().equals("in.mpower.ga.action.PERMISSION_GRANTED")) {
                        // Permission grants are acted on only while already listening; before
                        // that, a device update does the registering.
                        if (!_listeningForCallMsgEvents)
                            return;

                        Bundle bundleReceived = intent.getExtras();
                        if (bundleReceived == null)
                            return;


                        String[] grantedPermissionArray = bundleReceived.getStringArray("in.mpower.ga.extra.GRANTED_PERMISSION");
                        for (String grantedPermission : grantedPermissionArray) {

                            if (grantedPermission.equals(Manifest.permission.READ_PHONE_STATE) ||
                                    grantedPermission.equals(Manifest.permission.CALL_PHONE) ||
                                    grantedPermission.equals(Manifest.permission.PROCESS_OUTGOING_CALLS) ||
                                    grantedPermission.equals(Manifest.permission.RECEIVE_SMS) ||
                                    grantedPermission.equals(Manifest.permission.READ_SMS) ||
                                    grantedPermission.equals(Manifest.permission.READ_CONTACTS) ||
                                    grantedPermission.equals(Manifest.permission.READ_CALL_LOG)
                                    ) {
                                // The first relevant permission in the array triggers one
                                // remove-then-re-add pass; any remaining entries are not examined.
                                checkAndSetCallAndMsgListeners(true);
                                return;
                            }
                        }


                    }

                }
            };


    /**
     * The flag is updated before registering or unregistering. The register branch needs non-null
     * capabilities. The unregister branch ignores them and always sets LISTEN_NONE, even if call
     * listening was never started.
     */
    private void registerCallAndMsgListeners(boolean isRegister, DeviceCapabilities deviceCapabilities) {


        TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        _listeningForCallMsgEvents = isRegister;
        if (isRegister) {
            if (deviceCapabilities.supportsMsgNotif) {
                IntentFilter filter = new IntentFilter(ACTION_SMS_RECEIVED);
                _context.registerReceiver(smsListener, filter);
                _smsListenerRegistered = true;
            }
            if (deviceCapabilities.supportsCallNotif)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            if (_smsListenerRegistered) {
                _context.unregisterReceiver(smsListener);
                _smsListenerRegistered = false;
            }
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

    }

    /**
     * Looks up the number through the PhoneLookup filter URI, appending LIMIT 1 to the sort order
     * to get at most one row. Returns the display name, or null when nothing matches. Any
     * exception, such as a missing contacts permission, is logged and also gives null.
     */
    private String getContactName(Context context, String phoneNumber) {
        try {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNumber));

            Cursor cursorOnContacts = context.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE, PhoneLookup.LABEL}, null, null, " " + PhoneLookup.DISPLAY_NAME + " LIMIT 1"); //find contact based on phone number.

            if (cursorOnContacts.moveToNext()) {
                String contactName = cursorOnContacts.getString(cursorOnContacts.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                if (cursorOnContacts != null)
                    cursorOnContacts.close();
                return contactName;
            }
            cursorOnContacts.close();
            return null;
        } catch (Exception e) {
            GALogger.warning(LOG_TAG, "Failed to lookup contact. Android M permission issue?", e);
            return null;
        }
    }

    /**
     * Synchronized, so calls from init and the receiver run one at a time. Returns without change
     * when there is no factory, no manager, neither notification capability, or no connected
     * device.
     */
    private synchronized void checkAndSetCallAndMsgListeners(boolean unregisterFirst) {
        if (_deviceServInterface.getBleDeviceManagerFactory() == null) {
            return;
        }
        BLEDeviceManager bledm = _deviceServInterface.getBleDeviceManagerFactory().getDeviceManager();
        if (bledm == null) {
            GALogger.debug(LOG_TAG, "NO BLEDM found");
            return;
        }

        DeviceCapabilities deviceCapabilities = bledm.getDeviceDetails().getDeviceCapabilities();
        if (!(deviceCapabilities.supportsCallNotif || deviceCapabilities.supportsMsgNotif))
            return;


        if (bledm.isDeviceConnected()) {
            // On the permission path, existing registrations are removed first so the re-add does
            // not register smsListener a second time.
            if (unregisterFirst)
                registerCallAndMsgListeners(false, deviceCapabilities);
            GALogger.debug(LOG_TAG, "enabling call and msg notif receivers");
            registerCallAndMsgListeners(true, deviceCapabilities);
        }
    }

    /**
     * The contactName parameter holds a phone number. If a saved contact matches it, the name is
     * sent; if not, the number itself is sent. A null or empty number skips the lookup and is sent
     * as is.
     */
    private void sendNotif(String contactName, USER_DEVICE_COMMAND Command) {
        GALogger.info("SENDCALLMSG", "contactName: " + contactName + ",command:" + Command.name());
        String lookedUpName = contactName;
        if (!TextUtils.isEmpty(contactName)) {
            lookedUpName = getContactName(_context, contactName);
        }
        // fall back to the number when no contact name is found
        if (!TextUtils.isEmpty(lookedUpName))
            contactName = lookedUpName;
        // Each piece of the chain is checked in turn: factory, manager, connection, then task
        // manager. If any one is missing, the command is logged and dropped.
        BLEDeviceManagerFactory bledmf = _deviceServInterface.getBleDeviceManagerFactory();
        BLEDeviceManager bledm = null;
        if (bledmf == null)
            bledm = null;
        else bledm = bledmf.getDeviceManager();
        if (bledm != null && bledm.isDeviceConnected() && bledm.hasTaskManager()) {

            // The command runs as a USER_CONF flow. The empty callback means the command's status
            // is never acted on.
            bledm.getTaskManager().doUserDeviceCommand(FLOW_TYPE.USER_CONF, Command, contactName, new UserDeviceCommandCallback() {
                @Override
                public void done(USER_DEVICE_COMMAND Command, DeviceDetails deviceDetails, UserDeviceCommandStatus status) {
                }
            });
        } else
            GALogger.info("SENDCALLMSG", "Device is not connected or no task manager");
    }


    /**
     * Must follow init, because _eventListener is unregistered here without a check.
     * registerCallAndMsgListeners(false, null) already clears _smsListenerRegistered, so the next
     * check finds it false.
     */
    void close() {

        registerCallAndMsgListeners(false, null);
        if (_smsListenerRegistered)
            _context.unregisterReceiver(smsListener);
        _smsListenerRegistered = false;
        _context.unregisterReceiver(_eventListener);
    }

    public static void main(String args[]) {

    }

}
