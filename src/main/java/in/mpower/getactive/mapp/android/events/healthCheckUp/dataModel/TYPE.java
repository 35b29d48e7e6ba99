/*
 * Enum with exactly two values, OFFICE and FAMILY.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public enum TYPE {
    OFFICE, FAMILY
}
