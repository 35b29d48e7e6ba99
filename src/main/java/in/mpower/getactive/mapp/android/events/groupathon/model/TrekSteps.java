/*
 * Serializable pair of covered and remaining StepsDistance; GroupInfo uses it for a group's
 * progress.
 */
package in.mpower.getactive.mapp.android.events.groupathon.model;

import java.io.Serializable;

public class TrekSteps implements Serializable {
  /**
   * Both parts stay null until set, so callers must check before reading steps or distance.
   */
  private StepsDistance covered = null;
  private StepsDistance left = null;

  public StepsDistance getCovered() {
    return covered;
  }

  public StepsDistance getLeft() {
    return left;
  }
}
