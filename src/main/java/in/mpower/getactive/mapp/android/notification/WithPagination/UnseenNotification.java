/*
 * Request body carrying the notification IDs to mark, with seen fixed at 1.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

import java.util.List;

class UnseenNotification {

    public UnseenNotification(List<Long> notificationids)
    {
        this.notificationids = notificationids;
    }
    List<Long> notificationids ;
    Long seen = 1L;

}
