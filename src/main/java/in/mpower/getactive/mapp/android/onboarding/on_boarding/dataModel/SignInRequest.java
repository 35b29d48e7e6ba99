/*
 * Sign-in request holding the login id and a Password encoded by its constructor, with
 * create_firebase_token set to true.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

public class SignInRequest {

    private String loginId;
    private Password pass;
    private boolean create_firebase_token = false;

    public String getLoginId() {
        return loginId;
    }

    public Password getPass() {
        return pass;
    }

    public SignInRequest(String emailID, String strPwd) {
        // create Pwd Object
        this.loginId = emailID;
        // Password's constructor encodes strPwd as UTF-8 and then Base64.
        this.pass = new Password(strPwd);
        // Set to true here, overriding the field default of false.
        this.create_firebase_token = true;

    }

    public boolean isCreate_firebase_token() {
        return create_firebase_token;
    }



}
