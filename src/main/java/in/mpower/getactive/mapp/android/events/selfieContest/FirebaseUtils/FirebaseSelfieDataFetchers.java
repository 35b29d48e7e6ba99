/*
 * Reads selfie contest data from Firebase Realtime Database as RxJava streams. Each read wraps a
 * one-shot value listener in Observable.create and keeps its query synced. The list methods first
 * read a page of post ids, ordered by relScore, from an index path. They then run one read per id
 * against the posts path and collect the posts that pass the filter into a Single. A separate
 * chain maps posts to their creators' participant records. Reads that fail to parse are logged and
 * complete with nothing emitted, while cancelled reads end the stream with an error.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils;

import android.util.Pair;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

public class FirebaseSelfieDataFetchers {

    /**
     * Emits at most one list of keys, then completes. The query orders children by relScore, keeps
     * those at or below startingScore, and limitToLast takes the highest postsPerPage of them. For
     * example, scores 10, 20, 30 and 40 with startingScore 30 and a page of 2 give the keys for 20
     * and 30.
     */
    private static Observable<List<String>> getSelfieIds(final String firebasePath, final int postsPerPage, final Long startingScore) {
        return Observable.create(selfieIds -> {
            DatabaseReference firebaseRef = FirebaseSelfieUtils.getFirebaseDBReference();
            Query query = firebaseRef.child(firebasePath)
                    .orderByChild(FirebaseSelfieUtils.REL_SCORE)
                    .endAt(startingScore)
                    .limitToLast(postsPerPage);
            // keepSynced keeps this query's data in the local cache, so later reads can be served
            // from it.
            query.keepSynced(true);
            final List<String> postIds = new ArrayList<>();
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    try {
                        for (DataSnapshot data : dataSnapshot.getChildren()) {
                            postIds.add(data.getKey());
                        }
                        selfieIds.onNext(postIds);
                    } catch (Exception e) {
                        // A parse failure emits no list, yet onComplete still runs, so a
                        // downstream toList yields an empty list rather than an error.
                        GALogger.error("Unable to parse: ", e.getMessage());
                    }
                    selfieIds.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    GALogger.error("Database error: ", databaseError.getMessage());
                    // Cancellation is the only path here that ends the stream with an error.
                    selfieIds.onError(databaseError.toException());
                }
            });
        });
    }

    /**
     * Reads the user info node for one id and emits it paired with that id, so callers can match a
     * record back to its key.
     */
    private static Observable<Pair<String, Participant>> getParticipantFromId(final String userMaskedId) {
        return Observable.create(selfieParticipants -> {
            DatabaseReference firebaseRef = FirebaseSelfieUtils.getFirebaseDBReference();
            String postPath = FirebaseSelfieUtils.getUserInfoPath(userMaskedId);
            Query query = firebaseRef.child(postPath);
            query.keepSynced(true);
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        Pair<String, Participant> participantPair = new Pair<>(userMaskedId, dataSnapshot.getValue(Participant.class));
                        selfieParticipants.onNext(participantPair);
                    }
                    selfieParticipants.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    GALogger.error("Error while fetching a participant", error.getMessage());
                    selfieParticipants.onError(error.toException());
                }
            });
        });
    }

    /**
     * Each post's header createdBy value is the id looked up, giving one pair per post, repeated
     * authors included. flatMap merges the reads as they finish, so the pairs come in completion
     * order.
     */
    public static Single<List<Pair<String, Participant>>> getParticipantListFromMaskIdList(Single<List<SelfiePost>> selfiePostList) {
        return selfiePostList.flattenAsObservable(selfiePost -> selfiePost)
                .flatMap(post -> getParticipantFromId(post.getHeader().getCreatedBy()))
                .toList();
    }

    public static Single<List<SelfiePost>> getMySelfieList(final String contestId, final String userId, Long startingScore) {
        String myImagePath = FirebaseSelfieUtils.getUsersSelfiePath(contestId, userId);
        // Pages through the user's own index, using the larger MY_SELFIE_FETCH_LIMIT.
        return getSelfieIds(myImagePath, FirebaseSelfieUtils.MY_SELFIE_FETCH_LIMIT, startingScore)
                .flatMapIterable(selfieIds -> selfieIds)
                .flatMap(selfieId -> getSelfiePostFromSelfieId(contestId, selfieId))
                .toList();
    }

    public static Single<List<SelfiePost>> getContestSelfieList(final String contestId, Long startingScore) {
        String publicImgPath = FirebaseSelfieUtils.getPublicSelfiePath(contestId);
        // Same pipeline as getMySelfieList, over the contest's public index with POSTS_PER_PAGE
        // ids per page.
        return getSelfieIds(publicImgPath, FirebaseSelfieUtils.POSTS_PER_PAGE, startingScore)
                .flatMapIterable(selfieIds -> selfieIds)
                .flatMap(selfieId -> getSelfiePostFromSelfieId(contestId, selfieId))
                .toList();
    }

    /**
     * Package-private so the listener class can also resolve ids to posts. Emits zero or one post
     * and then completes.
     */
    static Observable<SelfiePost> getSelfiePostFromSelfieId(final String moduleId, String selfieId) {
        return Observable.create(selfiePosts -> {
            DatabaseReference firebaseRef = FirebaseSelfieUtils.getFirebaseDBReference();
            String postPath = FirebaseSelfieUtils.getPostsSelfiePath(moduleId, selfieId);
            Query query = firebaseRef.child(postPath);
            query.keepSynced(true);
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        SelfiePost post = dataSnapshot.getValue(SelfiePost.class);
                        // Null, invalid and soft-deleted posts are dropped silently. deleteSelfie
                        // marks a post deleted through the header flag checked here.
                        if(post != null
                                && post.isValid()
                                && !post.getHeader().isDeleted()) {
                            selfiePosts.onNext(post);
                        }
                    } catch (Exception e) {
                        GALogger.error("Unable to parse: ", e.getMessage());
                    }
                    selfiePosts.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    GALogger.debug("getSelfiePostFromSelfieId", error.getMessage());
                    selfiePosts.onError(error.toException());
                }
            });
        });
    }
}
