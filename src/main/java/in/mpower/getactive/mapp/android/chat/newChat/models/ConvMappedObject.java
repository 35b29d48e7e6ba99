/*
 * Serializable holder for one conversation's mapping entry: its id, when it was added, a
 * string-keyed map of last messages, a string-keyed map of unread flags, and a pinned flag. Fields
 * are filled either all at once through the five-argument constructor, or one by one through the
 * setters after the no-arg constructor.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import java.io.Serializable;
import java.util.Map;

public class ConvMappedObject implements Serializable {

    public void setAddedAt(Long addedAt) {
        this.addedAt = addedAt;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setLastMessageMap(Map<String, Message> lastMessageMap) {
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
     * Same shape as the map in FBConvMappedObject, but holds Message values where that class holds
     * FBEncodedMessage values.
     */
    private Map<String, Message> lastMessageMap;
    private Map<String, Boolean> unReadMessageMap;
    /**
     * A boxed Boolean, so an unset pin state stays null rather than false; callers must null-check
     * it before unboxing.
     */
    private Boolean pinned;

    /**
     * Leaves every field null.
     */
    public ConvMappedObject() {

    }

    public ConvMappedObject(String conversationId, Long addedAt, Map<String, Message> lastMessageMap, Map<String, Boolean> unReadMessageMap, Boolean pinned) {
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

    public Map<String, Message> getLastMessageMap() {
        return lastMessageMap;
    }

    public Map<String, Boolean> getUnReadMessageMap() {
        return unReadMessageMap;
    }

    public Boolean getPinned() {
        return pinned;
    }
}
