/*
 * Names the leaderboard analytics events for viewing, opening and searching. It also declares
 * typed String property keys for a leaderboard's type, subtype, time, age, gender and label, which
 * are attached to those events.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import in.mpower.getactive.mapp.android.common.analytics.models.PropertyMeta;

public class LBAnalyticEventConstant {


  //event names

  public static final String VIEW_LB = "view_lb";
  public static final String OPEN_LB = "open_lb";
  public static final String SEARCH_LB = "search_lb";
  public static final PropertyMeta<String> LB_TYPE = new PropertyMeta<String>("lb_type");
  public static final PropertyMeta<String> LB_SUBTYPE = new PropertyMeta<String>("lb_subtype");
  public static final PropertyMeta<String> LB_TIME = new PropertyMeta<String>("lb_time");
  public static final PropertyMeta<String> LB_AGE = new PropertyMeta<String>("lb_age");
  public static final PropertyMeta<String> LB_GENDER = new PropertyMeta<String>("lb_gender");
  public static final PropertyMeta<String> LB_LABEL = new PropertyMeta<String>("lb_label");
}
