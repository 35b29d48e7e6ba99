/*
 * Holds the selfie post for the expanded screen and turns it into LiveData: a formatted creation
 * date, the image URL, the like count as a string and the post itself after changes. Likes,
 * unlikes and deletes change the local post first, publish it, then write to Firebase through
 * FirebaseSelfieDataWriter. setSelfiePost must be called before any other method, since each one
 * reads the post.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.selfieExpandedActivity;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieDataWriter;
import in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils.FirebaseSelfieUtils;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfiePost;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class SelfieExpandedViewModel extends AndroidViewModel {
    private SelfiePost selfiePost;
    private MutableLiveData<String> timestampStringLiveData = new MutableLiveData<>();
    private MutableLiveData<String> imageUrlLiveData = new MutableLiveData<>();
    private MutableLiveData<String> likeCountLiveData = new MutableLiveData<>();
    private MutableLiveData<SelfiePost> selfiePostLiveData = new MutableLiveData<>();


    public SelfieExpandedViewModel(@NonNull Application application) {
        super(application);
    }

    MutableLiveData<String> getTimestampStringLiveData() {
        return timestampStringLiveData;
    }

    MutableLiveData<String> getImageUrlLiveData() {
        return imageUrlLiveData;
    }

    MutableLiveData<String> getLikeCountLiveData() {
        return likeCountLiveData;
    }

    MutableLiveData<SelfiePost> getSelfiePostLiveData() {
        return selfiePostLiveData;
    }

    void setSelfiePost(SelfiePost selfiePost) {
        this.selfiePost = selfiePost;
    }

    /**
     * Nothing runs until subscribed; the activity subscribes on an io thread, which is why
     * postValue is used here. The post is marked deleted and published before the Firebase write
     * starts.
     */
    Single<Boolean> deleteSelfie() {
        SelfieExpandedViewModel model = this;
        return Single.create(emitter -> {
            model.selfiePost.getHeader().setDeleted(true);
            model.selfiePostLiveData.postValue(model.selfiePost);
            FirebaseSelfieDataWriter.deleteSelfie(model.selfiePost, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    // A DatabaseError is reported as success(false), not as an error signal.
                    if (databaseError == null) {
                        emitter.onSuccess(true);
                    } else emitter.onSuccess(false);
                }
            });
        });
    }

    /**
     * Updates the local post and like count before writing, so the screen changes without waiting
     * for Firebase.
     */
    void addLikeToSelfie() {
        if (selfiePost.getSocial() == null) {
            // A post with no likes yet may have no social block; one is created so the reaction
            // map can take the first entry.
            selfiePost.setSocial(new SelfiePost.Social());
        }

        HashMap<String, Long> reactionMap = new HashMap<>();
        // The reaction is stored as a map from "LIKE" to the current time in milliseconds, under
        // the user's masked id.
        reactionMap.put("LIKE", System.currentTimeMillis());
        selfiePost.getSocial().getUserReactionMap().put(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()), reactionMap);
        selfiePostLiveData.postValue(selfiePost);
        postSelfieLikeCount();

        // A separate map is built for the write; it takes its own currentTimeMillis, which may
        // differ slightly from the local one.
        Map<String, Object> likeData = new HashMap<>();
        likeData.put("LIKE", System.currentTimeMillis());

        FirebaseSelfieDataWriter.handleLike(likeData, selfiePost);
    }

    void addUnlikeToSelfie() {
        // Removing the user's entry lowers the map size, and so the posted count, by one.
        selfiePost.getSocial().getUserReactionMap().remove(FirebaseSelfieUtils.maskIt(AuthManager.getInstance().getCurrentLoggedInUser()));
        selfiePostLiveData.postValue(selfiePost);
        postSelfieLikeCount();
        // Passes null where addLikeToSelfie passes the like map.
        FirebaseSelfieDataWriter.handleLike(null, selfiePost);
    }

    void postDateStringOnLiveData() {
        if (selfiePost != null)
            timestampStringLiveData.postValue(getTimeStampString(selfiePost.getHeader().getCreatedAt()));
    }

    void postImageUrlLiveData() {
        if (selfiePost != null)
            imageUrlLiveData.postValue(selfiePost.getData().getImageUrl());
    }

    /**
     * The like count is the number of entries in the reaction map, e.g. 2 users gives "2"; with no
     * social block or map nothing is posted.
     */
    void postSelfieLikeCount() {
        if (selfiePost != null && selfiePost.getSocial() != null && selfiePost.getSocial().getUserReactionMap() != null)
            likeCountLiveData.postValue(String.valueOf(selfiePost.getSocial().getUserReactionMap().size()));
    }

    /**
     * Returns "MMM d at hh:mm aaa" for a timestamp in the device's current year, and "MMM d, yyyy
     * at hh:mm aaa" otherwise; hh is a 12-hour clock with a leading zero.
     */
    private String getTimeStampString(long timestamp) {
        String month = getDateString("MMM d", timestamp);
        String year = getDateString("yyyy", timestamp);
        String timeWithMeridian = getDateString("hh:mm aaa", timestamp);

        // The year check compares formatted strings in the default time zone, so a post exactly at
        // a year boundary follows the device's zone.
        String currentYear = getDateString("yyyy", Calendar.getInstance().getTimeInMillis());
        if (currentYear.equals(year)) {
            return month + " at " + timeWithMeridian;
        } else
            return month + ", " + year + " at " + timeWithMeridian;
    }

    // Formats the timestamp with the given SimpleDateFormat pattern in the default locale
    private String getDateString(String pattern, long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        // The Calendar uses the default time zone, so the same timestamp can show different times
        // on devices in different zones.
        Calendar timeCal = Calendar.getInstance();
        timeCal.setTimeInMillis(timestamp);
        return sdf.format(timeCal.getTime());
    }
}
