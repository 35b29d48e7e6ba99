/*
 * What a handler can get back from the registry: the app context and a way to repost its
 * notification.
 */
package in.mpower.getactive.mapp.android.common.service;

import android.content.Context;

public interface ServiceHandlerContext {
    Context getAppContext();
    void updateNotification(NotificationInfo notificationInfo);
}
