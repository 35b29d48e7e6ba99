/*
 * Body posted by NotificationAPIHandler.updateNotificationWith to answer a buddy invite: the
 * notification id and a status string.
 */
package in.mpower.getactive.mapp.android.notification.WithPagination;

class InviteResponseRequest {
    Long notificationid;
    String status;

    public InviteResponseRequest(Long notificationid, String status) {
        this.notificationid = notificationid;
        this.status = status;
    }


}
