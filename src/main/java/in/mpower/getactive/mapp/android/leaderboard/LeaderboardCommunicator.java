/*
 * Exposes the leaderboard screen to other modules through the shared communication interface. One
 * key yields an Intent for LeaderboardActivity, and another key starts that activity directly.
 * Both paths reuse a running instance by reordering it to the front. Other keys, and the action,
 * clear and callback-fetch operations, do nothing and return null, false or true.
 */
package in.mpower.getactive.mapp.android.leaderboard;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import java.util.Map;

public class LeaderboardCommunicator implements CommunicationInterface {
  public static String navKey = "NAV_LEADERBOARD";

  public LeaderboardCommunicator() {

  }

  @Override
  public Object fetchData(String key, Map<String, Object> params) {
    if (key.equalsIgnoreCase("LB_INTENT")) {
      // The caller must put a Context under "DATA"; the cast throws if the value has another type.
      Context context = (Context) params.get("DATA");
      Intent leaderboardIntent = new Intent(context, LeaderboardActivity.class);
      // REORDER_TO_FRONT brings an existing LeaderboardActivity to the top of the task instead of
      // stacking a new one.
      leaderboardIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      return leaderboardIntent;
    }
    return null;
  }

  @Override
  public void navigate(Context context, String key, Intent intent) {
    // The match ignores case, so "nav_leaderboard" is accepted as well.
    if (key.equalsIgnoreCase(navKey)) {
      Intent leaderboardIntent = new Intent(context, LeaderboardActivity.class);
      leaderboardIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      context.startActivity(leaderboardIntent);
    }
  }

  @Override
  public boolean performAction(String key) {
    return false;
  }

  public boolean clearData() {
    return true;
  }

  @Override
  public Object fetchData(String key, Map<String, Object> params, final CommunicationCallback callback) {
    return null;
  }

}
