/*
 * Callbacks a host implements to switch between the sign-in, change-password, OTP and
 * forgot-password screens, passing sign-in message data or RPData where the next screen needs it.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in;

import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.RPData;
import in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel.SignInMessageData;

public interface ForgotPasswordScreenDisplayActionListener {

    void displaySignInScreen(SignInMessageData signInMessageData);

    void displayChangePasswordScreen(RPData rpData);

    void displayOTPScreen(RPData rpData);

    void displayForgotPasswordScreen();

}
