/*
 * Class with only a package-private no-argument constructor and no state, so only code in this
 * package can create it.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

public class RunProgressEventProducer {

    RunProgressEventProducer() {}
}
