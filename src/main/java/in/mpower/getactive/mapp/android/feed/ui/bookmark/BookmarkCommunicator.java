/*
 * Handles navigation requests for the bookmarked-feed screen. When the action equals navKey,
 * ignoring case, it starts BookmarkedFeedActivity. Every other interface method does nothing and
 * returns false or null.
 */
package in.mpower.getactive.mapp.android.feed.ui.bookmark;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import java.util.Map;

public class BookmarkCommunicator implements CommunicationInterface {
	public static String navKey = "NAV_BOOKMARK";

	@Override
	public void navigate(Context context, String action, Intent intent) {
		// A null action throws NullPointerException. The passed intent is never used.
		if (action.equalsIgnoreCase(BookmarkCommunicator.navKey)) {
			Intent bookmarkedFeedActivityIntent = new Intent(context, BookmarkedFeedActivity.class);
			// Reorder-to-front brings an already running instance of the screen forward instead of
			// stacking a second one.
			bookmarkedFeedActivityIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(bookmarkedFeedActivityIntent);
		}
	}

	@Override
	public boolean clearData() {
		return false;
	}

	@Override
	public boolean performAction(String action) {
		return false;
	}

	@Override
	public Object fetchData(String key, Map<String, Object> params) {
		return null;
	}

	@Override
	public Object fetchData(String key, Map<String, Object> params, CommunicationCallback communicationCallback) {
		return null;
	}
}
