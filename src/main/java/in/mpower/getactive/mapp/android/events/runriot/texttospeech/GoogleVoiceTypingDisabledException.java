/*
 * A checked exception with a fixed message; its constructor takes no arguments and no cause.
 */
package in.mpower.getactive.mapp.android.events.runriot.texttospeech;

public class GoogleVoiceTypingDisabledException extends Exception {
    public GoogleVoiceTypingDisabledException() {
        super("Google voice typing must be enabled");
    }
}
