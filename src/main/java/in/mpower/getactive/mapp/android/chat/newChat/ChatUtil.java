/*
 * Static chat helpers centred on the current user's identity: a cached Participant and its
 * Base64-masked id, from which conversation ids, masking and unmasking, and the other side of a
 * conversation are derived. Delivery status is worked out from each message's per-recipient map,
 * and a message without a valid recipient is treated as a group message. The rest formats elapsed
 * time, compares timestamps in the device calendar and checks links. The cached user and mask are
 * filled lazily and reset by clearChatData, after which the next getter rebuilds them from
 * AuthManager and ProfileDataManager.
 */
package in.mpower.getactive.mapp.android.chat.newChat;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.util.Base64;

import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.ChatDataHandler;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatType;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ExpertCategory;
import in.mpower.getactive.mapp.android.chat.newChat.enums.MessageDeliveryStatus;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ParticipantType;
import in.mpower.getactive.mapp.android.chat.newChat.models.ConversationMeta;
import in.mpower.getactive.mapp.android.chat.newChat.models.Expert;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.models.Participant;
import in.mpower.getactive.mapp.android.common.auth.AuthManager;
import in.mpower.getactive.mapp.android.common.profile.ProfileDataManager;
import in.mpower.getactive.mapp.android.common.profile.UserProfile;
import in.mpower.getactive.mapp.android.common.urlPreview.URLParser;
import in.mpower.getactive.mapp.android.common.utils.Assert;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ChatUtil {
    /**
     * currentUserMaskId : masked id of the current user
     * currentUser : current logined in user as chat participant
     */
    private static String currentUserMaskId = getCurrentUserMaskId();
    /**
     * Fields initialise in order: the mask is computed first, while currentUser is still null, so
     * it comes from AuthManager's logged-in id. currentUser is then built from the profile, or
     * stays null if no profile or login exists yet.
     */
    private static Participant currentUser = getCurrentUser();

    public static String getConversationId(String id1, String id2) {
        // Sorting the pair makes the id the same from either side: ("b","a") and ("a","b") both
        // give "a_b".
        if (id1.compareTo(id2) < 0) { //if id1 is lexicographically smaller
            return String.format("%s_%s", id1, id2);
        } else {
            return String.format("%s_%s", id2, id1);
        }
    }

    /**
     * return id of the current user. If ChatUtil::currentUser is null, returns AuthManager::currentUser
     *
     * @return String currentUserId
     */
    public static String getCurrentUserId() {
        return currentUser != null ? currentUser.getParticipantId() : AuthManager.getInstance().getCurrentLoggedInUser();
    }

    public static String maskIt(String id) {
        if (!Assert.isValid(id))
            return null;
        // Masking is plain Base64 of the platform-default bytes without line breaks, so unMaskIt
        // can reverse it; an invalid id gives null.
        return Base64.encodeToString(id.getBytes(), Base64.NO_WRAP); // no line-breaks
    }

    public static String unMaskIt(String maskedId) {
        if (!Assert.isValid(maskedId))
            return null;
        // The current user's mask and every anonymous id held by ChatDataHandler map back to the
        // current user's real id, not to their decoded text.
        if (maskedId.equals(currentUserMaskId) || ChatDataHandler.getInstance().getAnonymousIdsSet().contains(maskedId))
            return getCurrentUserId();
        else
            return new String(Base64.decode(maskedId.getBytes(), Base64.NO_WRAP));

    }

    /**
     * return current user as chat participant
     * @return
     */
    public static Participant getCurrentUser() {
        if (currentUser != null) //can't use Assert.isValid for this as we want full object to be NOT NULL
            return currentUser;
        UserProfile userProfile = ProfileDataManager.getInstance().getData(null);
        if (userProfile == null)
            return null;
        String currentUserId = AuthManager.getInstance().getCurrentLoggedInUser();
        // A missing login or missing personal details leaves currentUser unset, so a later call
        // tries again.
        if (currentUserId == null || userProfile == null || userProfile.getPersonalDetails() == null)
            return null;
        // The cached participant starts out online; updateCurrUserOLStatus flips it later.
        currentUser = new Participant();
        currentUser.setName(userProfile.getPersonalDetails().getName());
        currentUser.setParticipantId(currentUserId);
        currentUser.setParticipantType(ParticipantType.USER);
        currentUser.setImage(userProfile.getPicURL());
        currentUser.setOnline(true);
        return currentUser;
    }

    public static void updateCurrUserOLStatus(boolean ifOnline) {
        // Before the user is built there is nothing to update, so the call is dropped.
        if (currentUser == null)
            return;
        currentUser.setOnline(ifOnline);
    }

    public static String getCurrentUserMaskId() {
        // Recomputed only while empty, so after clearChatData it follows the current login again.
        if (!Assert.isValid(currentUserMaskId))
            currentUserMaskId = maskIt(getCurrentUserId());
        return currentUserMaskId;
    }

    public static String getConvIdForPTE(String partcipantType, String convId) {
        // With convId c and type T the result is maskIt(c) + "_" + getConversationId(userMask,
        // maskIt("EXPERT_T")): the masked conversation id, then the sorted pair of the user's mask
        // and the masked expert tag.
        String convIdOld = getConversationId(getCurrentUserMaskId(), maskIt(String.format("EXPERT_%s", partcipantType)));
        return String.format("%s_%s", maskIt(convId), convIdOld); // new conversation id
    }

    public static String getConvIdForATE(String participantType, String conversationIdStartingString, String conversationIdEndingString) {
        // Same shape as getConvIdForPTE, except that the user side is the given ending string,
        // used as is and not masked again.
        String convIdOld = getConversationId(conversationIdEndingString, maskIt(String.format("EXPERT_%s", participantType)));
        return String.format("%s_%s", maskIt(conversationIdStartingString), convIdOld);
    }

    public static String getConversationImageUrl(@NonNull ConversationMeta conversationMeta) {
        // Group chats take image and name from the group info; one-to-one chats use the other
        // participant, or an empty string when none is found.
        if (isAGroupChat(conversationMeta))
            return conversationMeta.getHeader().getGroupInfo().getImage();
        Participant otherParticipant = getOtherParticipant(conversationMeta);
        return otherParticipant != null ? otherParticipant.getImage() : "";
    }

    public static String getConversationName(@NonNull ConversationMeta conversationMeta) {
        if (isAGroupChat(conversationMeta))
            return conversationMeta.getHeader().getGroupInfo().getName();
        Participant otherParticipant = getOtherParticipant(conversationMeta);
        return otherParticipant != null ? otherParticipant.getName() : ""; // else other participant name and image if its a p2p conversation
    }

    private static boolean isAGroupChat(@NonNull ConversationMeta conversationMeta) {
        return ChatType.GROUP.equals(conversationMeta.getHeader().getType());
    }

    /**
     * return participants details except current user
     *
     * @param conversationMeta
     * @return
     */
    public static Participant getOtherParticipant(@NonNull ConversationMeta conversationMeta) {
        // The header's otherUserId, when set, picks the participant directly; otherwise the first
        // key other than the current user's id is taken, which in a two-person map is the other
        // side. Returns null when the map is null or no other entry is found.
        Map<String, Participant> map = conversationMeta.getHeader().getParticipantsMap();
        String userId = conversationMeta.getHeader().getOtherUserId();
        Participant currParticipant = null;
        if (map == null)
            return null;
        if (userId != null) {
            currParticipant = map.get(userId);
        } else {
            Set<String> keys = new HashSet<>(map.keySet());
            keys.remove(getCurrentUserId());
            Iterator<String> keysIter = keys.iterator();
            if (keysIter != null && keysIter.hasNext()) {
                currParticipant = map.get(keysIter.next());
            }
        }
        if (currParticipant != null)
            userId = currParticipant.getParticipantId();
        return currParticipant;
    }

    //return other participant id; none in a group chat, whose messages go to every member
    public static String getOtherParticipantId(@NonNull ConversationMeta conversationMeta) {
        if (isAGroupChat(conversationMeta))
            return null;
        String userId = conversationMeta.getHeader().getOtherUserId();
        if (userId != null)
            return userId;
        else {
            Participant otherParticipant = getOtherParticipant(conversationMeta);
            return otherParticipant == null ? null : otherParticipant.getParticipantId();
        }
    }

    //return category for an expert conversation
    public static ExpertCategory getExpertCategory(@NonNull ConversationMeta conversationMeta) {
        // Expects the other participant to be present and to be an Expert instance.
        Expert expert = (Expert) getOtherParticipant(conversationMeta);
        return expert.getExpertCategory();
    }

    private static String getExpertName(ExpertCategory expertCategory) {
        // Any category without its own case gets the generic label.
        switch (expertCategory) {
            case COUNSELLOR:
                return "Counseller";
            case FITNESS_COACH:
                return "Fitness Coach";
            case NUTRITIONIST:
                return "Nutritionist";
            default:
                return "Expert";
        }
    }
    /**
     *
     * @param units seconds
     * @return the lastmessageTimeDuration
     * example : 1 sec ago, 10 secs ago, 2 hrs ago etc
     */
    @SuppressLint("DefaultLocale")
    public static String getLastMessageDuration(long units) {
        String time;
        // The absolute value is taken, so a timestamp ahead of the clock also reads as "ago".
        // Units are truncated, with 30-day months and 360-day years: 90 gives "1 min ago", 7200
        // gives "2 hrs ago", and 0 gives "0 sec ago".
        units = Math.abs(units);
        if (units < 60) {

            String timeunit = "sec";
            if (units > 1) {
                timeunit += "s";
            }

            time = String.format("%d %s ago", units, timeunit);

        } else if (units < 3600) {

            units = units / 60;

            String timeunit = "min";
            if (units > 1) {
                timeunit += "s";
            }

            time = String.format("%d %s ago", units, timeunit);

        } else if (units < 86400) {

            units = units / 3600;

            String timeunit = "hr";
            if (units > 1) {
                timeunit += "s";
            }

            time = String.format("%d %s ago", units, timeunit);

        } else if (units < 2592000) {

            units = units / 86400;

            String timeunit = "day";
            if (units > 1) {
                timeunit += "s";
            }

            time = String.format("%d %s ago", units, timeunit);

        } else if (units < 31104000) {

            units = units / 2592000;

            String timeunit = "month";
            if (units > 1) {
                timeunit += "s";
            }

            time = String.format("%d %s ago", units, timeunit);

        } else {

            // Anything from 31104000 seconds, which is 360 days, is counted in years of that
            // length.
            units = units / 31104000;

            String timeunit = "year";
            if (units > 1) {
                timeunit += "s";
            }

            time = String.format("%d %s ago", units, timeunit);
        }

        return time;
    }

    /**
     * returns appropriate status of message for p2p and group chat
     *
     * @param message
     * @return
     */
    public static MessageDeliveryStatus getMessageDeliveryStatus(Message message) {
        // A header without a valid recipient is judged across all members as a group message.
        if (!Assert.isValid(message.getHeader().getTo())) {
            return groupMessageStatus(message);
        }
        MessageDeliveryStatus status = MessageDeliveryStatus.CREATED;

        // For one recipient the strongest recorded state wins, READ over DELIVERED over SENT; with
        // no map, or no entry for that user, it stays CREATED.
        if (Assert.isNonEmpty(message.getHeader().getDeliveryStatusMap())) {
            Map<String, Long> deliveryMap = message.getHeader().getDeliveryStatusMap().get(getOtherUser(message));
            if (deliveryMap != null) {
                if (deliveryMap.containsKey("READ")) {
                    status = MessageDeliveryStatus.READ;
                } else if (deliveryMap.containsKey("DELIVERED")) {
                    status = MessageDeliveryStatus.DELIVERED;
                } else if (deliveryMap.containsKey("SENT")) {
                    status = MessageDeliveryStatus.SENT;
                }
            }
        }

        return status;
    }

    private static String getOtherUser(Message message) {
        String otherUserId;
        // Takes the first key in the map's iteration order that isn't the current user's. The
        // masked recipient is used only when there is none.
        Set<String> keys = new HashSet<>(message.getHeader().getDeliveryStatusMap().keySet());
        keys.remove(getCurrentUserMaskId());
        // Anonymous ids are dropped too, since they also stand for the current user.
        keys.removeAll(ChatDataHandler.getInstance().getAnonymousIdsSet());
        Iterator<String> iterator = keys.iterator();
        if (iterator.hasNext()) {
            otherUserId = iterator.next();
        } else {
            otherUserId = maskIt(message.getHeader().getTo());
        }
        return otherUserId;
    }

    private static MessageDeliveryStatus groupMessageStatus(Message message) {
        Map<String, Map<String, Long>> deliveryStatus = message.getHeader().getDeliveryStatusMap();
        int totalParticipants = deliveryStatus.size() - 1;//exclude creator

        Set<String> users = new HashSet<>(deliveryStatus.keySet());
        users.remove(getCurrentUserMaskId()); //remove self
        // States are tried from READ down to SENT, and each is returned only when the number of
        // members having it equals the target. Example: self plus three members, all with
        // DELIVERED and two with READ, gives a target of 3; READ falls short, so DELIVERED is
        // returned.
        if (totalParticipants == getTotalStatusCount(deliveryStatus, users, MessageDeliveryStatus.READ))
            return MessageDeliveryStatus.READ;
        if (totalParticipants == getTotalStatusCount(deliveryStatus, users, MessageDeliveryStatus.DELIVERED))
            return MessageDeliveryStatus.DELIVERED;
        if (totalParticipants == getTotalStatusCount(deliveryStatus, users, MessageDeliveryStatus.SENT))
            return MessageDeliveryStatus.SENT;
        return MessageDeliveryStatus.CREATED;
    }

    /**
     * count the number of participant who has read/delivered/sent the message according to "status" param
     *
     * @param deliveryStatus
     * @param users
     * @param status
     * @return
     */
    private static int getTotalStatusCount(Map<String, Map<String, Long>> deliveryStatus, Set<String> users, MessageDeliveryStatus status) {
        // Counting stops at the first user lacking the status, so the result equals the set size
        // only when every user in it has the key.
        int countRead = 0;
        for (String user : users) {
            Map<String, Long> deliveryMap = deliveryStatus.get(user);
            if (deliveryMap.containsKey(status.toString())) {
                countRead++;
            } else {
                return countRead;
            }
        }
        return countRead;
    }

    public static void clearChatData() {
        // Resets both caches; the next getCurrentUserMaskId or getCurrentUser rebuilds them for
        // whoever is logged in then.
        currentUserMaskId = null;
        currentUser = null;
    }

    public static boolean isSameMinute(@NonNull Long timeStampOne, @NonNull Long timeStampTwo) {
        // Calendar.getInstance uses the device's default time zone, so the comparison follows
        // local wall-clock time.
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(timeStampOne);
        cal2.setTimeInMillis(timeStampTwo);
        // Year, day, hour and minute are compared, so 10:05 and 11:05 are different minutes.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
                && cal1.get(Calendar.HOUR_OF_DAY) == cal2.get(Calendar.HOUR_OF_DAY)
                && cal1.get(Calendar.MINUTE) == cal2.get(Calendar.MINUTE);
    }

    public static boolean isSameDay(@NonNull Long timeStampOne, @NonNull Long timeStampTwo) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTimeInMillis(timeStampOne);
        cal2.setTimeInMillis(timeStampTwo);
        // Year and day-of-year are compared, so the same date in different years is a different
        // day.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameUser(@NonNull String user1, @NonNull String user2) {
        return user1.equals(user2);
    }

    public static String getLastSeenDuration(@NonNull ConversationMeta conversationMeta) {
        // Chains the other participant's last-seen time, its age in seconds and the "ago" text;
        // for example, last seen 7200 seconds ago gives "2 hrs ago". The conversation must have
        // another participant.
        long currentTimeStamp = ChatUtil.getLastSeenTimeStamp(ChatUtil.getOtherParticipant(conversationMeta));
        long difference = ChatUtil.getTimeDifferenceInSecondsWithRespectToCurrentSystemTime(currentTimeStamp);
        return ChatUtil.getLastMessageDuration(difference);
    }

    private static long getLastSeenTimeStamp(@NonNull Participant participant) {
        return participant.getLastSeenTimestamp();
    }

    public static long getTimeDifferenceInSecondsWithRespectToCurrentSystemTime(@NonNull long timeStamp) {
        // Milliseconds become whole seconds, truncated; a future timestamp gives a negative value,
        // which getLastMessageDuration turns positive.
        return (System.currentTimeMillis() - timeStamp) / 1000L;
    }

    public static boolean isValidLink(String link) {
        // A link counts as valid when URLParser produces a non-empty formatted URL from it.
        return Assert.isNonEmpty(URLParser.getFormattedUrl(link));
    }

    public static Participant getAdminUser() {
        // A new admin Participant is built on each call rather than cached.
        return new Participant("admin@chat.example", "System", null, ParticipantType.ADMIN);
    }

}
