/*
 * Collects a user's registration answers in one mutable object that screens fill through setters
 * and pass along as a Parcelable. The answers are credentials, email, body measurements, gender,
 * age range, avatar path, Google Fit auth info, an OTP login request and an image-upload flag.
 * writeToParcel and the private parcel constructor must handle the fields in the same sequence:
 * six strings, then height, weight and auth info as nested parcelables, then a byte for the flag,
 * and last the OTP request. Changing one side without the other shifts every later field.
 */
package in.mpower.getactive.mapp.android.onboarding.registration.data;

import android.os.Parcel;
import android.os.Parcelable;

import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.OTPLoginReq;

public class UserData implements Parcelable {
    private String passWord;
    private String userName;
    private String userEmail;
    private Weight weight;
    private Height height;
    private String gender;
    private String ageRange;
    /**
     * Defaults to an empty string rather than null, so a UserData whose avatar was never set still
     * writes a non-null path.
     */
    private String userAvatarPath = "";
    private GFITAuthInfo authInfo;
    private OTPLoginReq otpReq;
    private boolean isImageUploaded;

    public void setAgeRange(String ageRange) {
        this.ageRange = ageRange;
    }

    public void setAuthInfo(GFITAuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHeight(Height height) {
        this.height = height;
    }

    public void setImageUploaded(boolean imageUploaded) {
        isImageUploaded = imageUploaded;
    }

    public void setOtpReq(OTPLoginReq otpReq) {
        this.otpReq = otpReq;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public void setUserAvatarPath(String userAvatarPath) {
        this.userAvatarPath = userAvatarPath;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setWeight(Weight weight) {
        this.weight = weight;
    }

    public UserData() {
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Reads the fields in exactly the writeToParcel order, and reads the nested types with their
     * own class loaders so their classes can be found.
     */
    private UserData(Parcel in) {
        userEmail = in.readString();
        userName = in.readString();
        userAvatarPath = in.readString();
        passWord = in.readString();
        ageRange = in.readString();
        gender = in.readString();
        height = in.readParcelable(Height.class.getClassLoader());
        weight = in.readParcelable(Weight.class.getClassLoader());
        authInfo = in.readParcelable(GFITAuthInfo.class.getClassLoader());
        // The flag travels as one byte, and any non-zero value reads back as true, which matches
        // the 1 written for true.
        isImageUploaded = in.readByte() != 0;
        otpReq = in.readParcelable(OTPLoginReq.class.getClassLoader());
    }

    /**
     * Sets only the email, so height, weight, auth info and the other fields stay at their
     * defaults until set.
     */
    public UserData(String userEmail) {
        this.setUserEmail(userEmail);
    }

    public String getUserAvatarPath() {
        return userAvatarPath;
    }

    public String getPassWord() {
        return passWord;
    }

    public String getAgeRange() {
        return ageRange;
    }

    public String getGender() {
        return gender;
    }

    public Height getHeight() {
        return height;
    }

    public Weight getWeight() {
        return weight;
    }

    public GFITAuthInfo getAuthInfo() {
        return authInfo;
    }

    public boolean isImageUploaded() {
        return isImageUploaded;
    }

    public OTPLoginReq getOtpReq() {
        return otpReq;
    }

    public static final Creator<UserData> CREATOR = new Creator<UserData>() {
        @Override
        public UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userEmail);
        dest.writeString(userName);
        dest.writeString(userAvatarPath);
        dest.writeString(passWord);
        dest.writeString(ageRange);
        dest.writeString(gender);
        dest.writeParcelable(height, flags);
        dest.writeParcelable(weight, flags);
        dest.writeParcelable(authInfo, flags);
        // Written as 1 for true and 0 for false, and read back by the non-zero test in the parcel
        // constructor.
        dest.writeByte((byte) (isImageUploaded ? 1 : 0));
        dest.writeParcelable(otpReq, flags);
    }
}
