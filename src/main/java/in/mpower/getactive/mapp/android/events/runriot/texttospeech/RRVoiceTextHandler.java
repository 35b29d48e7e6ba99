/*
 * Turns run progress into spoken announcements. notifyProgressVoice picks a finish phrase, a
 * timeout phrase, a kilometers-completed phrase or a distance-remaining phrase, builds it with the
 * text helpers, and speaks it through Speech. The per-instance lastNotifiedDistance stops a
 * milestone from being spoken twice across repeated updates, so one instance should be kept for
 * the whole run.
 */
package in.mpower.getactive.mapp.android.events.runriot.texttospeech;

import in.mpower.getactive.mapp.android.events.runriot.marvel.model.RunStatus;

public class RRVoiceTextHandler {

    private static final String KM = "kilometer";
    private static final String METERS = "meters";
    /**
     * Holds the last value announced: a kilometer count in the long-distance branch, or a distance
     * in meters in the final-kilometer branch. It stays null until the first announcement.
     */
    Integer lastNotifiedDistance = null;
    private static final String TXT_DISTANCE_COMPLETED = "%d kilometer%s completed";
    private static final String TXT_DISTANCE_REMAINING = "%d %s remaining";
    private static final String TXT_RACE_COMPLETED = "Congratulations, You have completed the race";
    private static final String TXT_RACE_TIMED_OUT = "Sorry, the time is up!";
    /**
     * Widens the kilometer branch so it applies only while more than 1020 m remain; at 1020 m or
     * less, the 250 m countdown takes over.
     */
    private static int TOLERANCE = 20;
    private static int ONE_KM = 1000;

    public String getDistanceCompletedText(Integer distance) {
        // Example: 1 gives "1 kilometer completed" and 3 gives "3 kilometers completed". distance
        // must not be null, since the comparison unboxes it.
        String format = String.format(TXT_DISTANCE_COMPLETED, distance, ((distance > 1) ? "s" : ""));
        return format;
    }

    public String getRemainingText(Integer distance) {
        // Example: 1000 gives "1 kilometer remaining" and 750 gives "750 meters remaining".
        String measure = distance == 1000 ? "kilometer" : "meters";
        return String.format(TXT_DISTANCE_REMAINING, distance == 1000 ? 1 : distance, measure);

    }

    public void notifyProgressVoice(double distance, double total, RunStatus status) {
        // Finish and timeout are spoken on every call with that status, with no duplicate check. A
        // null status throws at this equals call.
        if (status.equals(RunStatus.FINISH)) {
            textToSpeech(getRaceCompletedText());
            return;
        }
        if (status.equals(RunStatus.TIMED_OUT)) {
            textToSpeech(getTimedOutText());
            return;
        }

        // More than a kilometer left: announce each completed kilometer.
        if ((total - distance) > ONE_KM + TOLERANCE) {
            // Example: distance 2010 gives realCount 2.01, roundCount 2 and a fraction of 0.01, so
            // "2 kilometers completed" is spoken. Distance 1990 gives a fraction of 0.99, which
            // rounds up to the same 2. Under 20 m into the run, nothing is said.
            double realCount = distance / ONE_KM;

            int roundCount = (int) (distance / ONE_KM);

            if (realCount < 0.02) {
                return;
            }
            double decimalValue = realCount - roundCount;

            if (decimalValue < 0.02 ||
                    decimalValue > 0.98) {

                if (decimalValue > 0.98) {
                    roundCount++;
                }
                // Within the ±20 m window, successive updates give the same roundCount; this check
                // speaks it only once.
                if (lastNotifiedDistance != null && lastNotifiedDistance == roundCount) {
                    return;
                }

                lastNotifiedDistance = roundCount;
                textToSpeech(getDistanceCompletedText(roundCount));

            }
        } else {
            // Final kilometer: announce the remaining distance every 250 meters.
            double realCount = (total - distance) / 250;

            int roundCount = (int) ((total - distance) / 250);

            // realCount below 0.08 means fewer than 20 m remain, so nothing is spoken here; the
            // finish phrase comes from the FINISH status instead.
            if (realCount < 0.08) {
                return;
            }
            double decimalValue = realCount - roundCount;

            // Example: 760 m remaining gives realCount 3.04 and roundCount 3, so "750 meters
            // remaining" is spoken. 990 m gives 3.96, which rounds up to 4, or 1000 m, spoken as
            // "1 kilometer remaining".
            if (decimalValue < 0.08 ||
                    decimalValue > 0.92) {
                int actualDistance = roundCount * 250;

                if (decimalValue > 0.92) {
                    roundCount++;
                    actualDistance = roundCount * 250;
                }

                if (lastNotifiedDistance != null && lastNotifiedDistance == actualDistance) {
                    return;
                }

                lastNotifiedDistance = actualDistance;
                textToSpeech(getRemainingText(actualDistance));

            }
        }


    }

    public void textToSpeech(String message) {
        // The callback's start, completion and error hooks are all empty, so the outcome of
        // speaking is not observed here.
        Speech.getInstance().say(message,
                new TextToSpeechCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError() {
                    }
                });
    }

    public String getRaceCompletedText() {
        return TXT_RACE_COMPLETED;
    }

    public String getTimedOutText() {
        return TXT_RACE_TIMED_OUT;
    }

}
