/*
 * Holds the patient part of a booking and checks it for OrderRequest.validate. Fields are filled
 * through setters or all at once from a UserAutofill. Relation starts as MYSELF, and url carries
 * Realm's @Ignore so Realm does not persist it.
 */
package in.mpower.getactive.mapp.android.events.healthCheckUp.dataModel;

import android.util.Patterns;

import in.mpower.getactive.mapp.android.common.utils.Assert;

import io.realm.annotations.Ignore;

public class PatientRequest {

    private String patientName;
    private String patientEmail;
    private String phone;
    private String dob;
    private String gender;

    private Relation relation = Relation.MYSELF;

    @Ignore
    private String url;

    public PatientRequest() {
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setPatientEmail(String patientEmail) {
        this.patientEmail = patientEmail;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPatientName() {
        return patientName;
    }

    public String getPatientEmail() {
        return patientEmail;
    }

    public String getPhone() {
        return phone;
    }

    public String getDob() {
        return dob;
    }

    public String getGender() {
        return gender;
    }

    public Relation getRelation() {
        return relation;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Package-private and called from OrderRequest.validate. Checks name, phone, date of birth and
     * gender in that order and returns the first failure's message; email and relation are not
     * checked.
     */
    OrderRequestValidation validate() {
        if (!Assert.isValid(patientName)) {
            return new OrderRequestValidation("Please enter the name");
        }
        // The phone must pass Assert.isValid, match Android's Patterns.PHONE and be exactly ten
        // characters long. "9876543210" passes the length test, while "+919876543210", at thirteen
        // characters, is rejected.
        if (!Assert.isValid(phone) || !Patterns.PHONE.matcher(phone).matches() || phone.length() != 10) {
            return new OrderRequestValidation("Invalid phone number");
        }
        if (!Assert.isValid(dob)) {
            return new OrderRequestValidation("Please enter date of birth");
        }
        if (!Assert.isValid(gender)) {
            return new OrderRequestValidation("Please select the gender");
        }
        return new OrderRequestValidation();
    }

    /**
     * Overwrites name, birth date, gender, email and image url from the autofill, leaving phone
     * and relation as they were; autofill must be non-null.
     */
    public void update(UserAutofill autofill) {
        patientName = autofill.getName();
        dob = autofill.getDob();
        gender = autofill.getGender();
        patientEmail = autofill.getEmail();
        url = autofill.getImgUrl();
    }

}
