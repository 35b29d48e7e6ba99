// Stand-in for the Freshchat support-chat SDK (com.freshchat.consumer.sdk): no chat service is reached; it keeps the user and push token it is given, never claims a notification, and opens no conversation screen.
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Freshchat {
    private static Freshchat instance;
    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser();
    private String pushToken;

    private Freshchat() {
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public void init(FreshchatConfig config) {
        this.config = config;
    }

    public FreshchatUser getUser() {
        return user;
    }

    public Freshchat setUser(FreshchatUser user) {
        this.user = user;
        return this;
    }

    public static void resetUser(Context context) {
        getInstance(context).user = new FreshchatUser();
    }

    public void setPushRegistrationToken(String token) {
        pushToken = token;
    }

    public static boolean isFreshchatNotification(Map<String, String> data) {
        return false;
    }

    public void handleFcmMessage(Map<String, String> data) {
    }

    public static void showConversations(Context context) {
        Log.i("Freshchat", "showConversations: no chat service in this build");
    }
}
