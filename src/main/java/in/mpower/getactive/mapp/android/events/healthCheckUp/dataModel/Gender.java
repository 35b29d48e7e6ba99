/*
 * Lists the three gender values that a patient response can carry.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public enum Gender {

    male,
    female,
    others
}
