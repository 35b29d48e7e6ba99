/*
 * Hands chat media to the shared FileUploader and turns its callbacks into MediaUploadStatus
 * events for OutgoingMessageHandler; it also builds small base64 previews of images, videos and
 * links. A caller builds a MediaUploadInfo with constructMediaUploadInfo and passes it to
 * uploadFile. uploadFile records the local file, prepares it and queues an upload request. The
 * request carries the MediaUploadInfo as JSON, so that when the upload ends onStatusChangeCallback
 * can recover the conversation and message ids. Progress events pass through
 * uploadProgressCallback and carry only a percentage.
 */
package in.mpower.getactive.mapp.android.chat.newChat.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import in.mpower.getactive.mapp.android.chat.newChat.chatEngine.OutgoingMessageHandler;
import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.MediaUploadInfo;
import in.mpower.getactive.mapp.android.chat.newChat.models.MediaUploadStatus;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.common.data.PersistableCallback;
import in.mpower.getactive.mapp.android.common.data.fileupload.CallbackContext;
import in.mpower.getactive.mapp.android.common.data.fileupload.FILE_TYPE;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadRequest;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadResult;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploader;
import in.mpower.getactive.mapp.android.common.data.fileupload.STATUS;
import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.utils.multimedia.ImageUtils;
import in.mpower.getactive.mapp.android.common.utils.multimedia.VideoCompressor;

import java.io.File;
import java.io.IOException;

public class ChatFileUploadTask {

    private static final String LOG = "ChatFileUploadTask";

    private static final String MODULE_NAME = "chat";

    private static final String CHAT_PERSISTABLE_CALLBACK_ID = "chat";

    /**
     * Image previews use 64 by 64; links use the 128 by 128 size below.
     */
    public static final int THUMBNAIL_WIDTH = 64;
    public static final int THUMBNAIL_HEIGHT = 64;
    public static final int LINK_THUMBNAIL_WIDTH = 128;
    public static final int LINK_THUMBNAIL_HEIGHT = 128;

    /**
     * Returns a new object on each call; every method here is static, so the instance holds no
     * state.
     */
    public static ChatFileUploadTask getInstance() {
        return new ChatFileUploadTask();
    }

    /**
     * The content type's name goes to FILE_TYPE.valueOf, so it must match a FILE_TYPE constant
     * exactly or IllegalArgumentException is thrown. The group image flag is always false here, so
     * uploadFile will record the file in the chat Realm.
     */
    public static MediaUploadInfo constructMediaUploadInfo(String convId, Message message) {
        MediaUploadInfo mediaUploadInfo = new MediaUploadInfo();
        mediaUploadInfo.setConvId(convId);
        mediaUploadInfo.setMsgId(message.getHeader().getMessageId());
        mediaUploadInfo.setFileType(FILE_TYPE.valueOf(message.getHeader().getContentType().toString()));
        mediaUploadInfo.setIsGroupImage(false);
        mediaUploadInfo.setUriString(message.getContent().getUrl());
        return mediaUploadInfo;
    }

    /**
     * Returns null for an invalid URI string, for any type other than image, video or link, and
     * when reading the image throws IOException. Videos take their own thumbnail path and ignore
     * the computed size; an image gets 64x64 and a link 128x128.
     */
    public static String getMediaPreview(String uriString, ContentType contentType, Activity context) {
        try {
            if (Assert.isValid(uriString) && (contentType.equals(ContentType.IMAGE) || contentType.equals(ContentType.VIDEO) || contentType.equals(ContentType.LINK))) {
                Uri imageURI = Uri.parse(uriString);
                int thumbnailWidth = contentType.equals(ContentType.IMAGE) ? THUMBNAIL_WIDTH : LINK_THUMBNAIL_WIDTH;
                int thumbnailHeight = contentType.equals(ContentType.IMAGE) ? THUMBNAIL_HEIGHT : LINK_THUMBNAIL_HEIGHT;
                return contentType.equals(ContentType.VIDEO) ? fetchVideoPreview(imageURI, context) : ImageUtils.fetchImagePreview(imageURI, context, thumbnailWidth, thumbnailHeight);
            }
            return null;
        } catch (IOException e) {
            GALogger.i(LOG, "FileUploadTask: error: " + e.getMessage());
            return null;
        }
    }

    private static String fetchVideoPreview(Uri imageURI, Activity context) {
        // MINI_KIND asks the platform for a small frame read from the file path; when no thumbnail
        // can be made the preview is null.
        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(CommonUtil.getPath(context, imageURI), MediaStore.Images.Thumbnails.MINI_KIND);
        return thumb != null ? ImageUtils.bitmapToBase64Encoded(thumb) : null;
    }

    /**
     * The order of steps matters. The local URI is first saved as a completed file record. An
     * image is then compressed and its orientation fixed in place before its name, MIME type and
     * file are read. Only a video gets compression settings. An IOException or
     * DataAdapterException from these steps goes to the caller before anything is queued.
     */
    public static void uploadFile(MediaUploadInfo mediaUploadInfo, Activity context) throws DataAdapterException, IOException {
        GALogger.i(LOG, "FileUri: " + mediaUploadInfo.getUriString());
        ChatFileUploadTask.saveMessageMediaContentInfoToRealm(mediaUploadInfo);
        final Uri fileURI = Uri.parse(mediaUploadInfo.getUriString());
        if (mediaUploadInfo.getFileType().equals(FILE_TYPE.IMAGE))
            ImageUtils.compressAndfixImageOrientation(fileURI, context);
        final String fileName = CommonUtil.getFileName(context, fileURI);
        final String mimeType = CommonUtil.getMimeType(context, fileURI);
        final File file = CommonUtil.getFileFromURI(context, fileURI, fileName);
        final VideoCompressor.Settings settings = mediaUploadInfo.getFileType().equals(FILE_TYPE.VIDEO) ? new VideoCompressor.Settings(file, fileName) : null;
        ChatFileUploadTask.addToFileUploadTask(mediaUploadInfo, fileName, mimeType, settings);
    }

