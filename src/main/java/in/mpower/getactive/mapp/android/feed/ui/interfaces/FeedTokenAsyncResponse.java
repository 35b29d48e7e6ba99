/*
 * Receives the feed token once an asynchronous creation finishes.
 */
package in.mpower.getactive.mapp.android.feed.ui.interfaces;

public interface FeedTokenAsyncResponse {
    void onTokenCreated(String mFeedToken);
}
