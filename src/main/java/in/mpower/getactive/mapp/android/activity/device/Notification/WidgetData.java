/*
 * Gathers what the widget shows: the unread feed count, steps keyed by day, the leaderboard rank
 * and events. Instances come from Lombok's builder, mostly through from(), which parses each part
 * back out of the stored WidgetPersistanceData. getDayStepsValue picks out today's steps, and
 * toString gives a compact one-line summary of whichever parts are present.
 */
package in.mpower.getactive.mapp.android.activity.device.Notification;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class WidgetData {
    private FeedUnreadData feedUnreadData;
    /**
     * Maps a day timestamp to its step count; getDayStepsValue and toString read only the first
     * entry.
     */
    private Map<Long, Long> daySteps;
    private LBData lbData;
    private List<EngagementInfo> events;

    WidgetData(FeedUnreadData feedUnreadData, Map<Long, Long> daySteps, LBData lbData, List<EngagementInfo> events) {
        this.feedUnreadData = feedUnreadData;
        this.daySteps = daySteps;
        this.lbData = lbData;
        this.events = events;
    }

    /**
     * The stored getters give an empty map or list rather than null, while the feed and
     * leaderboard parts may be null when absent or unparsable.
     */
    public static WidgetData from(WidgetPersistanceData dbData) {
        return WidgetData.builder()
                .daySteps(dbData.getDaySteps())
                .events(dbData.getEventList())
                .feedUnreadData(dbData.getFeedUnreadData())
                .lbData(dbData.getLBData())
                .build();
    }

    /**
     * Takes the first key and the first value of daySteps as one pair, and returns the value only
     * when the key equals today's adjusted UTC timestamp; otherwise null.
     */
    Long getDayStepsValue() {
        if (daySteps == null) {
            return null;
        }
        List < Long > dateList = new ArrayList<>(daySteps.keySet());

        if (dateList.isEmpty())
        return null;

        // Only an entry for today counts
        Long firstDate = dateList.get(0);
        // firstDate is unboxed for the comparison, so this compares numbers, not object identity.
        if (DateUtils.getTodayAsAdjustedUTC().getTime() != firstDate) {
            return null;
        }

        List < Long > stepList = new ArrayList<>(daySteps.values());
        if (stepList.isEmpty())
        return null;
        return stepList.get(0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // Each part is appended only when present, so steps of 1200 plus three events print as
        // "steps=1200,Events=3," with a trailing comma.
        if (feedUnreadData != null) {
            builder.append(String.format("FeedCount=%d,", feedUnreadData.getCount()));
        }

        if (Assert.isNonEmpty(daySteps)) {
            builder.append(String.format("steps=%d,", daySteps.values().iterator().next()));
        }

        if (lbData != null) {
            // A null rank prints as 0.
            builder.append(String.format("LBpos=%d,", lbData.getRank() == null ? 0 : lbData.getRank()));
        }

        if (events != null) {
            builder.append(String.format("Events=%d,", events.size()));
        }
        return builder.toString();
    }
}
