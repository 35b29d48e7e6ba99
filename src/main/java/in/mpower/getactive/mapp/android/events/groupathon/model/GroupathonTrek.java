/*
 * Wraps a GroupathonUserAPIResponse in a DataObject and exposes its id and name as trek fields.
 */
package in.mpower.getactive.mapp.android.events.groupathon.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import in.mpower.getactive.mapp.android.common.data.DataObject;

public class GroupathonTrek extends DataObject<GroupathonUserAPIResponse> {

  protected GroupathonTrek(@NonNull GroupathonUserAPIResponse data) {
    super(data);
  }

  /**
   * Unboxes the Long id, so a response without an id throws a NullPointerException here.
   */
  public long getTrekRouteId() {
    return _data.getId();
  }

  @Nullable
  public String getName() {
    return _data.getName();
  }

  @Nullable
  public String getLeaderboardID() {
    // Reuses the trek id as the leaderboard key, in decimal text.
    return _data.getId().toString();
  }

  @Nullable
  public String getTrekType() {
    // Always null; responses carry no trek type.
    return null;
  }
}
