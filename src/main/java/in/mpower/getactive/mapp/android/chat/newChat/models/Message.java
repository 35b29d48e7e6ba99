/*
 * Models a chat message as a Header holding addressing, timing, delivery and sync data, a Content
 * holding text or link parts, and an orderingValue used for sorting. MessageBuilder creates a
 * message with a masked recipient, a fresh UUID and a single CREATED delivery entry. A message is
 * checked with isValid(convId) and passed through postProcessMessage, which unmasks to and from
 * and only then derives orderingValue. The user's own messages are ordered by creation time and
 * all others by a time taken from the delivery map, and MessageComparator sorts on that value. The
 * ChatDataHandler singleton's map from conversation id to anonymous id is shared state read by
 * validation, unmasking and ordering.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatDataHandler;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.MessageDeliveryStatus;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Message implements Serializable{

    private Header header;

    private Content content;

    /**
     * Stays null until the three-argument constructor, setOrderingValue or postProcessMessage sets
     * it; MessageBuilder.build leaves it null.
     */
    private Long orderingValue = null;

    public Message() {
    }

    public Message(Header headerInfo, Content content, Long orderingValue) {
        this.header = headerInfo;
        this.content = content;
        this.orderingValue = orderingValue;
    }


    public void setContent(Content content) {
        this.content = content;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setOrderingValue(Long orderingValue) {
        this.orderingValue = orderingValue;
    }

    public Header getHeader() {
        return this.header;
    }

    public Content getContent() {
        return this.content;
    }

    public Long getOrderingValue() {
        return orderingValue;
    }

    /**
     * Valid only when both parts exist and pass their own checks; the header check needs convId
     * because sync status is judged against the conversation's anonymous id.
     */
    public boolean isValid(String convId) {
        if (header != null && header.isValid(convId) && content != null && content.isValid()) {
            return true;
        }

        return false;
    }

    /**
     * Compares from with the current user id, not the mask id, so it must run after unmasking; own
     * messages take createdAt and all others take getSentTime. Any exception from either branch,
     * such as a NullPointerException from a null header or from, is rethrown wrapped in a
     * RuntimeException.
     */
    private void populateOrderingValue(final boolean isAnonMode, final String convId) {
        try {
            this.orderingValue =
                    (this.getHeader().getFrom().equals(ChatUtil.getCurrentUserId())) ?
                            this.getHeader().getCreatedAt() : Long.valueOf(getSentTime(convId));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Finds the current user's entry in the delivery map, keyed by the conversation's anonymous id
     * when ChatDataHandler has one for convId and otherwise by the user's mask id. Returns 0 when
     * Assert.isNonEmpty rejects the map or that entry, and otherwise prefers DELIVERED over SENT
     * over createdAt. Example: an entry {DELIVERED: 1500, SENT: 1000} gives 1500, {SENT: 1000}
     * gives 1000, and {CREATED: 900} falls back to createdAt.
     */
    private long getSentTime(final String convId){
        Map<String, Map<String, Long>> deliveryStatusMap =  this.getHeader().getDeliveryStatusMap();
        String participantId ;
        ChatDataHandler chatDataHandler = ChatDataHandler.getInstance();
        if (chatDataHandler.getConvIdAnonymousIdMap().containsKey(convId)){
            participantId = chatDataHandler.getConvIdAnonymousIdMap().get(convId);
        }else { // For normal chat
            participantId = ChatUtil.getCurrentUserMaskId();
        }
        if (!Assert.isNonEmpty(deliveryStatusMap) || !Assert.isNonEmpty(deliveryStatusMap.get(participantId))){
            return 0L ;
        }

        // Keys are the toString() of MessageDeliveryStatus values, the same form MessageBuilder
        // writes for CREATED; a null value stored under a matched key throws NullPointerException
        // when unboxed to long.
        Map<String, Long> deliveryStatus = deliveryStatusMap.get(participantId);
        if(deliveryStatus.containsKey(MessageDeliveryStatus.DELIVERED.toString())) {
            return deliveryStatus.get(MessageDeliveryStatus.DELIVERED.toString());
        } else if(deliveryStatus.containsKey(MessageDeliveryStatus.SENT.toString())) {
            return deliveryStatus.get(MessageDeliveryStatus.SENT.toString());
        } else {
            return this.getHeader().getCreatedAt();
        }
    }

    private void unMaskToAndFromAddress(final String convId){
        this.header.unMaskToAndFromAddress(convId);
    }

    /**
     * Mutates the message in place. Unmasking must come first: it rewrites a from equal to the
     * conversation's anonymous id into the current user id, and populateOrderingValue relies on
     * that value to treat the message as the user's own.
     */
    public void postProcessMessage(final String convId, final boolean isNewDBMessage){

        unMaskToAndFromAddress(convId);

        populateOrderingValue(isNewDBMessage, convId);
    }

    /**
     * Sorts ascending by orderingValue. Both messages need a non-null value, or compareTo throws
     * NullPointerException, so postProcessMessage or setOrderingValue must run on each message
     * before sorting.
     */
    public static class MessageComparator implements Comparator<Message> {

        @Override
        public int compare(final Message msg1, final Message msg2) {
            return msg1.orderingValue.compareTo(msg2.orderingValue);
        }
    }

    public static class Header implements Serializable {
        private String messageId;
        private String to;
        private String from;
        private Long createdAt;
        private ContentType contentType;
        /**
         * Maps a participant id to that participant's status-name-to-timestamp entries, as read by
         * getSentTime and seeded by MessageBuilder.
         */
        private Map<String, Map<String, Long>> deliveryStatusMap;
        /**
         * MessageBuilder sets 1 for TEXT and LINK content and 0 for other types;
         * isInValidSyncStatus decides which values validate.
         */
        private Integer syncStatus;
        private boolean deleted = false;
        private int version;

        public void setContentType(ContentType contentType) {
            this.contentType = contentType;
        }

        public void setCreatedAt(Long createdAt) {
            this.createdAt = createdAt;
        }

        public void setDeleted(boolean deleted) {
            this.deleted = deleted;
        }

        public void setDeliveryStatusMap(Map<String, Map<String, Long>> deliveryStatusMap) {
            this.deliveryStatusMap = deliveryStatusMap;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setMessageId(String messageId) {
            this.messageId = messageId;
        }

        public void setSyncStatus(Integer syncStatus) {
            this.syncStatus = syncStatus;
        }

        public void setTo(String to) {
            this.to = to;
        }

        public void setVersion(int version) {
            this.version = version;
        }

        public Header() {
        }

        public Header(
                String messageId,
                String to,
                String from,
                Long createdAt,
                ContentType contentType,
                Map<String, Map<String,Long>> deliveryStatusMap,
                Integer syncStatus,
                boolean deleted,
                int version) {
            this.messageId = messageId;
            this.to = to;
            this.from = from;
            this.createdAt = createdAt;
            this.contentType = contentType;
            this.deliveryStatusMap = deliveryStatusMap;
            this.syncStatus = syncStatus;
            this.deleted = deleted;
            this.version = version;
        }

        public String getMessageId() {
            return this.messageId;
        }

        public String getTo() {
            return this.to;
        }

        public String getFrom() {
            return this.from;
        }

        public Long getCreatedAt() {
            return this.createdAt;
        }

        public ContentType getContentType() {
            return this.contentType;
        }

        public Map<String, Map<String, Long>> getDeliveryStatusMap() {
            return this.deliveryStatusMap;
        }

        public Integer getSyncStatus() {
            return syncStatus;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public int getVersion() {
            return version;
        }

        /**
         * The && chain short-circuits, so isInValidSyncStatus, which calls from.equals, is reached
         * only once from is known to be non-null.
         */
        private boolean isValid(String convId) {
            boolean validMsgId = messageId != null;
            boolean validFrom = from != null;
            boolean validCreatedAt = createdAt != null;
            boolean validContent = contentType != null;

            if (validMsgId && validFrom && validCreatedAt && validContent && !isInValidSyncStatus(convId)) {
                return true;
            }

            return false;
        }

        /**
         * A syncStatus of 2 is always accepted. A value of 0 or 1 is accepted only when this user
         * sent the message, under either the conversation's anonymous id or the mask id. Any other
         * value is rejected, as is a null syncStatus. from must be non-null here.
         */
        private boolean isInValidSyncStatus(final String convId) {
            if (this.syncStatus == null) {
                return true;
            } else if (this.syncStatus == 2) {
                return false;
            } else if (this.syncStatus == 1 || this.syncStatus == 0) {

                final ChatDataHandler chatDataHandler = ChatDataHandler.getInstance();
                Map<String, String> convIdAnonymousIdMap = chatDataHandler.getConvIdAnonymousIdMap();
                // If convId has an anonymous id but from differs from it, from still gets the
                // mask-id check below.
                if (convIdAnonymousIdMap.containsKey(convId) &&  this.from.equals(convIdAnonymousIdMap.get(convId))) {
                    return false;
                } else if (this.from.equals(ChatUtil.getCurrentUserMaskId())) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Rewrites to and from in place, each only when Assert.isValid accepts it. An id equal to
         * the conversation's anonymous id becomes the current user id, and any other id is passed
         * through ChatUtil.unMaskIt, so a message sent under the anonymous id ends with from equal
         * to getCurrentUserId().
         */
        private void unMaskToAndFromAddress(final String convId){
            ChatDataHandler chatDataHandler = ChatDataHandler.getInstance();

            Map<String, String> convIdAnonymousIdMap = chatDataHandler.getConvIdAnonymousIdMap();
            if(Assert.isValid(this.to)) {
                if (convIdAnonymousIdMap.containsKey(convId) && this.to.equals(convIdAnonymousIdMap.get(convId))) {
                    this.to = ChatUtil.getCurrentUserId();
                } else {
                    this.to = ChatUtil.unMaskIt(this.to);
                }
            }

            if(Assert.isValid(this.from)){
                if(convIdAnonymousIdMap.containsKey(convId) && this.from.equals(convIdAnonymousIdMap.get(convId))) {
                    this.from = ChatUtil.getCurrentUserId();
                } else {
                    this.from = ChatUtil.unMaskIt(this.from);
                }
            }
        }
    }

    public static class Content implements Serializable{
        private String text;
        private String preview;
        private String url;
        private String linkTitle;
        private String linkDesc;

        public void setLinkDesc(String linkDesc) {
            this.linkDesc = linkDesc;
        }

        public void setLinkTitle(String linkTitle) {
            this.linkTitle = linkTitle;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public Content() {
        }

        public Content(String text, String preview, String url, String linkTitle, String linkDesc) {
            this.text = text;
            this.preview = preview;
            this.url = url;
            this.linkTitle = linkTitle;
            this.linkDesc = linkDesc;
        }

        public String getText() {
            return this.text;
        }

        public String getPreview() {
            return this.preview;
        }

        public String getUrl() {
            return this.url;
        }

        public String getLinkTitle() {
            return this.linkTitle;
        }

        public String getLinkDesc() {
            return this.linkDesc;
        }

        /**
         * linkDesc alone does not make content valid; at least one of text, preview, url or
         * linkTitle must be non-null.
         */
        private boolean isValid() {
            return (this.text != null) || (this.preview != null) || (this.url != null) || (this.linkTitle != null);
        }
    }

    /**
     * Each build call makes a new header with its own UUID and timestamp, so building twice from
     * one builder gives two distinct messages.
     */
    public static class MessageBuilder {
        private String from;
        private String to;
        private ContentType contentType;
        private String text;
        private String url;
        private String linkTitle;
        private String linkDesc;
        private String preview;

        public MessageBuilder withFrom(final String from) {
            this.from = from;

            return this;
        }

        public MessageBuilder withTo(final String to) {
            this.to = to;

            return this;
        }

        public MessageBuilder withContentType(final ContentType contentType) {
            this.contentType = contentType;

            return this;
        }

        public MessageBuilder withText(final String text) {
            this.text = text;

            return this;
        }

        public MessageBuilder withUrl(final String url) {
            this.url = url;

            return this;
        }

        public MessageBuilder withLinkTitle(final String linkTitle) {
            this.linkTitle = linkTitle;

            return this;
        }

        public MessageBuilder withLinkDesc(final String linkDesc) {
            this.linkDesc = linkDesc;

            return this;
        }

        public MessageBuilder withPreview(final String preview) {
            this.preview = preview;

            return this;
        }

        /**
         * withContentType must be called before build, because constructHeader calls
         * contentType.equals and throws NullPointerException on null.
         */
        public Message build() {
            Message msg = new Message();

            msg.header = constructHeader();
            msg.content = constructContent();

            return msg;
        }

        private Header constructHeader() {
            Header header = new Header();

            header.messageId = UUID.randomUUID().toString();
            // withTo takes the id before masking; the header stores the result of ChatUtil.maskIt.
            header.to = ChatUtil.maskIt(to);
            // Without withFrom, the sender is the current user's mask id; with syncStatus 0 or 1
            // that sender also passes isInValidSyncStatus.
            header.from = (from != null) ? from : ChatUtil.getCurrentUserMaskId();
            header.createdAt = System.currentTimeMillis();
            header.contentType = contentType;
            header.syncStatus = (contentType.equals(ContentType.TEXT) || contentType.equals(ContentType.LINK)) ? 1 : 0;
            header.setDeliveryStatusMap(new HashMap<String, Map<String, Long>>());

            // Seeds the delivery map with one entry for the sender, with CREATED mapped to the
            // same createdAt; for example, createdAt 1700 gives {from: {CREATED: 1700}}.
            Map<String, Long> deliveryStatus = new HashMap<String, Long>();
            deliveryStatus.put(MessageDeliveryStatus.CREATED.toString(), header.createdAt);
            header.getDeliveryStatusMap().put(header.from, deliveryStatus);
            header.version = 1;

            return header;
        }

        private Content constructContent() {
            Content content = new Content();

            content.text = this.text;
            content.url = this.url;
            content.preview = this.preview;
            content.linkTitle = this.linkTitle;
            content.linkDesc = this.linkDesc;

            return content;
        }
    }
}
