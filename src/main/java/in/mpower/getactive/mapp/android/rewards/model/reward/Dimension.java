package in.mpower.getactive.mapp.android.rewards.model.reward;

import lombok.Getter;
import lombok.Setter;

/**
 * Rows and columns of the grid a stamp image is cut into.
 */
@Getter
@Setter
public class Dimension {
    private int numOfRows;
    private int numOfColumns;
}
