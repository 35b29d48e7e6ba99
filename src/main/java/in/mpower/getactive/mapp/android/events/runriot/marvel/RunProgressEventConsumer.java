/*
 * Callback for each RunProgressEvent that RunInProgressEventManager passes on; that manager
 * registers an audio and a UI implementation.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

public interface RunProgressEventConsumer {
    void consume(RunProgressEvent runEvent);
}
