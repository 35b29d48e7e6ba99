// Stand-in for the Freshchat support-chat SDK (com.freshchat.consumer.sdk): the app id and key given at init.
package com.freshchat.consumer.sdk;

public class FreshchatConfig {
    private final String appId;
    private final String appKey;

    public FreshchatConfig(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }
}
