package in.mpower.getactive.mapp.android.events.runriot.model;

/**
 * Empty marker interface that declares no methods or constants.
 */
public interface RunriotTileModel {
}
