/*
 * Handles the accept or decline buttons of a buddy-invite notification. It parses the JSON string
 * in the "NOTIFICATION" extra to get the notification id and buddy list id. It then starts a
 * background task that sends the response and, after a 200 result, requests a buddy list update.
 * Whatever the action or parse outcome, it always cancels the notification shown under
 * NotificationHandler.NOTIFICATION_ID.
 */
package in.mpower.getactive.mapp.android.notification.fcm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationHandler;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.HashMap;
import java.util.Map;

public class BuddyRequestNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String notification = intent.getStringExtra("NOTIFICATION");
        try {

            Map<String, Object> data = JSONAdapter.toMap(notification);
            // The cast requires the parsed map to hold the id as a Double, which is how the JSON
            // numbers arrive here; a missing key yields null, and unboxing it into the task's
            // double field throws inside the try.
            Double notificationId = (Double)data.get("notificationid");
            String buddyListId = (String)data.get("buddylistid");
            // Only these two action strings start a request; any other action sends nothing but
            // still clears the notification below.
            if("in.mpower.getactive.mapp.android.gcm.ACTION_ACCEPT".equals(action)){
                new RespondToBuddyInviteTask(notificationId,true, buddyListId, context).execute();
            } else if("in.mpower.getactive.mapp.android.gcm.ACTION_DECLINE".equals(action)){
                new RespondToBuddyInviteTask(notificationId,false, buddyListId, context).execute();
            }
        } catch (Exception e){
            e.printStackTrace();
        }


        // This runs outside the try, so the notification is removed even when the response could
        // not be sent.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHandler.NOTIFICATION_ID);
    }

    /**
     * Each instance carries one response: the id to answer and whether it was accepted. The work
     * runs off the main thread because the CommunicationHandler calls are made synchronously
     * inside doInBackground.
     */
    private class RespondToBuddyInviteTask extends AsyncTask<Void,Void,Integer>
    {
        double _notificationId;
        boolean _accepted;
        String _buddyListId;
        Context _context;

        public RespondToBuddyInviteTask(double notificationId,boolean accepted, String buddyListId, Context context)
        {
            _notificationId =  notificationId;
            _accepted = accepted;
            _buddyListId = buddyListId;
            _context = context;
        }

        @Override
        protected void onPreExecute()
        {

        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            Map<String, Object> paramsMap = new HashMap<>();
            // The id arrives as a double and is sent as a long, truncating any fraction, for
            // example 42.0 becomes 42 and 42.9 also becomes 42.
            paramsMap.put("notificationId",Double.valueOf(_notificationId).longValue());
            paramsMap.put("status",_accepted);
            // fetchData's result is treated as an Integer status code, and the comparison below
            // unboxes it.
            Integer success = (Integer)CommunicationHandler.getInstance()
                    .fetchData("BUDDY_INVITE_RESPOND",paramsMap);

            // The refresh request is only issued after a 200, so a rejected or failed response
            // leaves the local buddy list as it was.
            if(success == 200) {
                CommunicationHandler.getInstance().fetchData("BUDDY_LIST_UPDATE");
            }
            return success;
        }

    }
}
