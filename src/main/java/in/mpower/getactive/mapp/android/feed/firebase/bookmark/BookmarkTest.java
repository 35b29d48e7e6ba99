package in.mpower.getactive.mapp.android.feed.firebase.bookmark;

/**
 * Testcases for Bookmark functions
 */
public class BookmarkTest {

	public static void testCreateBookmark(){
	}
}
