/*
 * Pairs an OTP login request with whether it belongs to sign-in or sign-up. Both are fixed at
 * construction, with no setters.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

public class OTPInputData {

    private OTPLoginReq req;
    private GET_IN_CONTEXT getInContext;

    public OTPInputData(OTPLoginReq req, GET_IN_CONTEXT getInContext) {
        this.req = req;
        this.getInContext = getInContext;
    }

    public OTPLoginReq getReq() {
        return req;
    }

    public GET_IN_CONTEXT getGetInContext() {
        return getInContext;
    }
}
