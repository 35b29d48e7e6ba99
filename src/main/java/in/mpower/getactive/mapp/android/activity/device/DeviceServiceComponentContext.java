/*
 * Bundles what every device component needs and passes work to one ThreadPool. The runTask
 * overloads post to its background queue and the runTaskOnUIThread overloads post to the UI
 * thread, each with or without a delay in milliseconds. All three values are fixed at
 * construction, so every component given the same instance shares one context, one service and one
 * pool.
 */
package in.mpower.getactive.mapp.android.activity.device;

import android.content.Context;

import in.mpower.getactive.mapp.android.common.utils.ThreadPool;

/**
 * What the device components (factories, managers, event forwarding) share: the app context, the
 * device service and its thread pool.
 */
public class DeviceServiceComponentContext {

    private final Context _context;
    private final DeviceServiceInterface _deviceServiceInterface;
    private final ThreadPool _threadPool;

    /**
     * Nothing is checked here: a null thread pool is accepted, and it only fails, with a
     * NullPointerException, when a runTask method is first called.
     */
    public DeviceServiceComponentContext(Context context, DeviceServiceInterface deviceServiceInterface, ThreadPool threadPool) {
        _context = context;
        _deviceServiceInterface = deviceServiceInterface;
        _threadPool = threadPool;
    }

    public Context getContext() {
        return _context;
    }

    public DeviceServiceInterface getDeviceServiceInterface() {
        return _deviceServiceInterface;
    }

    public void runTask(Runnable runnable) {
        _threadPool.postTask(runnable);
    }

    /**
     * The delay is handed to postTaskDelayed unchanged, so its meaning and any handling of zero or
     * negative values come from ThreadPool.
     */
    public void runTask(Runnable runnable, long delayInMillis) {
        _threadPool.postTaskDelayed(runnable, delayInMillis);
    }

    public void runTaskOnUIThread(Runnable runnable) {
        _threadPool.postTaskOnUIThread(runnable);
    }

    public void runTaskOnUIThread(Runnable runnable, long delayInMillis) {
        _threadPool.postTaskDelayedOnUIThread(runnable, delayInMillis);
    }
}
