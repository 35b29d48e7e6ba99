// Stand-in for Firebase Authentication: custom-token sign-in kept in memory, the user id read from the token.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Given custom token is empty"));
        }
        final FirebaseUser user = new FirebaseUser(uid(token));
        currentUser = user;
        return Tasks.<AuthResult>forResult(() -> user);
    }

    /** The "uid" (else "sub") claim of a JWT custom token; any other token is taken as the user id itself. */
    private static String uid(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
                String uid = claims.optString("uid", claims.optString("sub"));
                if (!uid.isEmpty()) {
                    return uid;
                }
            } catch (Exception notJwt) {
            }
        }
        return token;
    }
}
