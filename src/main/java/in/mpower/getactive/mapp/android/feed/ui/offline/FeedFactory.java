/*
 * Hands callers a new Firebase-backed FeedActions on every call.
 */
package in.mpower.getactive.mapp.android.feed.ui.offline;

public class FeedFactory {

    public static FeedActions getFeedAction(){
       return new FeedActionsFBImpl();
    }
}
