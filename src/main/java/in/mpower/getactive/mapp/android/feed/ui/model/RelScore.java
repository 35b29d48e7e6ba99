/*
 * Pairs a tile id with a long score; the nested comparator puts higher scores first, e.g. scores
 * 2, 9, 5 sort to 9, 5, 2.
 */
package in.mpower.getactive.mapp.android.feed.ui.model;

import java.util.Comparator;

import lombok.Getter;
import lombok.NoArgsConstructor;

@NoArgsConstructor
public class RelScore {
  @Getter private String tileID;
  @Getter private long score;

  public RelScore(String tileID, long score) {
    this.tileID = tileID;
    this.score = score;
  }

  public static class RelScoreCustomComparator implements Comparator<RelScore> {
    @Override
    public int compare(RelScore s1, RelScore s2) {
      return ((Long) s2.score).compareTo(s1.score);
    }
  }
}
