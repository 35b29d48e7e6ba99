/*
 * Writes selfie contest changes to Firebase: a like reaction, a soft delete, and a new post after
 * its image upload. Every write calls updateChildren on the database root with a map keyed by full
 * paths, so one call can set several nodes together. uploadSelfie chains the file upload to the
 * database write. The post is written only from the upload callback, once the file reports
 * completion, and carries the url the uploader returned.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils;

import android.content.Context;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.data.fileupload.CallbackContext;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadResult;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploader;
import in.mpower.getactive.mapp.android.common.data.fileupload.STATUS;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfieRelScore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseSelfieDataWriter {

    /**
     * Replaces the current user's entry in the post's reaction map with updatedNode. Because the
     * key is a full path, other users' reactions are untouched. Failures are only logged, and the
     * caller gets no result.
     */
    public static void handleLike(Map<String, Object> updatedNode, SelfiePost post) {

        Map<String, Object> childUpdates = new HashMap<>();
        // For contest c1, post p9 and masked user m, the path is
        // module/selfie/c1/posts/p9/social/userReactionMap/m/.
        String reactionNodePath = FirebaseSelfieUtils.getPostsSelfiePath(post.getHeader().getContestId(), post.getHeader().getId())
                                    .concat(FirebaseSelfieUtils.SOCIAL_USER_REACTION_MAP)
                                    .concat(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()))
                                    .concat("/");

        childUpdates.put(reactionNodePath, updatedNode);
        FirebaseSelfieUtils.getFirebaseDBReference()
                .updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if(databaseError != null) {
                            GALogger.debug("handle like: ", databaseError.getMessage());
                        }
                    }
                });
    }

    /**
     * Soft delete: only header/deleted is set to true, and the post and its index entries stay in
     * place. Readers skip the post through the deleted check in getSelfiePostFromSelfieId. The
     * result goes to completionListener.
     */
    public static void deleteSelfie(final SelfiePost post, DatabaseReference.CompletionListener completionListener) {

        Map<String, Object> updateBody = new HashMap<>();
        updateBody.put("deleted", true);

        Map<String, Object> childUpdates = new HashMap<>();
        String reactionNodePath = FirebaseSelfieUtils.getPostsSelfiePath(post.getHeader().getContestId(), post.getHeader().getId())
                .concat(FirebaseSelfieUtils.HEADER_PATH)
                .concat("deleted");

        childUpdates.put(reactionNodePath, true);

        FirebaseSelfieUtils.getFirebaseDBReference().updateChildren(childUpdates, completionListener);

    }


    /**
     * Uploads the file first and writes the post only on UPLOAD_COMPLETD. completionListener is
     * called in that case, and with an error if the upload fails. The random post id is made up front, so the upload and the post
     * share it.
     */
    public static void uploadSelfie(Context context, final String fileUriString, final String contestId, final DatabaseReference.CompletionListener  completionListener) throws IOException, DataAdapterException {
        final SelfieFileUploadModule selfieFileUploadModule = new SelfieFileUploadModule(context);
        // A StringBuilder holds the url because the callback cannot assign to a local variable of
        // the enclosing method.
        final StringBuilder selfieS3Url = new StringBuilder();
        final String selfiePostId = UUID.randomUUID().toString();

        selfieFileUploadModule.uploadImage(fileUriString, contestId, selfiePostId, new FileUploader.StatusCallback() {
            @Override
            public void onStatusChange(CallbackContext callbackContext, String uploadId, STATUS previousStatus, STATUS status, FileUploadResult result) {
                // Statuses other than completion and error are ignored here.
                if (status == STATUS.UPLOAD_COMPLETD) {
                    selfieS3Url.append(result.getData().toString());
                    // Making the thumbnail also compresses and reorients the local image through
                    // SelfieFileUploadModule. If that fails, the thumbnail is an empty string.
                    String selfieThumbNail = selfieFileUploadModule.getImageThumbnail(fileUriString);
                    SelfiePost selfiePost = new SelfiePost.SelfiePostBuilder()
                            .setAccessType(SelfiePost.AccessType.PUBLIC)
                            .setThumbnail(selfieThumbNail)
                            .setContentUrl(selfieS3Url.toString())
                            .setContestId(contestId)
                            .setId(selfiePostId)
                            .build();
                    uploadToFirebase(selfiePost, completionListener);
                }
                else if (status == STATUS.ERROR) {
                    //TBD Handle different type Error Handling
                    if (completionListener != null) {
                        // Every upload error is passed on as UNKNOWN_ERROR with a null reference.
                        completionListener.onComplete(DatabaseError.fromCode(DatabaseError.UNKNOWN_ERROR), null);
                    }
                }
            }
        });
    }

    /**
     * Writes the post body under the posts path and a relScore entry under the author's user index
     * in a single updateChildren call, so both nodes are set together. The score is built from the
     * header's createdAt value.
     */
    private static void uploadToFirebase(SelfiePost selfiePost, DatabaseReference.CompletionListener completionListener) {
        Map<String, Object> childUpdates = new HashMap<>();
        final SelfieRelScore score = new SelfieRelScore(selfiePost.getHeader().getCreatedAt());
        String postsSelfiePath = FirebaseSelfieUtils.getPostsSelfiePath(selfiePost.getHeader().getContestId(), selfiePost.getHeader().getId());
        childUpdates.put(postsSelfiePath, selfiePost);

        String userSelfiePath = FirebaseSelfieUtils.getUserSelfieRelScorePath(selfiePost.getHeader().getContestId(), selfiePost.getHeader().getCreatedBy(), selfiePost.getHeader().getId());
        childUpdates.put(userSelfiePath, score);

        FirebaseSelfieUtils.getFirebaseDBReference().updateChildren(childUpdates, completionListener);
    }
}
