/*
 * Contract the registry drives: initialize once, start and stop, login and logout events, and an
 * optional foreground notification.
 */
package in.mpower.getactive.mapp.android.common.service;

public interface ServiceHandler {

    void initialize(ServiceHandlerContext context);
    void start();
    void stop();

    void onUserLogin(String userId);
    void onUserLogout(String userId);

    NotificationInfo getNotification();
}
