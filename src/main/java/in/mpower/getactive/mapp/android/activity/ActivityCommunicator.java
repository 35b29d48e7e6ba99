/*
 * Routes string request ids from the shared communication interface to the activity module's
 * singletons. fetchData reads or updates activity data, reports the step notifier's state, stores
 * the feed unread count, or builds an intent for the data screen. navigate starts the device, data
 * or check-in screens. performAction toggles the step notifier or starts the residual data
 * handler, and clearData shuts the data manager down. Unmatched ids return null or false, or do
 * nothing.
 */
package in.mpower.getactive.mapp.android.activity;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.activity.checkIn.ui.CheckInScannerActivity;
import in.mpower.getactive.mapp.android.activity.data.ActivityDataManager;
import in.mpower.getactive.mapp.android.activity.device.Notification.FeedUnreadData;
import in.mpower.getactive.mapp.android.activity.device.Notification.StepsDataNotifier;
import in.mpower.getactive.mapp.android.activity.device.Notification.WidgetPersistanceData;
import in.mpower.getactive.mapp.android.activity.device.ResidualDataHandler;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceType;
import in.mpower.getactive.mapp.android.activity.device.ble.NewDeviceMgmtActivity;
import in.mpower.getactive.mapp.android.activity.device.ble.TaskManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import java.util.Map;

public class ActivityCommunicator implements CommunicationInterface {
    /**
     * These strings match the ids that navigate handles for the data screen and the device screen.
     */
    public static String navKey = "NAV_ACTIVITY";
    public static String navKeyDevice = "NAV_DEVICE";
    @Override
    public Object fetchData(String requestId, Map<String, Object> params) {

        // Ids are compared case-sensitively, except DATA_INTENT. A null requestId throws
        // NullPointerException.
        if(requestId.equals("ACTIVITY_DATA")) {
           return ActivityDataManager.getInstance().getData(null);
        } else if(requestId.equals("ACTIVITY_SDU")) {
            Object data = params.get("data");
            DeviceType deviceType = (DeviceType) params.get("deviceType");
            // The casts need params to hold exactly these types. A wrong type throws
            // ClassCastException.
            TaskManager.DEVICE_SYNC_UPLOAD_STATUS status = (TaskManager.DEVICE_SYNC_UPLOAD_STATUS) params.get("status");
            // The sync payload is recorded first, so the data returned on the next line already
            // includes it.
            ActivityDataManager.getInstance().addSyncData(data,deviceType,status);
            return ActivityDataManager.getInstance().getData(null);
        } else if(requestId.equals("ACTIVITY_TOTAL_STEPS")) {
            // The value must be a boxed Long. A missing key fails when it is unboxed.
            long startDate = (long) params.get("startDate");
            long endDate = (long) params.get("endDate");
            return  ActivityDataManager.getInstance().getData(null).getSum(MEASURE.STEPS,startDate,endDate);
        } else if(requestId.equals("SDN_STATUS")) {
            return StepsDataNotifier.instance().isEnabled();
        } else if(requestId.equalsIgnoreCase("DATA_INTENT")){
            // The caller passes its Context under "DATA". The intent is returned to the caller,
            // not started here.
            Context context = (Context)params.get("DATA");
            Intent intent = new Intent(context, DataActivity.class);
            // REORDER_TO_FRONT brings an existing DataActivity to the front instead of stacking a
            // second copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return intent;
        }else if(requestId.equals("FEED_UNREAD")) {
            final Long timestamp = (Long) params.get("TS");
            final int count = (int) params.get("COUNT");
            // This branch returns nothing itself and falls through to return null.
            WidgetPersistanceData.updateFeedUnreadCount(new FeedUnreadData(timestamp, count));
        }

        return null;
    }

    @Override
    public void navigate(Context context, String requestId, Intent intent) {
        if(requestId.equals("NAV_DEVICE_CLEAR")) {
            // NEW_TASK lets this start from a non-activity context. CLEAR_TOP closes any screens
            // above an existing device screen.
            Intent navIntent = new Intent(context, NewDeviceMgmtActivity.class);
            navIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            navIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(navIntent);
        } else if(requestId.equals("NAV_DEVICE")) {
            context.startActivity(new Intent(context, NewDeviceMgmtActivity.class));
        } else if(requestId.equals("NAV_ACTIVITY")) {
            Intent dataIntent = new Intent(context, DataActivity.class);
            dataIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(dataIntent);
        }else if (requestId.equalsIgnoreCase("NAV_CHECK_IN")){
            Intent checkInIntent = new Intent(context, CheckInScannerActivity.class);
            checkInIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(checkInIntent);
        }
    }

    @Override
    public Object fetchData(String requestId, Map<String, Object> params, CommunicationCallback callback) {
        // The callback variant never calls the callback and always returns null.
        return null;
    }

    //Perform ACTIONS
    @Override
    public boolean performAction(String action) {
        if(action.equals("SDN_TOGGLE")) {
            return StepsDataNotifier.instance().toggle();
        } else if(action.equals("RDH_RUN")) {
            // Returns true only when this call starts the handler. If it is already running,
            // control falls through to false.
            if(! ResidualDataHandler.getInstance().isRunning()) {
                ResidualDataHandler.getInstance().startDataHandler();
                return true;
            }
        } else if(action.equals("RDH_RUN_FORCE")){
            // Starts the handler without the running check that RDH_RUN uses.
            ResidualDataHandler.getInstance().forceStart();
            return true;
        } else if(action.equals("NOTIFICATION_ONRESUME")){
            // This action returns false even when the notification is shown.
            if(StepsDataNotifier.instance() != null) {
                StepsDataNotifier.instance().showNotification();
            }
        }

        return false;
    }

    @Override
    public boolean clearData() {
        return ActivityDataManager.shutDown();
    }
}
