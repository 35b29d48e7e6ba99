/*
 * Read-only patient details inside an order's status. Gender and relation are enums here, whereas
 * PatientRequest keeps gender as a string.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

public class PatientResponse {
    private String patientName;
    private String dob;
    private Gender gender;
    private Relation relation;
    private String imgUrl;

    public String getPatientName() {
        return patientName;
    }

    public String getDob() {
        return dob;
    }

    public Gender getGender() {
        return gender;
    }

    public Relation getRelation() {
        return relation;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
