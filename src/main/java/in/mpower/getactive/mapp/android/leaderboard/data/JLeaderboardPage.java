/*
 * Models one page of leaderboard rows as a JSONAdapter: a sequence number and a list of Entry
 * objects. Each Entry holds a user's id, name, images, rank and activity totals. Entry also
 * formats speed and pace for display and returns "NA" when the data it needs is absent.
 */
package in.mpower.getactive.mapp.android.leaderboard.data;

import in.mpower.getactive.mapp.android.common.utils.FormatterUtil;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.util.List;

public class JLeaderboardPage extends JSONAdapter {
  int seq;
  public int getSeq() {
      return seq;
  }
  List<Entry> entries;
  public List<Entry> getEntries() {
      return entries;
  }
  public static class Entry {
    public void setDuration(long duration) {
      this.duration = duration;
    }

    public void setAvgSpeed(Double avgSpeed) {
      this.avgSpeed = avgSpeed;
    }

    public void setValid(boolean valid) {
      this.valid = valid;
    }

    public void setLastUpdated(long lastUpdated) {
      this.lastUpdated = lastUpdated;
    }

    String id;
    String name;
    String image;
    String imageURL;
    int rank;
    long steps;
    long distance;
    /**
     * Duration, last update, speed and validity are boxed, so each may be null; getAvgSpeed and
     * getPace test for null.
     */
    Long duration;
    Long lastUpdated;
    Double avgSpeed;
    Boolean valid;

    public String getAvgSpeed(){
      // A null speed gives "NA"; otherwise the result is the formatted number with " Km/h"
      // appended.
      return  (avgSpeed == null)? "NA" :
              FormatterUtil.formatNumber(avgSpeed).concat(" Km/h");
    }
    public String getPace() {
      // Divides duration/1000, using long division, by distance/1000.0, truncates the result to an
      // int, then splits it by 60 into the two printed numbers. For example, duration 1,530,000
      // and distance 5000 give 1530 / 5.0 = 306, shown as 5' 6"/km. A null duration or a distance
      // of 0 or less gives "NA".
      return (duration != null && distance > 0) ? String.format("%s' %s\"/km", (int) ((duration / 1000) / (distance / 1000.0)) / 60, (int) ((duration / 1000) / (distance / 1000.0)) % 60) : "NA";
    }
    public long getDuration()  {
      return duration;
    }

    public long getLastUpdated() {
      return lastUpdated;
    }

    public boolean isValid() {
      return valid;
    }

    public void setRank(int rank) {
      this.rank = rank;
    }

    public void setId(String id) {

      this.id = id;
    }

    public void setName(String name) {
      this.name = name;
    }

    public void setImage(String image) {
      this.image = image;
    }

    public void setImageURL(String imageURL) {
      this.imageURL = imageURL;
    }

    public void setSteps(long steps) {
      this.steps = steps;
    }

    public void setDistance(long distance) {
      this.distance = distance;
    }

    public int getRank() {
      return rank;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getImage() {
      return image;
    }

    public String getImageURL() {
      return imageURL;
    }

    public long getSteps() {
      return steps;
    }

    public long getDistance() {
      return distance;
    }
  }

  @Override
  public boolean isValid() {
    // Always valid; no fields are checked.
    return true;
  }
}
