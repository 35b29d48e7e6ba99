/*
 * Summarises a conversation for a list view: its header, last message, unread count, an ordering
 * value and a removed flag. The ordering value comes from the last message or, failing that, the
 * header's creation time. ConversationComparator sorts by this value, largest first, and breaks
 * ties by conversation name.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import android.os.Parcel;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;

import java.io.Serializable;
import java.util.Comparator;

public class ConversationMeta implements Serializable {

    private boolean removed = false;

    private Conversation.Header header;

    private Message lastMessage;

    private Integer numOfUnreadMessage;

    public void setHeader(Conversation.Header header) {
        this.header = header;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setNumOfUnreadMessage(Integer numOfUnreadMessage) {
        this.numOfUnreadMessage = numOfUnreadMessage;
    }

    public void setOrderingValue(Long orderingValue) {
        this.orderingValue = orderingValue;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    private Long orderingValue;

    public ConversationMeta() {
    }

    public ConversationMeta(Conversation.Header header, Message lastMessage, Integer numOfUnreadMessage, Long orderingValue, boolean removed) {
        this.header = header;
        this.lastMessage = lastMessage;
        this.numOfUnreadMessage = numOfUnreadMessage;
        this.orderingValue = orderingValue;
        this.removed = removed;
    }

    // Each nullable value is preceded by a presence byte (0 means null)
    protected ConversationMeta(Parcel in) {
        // Reads the unread count, then the ordering value, then the removed flag, and the writer
        // must use that same order. Header and lastMessage are not read and stay null.
        if (in.readByte() == 0) {
            numOfUnreadMessage = null;
        } else {
            numOfUnreadMessage = in.readInt();
        }
        if (in.readByte() == 0) {
            orderingValue = null;
        } else {
            orderingValue = in.readLong();
        }
        // One byte; any nonzero value means removed.
        removed = in.readByte() != 0;
    }

    public boolean isRemoved() {
        return removed;
    }

    public Conversation.Header getHeader() {
        return header;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public Integer getNumOfUnreadMessage() {
        return numOfUnreadMessage;
    }

    public Long getOrderingValue() {
        return orderingValue;
    }

    /**
     * Derives orderingValue at once, unlike the five-argument constructor, which takes it as
     * given.
     */
    public ConversationMeta(Conversation.Header header, Message lastMessage, Integer numOfUnreadMessage) {
        this.header = header;
        this.lastMessage = lastMessage;
        this.numOfUnreadMessage = numOfUnreadMessage;
        populateOrderingValue();
    }

    /**
     * Example: a last message with ordering value 500 gives 500; no last message but a header
     * created at 100 gives 100; neither gives 0. The setters do not re-run this, so call it again
     * after changing the header or last message.
     */
    public void populateOrderingValue() {
        orderingValue = lastMessage != null ? lastMessage.getOrderingValue() : (header != null ? header.getCreatedAt() : 0l);
    }

    public static class ConversationComparator implements Comparator<ConversationMeta> {
        @Override
        public int compare(ConversationMeta meta1, ConversationMeta meta2) {
            // Compares meta2 to meta1, so larger ordering values sort first; for example 200 comes
            // before 100. Both values must be non-null.
            int ret = meta2.getOrderingValue().compareTo(meta1.getOrderingValue());
            if (ret == 0) {
                // Equal ordering values fall back to ascending conversation name.
                ret = ChatUtil.getConversationName(meta1).compareTo(ChatUtil.getConversationName(meta2));
            }
            return ret;
        }
    }
}
