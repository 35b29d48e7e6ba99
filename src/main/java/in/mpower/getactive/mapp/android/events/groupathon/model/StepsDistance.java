package in.mpower.getactive.mapp.android.events.groupathon.model;

import java.io.Serializable;

/**
 * Steps and distance pair that is Serializable. Each value is -1 until set.
 */
public class StepsDistance implements Serializable{

  private int steps= -1;
  private int distance= -1;

  public int getSteps() {
    return steps;
  }

  public int getDistance() {
    return distance;
  }
}
