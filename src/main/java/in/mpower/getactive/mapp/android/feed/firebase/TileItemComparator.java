/*
 * Orders tiles by relevance score, highest first, because o2's score is compared against o1's:
 * scores 9 and 5 sort as 9, then 5.
 */
package in.mpower.getactive.mapp.android.feed.firebase;

import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;

import java.util.Comparator;

public class TileItemComparator implements Comparator<TileItem> {
	@Override
	public int compare(TileItem o1, TileItem o2) {
		final Long relScodeDs = Long.valueOf(o2.getHeader().getRelscore());
		return relScodeDs.compareTo( Long.valueOf(o1.getHeader().getRelscore())  );
	}
}
