/*
 * Pairs a conversation id and a message id with an FbNodeStatus.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import in.mpower.getactive.mapp.android.chat.newChat.enums.FbNodeStatus;

public class MessageIndexInfo {
    private String convId;
    private String messageId;
    private FbNodeStatus fbNodeStatus;

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public void setFbNodeStatus(FbNodeStatus fbNodeStatus) {
        this.fbNodeStatus = fbNodeStatus;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    public String getConvId() {
        return convId;
    }

    public String getMessageId() {
        return messageId;
    }

    public FbNodeStatus getFbNodeStatus() {
        return fbNodeStatus;
    }


    /**
     * This is the only constructor, so all three values are given at creation; the setters can
     * replace them afterwards, and any of them may be null.
     */
    public MessageIndexInfo(String convId, String messageId, FbNodeStatus fbNodeStatus) {
        this.convId = convId;
        this.messageId = messageId;
        this.fbNodeStatus = fbNodeStatus;
    }
}
