/*
 * Sorts tile items newest first by their header's updatedAt: a larger time sorts earlier, and
 * equal times compare as 0.
 */
package in.mpower.getactive.mapp.android.feed.ui.sort;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import java.util.Comparator;

public class CustomTimeComparator implements Comparator<TileItem> {

    @Override
    public int compare(TileItem e1, TileItem e2) {
        if ((e1.getHeader().getUpdatedAt() == e2.getHeader().getUpdatedAt()))
            return 0;
        else if (e1.getHeader().getUpdatedAt() > e2.getHeader().getUpdatedAt())
            return -1;
        else
            return 1;
    }
}
