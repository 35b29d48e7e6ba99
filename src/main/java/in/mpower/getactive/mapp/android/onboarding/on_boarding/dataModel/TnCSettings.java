package in.mpower.getactive.mapp.android.onboarding.on_boarding.dataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Terms&Conditions list and the rule for moving past them. Fields have only getters, so
 * their values come from the initializers below unless filled in some other way.
 */
public final class TnCSettings {

  public enum TNC_MOVEON_CRITERIA {
    /**
     * There is no Terms&Conditions.
     */
    NONE,

    /**
     * The user only needs to accept the Terms&Conditions.
     */
    ACCEPT,

    /**
     * The user needs to view the Terms&Conditions and then accept them.
     */
    VIEW_AND_ACCEPT;
  }

  /**
   * subclass to represent Terms&Conditions.
   */
  public class TnC {

    /**
     * User friendly name of the Terms&Conditions
     */
    private String name = null;

    /**
     * Brief description about the Terms&Conditions.
     */
    private String description = null;

    /**
     * Can be a link or message for preview.
     */
    private String url = null;

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    public String getUrl() {
      return url;
    }
  }

  /**
   * List of Terms & Conditions
   */
  private List<TnC> list = new ArrayList<>();

  /**
   * Criteria for move on
   */
  private TNC_MOVEON_CRITERIA moveOnCriteria = TNC_MOVEON_CRITERIA.ACCEPT;

  /**
   * Starts as an empty list, not null, so it can be iterated without a null check.
   */
  public List<TnC> getList() {
    return list;
  }

  /**
   * Defaults to ACCEPT, not NONE, when no criteria is given.
   */
  public TNC_MOVEON_CRITERIA getMoveOnCriteria() {
    return moveOnCriteria;
  }
}
