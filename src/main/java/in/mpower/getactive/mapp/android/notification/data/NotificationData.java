/*
 * Contract for reading the stored user notifications, counting unseen ones, and marking all of
 * them as seen.
 */
package in.mpower.getactive.mapp.android.notification.data;

import in.mpower.getactive.mapp.android.common.data.Data;

import java.util.List;

public interface NotificationData extends Data<NotificationData> {

	public List<JUserNotification> getAllNotifications();
	public int getUnSeenNotificationCount();
	public void markAllNotificationsAsSeen();
}
