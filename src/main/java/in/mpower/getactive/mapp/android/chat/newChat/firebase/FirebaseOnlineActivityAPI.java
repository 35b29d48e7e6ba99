package in.mpower.getactive.mapp.android.chat.newChat.firebase;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.HashMap;
import java.util.Map;

public class FirebaseOnlineActivityAPI {

    private static final FirebaseDatabase fbDb;

    static {
        FirebaseDatabase firebaseDBInstance =
                FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/");
        fbDb = firebaseDBInstance;
    }

    /**
     * Instances hold no state; only showAllFields needs one.
     */
    public static FirebaseOnlineActivityAPI getInstance() {
        return new FirebaseOnlineActivityAPI();
    }

    /**
     * The listener stays attached and fires on every connection change. onDisconnect operations
     * run once when the server sees the connection drop, so they are registered again on each
     * reconnect. They are registered before online is set to true, so a drop right afterwards
     * still resets it. A false value does nothing here, because the registered handlers cover it.
     */
    public static void moniterAndUpdateUserStatus() {
        DatabaseReference connectedRef = fbDb.getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    updateOnDisconnect();
                    updateUserStatusInfo(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Ignore
            }
        });
    }

    /**
     * Does nothing, locally or remotely, when there is no current user. Going offline also records
     * lastSeenTimestamp from the device clock, whereas the disconnect handler uses server time.
     */
    public static void updateUserStatusInfo(boolean isOnline) {
        final Participant currUser = ChatUtil.getCurrentUser();
        if (currUser == null) {
            return;
        }
        currUser.setOnline(isOnline);

        DatabaseReference fbDbRef = fbDb.getReference();
        DatabaseReference userInfoRef = fbDbRef
                .child(String.format("/module/user_info/%s", ChatUtil.getCurrentUserMaskId()));
        Map<String, Object> body = new HashMap<>();
        if (isOnline) {
            body.put("online", true);
            ChatUtil.updateCurrUserOLStatus(true);
        } else {
            body.put("online", false);
            body.put("lastSeenTimestamp", System.currentTimeMillis());
            ChatUtil.updateCurrUserOLStatus(false);
        }
        userInfoRef.updateChildren(body);
    }

    /**
     * Logs each child of the .info node once, for debugging.
     */
    public void showAllFields() {
        fbDb.getReference(".info").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            GALogger.i("FIREBASE_DB", child.getKey() + " => " + child.getValue());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Ignore
                    }
                }
        );
    }

    /**
     * Registers two separate onDisconnect writes, on the user's online and lastSeenTimestamp
     * fields. ServerValue.TIMESTAMP is resolved by the server when the disconnect happens.
     */
    public static void updateOnDisconnect() {
        DatabaseReference userInfoRef = fbDb.getReference(
                String.format("/module/user_info/%s", ChatUtil.getCurrentUserMaskId()))
                .child("online");
        userInfoRef.onDisconnect().setValue(false);
        DatabaseReference userInfoRef1 = fbDb.getReference(
                String.format("/module/user_info/%s", ChatUtil.getCurrentUserMaskId()))
                .child("lastSeenTimestamp");
        userInfoRef1.onDisconnect().setValue(ServerValue.TIMESTAMP);
    }
}
