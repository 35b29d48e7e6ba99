package in.mpower.getactive.mapp.android.chat.newChat.firebase;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.constants.ChatConstants;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.ChatCryptoParameters;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GAChatCryptoFactory;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GACryptoResult;
import in.mpower.getactive.mapp.android.chat.newChat.crypto.GAObjectCrypto;
import in.mpower.getactive.mapp.android.chat.newChat.enums.FbNodeStatus;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ParticipantType;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConvMappedObject;
import in.mpower.getactive.mapp.android.chat.newChat.models.Conversation;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMapInfo;
import in.mpower.getactive.mapp.android.chat.newChat.models.Expert;
import in.mpower.getactive.mapp.android.chat.newChat.models.FBConvMappedObject;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Wraps the chat paths in Firebase Realtime Database; each read returns an Observable that
 * attaches its listener on subscribe.
 */
public class FirebaseConversationAPI {

    private DatabaseReference listenerRef;

    private ChildEventListener listener;

    private DatabaseReference valueListenerRef;

    private ValueEventListener valueEventListener;


    /**
     * Returns a new instance on every call, so destroyListeners only detaches listeners started on
     * that same instance.
     */
    public static FirebaseConversationAPI getInstance(){
        return new FirebaseConversationAPI();
    }

    private static DatabaseReference getfbDBRef(){
        return FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/").getReference();
    }

    /**
     * Writes the header first, then the current user's mapping entry; these are two separate
     * writes and are not applied atomically.
     */
    public void createNewConversation(Conversation.Header conv){
        DatabaseReference convRef = FirebaseDatabase
                .getInstance("https://chat-app.firebaseio.example/").getReference();
        convRef.child(String.format("/module/chat/conversation/%s/header", conv.getConversationId()))
               .setValue(conv);
        addConversationToOwnConvMapPath(conv);
    }

    private void addConversationToOwnConvMapPath(Conversation.Header conv){
        String userMappedPath = String.format("/module/chat/user_conversation_mapping/%s/%s",
                ChatUtil.getCurrentUserMaskId(),
                conv.getConversationId());
        Map<String,Object> childUpdates = new HashMap<>();
        // A multi-path update writes only these two leaves and keeps siblings such as
        // unReadMessageMap; setValue on the parent would replace them.
        childUpdates.put(userMappedPath+"/conversationId", conv.getConversationId());
        childUpdates.put(userMappedPath+"/addedAt", conv.getCreatedAt());

        updateFBNode(childUpdates);
    }

    private void updateFBNode(Map<String,Object> childUpdates){
        getfbDBRef().updateChildren(childUpdates);
    }

    public void updateConversationOnGroupImageUploadComplete(String convId, String imageUrl){
        getfbDBRef().child(
                String.format("/module/chat/conversation/%s/header/groupInfo/image", convId))
                .setValue(imageUrl);
    }

    public void addOrRemoveParticipants(String convId, String participantId, Boolean addOrRemove){
        // Passing true writes null, which deletes the participant entry. Passing false writes
        // "USER".
        String participantType = addOrRemove?null:ParticipantType.USER.toString();
        getfbDBRef().child(
                String.format("/module/chat/conversation/%s/header/participants/%s", convId, participantId))
                .setValue(participantType);

    }

