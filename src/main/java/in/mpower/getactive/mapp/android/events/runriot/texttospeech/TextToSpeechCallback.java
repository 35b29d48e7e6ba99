package in.mpower.getactive.mapp.android.events.runriot.texttospeech;

/**
 * Progress of one spoken message.
 */
public interface TextToSpeechCallback {
    void onStart();

    void onCompleted();

    void onError();
}
