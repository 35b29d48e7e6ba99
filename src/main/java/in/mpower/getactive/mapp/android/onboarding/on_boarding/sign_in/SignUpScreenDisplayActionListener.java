/*
 * One callback a host implements to switch to the sign-up screen.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_in;

public interface SignUpScreenDisplayActionListener {

    void displaySignUpScreen();

}
