/*
 * Who the patient is to the user; MYSELF is PatientRequest's default value.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public enum Relation {

    MYSELF,
    FATHER,
    MONTHER,
    BROTHER,
    SISTER,
    SON,
    DAUGHTER,
    UNCLE,
    AUNT,
    GRAND_FATHER,
    GRAND_MONTHER,
    GRANDSON,
    GRANDDAUGHTER,
    NEPHEW,
    NIECE;
}
