/*
 * The two outcomes passed to FeedActionCallBack.onDone: failed or completed.
 */
package in.mpower.getactive.mapp.android.feed.ui.offline;

public enum FeedActionStatus {
    FAILED, COMPLETED
}
