/*
 * Holds the database location, paging and size limits, key names and path builders shared by the
 * selfie Firebase classes, plus the Base64 masking of user ids used as path keys. The
 * contest-scoped paths all sit under module/selfie/<contestId>/.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils;

import android.util.Base64;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import in.mpower.getactive.mapp.android.common.utils.Assert;

public class FirebaseSelfieUtils {

    private static final String FIREBASE_SELFIE_URL = "https://YOUR_PROJECT_ID.firebaseio.com/";

    static final int THUMBNAIL_WIDTH = 256;
    static final int THUMBNAIL_HEIGHT = 256;
    static final int POSTS_PER_PAGE = 48;
    static final int MY_SELFIE_FETCH_LIMIT = 100;
    static final String HEADER_PATH = "header/";

    private static final String POSTS_SELFIE_PATH = "%s/posts/%s/";
    private static final String USER_SELFIE_PATH = "%s/user/%s/";
    private static final String PUBLIC_SELFIE_PATH = "%s/public/";
    private static final String USER_INFO_PATH = "user_info/%s/";

    private static final String SELFIE_URL = "selfie/";
    private static final String MODULE_URL = "module/";

    static final String UPDATED_AT = "updatedAt";
    static final String CREATED_AT = "createdAt";
    static final String REL_SCORE = "relScore";
    static final String SOCIAL_USER_REACTION_MAP = "social/userReactionMap/";
    static final String SELFIE_MODULE_NAME = "selfie";

    /**
     * Returns null for ids that fail Assert.isValid. Otherwise it Base64-encodes the id's bytes in
     * the platform default charset, with NO_WRAP so no line break ends up in the key; for example,
     * "ab" becomes "YWI=".
     */
    public static String maskIt(String id) {
        if(!Assert.isValid(id)) {
            return null;
        }

        return Base64.encodeToString(id.getBytes(), Base64.NO_WRAP);
    }

    /**
     * FirebaseDatabase.getInstance returns the same instance for a given URL, so repeated calls
     * share one connection and cache.
     */
    static DatabaseReference getFirebaseDBReference() {
        final FirebaseDatabase database = FirebaseDatabase.getInstance(FIREBASE_SELFIE_URL);
        return database.getReference();
    }

    static String getUsersSelfiePath(String contestId, String userId) {
        // For contest c1 and user u this gives module/selfie/c1/user/u/, with a trailing slash.
        return MODULE_URL + SELFIE_MODULE_NAME + "/" + String.format(USER_SELFIE_PATH, contestId, userId);
    }

    static String getUserSelfieRelScorePath(String contestId, String userId, String selfieId) {
        // Same as getUsersSelfiePath with the selfie id appended and no trailing slash, for
        // example module/selfie/c1/user/u/p9.
        return MODULE_URL + SELFIE_MODULE_NAME + "/" + String.format(USER_SELFIE_PATH, contestId, userId) + selfieId;
    }

    static String getPostsSelfiePath(String contestId, String postId) {
        return MODULE_URL + SELFIE_MODULE_NAME + "/" + String.format(POSTS_SELFIE_PATH, contestId, postId);
    }

    static String getPublicSelfiePath(String contestId) {
        return MODULE_URL + SELFIE_MODULE_NAME + "/" + String.format(PUBLIC_SELFIE_PATH, contestId);
    }

    static String getUserInfoPath(String userId) {
        // Unlike the other builders, this path has no selfie segment: user u gives
        // module/user_info/u/.
        return MODULE_URL + String.format(USER_INFO_PATH, userId);
    }
}
