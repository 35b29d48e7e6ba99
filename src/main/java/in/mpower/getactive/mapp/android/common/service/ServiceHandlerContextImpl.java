/*
 * Pairs one handler with the app context and is handed to that handler as its context.
 * Constructing it initializes the handler. Only a context whose handler supplied the foreground
 * notification may update it.
 */
package in.mpower.getactive.mapp.android.common.service;

import android.app.NotificationManager;
import android.content.Context;

final class ServiceHandlerContextImpl implements ServiceHandlerContext {

    private final Context context;
    private final ServiceHandler handler;
    /**
     * Set to true by the registry's getNotification when this handler's notification is chosen.
     */
    private boolean providedNotification = false;

    ServiceHandlerContextImpl(Context context, ServiceHandler handler) {
        this.context = context;
        this.handler = handler;
        // Fields are assigned above, so the handler can already call getAppContext from
        // initialize.
        handler.initialize(this);
    }

    @Override
    public Context getAppContext() {
        return context;
    }

    @Override
    public void updateNotification(NotificationInfo notificationInfo) {
        if(!providedNotification) {
            throw new IllegalStateException("Only notification provider can update notification");
        }

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager == null) {
            return;
        }

        // Posting under the same id replaces the shown notification, including the foreground one.
        notificationManager.notify(notificationInfo.getId(),notificationInfo.getNotification());
    }

    void setProvidedNotification(boolean providedNotification) {
        this.providedNotification = providedNotification;
    }

    ServiceHandler getHandler() {
        return handler;
    }
}
