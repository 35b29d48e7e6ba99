package in.mpower.getactive.mapp.android.common.utils;

import co.nebulabs.phonehome.PhoneHomeConfig;
import co.nebulabs.phonehome.PhoneHomeLogger;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Static front for PhoneHomeLogger. Each tag gets "-" plus the calling thread's ID appended, and a
 * null tag becomes "LOGTAG". Every level method does nothing while enabled is false; logToFabric
 * and t ignore the flag.
 */
public final class GALogger {

    /**
     * Read at the start of each log call. enableRemoteLogging(true) sets it; nothing here clears
     * it.
     */
    public static boolean enabled = true;

    /**
     * Logs parent event at DEBUG level.
     *
     * @param tag
     * @param message
     * @param exception
     */
    public static void debug(String tag, String message, Throwable exception) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        // The thread ID in the tag keeps output from different threads apart when it interleaves.
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).d(message, exception);
    }

    /**
     * Logs parent message at DEBUG level.
     *
     * @param tag
     * @param message
     */
    public static void debug(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).d(message);
    }

    public static void t(String tag, Object... objects) {
    }

    /**
     * Logs parent formatted message at DEBUG level.
     *
     * @param tag
     * @param message
     * @param params
     */
    public static void debug(String tag, String message, Object... params) {
        // Formatting runs only after the enabled check, so disabled logging skips String.format.
        // message must be a valid format string for params.
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).d(String.format(message, params));
    }

    /**
     * Logs parent event at VERBOSE level.
     *
     * @param tag
     * @param message
     * @param exception
     */
    public static void detail(String tag, String message, Throwable exception) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).v(message, exception);
    }

    /**
     * Logs parent message at VERBOSE level.
     *
     * @param tag
     * @param message
     */
    public static void detail(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).v(message);
    }

    /**
     * Logs parent formatted message at VERBOSE level.
     *
     * @param tag
     * @param message
     * @param params
     */
    public static void detail(String tag, String message, Object... params) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).v(String.format(message, params));
    }

    /**
     * Logs parent event at INFO level.
     *
     * @param tag
     * @param message
     * @param exception
     */
    public static void info(String tag, String message, Throwable exception) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).i(message, exception);
    }

    /**
     * Logs parent message at INFO level.
     *
     * @param tag
     * @param message
     */
    public static void info(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).i(message);
    }

    public static void w(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).w(message);
    }

    public static void e(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).e(message);
    }

    public static void i(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).i(message);
    }

    public static void d(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).d(message);
    }

    /**
     * Arguments are read as name, value pairs: ("a", "1", "b") adds only a=1. A null array or
     * fewer than two arguments adds no attributes.
     */
    public static void logToFabric(String tag, String... argument) {
        CustomEvent customEvent = new CustomEvent(tag);
        if (argument != null) {
            int columns = argument.length;
            if (columns <= 1) {
                Answers.getInstance().logCustom(customEvent);
                return;
            }
            int rows = columns / 2;
            for (int i = 0; i < rows; i++) {
                int index = 2 * i;
                String column = argument[index];
                String value = argument[index + 1];
                customEvent.putCustomAttribute(column, value);
            }
        }
        Answers.getInstance().logCustom(customEvent);
    }

    /**
     * Logs parent formatted message at INFO level.
     *
     * @param tag
     * @param message
     * @param params
     */
    public static void info(String tag, String message, Object... params) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).i(String.format(message, params));
    }

    /**
     * Logs parent event at WARNING level.
     *
     * @param tag
     * @param message
     * @param exception
     */
    public static void warning(String tag, String message, Throwable exception) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).w(message, exception);
    }

    /**
     * Logs parent message at WARNING level.
     *
     * @param tag
     * @param message
     */
    public static void warning(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).w(message);
    }

    /**
     * Logs parent formatted message at WARNING level.
     *
     * @param tag
     * @param message
     * @param params
     */
    public static void warning(String tag, String message, Object... params) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).w(String.format(message, params));
    }

    /**
     * Logs parent event at ERROR level.
     *
     * @param tag
     * @param message
     * @param exception
     */
    public static void error(String tag, String message, Throwable exception) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).e(message, exception);
    }

    /**
     * Logs parent message at ERROR level.
     *
     * @param tag
     * @param message
     */
    public static void error(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).e(message);
    }

    /**
     * Logs parent formatted message at ERROR level.
     *
     * @param tag
     * @param message
     * @param params
     */
    public static void error(String tag, String message, Object... params) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).e(String.format(message, params));
    }

    /**
     * Logs parent event at SEVERE level
     *
     * @param tag
     * @param message
     * @param exception
     */
    public static void severe(String tag, String message, Throwable exception) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).wtf(message, exception);
    }

    /**
     * Logs parent message at SEVERE level
     *
     * @param tag
     * @param message
     */
    public static void severe(String tag, String message) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).wtf(message);
    }

    /**
     * Logs parent message at SEVERE level
     *
     * @param tag
     * @param message
     */
    public static void severe(String tag, String message, Object... params) {
        if (!enabled)
            return;
        tag = tag == null ? "LOGTAG" : tag;
        PhoneHomeLogger.forTag(tag + "-" + Thread.currentThread().getId()).wtf(String.format(message, params));
    }

    /**
     * Turning remote logging on also re-enables local logging. Turning it off leaves enabled as it
     * is and only disables the config.
     */
    public static void enableRemoteLogging(boolean enable, String userID) {
        if (!enabled && enable)
            GALogger.enabled = true;
        PhoneHomeConfig config = PhoneHomeConfig.getInstance();
        // Enabling sets up batches of 25 entries, flushed at least every 60 seconds, into the
        // shared dispatcher.
        if (enable) {
            // An already enabled config keeps its existing sink, so the userID passed here is not
            // applied.
            if (config.isEnabled())
                return;
            //Create sink and enable
            config.batchSize(25)
                    .flushIntervalSeconds(60)
                    .logSink(createLogSink(userID));
        }
        // Reached both when switching on and when switching off; switching off skips the sink
        // setup.
        config.enabled(enable);
    }

    private static RemoteLogDispatcher _remoteLogDispatcher;

    /**
     * Synchronized so concurrent callers share one dispatcher. Each call replaces its user ID.
     */
    private synchronized static RemoteLogDispatcher createLogSink(String userID) {
        if (_remoteLogDispatcher == null) {
            _remoteLogDispatcher = new RemoteLogDispatcher();
        }
        _remoteLogDispatcher.setUserID(userID);
        return _remoteLogDispatcher;
    }

}
