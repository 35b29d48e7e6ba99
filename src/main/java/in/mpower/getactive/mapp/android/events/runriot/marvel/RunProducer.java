/*
 * Contract for a source of run progress that can be started and stopped; each call returns a
 * boolean, which RunInProgressEventManager ignores.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

public interface RunProducer {
    boolean start();
    boolean stop();
}
