package in.mpower.getactive.mapp.android.events.runriot.marvel;

import in.mpower.getactive.mapp.android.events.runriot.texttospeech.RRVoiceTextHandler;

/***
 * This consumer speaks the race progress: each kilometer completed, the last kilometer every 250
 * meters, and the finish or the time-out.
 */
public class AudioNotification implements RunProgressEventConsumer {

    private final RRVoiceTextHandler voiceTextHandler = new RRVoiceTextHandler();

    @Override
    public void consume(RunProgressEvent runEvent) {
        voiceTextHandler.notifyProgressVoice(runEvent.getDistance(), runEvent.getEventDistance(), runEvent.getRunStatus());
    }
}
