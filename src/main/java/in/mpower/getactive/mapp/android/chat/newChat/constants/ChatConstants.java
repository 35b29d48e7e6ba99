/*
 * Holds shared constants for the chat module: endpoint roots, a storage directory and file name,
 * paging size, schema and message versions, payload key names, log tags and String.format
 * templates for database paths. Absolute templates start at the module root and nest by
 * concatenation. Templates that begin with a bare placeholder are relative and take their base
 * path as the first argument.
 */
package in.mpower.getactive.mapp.android.chat.newChat.constants;

public class ChatConstants {
    public static final String BASE_URL = "https://www.chatservice.example/api/chat/";
    public static final String LOCAL_DIRECTORY_NAME = "Getactive";
    public static final String DS_FILENAME = "in.mpower.getactive.mapp.android.chat.ds";

    public static final String FIREBASE_CHAT_URL = "https://chatdb.example/";
    public static final String FIREBASE_DEBUG_DB_URL = "https://chatdb.example/";

    /**
     * BASE_URL already ends with a slash, so the segment is appended without a separator.
     */
    public static final String URL_GET_EXPERT_CATEGORIES = BASE_URL+"expert/category";

    public static final Boolean syncStatus = true;
    public static final Integer NO_OF_MESSAGES_TO_FETCH = 50;

    /**
     * Private building blocks: every absolute path below starts from this module root, so changing
     * it relocates them all.
     */
    private static final String FB_MODULE_PATH = "/module";
    private static final String FB_CHAT_PATH = FB_MODULE_PATH + "/chat";
    public static final String FB_CONVERSATION_PATH = FB_CHAT_PATH + "/conversation";
    /**
     * Takes two arguments in order; format(FB_MESSAGE_PATH, "c1", "m1") yields
     * /module/chat/conversation/c1/messages/m1.
     */
    public static final String FB_MESSAGE_PATH = FB_CONVERSATION_PATH + "/%s/messages/%s";
    public static final String FB_MESSAGE_LIST_PATH = FB_CONVERSATION_PATH + "/%s/messages";
    public static final String CONVERSATION_PATH = FB_CHAT_PATH + "/conversation/%s";
    /**
     * Relative template with no leading root: the first argument supplies the prefix that the rest
     * hangs from.
     */
    public static final String MSG_CONTENT_PATH = "%s/messages/%s/content";
    public static final String DELETED_FIELD_PATH = "%s/messages/%s/header/deleted";
    public static final String CONVERSATION_HEADER_PATH = FB_CHAT_PATH + "/conversation/%s/header";
    public static final String PARTICIPANTS_HEADER_PATH = CONVERSATION_HEADER_PATH + "/participants/%s";
    /**
     * Needs four arguments; the last two select a nested entry inside deliveryStatusMap.
     */
    public static final String DELIVERY_STATUS_MAP_PATH = "%s/messages/%s/header/deliveryStatusMap/%s/%s";
    public static final String SYNC_STATUS_PATH = "%s/messages/%s/header/syncStatus";
    public static final String SHADOW_PATH = FB_CHAT_PATH + "/shadow/%s";
    public static final String CHAT_USER_INFO = FB_MODULE_PATH + "/user_info/%s";
    public static final String CHAT_EXPERT_INFO = FB_MODULE_PATH + "/chat/expert_info/%s";
    public static final String GROUP_IMAGE_PATH = CONVERSATION_HEADER_PATH + "/groupInfo/image";
    public static final String MEDIA_URL_PATH = "%s/messages/%s/content/url";

    public static final String FB_INDEXES_PATH = FB_CONVERSATION_PATH + "/%s/indexes";
    /**
     * Ends with a slash, unlike the other templates, so a caller can append a child segment
     * directly.
     */
    public static final String CONVERSATION_MAPPING_LIST_PATH = FB_CHAT_PATH + "/user_conversation_mapping/";
    public static final String CONVERSATION_MAPPING_PATH = FB_CHAT_PATH + "/user_conversation_mapping/%s/%s";
    /**
     * Three arguments: the two mapping segments, then the key under lastMessageMap.
     */
    public static final String LAST_MSG_PATH = CONVERSATION_MAPPING_PATH + "/lastMessageMap/%s";

    public static final String CONV_ID = "conversationId";
    public static final String FROM_USER = "fromUser";
    public static final String TO_USER = "toUser";
    public static final String MSG_TEXT = "messageText";
    public static final String URL = "url";
    public static final String LINK_TITLE = "linkTitle";
    public static final String LINK_DESC = "linkDesc";
    public static final String PREVIEW = "preview";
    public static final String CONTENT_TYPE = "contentType";
    public static final String NEW_CONVO_DEBUG = "NEW_CONVO_DEBUG";
    /**
     * A format template itself, taking one argument that follows the fixed tag.
     */
    public static final String CHAT_LOG = "NEW_CHAT:%s";
    public static final int CHAT_MESSAGE_VERSATION = 1;
    public static final int SCHEMA_VERSION = 4;
}
