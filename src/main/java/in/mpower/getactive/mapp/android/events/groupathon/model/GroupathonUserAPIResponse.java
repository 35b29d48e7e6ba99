/*
 * Data holder for a user's groupathon response, with status, id, name, dates, trek route, the
 * user's own group and the top groups. It exposes getters only, with no setters. Nested types
 * model users, group members, groups and step/distance figures. MyGroupInfo extends GroupInfo with
 * a chat id, a member set and contributed steps. MyGroupMember and StepsAndDistanceX both carry
 * contribution and actual percentages, the first as primitives and the second as nullable boxes.
 */
package in.mpower.getactive.mapp.android.events.groupathon.model;

import in.mpower.getactive.mapp.android.events.data.JTrekData;
import in.mpower.getactive.mapp.android.events.data.JTrekRoute;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GroupathonUserAPIResponse {
  private JTrekData.STATUS status;
  private Long id;
  private String name;
  /**
   * The caller's own group, with members; topGroups uses the plainer GroupInfo.
   */
  private MyGroupInfo group;
  private EventDate date;
  private List<GroupInfo> topGroups;
  private JTrekRoute trekRoute;

  public Long getId() {
    return id;
  }

  public JTrekRoute getTrekRoute() {
    return trekRoute;
  }

  public EventDate getDate() {
    return date;
  }

  public JTrekData.STATUS getStatus() {
    return status;
  }

  public String getName() {
    return name;
  }

  public MyGroupInfo getGroup() {
    return group;
  }

  public List<GroupInfo> getTopGroups() {
    return topGroups;
  }

  public static class UserInfo {
    private String id;
    private String name;
    private String imageURL;

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getImageURL() {
      return imageURL;
    }
  }

  public static class MyGroupMember {
    /**
     * Null unless set, and callers such as the team details rows read its name without a check.
     */
    private UserInfo user = null;
    private StepsAndDistance steps;
    /**
     * When true, the team details screen also draws actualPercentage as a stealth portion of the
     * member's bar.
     */
    private boolean onStealth = false;
    private boolean maxContributionReached = false;
    /**
     * Primitive, so an unset value reads as 0 rather than null; the team details screen truncates
     * it to an int percent.
     */
    private float contributionPercentage = 0;
    private float actualPercentage = 0;

    public UserInfo getUser() {
      return user;
    }

    public StepsAndDistance getSteps() {
      return steps;
    }

    public boolean isOnStealth() {
      return onStealth;
    }

    public boolean isMaxContributionReached() {
      return maxContributionReached;
    }

    public float getContributionPercentage() {
      return contributionPercentage;
    }

    public float getActualPercentage() {
      return actualPercentage;
    }
  }

  public static class GroupInfo {
    protected String name;
    protected String id;
    /**
     * Boxed, so it may be null when no rank is present.
     */
    protected Integer rank;
    protected JTrekData.STATUS status;
    protected TrekSteps steps;

    public Integer getRank() {
      return rank;
    }

    public String getName() {
      return name;
    }

    public String getId() {
      return id;
    }

    public JTrekData.STATUS getStatus() {
      return status;
    }

    public TrekSteps getSteps() {
      return steps;
    }
  }

  /**
   * Adds group-level percentages as nullable Floats, unlike the primitive floats on MyGroupMember.
   */
  public static class StepsAndDistanceX extends StepsAndDistance {
    private Float contributionPercentage;
    private Float actualPercentage;

    public Float getContributionPercentage() {
      return contributionPercentage;
    }

    public Float getActualPercentage() {
      return actualPercentage;
    }
  }

  public static class MyGroupInfo extends GroupInfo {
    private String chatID;
    /**
     * Starts empty, so getUsers never returns null unless replaced. MyGroupMember does not
     * override equals or hashCode, so entries are distinct by identity, and iteration order is not
     * defined.
     */
    private Set<MyGroupMember> users = new HashSet<>();
    private StepsAndDistanceX csteps;

    public String getChatID() {
      return chatID;
    }

    public Set<MyGroupMember> getUsers() {
      return users;
    }

    public StepsAndDistanceX getCsteps() {
      return csteps;
    }
  }

}
