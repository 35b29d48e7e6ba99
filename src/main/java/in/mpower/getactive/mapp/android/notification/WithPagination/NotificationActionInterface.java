/*
 * Callback that receives a notification together with the NOTIFICATION_STATUS to apply to it.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

public interface NotificationActionInterface {

    void Onclick(Notification notification,
                 Notification.NOTIFICATION_STATUS addfeedflag);
}
