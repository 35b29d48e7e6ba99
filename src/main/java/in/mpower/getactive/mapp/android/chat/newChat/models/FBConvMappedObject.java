package in.mpower.getactive.mapp.android.chat.newChat.models;

import java.util.Map;

/**
 * Same fields as ConvMappedObject, but last messages are held as FBEncodedMessage and the class is
 * not Serializable. Fields are filled through the five-argument constructor or through the setters
 * after the no-arg one.
 */
public class FBConvMappedObject {

    public void setAddedAt(Long addedAt) {
        this.addedAt = addedAt;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setLastMessageMap(Map<String, FBEncodedMessage> lastMessageMap) {
        this.lastMessageMap = lastMessageMap;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public void setUnReadMessageMap(Map<String, Boolean> unReadMessageMap) {
        this.unReadMessageMap = unReadMessageMap;
    }

    private String conversationId;
    private Long addedAt;
    /**
     * Each value keeps its content as an untyped Object alongside a CryptoHeader, rather than as a
     * Message.
     */
    private Map<String, FBEncodedMessage> lastMessageMap;
    /**
     * Keyed by string, like the last-message map.
     */
    private Map<String, Boolean> unReadMessageMap;
    /**
     * A boxed Boolean, so an absent value stays null and must be null-checked before unboxing.
     */
    private Boolean pinned;

    /**
     * Leaves every field null.
     */
    public FBConvMappedObject(){

    }

    public FBConvMappedObject(String conversationId, Long addedAt, Map<String, FBEncodedMessage> lastMessageMap, Map<String, Boolean> unReadMessageMap, Boolean pinned) {
        this.conversationId = conversationId;
        this.addedAt = addedAt;
        this.lastMessageMap = lastMessageMap;
        this.unReadMessageMap = unReadMessageMap;
        this.pinned = pinned;
    }

    public String getConversationId() {
        return conversationId;
    }

    public Long getAddedAt() {
        return addedAt;
    }

    public Map<String, FBEncodedMessage> getLastMessageMap() {
        return lastMessageMap;
    }

    public Map<String, Boolean> getUnReadMessageMap() {
        return unReadMessageMap;
    }

    public Boolean getPinned() {
        return pinned;
    }
}