    private static void addToFileUploadTask(MediaUploadInfo mediaUploadInfo, String fileName, String mimeType, VideoCompressor.Settings settings) throws DataAdapterException {
        final String refId = mediaUploadInfo.getMsgId();
        // onStatusChangeCallback reads the conversation and message ids only from this JSON client
        // context.
        final String contextString = mediaUploadInfo.toJSON();
        String fileUriString = mediaUploadInfo.getUriString();
        GALogger.i(LOG, "refId: " + refId + ", contextString: " + contextString);
        final FileUploadRequest.Builder builder = FileUploadRequest.newBuilder(fileUriString, fileName, mediaUploadInfo.getFileType());
        // The message id becomes the upload's ref, and settings is null for anything but video.
        builder.context(mediaUploadInfo).contentType(mimeType).source(MODULE_NAME).ref(refId).persistableCallback(new PersistableCallback(ChatFileUploadTask.class, CHAT_PERSISTABLE_CALLBACK_ID)).clientContext(contextString).statusCallback(new FileUploader.StatusCallback() {
            @Override
            public void onStatusChange(CallbackContext token, String status, STATUS prevStatus, STATUS currStatus, FileUploadResult result) {
                GALogger.i(LOG, "onStatusChangeCallback(): " + token.getClientContext().toString() + ", currStatus: " + currStatus + ", " + result.getData());
                ChatFileUploadTask.onStatusChangeCallback(token, status, prevStatus, currStatus, result);

            }
        }).progressCallback(new FileUploader.ProgressCallback() {
            @Override
            public void on(CallbackContext callbackContext, String uploadSource, int bytesUploaded, int totalBytes) {
                GALogger.i(LOG, "uploadProgressCallback()");
                ChatFileUploadTask.uploadProgressCallback(bytesUploaded, totalBytes);
            }
        }).enableVideoCompression(settings);
        FileUploader.getInstance().addTask(builder.build());
    }

    @PersistableCallback.Callback(id = CHAT_PERSISTABLE_CALLBACK_ID)
    private static void onStatusChangeCallback(CallbackContext token, String uploadSource, STATUS prevStatus, STATUS currStatus, FileUploadResult result) {
        // Only the two end states are forwarded; every other status change is dropped. The URL is
        // set only on completion, from the result's data, so an ERROR event carries the ids
        // without a URL. If the JSON fails to parse, the error is logged and no event is sent.
        if (currStatus == STATUS.UPLOAD_COMPLETD || currStatus == STATUS.ERROR) {
            try {
                MediaUploadInfo mediaUploadInfo = JSONAdapter.toObject(token.getClientContext().toString(), MediaUploadInfo.class);
                MediaUploadStatus mediaUploadStatus = new MediaUploadStatus();

                mediaUploadStatus.setTaskUploadInfoType(MediaUploadStatus.TaskUploadInfoType.STATUS);
                mediaUploadStatus.setStatus(currStatus);
                mediaUploadStatus.setConvId(mediaUploadInfo.getConvId());
                mediaUploadStatus.setMessageId(mediaUploadInfo.getMsgId());
                mediaUploadStatus.setGroupImageUploadTask(mediaUploadInfo.getIsGroupImage());

                if (currStatus == STATUS.UPLOAD_COMPLETD) {
                    mediaUploadStatus.setUrl(result.getData().toString());
                }

                OutgoingMessageHandler.mediaUploadAction(mediaUploadStatus);

            } catch (DataAdapterException e) {
                GALogger.i(LOG, "FileUploadTask:onStatusChangeCallback(), error: " + e.getMessage());
            }
        }
    }

    private static void uploadProgressCallback(int bytesUploaded, int totalBytes) {
        // Widening to long before multiplying keeps large sizes from overflowing int: 30,000,000
        // times 100 exceeds the int range, while 512 of 2,048 bytes gives 51,200 / 2,048 = 25.
        // totalBytes must not be zero.
        int currentProgress = (int) ((long) bytesUploaded * 100 / totalBytes);
        MediaUploadStatus mediaUploadStatus = new MediaUploadStatus();
        mediaUploadStatus.setTaskUploadInfoType(MediaUploadStatus.TaskUploadInfoType.PERCENTAGE);
        mediaUploadStatus.setPercentUpload(currentProgress);
        OutgoingMessageHandler.mediaUploadAction(mediaUploadStatus);
    }

    /**
     * Group image uploads are not recorded. For other uploads the local URI is stored as a
     * completed file, so FileDownloadTask does not fetch the sender's own media again.
     */
    private static void saveMessageMediaContentInfoToRealm(MediaUploadInfo mediaUploadInfo) {
        if (!mediaUploadInfo.getIsGroupImage()) {
            FileDownloadTask.saveUploadedFileInfoToRealm(mediaUploadInfo.getMsgId(), mediaUploadInfo.getUriString());
        }
    }
}
