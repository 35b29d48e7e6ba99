/*
 * Prepares a selfie image for upload and queues it with the shared FileUploader. Both entry points
 * cast the stored Context to Activity, so the module needs an Activity to work. uploadImage wraps
 * the contest id, post id and uri in a SelfieUploadInfo and hands it, with a status callback, to
 * the uploader. The uploader then reports progress through that callback.
 */
package in.mpower.getactive.mapp.android.events.selfieContest.FirebaseUtils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import in.mpower.getactive.mapp.android.common.data.fileupload.FILE_TYPE;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadRequest;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploader;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.multimedia.ImageUtils;
import in.mpower.getactive.mapp.android.common.utils.multimedia.VideoCompressor;
import in.mpower.getactive.mapp.android.events.selfieContest.models.SelfieUploadInfo;

import java.io.IOException;

public class SelfieFileUploadModule {

    private Context context;

    SelfieFileUploadModule(Context context) {
        this.context = context;
    }

    /**
     * Compresses and fixes the orientation of the image at the uri before reading a 256 by 256
     * preview from it. Any IOException yields an empty string.
     */
    String getImageThumbnail(String fileName) {
        try {
            Activity activity = (Activity) context;
            Uri imageFileURI = Uri.parse(fileName);
            ImageUtils.compressAndfixImageOrientation(imageFileURI, activity);

            return ImageUtils.fetchImagePreview(imageFileURI, activity, FirebaseSelfieUtils.THUMBNAIL_WIDTH, FirebaseSelfieUtils.THUMBNAIL_HEIGHT);
        } catch (IOException ie) {
            return "";
        }
    }

    void uploadImage(String fileName, String contestId, String id, FileUploader.StatusCallback statusCallback) throws DataAdapterException, IOException {
        // The file name and mime type are read from the content uri, while the upload itself uses
        // the uri string kept in SelfieUploadInfo.
        Activity activity = (Activity) context;

        Uri imageFileURI = Uri.parse(fileName);
        String tempFileName = CommonUtil.getFileName(activity, imageFileURI);
        String mimeType = CommonUtil.getMimeType(activity, imageFileURI);

        SelfieUploadInfo uploadInfo = new SelfieUploadInfo(contestId, id, fileName);
        addToFileUploadTask(uploadInfo, tempFileName, mimeType, null, statusCallback);
    }

    /*PRIVATE Methods*/

    private void addToFileUploadTask(SelfieUploadInfo uploadInfo, final String fileName, final String mimeType, final VideoCompressor.Settings settings, FileUploader.StatusCallback statusCallback) throws DataAdapterException {
        String selfieId = uploadInfo.getSelfieId();
        // This local String, the JSON form of uploadInfo, shadows the context field and is sent as
        // the client context.
        String context = uploadInfo.toJSON();
        FileUploadRequest.Builder builder = FileUploadRequest.newBuilder(
                uploadInfo.getUriString(),
                fileName,
                FILE_TYPE.IMAGE
        );
        // ref is the selfie id, the same id the post is later written under. settings is always
        // null when called from uploadImage.
        builder.context(uploadInfo)
                .contentType(mimeType)
                .source(FirebaseSelfieUtils.SELFIE_MODULE_NAME)
                .ref(selfieId)
                .clientContext(context)
                .statusCallback(statusCallback)
                .enableVideoCompression(settings);

        FileUploader.getInstance().addTask(builder.build());
    }
}
