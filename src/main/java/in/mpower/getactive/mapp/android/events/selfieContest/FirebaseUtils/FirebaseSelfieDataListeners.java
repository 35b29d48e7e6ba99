/*
 * Turns live Firebase child events on the selfie index paths into RxJava streams of post ids or
 * posts. Each private builder attaches a ChildEventListener inside Observable.create and records
 * the query with its listener in one static map shared by every subscription. The public methods
 * pick either the public path or the current user's masked path. For added and changed events they
 * also resolve each id into a post through FirebaseSelfieDataFetchers. Disposing a subscription
 * leaves its listener attached; only removeListeners detaches the recorded listeners and empties
 * the map.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class FirebaseSelfieDataListeners {

    /**
     * Keyed by object identity, so two queries on the same path from separate subscriptions stay
     * separate entries. This lets each listener be removed from the exact query it was added to.
     * Being static, it spans every subscription in the process.
     */
    private static Map<Query, ChildEventListener> queryChildEventListenerMap = new IdentityHashMap<>();

    public static Observable<SelfiePost> addOnNewPublicSelfieCreatedListener(final String contestId) {
        return addOnSelfieAddedListenerOnPath(FirebaseSelfieUtils.getPublicSelfiePath(contestId))
                .flatMap(selfieId ->  FirebaseSelfieDataFetchers.getSelfiePostFromSelfieId(contestId, selfieId));
    }

    public static Observable<SelfiePost> addOnNewMySelfieCreatedListener(final String contestId) {
        // maskIt turns the logged-in user's id into the Base64 key used under the contest's user
        // index.
        return addOnSelfieAddedListenerOnPath(FirebaseSelfieUtils.getUsersSelfiePath(contestId, FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser())))
                .flatMap(selfieId ->  FirebaseSelfieDataFetchers.getSelfiePostFromSelfieId(contestId, selfieId));
    }

    public static Observable<SelfiePost> addOnPublicSelfieChangeListener(final String contestId, final Long startingScore) {
        return addOnSelfieValueChangeListener(FirebaseSelfieUtils.getPublicSelfiePath(contestId), startingScore)
                .flatMap(selfieId -> FirebaseSelfieDataFetchers.getSelfiePostFromSelfieId(contestId, selfieId));
    }

    public static Observable<SelfiePost> addMySelfieChangeListener(final String contestId) {
        // A starting score of 0 watches every child whose relScore is zero or higher.
        return addOnSelfieValueChangeListener(FirebaseSelfieUtils.getUsersSelfiePath(contestId, FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser())),0L )
                .flatMap(selfieId -> FirebaseSelfieDataFetchers.getSelfiePostFromSelfieId(contestId, selfieId));
    }

    public static Observable<String> addOnPublicSelfieRemovedListener(final String contestId) {
        return addOnSelfieRemovedListenerOnPath(FirebaseSelfieUtils.getPublicSelfiePath(contestId));
    }

    public static Observable<String> addOnMySelfieRemovedListener(final String contestId) {
        return addOnSelfieRemovedListenerOnPath(FirebaseSelfieUtils.getUsersSelfiePath(contestId, FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser())));
    }

    /************************
     * Private Method
     ***********************/
    private static Observable<String> addOnSelfieValueChangeListener(String path, Long startingScore) {
        // Emits the key of each child whose value changes, for children whose relScore is at least
        // startingScore. Added, removed and moved events are ignored, and the stream never
        // completes on its own.
        return Observable.create(selfieId -> {
            DatabaseReference firebaseDBReference = FirebaseSelfieUtils.getFirebaseDBReference();
            Query query = firebaseDBReference.child(path)
                    .orderByChild(FirebaseSelfieUtils.REL_SCORE)
                    .startAt(startingScore);
            ChildEventListener childEventListener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    //Skipping it as its not needed
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    if(dataSnapshot != null) {
                        selfieId.onNext(dataSnapshot.getKey());
                    }
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    //No implementation needed
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    //No implementation needed
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    selfieId.onError(databaseError.toException());
                }
            });
            // Recording the pair here is what lets removeListeners detach it later.
            queryChildEventListenerMap.put(query, childEventListener);
        });
    }

    private static Observable<String> addOnSelfieRemovedListenerOnPath(String path) {
        // Listens to the whole path, unordered, and emits only the key of each removed child.
        return Observable.create(selfieId -> {
            DatabaseReference firebaseDBReference = FirebaseSelfieUtils.getFirebaseDBReference();
            Query query = firebaseDBReference.child(path);
            ChildEventListener childEventListener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    //Skipping it as its not needed
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    //No implementation needed
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    if(dataSnapshot != null) {
                        selfieId.onNext(dataSnapshot.getKey());
                    }
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    //No implementation needed
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    GALogger.debug("addOnSelfieRemovedListenerOnPath", databaseError.getMessage());
                    selfieId.onError(databaseError.toException());
                }
            });
            queryChildEventListenerMap.put(query, childEventListener);
        });
    }

    private static Observable<String> addOnSelfieAddedListenerOnPath(String path) {
        // Captured once when the Observable is built, not when it is subscribed, so every
        // subscription to the returned stream shares this cutoff.
        final Long listenerTS = System.currentTimeMillis();
        return Observable.create(selfieId -> {
            DatabaseReference firebaseDBReference = FirebaseSelfieUtils.getFirebaseDBReference();
            Query query = firebaseDBReference.child(path);
            ChildEventListener childEventListener = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Firebase fires onChildAdded for every child already present when the
                    // listener attaches. Only children whose relScore is newer than listenerTS are
                    // emitted: with the listener built at 1000, a child scored 900 is skipped and
                    // one scored 1200 is emitted. A child without a relScore child is never
                    // emitted.
                    for (DataSnapshot dataSnapInternal : dataSnapshot.getChildren()) {
                        if (dataSnapInternal != null && dataSnapInternal.getKey() != null && dataSnapInternal.getKey().equals(FirebaseSelfieUtils.REL_SCORE)) {
                            if (dataSnapInternal.getValue(Long.class) != null
                                    && dataSnapInternal.getValue(Long.class) > listenerTS) {
                                selfieId.onNext(dataSnapshot.getKey());
                            }
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    //No implementation needed
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    //No implementation needed
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                    //No implementation needed
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    selfieId.onError(databaseError.toException());
                }
            });
            queryChildEventListenerMap.put(query, childEventListener);
        });
    }

    /**
     * Detaches each recorded listener from the query it was added to, then clears the map so a
     * listener is not removed twice. Subscribers get no completion signal from this.
     */
    public static void removeListeners() {
        //Remove all listeners
        Set<Query> querySet = queryChildEventListenerMap.keySet();
        for (Query query : querySet) {
            query.removeEventListener(queryChildEventListenerMap.get(query));
        }
        queryChildEventListenerMap.clear();
    }
}
