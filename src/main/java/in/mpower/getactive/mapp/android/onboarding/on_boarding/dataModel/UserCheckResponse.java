package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import in.mpower.getactive.mapp.android.dataModel.AgeRangeDisplayInfo;

import java.util.List;

/**
 * Result of the user check. Reference-typed fields start as null, so each getter may return null
 * unless the response filled it in.
 */
public class UserCheckResponse {

  /**
   * To determine if user has resolved the organization, or not.
   */
  private boolean isOrgResolved;

  /**
   * To determine if email id of the user has a GA device, or not.
   */
  private boolean hasGADevice;

  /**
   * If user has device(s) defined, but is it an external device or not.
   */
  private Boolean hasExtDevice = null;

  /**
   * This object holds password related settings and constraints.
   */
  private PasswordSetttings passwordSetttings = null;

  private List<AgeRangeDisplayInfo> ageRangeList = null;

  /**
   * Dataset to guide on what all fields to be displayed. And what should get displayed in the
   * suggestion list.
   */
  private RegFieldSuggestions regFieldSuggestions = null;

  /**
   * TnC and it's criteria for move ahead
   */
  private TnCSettings tnc = null;

  /**
   * Primitive flag: an absent value reads as false.
   */
  public boolean isOrgResolved() {
    return isOrgResolved;
  }

  public boolean isHasGADevice() {
    return hasGADevice;
  }

  /**
   * Boxed so that null (not given) can be told apart from false.
   */
  public Boolean getHasExtDevice() {
    return hasExtDevice;
  }

  /**
   * @return Resolved organization password settings.
   */
  public PasswordSetttings getPasswordSetttings() {
    return passwordSetttings;
  }

  public List<AgeRangeDisplayInfo> getAgeRangeList() {
    return ageRangeList;
  }

  public RegFieldSuggestions getRegFieldSuggestions() {
    return regFieldSuggestions;
  }

  /**
   * May be null. The empty-list and ACCEPT defaults apply only once a TnCSettings instance exists.
   */
  public TnCSettings getTnc() {
    return tnc;
  }
}
