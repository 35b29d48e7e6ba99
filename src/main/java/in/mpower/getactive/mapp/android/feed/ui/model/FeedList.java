/*
 * Wraps a list of feed ids with the time it was last updated, which stays -1 when built empty, and
 * compares two instances by their ids only.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import java.util.List;

public class FeedList {
  private List<String> feedList;
  private long lastUpdated = -1;

  public FeedList(List<String> feedList, long lastUpdated) {
    this.feedList = feedList;
    this.lastUpdated = lastUpdated;
  }

  public FeedList() {
  }

  public List<String> getFeedList() {
    return feedList;
  }

  public long getLastUpdated() {
    return lastUpdated;
  }

  /**
   * Ignores lastUpdated and order, so ["a","b"] equals ["b","a"]; equality is judged by size plus
   * containment, so ["a","a","b"] also equals ["a","b","b"].
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;

    if (o == null || getClass() != o.getClass())
      return false;

    List<String> anotherFeedList = ((FeedList) o).getFeedList();

    //if both are null or both are referencing to same object
    if (anotherFeedList == feedList)
      return true;

    // Exactly one side null means unequal.
    if (anotherFeedList == null || feedList == null)
      return false;

    if (anotherFeedList.size() != feedList.size())
      return false;

    for (String tileIds : anotherFeedList) {
      if (!feedList.contains(tileIds)) {
        return false;
      }
    }

    return true;
  }

}
