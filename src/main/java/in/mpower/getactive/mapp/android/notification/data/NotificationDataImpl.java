/*
 * Backs NotificationData with AbstractData: it supplies the JSON type, the single "usernotif"
 * ctag, the local store key and a GET download request. Each reader works on the object from
 * getDataFromReference and treats a seen value of 0 as unseen. Marking as seen changes the held
 * objects in memory first, then queues a POST of the IDs with seen set to 1 through
 * DataDownloadManager, with no callback attached.
 */
package in.mpower.getactive.mapp.android.notification.data;

import in.mpower.getactive.mapp.android.common.data.AbstractData;
import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationDataImpl extends AbstractData<JNotificationData, NotificationData> implements NotificationData
{
    private static final String LOCAL_STORE_KEYNAME = "ga_local_store_key_notif";
    private static final String[] CTAG_NAMES = {"usernotif"};


    @Override
    protected Type getDataType()
    {
        return JNotificationData.class;
    }

    @Override
    protected String[] getCTagNames() {
        return CTAG_NAMES;
    }

    @Override
    protected  String getLocalStoreKeyName(){
        return LOCAL_STORE_KEYNAME;
    }

    /**
     * Builds a user-mode GET that parses its reply as JNotificationData, passing the given ctag
     * map, with the result delivered to _dlmCallback.
     */
    @Override
    protected DataDownloadManager.DownloadRequest createDownloadRequest(Map<String, String> ctag)
    {
        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-app.example/api/m1/user/data/notif/fetch", _dlmCallback);
        builder.asJSON(JNotificationData.class).asUserMode().method(HTTP_METHOD.GET).ctags(ctag);

        return builder.build();
    }

    /**
     * Counts entries whose seen value is 0; for example, seen values 0, 1, 0 give 2. Missing data
     * or an empty list gives 0.
     */
    @Override
    public int getUnSeenNotificationCount()
    {
        JNotificationData data = getDataFromReference();
        int count = 0;
        if(data == null || !Assert.isNonEmpty(data.getNotifications()))
        {
            return 0;
        }

        for(JUserNotification jr : data.getNotifications())
        {
            if(jr.getSeen() == 0)
            {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Returns the IDs of unseen entries in list order, or an empty list when there is no data.
     */
    private List<Long> getUnSeenNotificationIDs()
    {
        JNotificationData data = getDataFromReference();
        if(data == null || !Assert.isNonEmpty(data.getNotifications()))
        {
            return Collections.emptyList();
        }
        List<Long> list = new ArrayList<Long>();
        for(JUserNotification jr : data.getNotifications())
        {
            if(jr.getSeen() == 0)
            {
                list.add(jr.getNotificationid());
            }
        }
        return list;
    }

    /**
     * Returns the held object's own list, so changes made through it affect the stored data.
     */
    @Override
    public List<JUserNotification> getAllNotifications() {

        JNotificationData data = getDataFromReference();
        if(data == null)
        {
            return Collections.emptyList();
        }
        return data.getNotifications();
    }

    @Override
    public void markAllNotificationsAsSeen()
    {
        // IDs are collected before markLocallyAsSeen runs, because afterwards no entry has seen 0
        // and the list would be empty.
        List<Long> idList = getUnSeenNotificationIDs();
        if(!Assert.isNonEmpty(idList))
        {
            return;
        }

        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("notificationids", idList);
        parameters.put("seen", 1);

        markLocallyAsSeen();

        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder("https://www.fitness-app.example/api/0.1/user/data/notifications/markseen", null);
        builder.asUserMode().method(HTTP_METHOD.POST).postUserDataParameter(parameters);

        DataDownloadManager.getInstance().addTask(builder.build());
    }

    /**
     * Sets seen to 1 on each unseen entry of the held data. It runs before the POST is queued, so
     * counts drop to 0 right away.
     */
    private void markLocallyAsSeen()
    {
        JNotificationData data = getDataFromReference();
        if(data == null || !Assert.isNonEmpty(data.getNotifications()))
        {
            return;
        }

        for(JUserNotification jr : data.getNotifications())
        {
            if(jr.getSeen() == 0)
            {
                jr.setSeen(1);
            }
        }
    }

    @Override
    public String getName(){
        return "CheckupNotificationData";
    }
}
