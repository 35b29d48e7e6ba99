// Stand-in for PhoneHome log shipping (co.nebulabs.phonehome): where enabled logging hands its batches.
package co.nebulabs.phonehome;

import java.util.List;

public interface PhoneHomeSink {
    void flushLogs(List<PhoneHomeLogEvent> events);
}
