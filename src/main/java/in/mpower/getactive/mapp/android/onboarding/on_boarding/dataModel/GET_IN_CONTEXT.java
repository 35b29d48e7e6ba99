/*
 * Tells whether an OTP input belongs to a sign-in or a sign-up flow.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

public enum GET_IN_CONTEXT {
    SIGN_IN,
    SIGN_UP
}
