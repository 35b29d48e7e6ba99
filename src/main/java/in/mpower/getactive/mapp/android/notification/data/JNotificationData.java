/*
 * Holds a user's notification list and folds a newer copy of it into the current one.
 */
package in.mpower.getactive.mapp.android.notification.data;

import in.mpower.getactive.mapp.android.common.data.JAbstractData;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.ArrayList;
import java.util.List;

public class JNotificationData extends JAbstractData<JNotificationData> {

    private List<JUserNotification> notifications = new ArrayList<JUserNotification>();

    public List<JUserNotification> getNotifications(){
        return notifications;
    }

    /**
     * A null argument returns false. If the own list is null or isMerge rejects the data for the
     * "usernotif" tag, the incoming list replaces it and the method returns true. Otherwise a
     * non-empty incoming list is merged through mergeList, and an empty one leaves the list as it
     * was and returns false.
     */
    @Override
    public boolean merge(JNotificationData notificationData) {

        if(notificationData == null){
            return false;
        }

        boolean isMerge = true;
        if(this.notifications == null || !this.isMerge(notificationData.getNotifications(), notificationData, "usernotif")) {
            this.notifications = notificationData.getNotifications();
        }
        else
        {
            List<JUserNotification> newNotifications = notificationData.getNotifications();
            if(Assert.isNonEmpty(newNotifications)) {
                this.notifications = mergeList(this.notifications, newNotifications);
            }
            else{
                isMerge = false;
            }
        }

        return isMerge;
    }
}
