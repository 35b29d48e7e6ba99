/*
 * Turns a chat push payload into a system notification that opens ChatActivity for the
 * conversation. handleNotification reads the content type, unread count, conversation id and an
 * optional encoded message; for TEXT messages, getMessage decrypts that message using the
 * conversation id as the key. It then asks ChatManager for the conversation's metadata on an io
 * thread. For each emission it builds a PendingIntent carrying that metadata and posts the
 * notification built by getNotification. Both the PendingIntent request code and the notification
 * id are conversationId.hashCode(), so a newer notification for the same conversation replaces the
 * older one.
 */
package in.mpower.getactive.mapp.android.notification.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import in.mpower.getactive.mapp.android.chat.newChat.ChatActivity;
import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatManager;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.ChatCryptoParameters;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GAChatCryptoFactory;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GACryptoResult;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.FBEncodedMessage;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.notification.R;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class ChatNotificationHandler {

    private static final String NOTIFICATION_CHANNEL_ID = "ga-chat";
    private static final String NOTIFICATION_CHANNEL_NAME = "Getactive Chat";

    /**
     * A new handler is created on every call; the class keeps no instance state, so separate
     * instances behave identically.
     */
    public static ChatNotificationHandler getInstance(){
       return new ChatNotificationHandler();
    }

    /**
     * The map must contain "contentType" and "conversationId": a missing key makes toString throw,
     * and a content type name unknown to the enum makes valueOf throw IllegalArgumentException, so
     * no notification is posted in either case.
     */
    void handleNotification(@NonNull final Context context, @NonNull final String title,
                           Map<String, Object> msgMap) {

        final ContentType contentType = ContentType.valueOf(msgMap.get("contentType").toString());
        // A number parsed from JSON arrives as a Double, so it is narrowed to int; an absent count
        // becomes 0.
        final int UnReadCount = msgMap.get("unReadMessageCount") != null ? ((Double) msgMap.get("unReadMessageCount")).intValue() : 0;
        final String conversationId = msgMap.get("conversationId").toString();
        Object encodedMessage = msgMap.get("message");

        // Decryption is only attempted for TEXT content with a message present; every other case
        // leaves msg null, and getShortMsg then falls back to the content type name.
        final Message msg = contentType.equals(ContentType.TEXT) && encodedMessage != null?
                getMessage(encodedMessage.toString(),conversationId): null;
        final String shortmsg = getShortMsg(contentType,msg);

        // Both subscription and observation use the io scheduler, so the notification is built and
        // posted off the main thread.
        ChatManager.getInstance().
                fetchConversation(
                        FeatureType.NOTIFICATION,
                        conversationId
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Observer<ConversationMeta>() {

                    // Assigned in onSubscribe, which runs before any onNext, so the isDisposed
                    // check below always has a value.
                    Disposable disposable;

                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(ConversationMeta conversationMeta) {
                        // Once the stream has ended with an error or completion, the disposable is
                        // disposed and later emissions are ignored.
                        if(!disposable.isDisposed()){

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("selectedConversation",conversationMeta);
                            Intent intent = new Intent(context,ChatActivity.class);
                            intent.putExtras(bundle);
                            intent.putExtra("source", "notification");
                            // A request code tied to the conversation plus FLAG_UPDATE_CURRENT
                            // keeps one PendingIntent per conversation, whose extras are replaced
                            // by the newest metadata.
                            PendingIntent pendingIntent = PendingIntent.getActivity(
                                    context, conversationId.hashCode(),  intent,  PendingIntent.FLAG_UPDATE_CURRENT);


                            // With a count of 3 the body reads "3 unread messages"; a count of 1
                            // or 0 shows the decrypted text or the content type name.
                            String body = UnReadCount > 1 ?
                                    String.format("%d unread messages",UnReadCount) : shortmsg;

                            Notification notification = getNotification(context,title, body, pendingIntent);
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            NotificationManager notificationManager =
                                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Reusing the conversation's hash as the id means a repeat
                            // notification updates the existing entry instead of adding another.
                            notificationManager.notify(conversationId.hashCode() , notification);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors from fetchConversation are dropped without posting anything.
                        disposable.dispose();
                    }

                    @Override
                    public void onComplete() {
                        disposable.dispose();
                    }
                });
    }

    /**
     * Returns the message text only when the type is TEXT and a decrypted message exists.
     * Otherwise it returns the enum constant's name, so a non-text message, or a text message that
     * failed to decrypt, shows its type name instead of content.
     */
    private String getShortMsg(ContentType contentType, Message msg){
        String returnStr = "";
        if(msg == null){
            returnStr = contentType.toString();
        }else {
            if(!contentType.equals(ContentType.TEXT)){
                returnStr = contentType.toString();
            }else {
                returnStr = msg.getContent().getText();
            }
        }
        return returnStr;
    }

    /**
     * Returns null instead of throwing when either string fails Assert.isValid, the JSON does not
     * map to an FBEncodedMessage, decryption reports any status other than SUCCESS, or any
     * exception occurs. A null result makes the notification fall back to the type name.
     */
    private Message getMessage(String message, String key){
        if(!Assert.isValid(message) || !Assert.isValid(key)){
            return null;
        }
        try{
            // FBEncoded
            FBEncodedMessage fbEncodedMessage = JSONAdapter.toObject(message,FBEncodedMessage.class);
            if(fbEncodedMessage == null){
                return null;
            }

            GACryptoResult<Message> gaCryptoResult = GAChatCryptoFactory.geMsgEncoderDecoder()
                    .decrypt(fbEncodedMessage,new ChatCryptoParameters(key));

            return gaCryptoResult.getStatus() != GACryptoResult.Status.SUCCESS ? null : gaCryptoResult.getData();

        }catch (Exception e){
            return  null;
        }
    }

    /**
     * On Android O and later it builds with the platform builder bound to the chat channel; on
     * earlier versions it uses the compat builder with a big-text style and maximum priority,
     * since those versions have no channel to carry importance.
     */
    private Notification getNotification(@NonNull final Context context, @NonNull final String title,
                                         @NonNull final String text, @NonNull final PendingIntent pendingIntent){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Apps targeting Android O or higher need to use a notification channel for displaying notifications
            createNotificationChannel(context,NOTIFICATION_CHANNEL_ID);
            return new Notification.Builder(context,NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.getactive_logo_yellow)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setWhen(System.currentTimeMillis())
                    .build();
        }

        // Before O, priority on the notification itself, not a channel, decides how prominently it
        // appears.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_android)
                .setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis());


        // On API 21 to 25 this replaces the icon_android small icon set above; below 21
        // icon_android stays.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.g2_loading_logo);
        }

        return builder.build();
    }

    /**
     * Called for every notification on O and later; registering an id that already exists does not
     * change its importance or other behaviours, so these settings only take effect the first
     * time.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(@NonNull final Context context,
                                                  @NonNull final String channelId) {
        // Only callable on API 26+, where the NotificationChannel class exists
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, importance);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Vibration is turned off while importance stays high, so chat alerts can still pop up
        // without vibrating.
        channel.enableVibration(false);
        channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        // Register the channel with the system; you can't change the importance
        // or other notification behaviors after this
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
    }
}
