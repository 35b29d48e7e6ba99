/*
 * Holds the details of one media upload in a chat: the conversation and message ids, the URI as a
 * string, a FILE_TYPE and a group-image flag. It is Serializable and extends JSONAdapter. It is
 * filled either through the five-argument constructor or through the no-argument constructor and
 * the setters.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import in.mpower.getactive.mapp.android.common.data.fileupload.FILE_TYPE;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.Serializable;

public class MediaUploadInfo extends JSONAdapter implements Serializable {

    private String convId;
    private String msgId;
    /**
     * Boxed Boolean, so it can be null as well as true or false; unboxing getIsGroupImage() into a
     * boolean while it is null throws NullPointerException.
     */
    private Boolean isGroupImage;
    private String uriString;
    private FILE_TYPE fileType;

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public void setFileType(FILE_TYPE fileType) {
        this.fileType = fileType;
    }

    public void setIsGroupImage(Boolean isGroupImage) {
        this.isGroupImage = isGroupImage;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setUriString(String uriString) {
        this.uriString = uriString;
    }

    public MediaUploadInfo() {
    }

    public MediaUploadInfo(String convId, String msgId, Boolean isGroupImage, String uriString, FILE_TYPE fileType) {
        this.convId = convId;
        this.msgId = msgId;
        this.isGroupImage = isGroupImage;
        this.uriString = uriString;
        this.fileType = fileType;
    }

    public String getConvId() {
        return convId;
    }

    public String getMsgId() {
        return msgId;
    }

    public Boolean getIsGroupImage() {
        return isGroupImage;
    }

    public String getUriString() {
        return uriString;
    }

    public FILE_TYPE getFileType() {
        return fileType;
    }

    /**
     * Accepts every instance, including one whose fields are all null.
     */
    @Override
    public boolean isValid() {
        return true;
    }
}
