/*
 * Plugs the chat module into the app's communication interface: it opens ChatActivity for one
 * navigation key and wipes chat storage on clearData, while the data fetch and action hooks do
 * nothing.
 */
package in.mpower.getactive.mapp.android.chat;

import android.content.Context;
import android.content.Intent;

import in.mpower.getactive.mapp.android.chat.attachment.Constants;
import in.mpower.getactive.mapp.android.chat.newChat.ChatActivity;
import in.mpower.getactive.mapp.android.chat.newChat.realm.ChatRealmModule;
import in.mpower.getactive.mapp.android.common.data.DataStoreManager;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationCallback;
import in.mpower.getactive.mapp.android.common.utils.communication.CommunicationInterface;

import io.realm.DynamicRealm;

import java.util.Map;

public class ChatCommunicator implements CommunicationInterface {
    @Override
    public void navigate(Context context, String key, Intent intent) {
        // Only the NAV_CHAT_BE key is handled and the passed intent is ignored; a null key throws
        // NullPointerException.
        if (key.equals("NAV_CHAT_BE")) {
            context.startActivity(new Intent(context, ChatActivity.class));
        }
    }

    @Override
    public Object fetchData(String key, Map<String, Object> params) {
        return null;
    }

    @Override
    public Object fetchData(String key, Map<String, Object> params, CommunicationCallback callback) {
        return null;
    }

    @Override
    public boolean performAction(String key) {
        return false;
    }

    @Override
    public boolean clearData() {
        // Clears the chat data store file through DataStoreManager, then deletes every object in
        // the chat Realm in one transaction and closes the instance it opened.
        DataStoreManager.clearFileData(Constants.DS_FILENAME);
        final DynamicRealm streamRealm = DynamicRealm.getInstance(ChatRealmModule.getRealmConfig());
        streamRealm.executeTransaction((DynamicRealm realm) -> realm.deleteAll());
        streamRealm.close();
        return true;
    }
}
