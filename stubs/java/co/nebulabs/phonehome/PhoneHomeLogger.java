// Stand-in for PhoneHome log shipping (co.nebulabs.phonehome): a tagged logger printing to the local log and passing each event to the config.
package co.nebulabs.phonehome;

import android.util.Log;

public class PhoneHomeLogger {
    private final String tag;

    private PhoneHomeLogger(String tag) {
        this.tag = tag;
    }

    public static PhoneHomeLogger forTag(String tag) {
        return new PhoneHomeLogger(tag);
    }

    public void v(String message) { log(Log.VERBOSE, message, null); }
    public void v(String message, Throwable t) { log(Log.VERBOSE, message, t); }
    public void d(String message) { log(Log.DEBUG, message, null); }
    public void d(String message, Throwable t) { log(Log.DEBUG, message, t); }
    public void i(String message) { log(Log.INFO, message, null); }
    public void i(String message, Throwable t) { log(Log.INFO, message, t); }
    public void w(String message) { log(Log.WARN, message, null); }
    public void w(String message, Throwable t) { log(Log.WARN, message, t); }
    public void e(String message) { log(Log.ERROR, message, null); }
    public void e(String message, Throwable t) { log(Log.ERROR, message, t); }
    public void wtf(String message) { log(Log.ASSERT, message, null); }
    public void wtf(String message, Throwable t) { log(Log.ASSERT, message, t); }

    private void log(int level, String message, Throwable t) {
        String text = t == null ? message : message + "\n" + Log.getStackTraceString(t);
        PhoneHomeConfig config = PhoneHomeConfig.getInstance();
        if (level >= config.getProductionLogLevel()) {
            Log.println(level, tag, String.valueOf(text));
        }
        config.record(new PhoneHomeLogEvent(level, tag, System.currentTimeMillis(), text));
    }
}