    /**
     * Single read that emits one list only when the user has mappings, then completes. Entries
     * that fail validation are skipped, so the list can be empty.
     */
    public Observable<List<ConvMappedObject>> fetchConversationList(String userId){
        return Observable.create(e -> {
            DatabaseReference convListRef = FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/")
                .getReference().child("/module/chat/user_conversation_mapping/").child(userId);

            convListRef.keepSynced(ChatConstants.syncStatus);

            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.hasChildren()){
                        Iterator<DataSnapshot> dataSnapshotIterator = dataSnapshot.getChildren().iterator();
                        List<ConvMappedObject> convMappedObjects = new ArrayList<>();
                        while (dataSnapshotIterator.hasNext()) {
                            ConvMappedObject mpConv = validateConvMappedObject(dataSnapshotIterator.next());
                            if (mpConv != null) {
                                convMappedObjects.add(mpConv);
                            }
                        }
                        e.onNext(convMappedObjects);
                    }
                    e.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    e.onError(databaseError.toException());
                }

            };
            convListRef.addListenerForSingleValueEvent(valueEventListener);
        });
    }

    /**
     * Returns null when the snapshot is absent or has no conversationId. Exceptions are logged,
     * not thrown.
     */
    final ConvMappedObject validateConvMappedObject(DataSnapshot dataSnapshot) {
        ConvMappedObject mpConv = null;
        try {
            FBConvMappedObject fbConvMappedObject = dataSnapshot.getValue(FBConvMappedObject.class);
            if(fbConvMappedObject == null || fbConvMappedObject.getConversationId() == null)
                return null;
            mpConv = new ConvMappedObject();
            mpConv.setConversationId(fbConvMappedObject.getConversationId());
            mpConv.setAddedAt(fbConvMappedObject.getAddedAt());
            mpConv.setPinned(fbConvMappedObject.getPinned());
            if (fbConvMappedObject.getUnReadMessageMap() !=null) {
                // Copied into a new HashMap so the model does not share the deserialised map.
                mpConv.setUnReadMessageMap(new HashMap<>());
                mpConv.getUnReadMessageMap().putAll(fbConvMappedObject.getUnReadMessageMap());
            }

            if(fbConvMappedObject.getLastMessageMap() != null){
                mpConv.setLastMessageMap(new HashMap<>());
                GAObjectCrypto encoderDecoder = GAChatCryptoFactory.geMsgEncoderDecoder();
               for(Map.Entry entry: fbConvMappedObject.getLastMessageMap().entrySet()) {
                   // The conversation id is the crypto parameter. Entries that fail to decrypt are
                   // logged and dropped, so this map can be smaller than the stored one.
                   GACryptoResult result = encoderDecoder.decrypt(entry.getValue(), new ChatCryptoParameters(mpConv.getConversationId()));
                   if (result.getStatus() != GACryptoResult.Status.SUCCESS) {
                       GALogger.error("CHAT_CRPYTO", "Failed to decode message");
                   }else{
                       ((Map) mpConv.getLastMessageMap()).put(entry.getKey(), result.getData());
                   }
               }
            }
        } catch (Exception e) {
            GALogger.e("NEW_CHAT", "validateConvMappedObject(): Error " + e.getMessage());
        }
        return mpConv;
    }

    /**
     * Emits at most one object and then completes. This path is always kept synced, whatever
     * ChatConstants.syncStatus is.
     */
    public Observable<ConvMappedObject> fetchSingleConversationMappedObject(String userId, String convId){
        return Observable.create(e -> {
            DatabaseReference convListRef = FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/")
                    .getReference().child(String.format("/module/chat/user_conversation_mapping/%s/%s", userId, convId));

            convListRef.keepSynced(true);

            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    ConvMappedObject mpConv = validateConvMappedObject(dataSnapshot);
                    // Send the ConvMappedObject through the observer.
                    if (mpConv != null) {
                       e.onNext(mpConv);
                    }
                    e.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    e.onError(databaseError.toException());
                }

            };
            convListRef.addListenerForSingleValueEvent(valueEventListener);
        });
    }

    /**
     * Long-lived child listener that never completes; detach it with destroyListeners. Each
     * subscription overwrites listenerRef and listener, so only the latest one can be removed.
     */
    public Observable<ConversationMapInfo> listenConversationMappingPath(String userId){
        return Observable.create(e -> {
            // Captured at subscribe time. On attach, Firebase replays existing children as
            // onChildAdded, and comparing addedAt with this time filters out that replay.
            Long currentTimeStamp = System.currentTimeMillis();
            listenerRef = FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/")
                    .getReference().child(String.format("/module/chat/user_conversation_mapping/"))
                    .child(userId);
            listenerRef.keepSynced(ChatConstants.syncStatus);

            listener = listenerRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    handleConversationMapChange(dataSnapshot, e, FbNodeStatus.ADDED, currentTimeStamp);
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                    handleConversationMapChange(dataSnapshot, e, FbNodeStatus.UPDATED, currentTimeStamp);
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    handleConversationMapChange(dataSnapshot, e, FbNodeStatus.REMOVED, currentTimeStamp);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        });
    }

    /**
     * Emits conversationId on every change, including the initial value delivered on attach. The
     * snapshot content is not read.
     */
    public Observable<String> listenToAConversationMappingPath(String userId, final String conversationId) {
        return Observable.create(e -> {
            valueListenerRef = FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/")
                    .getReference().child(String.format("/module/chat/user_conversation_mapping/"))
                    .child(userId)
                    .child(conversationId);

            valueListenerRef.keepSynced(ChatConstants.syncStatus);

            valueEventListener = valueListenerRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                        e.onNext(conversationId);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        });
    }

    final void handleConversationMapChange(DataSnapshot conversationMapDataSnapShot,
                                                  ObservableEmitter<ConversationMapInfo> e,
                                                  FbNodeStatus status,
                                                  Long subscriptionTime) {
        // Updates and removals pass whatever their addedAt. With a subscription at 1000, an ADDED
        // mapping with addedAt 900 is dropped but an UPDATED one is emitted.
        ConvMappedObject mapObject = validateConvMappedObject(conversationMapDataSnapShot);
        if (mapObject == null)
            return;

        // Added mapping objects created before the listener was attached are ignored.
        if (status.equals(FbNodeStatus.ADDED) && (mapObject.getAddedAt() < subscriptionTime))
            return;

        ConversationMapInfo info = new ConversationMapInfo();
        info.setConvMappedObject(mapObject);
        info.setStatus(status);
        e.onNext(info);
    }

    /**
     * Single read that emits the header only if the node exists and deserialises, then completes.
     */
    public Observable<Conversation.Header> fetchConvHeader(String convId){
        return Observable.create(e -> {
            DatabaseReference convHeaderRef = FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/")
                    .getReference().child(String.format("/module/chat/conversation/%s/header", convId));

            convHeaderRef.keepSynced(ChatConstants.syncStatus);

            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Conversation.Header convHeader = validateHeader(dataSnapshot);
                   if(convHeader != null){
                       e.onNext(dataSnapshot.getValue(Conversation.Header.class));
                   }
                   e.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    String message = "fetchConvHeader: error " + databaseError.getMessage();
                    GALogger.e("NEW_CHAT",message);
                }

            };
            convHeaderRef.addListenerForSingleValueEvent(valueEventListener);
        });
    }

    /**
     * This method will return the conversation header only when the header exists
     * else returns a null.
     */
    final Conversation.Header validateHeader(DataSnapshot dataSnapshot){
        Conversation.Header header = null;
        try {
            if(dataSnapshot.exists()) {
                header = dataSnapshot.getValue(Conversation.Header.class);
            }
        } catch (Exception e) {
            GALogger.e("NEW_CHAT", "validateHeader(): Error " + e.getMessage());
        }
        return header;
    }

    /**
     * EXPERT and ADMIN both deserialise as Expert; only USER uses Participant.
     */
    final Participant validateParticipant(DataSnapshot dataSnapshot, ParticipantType type) {
        Participant participant = null;
        try {
            if(type.equals(ParticipantType.USER)) {
                participant = dataSnapshot.getValue(Participant.class);
            } else {
                participant = dataSnapshot.getValue(Expert.class);
            }
        } catch (Exception e) {
            GALogger.e("NEW_CHAT", "validateParticipant(): Error " + e.getMessage());
        }
        return participant;
    }

    public Observable<Participant> fetchParticipant(String participantId, ParticipantType type){
        return Observable.create(e -> {
            // The participant type picks both the path and the class that validateParticipant
            // deserialises into.
            String path = type.equals(ParticipantType.USER) ?
                    "/module/user_info/%s":"/module/chat/expert_info/%s";
            DatabaseReference participantRef = FirebaseDatabase.getInstance("https://chat-app.firebaseio.example/")
                    .getReference().child(String.format(path, participantId));

            participantRef.keepSynced(ChatConstants.syncStatus);

            ValueEventListener valueEventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Participant participant = validateParticipant(dataSnapshot, type);
                    if(participant != null)
                        e.onNext(participant);
                    e.onComplete();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    String message = "fetchParticipant(): error " + databaseError.getMessage();
                    GALogger.e("NEW_CHAT",message);
                }

            };
            participantRef.addListenerForSingleValueEvent(valueEventListener);
        });
    }

    /**
     * Writing null deletes the unReadMessageMap child and clears every unread entry for this
     * conversation.
     */
    public void updateUnreadMessageMap(String userId, String conversationId) {
        getfbDBRef().child(String.format("/module/chat/user_conversation_mapping/%s/%s", userId, conversationId))
                .child("unReadMessageMap").setValue(null);
    }

    public void addExpertToFirebase(Expert expert) {
        // Stored under the masked id, so fetchParticipant for this expert needs the masked id as
        // well.
        getfbDBRef().child(String.format("/module/chat/expert_info/%s", ChatUtil.maskIt(expert.getParticipantId())))
                .setValue(expert);
    }

    /**
     * Removes only the most recent child listener and value listener of this instance. Calling it
     * before any subscription does nothing.
     */
    public void destroyListeners(){
        if(listener != null && listenerRef != null)
            listenerRef.removeEventListener(listener);
        if(valueListenerRef != null && valueEventListener != null)
            valueListenerRef.removeEventListener(valueEventListener);

    }

    /**
     * Maps the anonymous id to the user id under shadow; resolveAnonymousId reads it back.
     */
    public void addAnonymousId(String anonymousId, String userId){
        getfbDBRef().child(String.format("/module/chat/shadow/%s", anonymousId))
                .setValue(userId);
    }

    /**
     * Emits the stored value as a string when present, then completes. A missing entry completes
     * with no emission.
     */
    public Observable<String> resolveAnonymousId(String anonymousId){
        return Observable.create(e -> {
            getfbDBRef().child(String.format("/module/chat/shadow/%s", anonymousId))
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if(dataSnapshot.exists()){
                                e.onNext(dataSnapshot.getValue().toString());
                            }
                            e.onComplete();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
        });
    }
}
