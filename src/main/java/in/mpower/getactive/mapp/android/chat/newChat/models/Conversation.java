/*
 * Models a chat conversation as a header plus string-keyed maps of messages and indexes, and
 * builds headers for new conversations. ConversationBuilder gathers the chat type, participants,
 * owner, reference, expert category and anonymous id. Its build() then creates a Conversation with
 * only the header filled, masking participant ids through ChatUtil and deriving the conversation
 * id from the chat type. The two Dummy builders return a standalone Header for a buddy or expert
 * chat, with createdAt 0 and convAvailable false, and fill participantsMap with participant
 * objects keyed by unmasked id. Header fields marked @Exclude are left out of Firebase's database
 * mapping and live only in memory.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import com.google.firebase.database.Exclude;

import in.mpower.getactive.mapp.android.chat.newChat.ChatUtil;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ConversationStatus;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertCategory;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ParticipantType;
import in.mpower.getactive.mapp.android.common.enums.FeatureType;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Conversation implements Serializable {
    private Header header;
    /**
     * Stays null after ConversationBuilder.build(), which sets only the header.
     */
    private Map<String, Message> messages;
    /**
     * Also null after ConversationBuilder.build().
     */
    private Map<String, Long> indexes;

    public void setHeader(Header header) {
        this.header = header;
    }

    public void setIndexes(Map<String, Long> indexes) {
        this.indexes = indexes;
    }

    public void setMessages(Map<String, Message> messages) {
        this.messages = messages;
    }

    public Conversation() {

    }

    public Conversation(Header header, Map<String, Message> messages, Map<String, Long> indexes) {
        this.header = header;
        this.messages = messages;
        this.indexes = indexes;
    }

    public Header getHeader() {
        return header;
    }

    public Map<String, Message> getMessages() {
        return messages;
    }

    public Map<String, Long> getIndexes() {
        return indexes;
    }

    /**
     * chatType must be set before build(), because isExpertChat and generateConversationId both
     * dereference it.
     */
    public static class ConversationBuilder {
        private ChatType chatType;
        /**
         * Ids are kept unmasked here and masked only when the header is built; the same id added
         * twice appears twice in this list but yields one key in the header map.
         */
        private List<String> participants = new ArrayList<>();
        private GroupInfo groupInfo;
        private FeatureType owner;
        private String reference;
        private ExpertCategory expertCategory;
        private String anonymousId;

        public ConversationBuilder withAnonymousId(String anonymousId) {
            this.anonymousId = anonymousId;
            return this;
        }

        public ConversationBuilder withChatType(ChatType chatType) {
            this.chatType = chatType;
            return this;
        }

        public ConversationBuilder withParticipant(String participantId) {
            this.participants.add(participantId);
            return this;
        }

        /**
         * participantIds must be non-null; its entries are appended in iteration order after any
         * added earlier.
         */
        public ConversationBuilder withParticipants(List<String> participantIds) {
            for (String participantId : participantIds) {
                this.participants.add(participantId);
            }
            return this;
        }

        /**
         * Replaces any group info set earlier, so the last withGroupInfo call wins.
         */
        public ConversationBuilder withGroupInfo(String name, String image, String description) {
            this.groupInfo = new GroupInfo(name, image, description);
            return this;
        }

        public ConversationBuilder withGroupInfo(GroupInfo groupInfo) {
            this.groupInfo = groupInfo;
            return this;
        }

        public ConversationBuilder withOwner(FeatureType owner) {
            this.owner = owner;
            return this;
        }

        public ConversationBuilder withReference(String reference) {
            this.reference = reference;
            return this;
        }

        public ConversationBuilder withExpertCategory(ExpertCategory expertCategory) {
            this.expertCategory = expertCategory;
            return this;
        }

        /**
         * Messages and indexes stay null; createdAt on the header is taken from the clock at this
         * call, not when the builder was made.
         */
        public Conversation build() {
            Conversation conversation = new Conversation();
            conversation.header = constructHeader();
            return conversation;
        }

        /**
         * Steps run in this order: each listed participant is added masked as USER. For PTE and
         * ATE, a synthetic expert id is then added masked as EXPERT. For ATE, the current user's
         * mask id is then swapped for the anonymous id. Example: PTE, participant a, category X
         * gives keys maskIt(a) as USER and maskIt("EXPERT_CATEGORY_X") as EXPERT, with status
         * INIT.
         */
        private Header constructHeader() {
            Header conversationHeader = new Header();
            conversationHeader.type = chatType;
            conversationHeader.owner = owner;
            conversationHeader.reference = reference;
            // Expert chats (PTE, ATE) start as INIT; every other type starts as OPEN.
            conversationHeader.status = isExpertChat() ? ConversationStatus.INIT : ConversationStatus.OPEN;
            // Builder headers carry no other-user id; only the Dummy builders set one.
            conversationHeader.setOtherUserId(null);
            conversationHeader.createdAt = System.currentTimeMillis();
            conversationHeader.groupInfo = groupInfo;
            conversationHeader.participants = new HashMap<>();
            for (String participantId : participants) {
                conversationHeader.participants.put(ChatUtil.maskIt(participantId), ParticipantType.USER);
            }
            if (isExpertChat()) {
                conversationHeader.expertCategory = expertCategory;
                // expertCategory must be set for PTE and ATE, because generateConversationId calls
                // toString on it.
                conversationHeader.participants.put(ChatUtil.maskIt(generateExpertId(expertCategory)), ParticipantType.EXPERT);
            }
            // In an ATE chat the current user's masked key is replaced by the anonymous id, which
            // is stored as given rather than masked.
            if (conversationHeader.type.equals(ChatType.ATE)) {
                // Removing an absent key does nothing, so this step is harmless when the current
                // user was never added as a participant.
                conversationHeader.participants.remove(ChatUtil.getCurrentUserMaskId());
                conversationHeader.participants.put(anonymousId, ParticipantType.USER);
            }
            // Computed last, from builder fields only, so the participant changes above do not
            // affect it.
            conversationHeader.conversationId = generateConversationId();
            // Starts empty; this builder never fills it.
            conversationHeader.participantsMap = new HashMap<>();
            return conversationHeader;
        }

        private String generateExpertId(ExpertCategory expertCategory) {
            // Example: category X gives "EXPERT_CATEGORY_X", using the enum's toString.
            return String.format("EXPERT_CATEGORY_%s", expertCategory);
        }

        private boolean isExpertChat() {
            // Throws NullPointerException if withChatType was never called.
            return chatType.equals(ChatType.PTE) || chatType.equals(ChatType.ATE);
        }

        private String generateConversationId() {
            switch (chatType) {
                case ATE:
                    // ATE passes the anonymous id as well as category and type; PTE passes only
                    // category and type.
                    return ChatUtil.getConvIdForATE(expertCategory.toString(), chatType.toString(), anonymousId);
                case PTE:
                    return ChatUtil.getConvIdForPTE(expertCategory.toString(), chatType.toString());
                case GROUP:
                    // With a non-null owner and a reference that passes Assert.isValid, the id is
                    // maskIt of "owner_reference". For example, owner CHAT and reference r1 give
                    // maskIt("CHAT_r1"). Otherwise the id is a random UUID.
                    return owner != null && Assert.isValid(reference) ? getGroupConversationId(owner, reference) : getUniqueId();
                default:
                    // Every other type needs at least two participants. Only the first two are
                    // used, masked; with fewer, participants.get throws IndexOutOfBoundsException.
                    return ChatUtil.getConversationId(ChatUtil.maskIt(participants.get(0)), ChatUtil.maskIt(participants.get(1)));
            }
        }

        private String getGroupConversationId(FeatureType featureType, String reference) {
            return ChatUtil.maskIt(String.format("%s_%s", featureType.toString(), reference));
        }

        private String getUniqueId() {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * Builds a one-to-one (PTP) chat header between the current user and a buddy, without creating
     * a Conversation.
     */
    public static class DummyBuddyChatHeaderBuilder {
        private String buddyId;
        private String buddyName;
        private String buddyImage;

        public DummyBuddyChatHeaderBuilder withBuddyId(String buddyId) {
            this.buddyId = buddyId;
            return this;
        }

        public DummyBuddyChatHeaderBuilder withBuddyName(String buddyName) {
            this.buddyName = buddyName;
            return this;
        }

        public DummyBuddyChatHeaderBuilder withBuddyImage(String buddyImage) {
            this.buddyImage = buddyImage;
            return this;
        }

        public Header build() {
            return constructHeader();
        }

        /**
         * participants is keyed by masked ids, while participantsMap is keyed by raw ids. It holds
         * a new Participant for the buddy and ChatUtil.getCurrentUser() for the current user.
         */
        private Header constructHeader() {
            Header conversationHeader = new Header();
            String currentUserMaskId = ChatUtil.getCurrentUserMaskId();
            String buddyMaskId = ChatUtil.maskIt(buddyId);
            // Uses the same ChatUtil.getConversationId call as ConversationBuilder's default
            // branch, fed with both masked ids.
            conversationHeader.setConversationId(ChatUtil.getConversationId(currentUserMaskId, buddyMaskId));
            conversationHeader.setParticipants(new HashMap<>());
            conversationHeader.getParticipants().put(currentUserMaskId, ParticipantType.USER);
            conversationHeader.getParticipants().put(buddyMaskId, ParticipantType.USER);
            conversationHeader.setParticipantsMap(new HashMap<>());
            conversationHeader.getParticipantsMap().put(buddyId, new Participant(buddyId, buddyName, buddyImage, ParticipantType.USER));
            conversationHeader.getParticipantsMap().put(ChatUtil.getCurrentUserId(), ChatUtil.getCurrentUser());
            conversationHeader.setType(ChatType.PTP);
            conversationHeader.setOwner(FeatureType.CHAT);
            // createdAt 0 and convAvailable false set this header apart from the class default of
            // true.
            conversationHeader.setCreatedAt(0l);
            conversationHeader.setConvAvailable(false);
            // Holds the unmasked buddy id.
            conversationHeader.setOtherUserId(buddyId);
            return conversationHeader;
        }
    }

    /**
     * expertCategory, chatType and expert must all be set before build(), since constructHeader
     * dereferences each one.
     */
    public static class DummyExpertChatHeaderBuilder {
        private ExpertCategory expertCategory;
        private ChatType chatType;
        private Expert expert;

        public DummyExpertChatHeaderBuilder withExpertCategory(ExpertCategory expertCategory) {
            this.expertCategory = expertCategory;
            return this;
        }

        public DummyExpertChatHeaderBuilder withChatType(ChatType chatType) {
            this.chatType = chatType;
            return this;
        }

        public DummyExpertChatHeaderBuilder withExpert(Expert expert) {
            this.expert = expert;
            return this;
        }

        public Header build() {
            return constructHeader();
        }

        private Header constructHeader() {
            Header conversationHeader = new Header();
            // Always uses getConvIdForPTE, passing whatever chat type was set as a string.
            conversationHeader.setConversationId(ChatUtil.getConvIdForPTE(expertCategory.toString(), chatType.toString()));
            conversationHeader.setParticipants(new HashMap<>());
            conversationHeader.getParticipants().put(ChatUtil.getCurrentUserMaskId(), ParticipantType.USER);
            // The expert is keyed masked here but unmasked in participantsMap below.
            conversationHeader.getParticipants().put(ChatUtil.maskIt(expert.getParticipantId()), ParticipantType.EXPERT);
            conversationHeader.setParticipantsMap(new HashMap<>());
            // Stores the Expert object itself as the participant entry.
            conversationHeader.getParticipantsMap().put(expert.getParticipantId(), expert);
            conversationHeader.getParticipantsMap().put(ChatUtil.getCurrentUserId(), ChatUtil.getCurrentUser());
            conversationHeader.setType(chatType);
            conversationHeader.setOwner(FeatureType.CHAT);
            conversationHeader.setCreatedAt(0l);
            conversationHeader.setConvAvailable(false);
            conversationHeader.setOtherUserId(expert.getParticipantId());
            conversationHeader.setExpertCategory(expertCategory);
            return conversationHeader;
        }
    }

    public static class Header implements Serializable {

        public void setConvAvailable(boolean convAvailable) {
            isConvAvailable = convAvailable;
        }

        public void setConversationId(String conversationId) {
            this.conversationId = conversationId;
        }

        public void setCreatedAt(Long createdAt) {
            this.createdAt = createdAt;
        }

        public void setExpertCategory(ExpertCategory expertCategory) {
            this.expertCategory = expertCategory;
        }

        public void setGroupInfo(GroupInfo groupInfo) {
            this.groupInfo = groupInfo;
        }

        public void setOtherUserId(String otherUserId) {
            this.otherUserId = otherUserId;
        }

        public void setOwner(FeatureType owner) {
            this.owner = owner;
        }

        public void setParticipants(Map<String, ParticipantType> participants) {
            this.participants = participants;
        }

        public void setParticipantsMap(Map<String, Participant> participantsMap) {
            this.participantsMap = participantsMap;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }

        public void setStatus(ConversationStatus status) {
            this.status = status;
        }

        public void setType(ChatType type) {
            this.type = type;
        }

        private String conversationId;
        private Long createdAt;
        private ChatType type;
        private Map<String, ParticipantType> participants;
        /**
         * Excluded from Firebase mapping. It holds Participant objects keyed by unmasked id and is
         * filled only by the Dummy builders.
         */
        @Exclude
        private Map<String, Participant> participantsMap;
        @Exclude
        private String otherUserId;
        private FeatureType owner;
        private String reference;
        private GroupInfo groupInfo;
        private ExpertCategory expertCategory;
        private ConversationStatus status;
        @Exclude
        private boolean isConvAvailable = true;

        public Header() {

        }

        public String getConversationId() {
            return conversationId;
        }

        public Long getCreatedAt() {
            return createdAt;
        }

        public ChatType getType() {
            return type;
        }

        public Map<String, ParticipantType> getParticipants() {
            return participants;
        }

        public Map<String, Participant> getParticipantsMap() {
            return participantsMap;
        }

        public String getOtherUserId() {
            return otherUserId;
        }

        public FeatureType getOwner() {
            return owner;
        }

        public String getReference() {
            return reference;
        }

        public GroupInfo getGroupInfo() {
            return groupInfo;
        }

        /**
         * Copies participants into a new HashMap and shares every other reference, such as
         * groupInfo. participantsMap, otherUserId and isConvAvailable are not copied, so the copy
         * has null for the first two and true for the last. original.participants must be
         * non-null.
         */
        public Header(Header original) {
            conversationId = original.conversationId;
            createdAt = original.createdAt;
            type = original.type;
            participants = new HashMap<>();
            copyParticipants(original);
            owner = original.owner;
            reference = original.reference;
            groupInfo = original.groupInfo;
            expertCategory = original.expertCategory;
            status = original.status;
        }

        public boolean isConvAvailable() {
            return isConvAvailable;
        }

        public ExpertCategory getExpertCategory() {
            return expertCategory;
        }

        public ConversationStatus getStatus() {
            return status;
        }

        /**
         * Returns the first USER key in an ATE header, and null for other types or empty
         * participants. HashMap iteration order is unspecified, so if several USER keys exist the
         * result may be any of them. Throws if type is null.
         */
        public String getAnonymousId() {
            if (!type.equals(ChatType.ATE)) return null;
            if (participants == null || participants.size() == 0) return null;
            for (String participant : participants.keySet() ) {
                if(participants.get(participant).equals(ParticipantType.USER)){
                    return participant;
                }
            }
            return null;
        }

        private void copyParticipants(Header original) {
            // Reads keys from the original and values through its getter; both see the same map.
            for (String participantId : original.participants.keySet()) {
                participants.put(participantId, original.getParticipants().get(participantId));
            }
        }
    }
}
