/*
 * Mutable holder for one registration request: account fields (name, email, pwd, phone), profile
 * fields (age range, gender, weight, height, image id, timezone), the device details, an OTP login
 * request and four lastDataFrame values. Each field has a plain setter and getter with no checks
 * or conversion, so a getter returns whatever was last set, null included. Object fields start
 * null, while the two int lastDataFrame fields start at -1, so a value that was never set can be
 * told apart from 0.
 */
package in.mpower.getactive.mapp.android.onboarding.repository;

import in.mpower.getactive.mapp.android.onboarding.device_registration.data.DeviceDetails;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPLoginReq;
import in.mpower.getactive.mapp.android.onboarding.registration.data.Height;
import in.mpower.getactive.mapp.android.onboarding.registration.data.Weight;

public class UserRegistrationRequest {

    private String name;
    private String email;
    private String pwd;

    private String phone;

    private String ageRange;
    private String gender;

    private Weight weight;

    private Height height;

    private String imageid;

    private String timezone;

    private DeviceDetails device;

    /**
     * Nested OTP request object; it stays null unless setOtpReq is called, and the getter hands
     * back the same reference that was set.
     */
    private OTPLoginReq otpReq;

    /**
     * Both String lastDataFrame fields are set to null explicitly, which is the same value a field
     * would get by default.
     */
    private String lastDataFrameTime = null;

    private String lastDataFrame = null;

    /**
     * Starts at -1 rather than Java's default 0, so getLastDataFrameInt returns -1 until a setter
     * call replaces it.
     */
    private int lastDataFrameInt=-1;

    /**
     * Has the same -1 starting value as lastDataFrameInt but is kept separately; setting one never
     * changes the other.
     */
    private int lastDataFrameIntDay=-1;

    public void setAgeRange(String ageRange) {
        this.ageRange = ageRange;
    }

    public void setDevice(DeviceDetails device) {
        this.device = device;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHeight(Height height) {
        this.height = height;
    }

    public void setImageid(String imageid) {
        this.imageid = imageid;
    }

    public void setLastDataFrame(String lastDataFrame) {
        this.lastDataFrame = lastDataFrame;
    }

    public void setLastDataFrameInt(int lastDataFrameInt) {
        this.lastDataFrameInt = lastDataFrameInt;
    }

    public void setLastDataFrameIntDay(int lastDataFrameIntDay) {
        this.lastDataFrameIntDay = lastDataFrameIntDay;
    }

    public void setLastDataFrameTime(String lastDataFrameTime) {
        this.lastDataFrameTime = lastDataFrameTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOtpReq(OTPLoginReq otpReq) {
        this.otpReq = otpReq;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setWeight(Weight weight) {
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPwd() {
        return pwd;
    }

    public String getPhone() {
        return phone;
    }

    public String getAgeRange() {
        return ageRange;
    }

    public String getGender() {
        return gender;
    }

    public Weight getWeight() {
        return weight;
    }

    public Height getHeight() {
        return height;
    }

    public String getImageid() {
        return imageid;
    }

    public String getTimezone() {
        return timezone;
    }

    public DeviceDetails getDevice() {
        return device;
    }

    public OTPLoginReq getOtpReq() {
        return otpReq;
    }

    public String getLastDataFrameTime() {
        return lastDataFrameTime;
    }

    public String getLastDataFrame() {
        return lastDataFrame;
    }

    public int getLastDataFrameInt() {
        return lastDataFrameInt;
    }

    public int getLastDataFrameIntDay() {
        return lastDataFrameIntDay;
    }

}
