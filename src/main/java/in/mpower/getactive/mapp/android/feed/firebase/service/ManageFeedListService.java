/*
 * Keeps a signed-in user's list of followed feeds in the Realtime Database node
 * user-feed-mapping/<encoded id>, where each child stores a feed id under a key equal to that id.
 * getFeedList reads that node once, makes sure the user's own encoded id is in it, writes it back
 * if needed, and then emits the list with a timestamp. subscribeToFeedList streams later additions
 * and removals from the same node. Its listeners are kept in a map keyed by reference URL so that
 * removeFirebaseEventListeners can detach them all. Ids pass through encodeEmail before use as
 * keys, because '.', '$' and '#' cannot appear in database keys.
 */
package in.mpower.getactive.mapp.android.feed.firebase.service;

import android.util.TimingLogger;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.feed.ui.model.FeedChangeStatus;
import in.mpower.getactive.mapp.android.feed.ui.model.FeedList;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManageFeedListService {

    /**
     * Maps a reference's full URL string to the child listener attached there, so there is at most
     * one listener per location; subscribeToFeedList fills it and removeFirebaseEventListeners
     * empties it.
     */
    private Map<String, ChildEventListener> childEventListenerMap = new HashMap<>();
    /**
     * Root reference of the default database; every path in this class is resolved from it.
     */
    private DatabaseReference mDatabaseRef;

    public ManageFeedListService() {
        this.mDatabaseRef = FirebaseDatabase.getInstance().getReference();
    }

    public Observable<FeedList> getFeedList() {
        // The user id is read and encoded when getFeedList is called, not when the Observable is
        // subscribed, and it is done separately for the path and for userFeedId.
        final DatabaseReference reference = mDatabaseRef.child(
                "user-feed-mapping/" + encodeEmail(AuthManager.getInstance().getCurrentLoggedInUser()));

        final String userId = AuthManager.getInstance().getCurrentLoggedInUser();
        final TimingLogger logger = new TimingLogger("Track Me", "getFeedList");
        final String userFeedId = encodeEmail(userId);
        // Subscription runs on the io scheduler, and the read is one-shot, so the Observable emits
        // at most one FeedList and then completes.
        return Observable.<FeedList>create(emitter -> {
            try {
                reference.addListenerForSingleValueEvent(new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        List<String> feedList = new ArrayList<>();

                        // Values, not keys, are collected here; addToFeedList writes each id as
                        // both key and value, so the two match for entries written by this class.
                        if (dataSnapshot.hasChildren()) {
                            for (DataSnapshot data : dataSnapshot.getChildren()) {
                                feedList.add(data.getValue(String.class));
                            }

                        }

                        // hasChild checks keys, so the user's own feed is added when no key equals
                        // the encoded id. For example, an empty node gives the list [ownId], and
                        // that single entry is written back. The write is not awaited, so the
                        // emitted list can be ahead of the server.
                        if (!dataSnapshot.hasChild(userFeedId)) {
                            feedList.add(userFeedId);
                            addToFeedList(reference, feedList);
                        }

                        logger.addSplit("getFeedList");
                        logger.dumpToLog();
                        FeedList feedListObj = new FeedList(feedList, System.currentTimeMillis());
                        emitter.onNext(feedListObj);
                        emitter.onComplete();

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A denied or failed read becomes an error on the stream, and subscribers
                        // receive no FeedList.
                        emitter.onError(databaseError.toException());
                    }

                });
            } catch (Exception e) {
                emitter.onError(e);
            }
        }).subscribeOn(Schedulers.io());
    }

    public Observable<FeedChangeStatus> subscribeToFeedList(final String userId) {

        // The Observable never completes on its own. It emits an ADDED event for each existing
        // child first, then one event for each later addition or removal. The listener stays
        // attached until the same location is subscribed again or removeFirebaseEventListeners
        // runs.
        return Observable.create(emitter -> {
            try {
                String ownId = encodeEmail(userId);
                DatabaseReference dbRef = mDatabaseRef.child("user-feed-mapping").child(ownId);
                ChildEventListener addedFeedListEventListener = dbRef.addChildEventListener(new ChildEventListener() {

                    @Override
                    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
                        String feedName = dataSnapshot.getValue(String.class);
                        // A child whose value reads as null is skipped rather than emitted.
                        if (feedName != null) {
                            FeedChangeStatus feedChangeStatus = new FeedChangeStatus(
                                    feedName, FeedChangeStatus.FeedChangeType.ADDED);
                            emitter.onNext(feedChangeStatus);
                        }
                    }

                    @Override
                    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
                        String content = dataSnapshot.getValue(String.class);
                    }

                    @Override
                    public void onChildRemoved(DataSnapshot dataSnapshot) {
                        String feedName = dataSnapshot.getValue(String.class);
                        if (feedName != null) {
                            FeedChangeStatus feedChangeStatus = new FeedChangeStatus(
                                    feedName, FeedChangeStatus.FeedChangeType.REMOVED);
                            emitter.onNext(feedChangeStatus);
                        }
                    }

                    @Override
                    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        emitter.onError(databaseError.toException());
                    }
                });
                // Only one listener is tracked per key, so subscribing again for the same user
                // replaces the stored entry and detaches the earlier listener.
                ChildEventListener previousListener =
                        childEventListenerMap.put(dbRef.toString(), addedFeedListEventListener);
                if (previousListener != null) {
                    dbRef.removeEventListener(previousListener);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
        });
    }

    /**
     * Writes each feed id as both key and value in one multi-path update, so children with other
     * keys are left untouched and repeated ids just overwrite themselves; the returned task is not
     * observed.
     */
    final void addToFeedList(DatabaseReference reference, List<String> feedList) {
        Map<String, Object> childUpdates = new HashMap<>();
        for (String feed : feedList) {
            childUpdates.put(feed, feed);
        }
        reference.updateChildren(childUpdates);
    }

    private String decodeEmail(String uid) {

        uid = uid.replace(WildChar.AT_THE_RATE.toString(), "@");
        uid = uid.replace(WildChar.DOT.toString(), ".");
        uid = uid.replace(WildChar.DOLLAR.toString(), "$");
        uid = uid.replace(WildChar.HASH.toString(), "#");
        return uid;
    }

    private String encodeEmail(String uid) {

        uid = uid.replace("@", WildChar.AT_THE_RATE.toString());
        uid = uid.replace(".", WildChar.DOT.toString());
        uid = uid.replace("$", WildChar.DOLLAR.toString());
        uid = uid.replace("#", WildChar.HASH.toString());
        return uid;
    }

    /**
     * Only the constant names matter: they are the text substituted for '.', '#', '$' and '@'.
     */
    private enum WildChar {

        DOT, HASH, DOLLAR, AT_THE_RATE

    }

    /**
     * Each stored key is a full URL, so it is cut back to a relative path before the reference is
     * looked up and the listener detached; clearing the map afterwards makes a second call do
     * nothing.
     */
    public void removeFirebaseEventListeners() {

        if (childEventListenerMap.size() > 0) {
            for (String key : childEventListenerMap.keySet()) {
                String relativePath = getRelativePath(key);
                mDatabaseRef.child(relativePath).removeEventListener(childEventListenerMap.get(key));
            }
            childEventListenerMap.clear();
        }
    }

    /**
     * The scheme-prefixed forms are stripped before the bare host, because removing the host alone
     * would leave the scheme in front of the path.
     */
    private String getRelativePath(String url) {
        return url.replace("https://app-database.example", "")
                .replace("http://app-database.example", "")
                .replace("app-database.example", "");
    }
}
