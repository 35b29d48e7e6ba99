package in.mpower.getactive.mapp.android.activity.device;

import in.mpower.getactive.mapp.android.activity.device.Notification.StepsDataNotifier;
import in.mpower.getactive.mapp.android.activity.device.ble.DeviceServiceInterfaceImpl;
import in.mpower.getactive.mapp.android.common.service.NotificationInfo;
import in.mpower.getactive.mapp.android.common.service.ServiceHandler;
import in.mpower.getactive.mapp.android.common.service.ServiceHandlerContext;

/**
 * The device service run by ServiceHandlerRegistry (created by name). The registry's order is
 * initialize, start, login/logout events, stop; the work is in DeviceServiceInterfaceImpl.
 */
public class DeviceServiceHandlerImpl extends DeviceServiceInterfaceImpl implements ServiceHandler {

    @Override
    public void initialize(ServiceHandlerContext context) {
        _context = context.getAppContext();
    }

    /**
     * The steps info bar is the foreground notification while it is enabled (same id, so its later
     * updates replace it).
     */
    @Override
    public NotificationInfo getNotification() {
        StepsDataNotifier notifier = StepsDataNotifier.instance();
        return notifier.isEnabled() ? notifier.createNotification() : null;
    }
}
