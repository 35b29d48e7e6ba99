/*
 * Starts the shared handler registry directly on the calling thread, with no service or job around
 * it.
 */
package in.mpower.getactive.mapp.android.common.service;

import android.content.Context;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

/**
 * This simply runs the serviceHandlerRegistry
 */
class GAImmediate {

    private final static String TAG = ServiceHandlerRegistry.LOG_TAG;

    public static void now(Context context) {
        GALogger.info(TAG, "GAImmediate:now: starting");
        // The registry ignores this once it is already started.
        ServiceHandlerRegistry.getInstance(context).start();
    }

    public static void stop() {
    }
}
