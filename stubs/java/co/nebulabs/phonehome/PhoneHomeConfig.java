// Stand-in for PhoneHome log shipping (co.nebulabs.phonehome): while enabled, events are batched and handed to the sink when a batch is full or the flush interval has passed.
package co.nebulabs.phonehome;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PhoneHomeConfig {
    private static final PhoneHomeConfig INSTANCE = new PhoneHomeConfig();
    private boolean enabled;
    private int batchSize = 100;
    private long flushIntervalMs = 60000;
    private int productionLogLevel = Log.VERBOSE;
    private PhoneHomeSink sink;
    private final List<PhoneHomeLogEvent> pending = new ArrayList<>();
    private long lastFlush = System.currentTimeMillis();

    public static PhoneHomeConfig getInstance() {
        return INSTANCE;
    }

    public synchronized PhoneHomeConfig enabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            pending.clear();
        }
        return this;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized PhoneHomeConfig batchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public synchronized PhoneHomeConfig flushIntervalSeconds(int seconds) {
        flushIntervalMs = seconds * 1000L;
        return this;
    }

    public synchronized PhoneHomeConfig logSink(PhoneHomeSink sink) {
        this.sink = sink;
        return this;
    }

    /** Lowest level printed to the local log. */
    public synchronized PhoneHomeConfig productionLogLevel(int level) {
        productionLogLevel = level;
        return this;
    }

    synchronized int getProductionLogLevel() {
        return productionLogLevel;
    }

    void record(PhoneHomeLogEvent event) {
        List<PhoneHomeLogEvent> batch;
        PhoneHomeSink target;
        synchronized (this) {
            if (!enabled || sink == null) {
                return;
            }
            pending.add(event);
            if (pending.size() < batchSize && event.getTimestamp() - lastFlush < flushIntervalMs) {
                return;
            }
            batch = new ArrayList<>(pending);
            pending.clear();
            lastFlush = event.getTimestamp();
            target = sink;
        }
        target.flushLogs(batch);
    }
}
