/*
 * Mutable holder for a user-check result: a status code and three optional flags, each set and
 * read through its own setter and getter.
 */
package in.mpower.getactive.mapp.android.onboarding.on_boarding.sign_up;

public class UserCheckData {

    /**
     * Stays -1 until setCode is called.
     */
    private int code = -1;

    /**
     * null means the flag has not been set, as distinct from false.
     */
    private Boolean isOrgResolved = null;
    private Boolean hasGADevice = null;
    private Boolean hasExtDevice = null;

    public void setCode(int code) {
        this.code = code;
    }

    public void setHasExtDevice(Boolean hasExtDevice) {
        this.hasExtDevice = hasExtDevice;
    }

    public void setHasGADevice(Boolean hasGADevice) {
        this.hasGADevice = hasGADevice;
    }

    public void setIsOrgResolved(Boolean isOrgResolved) {
        this.isOrgResolved = isOrgResolved;
    }

    public int getCode() {
        return code;
    }

    public Boolean getIsOrgResolved() {
        return isOrgResolved;
    }

    public Boolean getHasGADevice() {
        return hasGADevice;
    }

    public Boolean getHasExtDevice() {
        return hasExtDevice;
    }

}
