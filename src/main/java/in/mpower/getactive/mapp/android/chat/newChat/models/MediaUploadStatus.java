/*
 * Carries one update about a media upload: a STATUS value, a percentage, the message and
 * conversation ids, a URL and whether the task uploads a group image. There is only the implicit
 * no-argument constructor, so every field starts unset and is filled through setters. The nested
 * TaskUploadInfoType tags the update.
 */
package in.mpower.getactive.mapp.android.chat.newChat.models;

import in.mpower.getactive.mapp.android.common.data.fileupload.STATUS;

public class MediaUploadStatus {
    private STATUS status;
    /**
     * Boxed, so it stays null until setPercentUpload is called; unboxing it while unset throws
     * NullPointerException.
     */
    private Integer percentUpload;
    private TaskUploadInfoType taskUploadInfoType;
    private String messageId;
    private String convId;
    private String url;
    /**
     * Primitive, so it reads false unless setGroupImageUploadTask(true) is called.
     */
    private boolean isGroupImageUploadTask;

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public void setGroupImageUploadTask(boolean groupImageUploadTask) {
        isGroupImageUploadTask = groupImageUploadTask;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setPercentUpload(Integer percentUpload) {
        this.percentUpload = percentUpload;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public void setTaskUploadInfoType(TaskUploadInfoType taskUploadInfoType) {
        this.taskUploadInfoType = taskUploadInfoType;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public STATUS getStatus() {
        return status;
    }

    public Integer getPercentUpload() {
        return percentUpload;
    }

    public TaskUploadInfoType getTaskUploadInfoType() {
        return taskUploadInfoType;
    }

    public String getConvId() {
        return convId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGroupImageUploadTask() {
        return isGroupImageUploadTask;
    }

    /**
     * Its two values match by name the status and percentUpload fields; nothing in this class
     * keeps the tag consistent with which of those fields was set.
     */
    public enum TaskUploadInfoType{
        STATUS,
        PERCENTAGE;
    }

}
