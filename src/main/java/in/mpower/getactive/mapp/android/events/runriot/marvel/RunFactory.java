/*
 * Empty class: it declares no fields or methods and holds no state.
 */
package in.mpower.getactive.mapp.android.events.runriot.marvel;

public class RunFactory {
}
