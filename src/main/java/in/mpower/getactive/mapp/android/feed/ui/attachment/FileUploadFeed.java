/*
 * Queues media uploads for feed tiles and applies each upload's outcome to its tile. addNewFile
 * serializes the tile to JSON as the upload's client context and tags the request with the feed
 * source and the tile id. It registers feedCallBack directly as the status callback and also as a
 * persistable callback with id "tile". On each status change, feedCallBack rebuilds the tile from
 * the stored context. It then sets the tile's media URL when the upload completes, or deletes the
 * tile on error, through the shared FeedActions obtained from FeedFactory.
 */
package in.mpower.getactive.mapp.android.feed.ui.attachment;

import in.mpower.getactive.mapp.android.common.data.PersistableCallback;
import in.mpower.getactive.mapp.android.common.data.fileupload.CallbackContext;
import in.mpower.getactive.mapp.android.common.data.fileupload.FILE_TYPE;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadRequest;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploadResult;
import in.mpower.getactive.mapp.android.common.data.fileupload.FileUploader;
import in.mpower.getactive.mapp.android.common.data.fileupload.STATUS;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.utils.multimedia.VideoCompressor;
import in.mpower.getactive.mapp.android.feed.ui.model.TileItem;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedActions;
import in.mpower.getactive.mapp.android.feed.ui.offline.FeedFactory;

import java.util.Map;

public class FileUploadFeed {
    public final static String FEED_MODULE_NAME = "feed";
    /**
     * Holds the same value as the annotation id on feedCallBack; the persistable callback
     * registered in addNewFile names this class together with this id.
     */
    private final static String FEED_PERSISTABLE_CALLBACK_ID = "tile";

    private static final String TAG = "FileUploadFeed";

    /**
     * Initialised once when the class loads and shared by every callback.
     */
    private static FeedActions feedAction = FeedFactory.getFeedAction();

    /**
     * Queues a file upload task for the given tile.
     *
     * @param filePath            File path
     * @param fileName            name to be kept in server
     * @param fileType            fileType
     * @param contentType         type to be needed to access from server
     * @param context             context
     * @param tileItem            feed tile to add
     * @param videoCompressorSets video compression sets.
     */
    public static void addNewFile(String filePath, String fileName, String fileType, String contentType, Map<String, String> context, final TileItem tileItem, VideoCompressor.Settings videoCompressorSets) {
        GALogger.i("FileUploadTask", "Started uploading media");
        String clientContext = null;

        try {
            // The whole tile travels with the upload as text, so feedCallBack can recover it
            // without other state. A tile that cannot be serialized aborts the call with an
            // unchecked exception before any task is queued.
            clientContext = tileItem.toJSON();
        } catch (DataAdapterException exc) {
            throw new RuntimeException(exc);
        }

        // valueOf throws IllegalArgumentException if fileType is not exactly the name of a
        // FILE_TYPE constant.
        FileUploadRequest.Builder builder = FileUploadRequest.newBuilder(filePath, fileName, FILE_TYPE.valueOf(fileType));
        builder.context(context).contentType(contentType)
                .source(FEED_MODULE_NAME).ref(tileItem.getHeader().getTileId())
                .persistableCallback(new PersistableCallback(FileUploadFeed.class, FEED_PERSISTABLE_CALLBACK_ID))
                .clientContext(clientContext).statusCallback(new FileUploader.StatusCallback() {
            @Override
            public void onStatusChange(CallbackContext callbackContext, String clientContext, STATUS previousStatus, STATUS status, FileUploadResult fileUploadResult) {
                feedCallBack(callbackContext, clientContext, previousStatus, status, fileUploadResult);
            }


        }).progressCallback(new FileUploader.ProgressCallback() {
            // Progress updates are received but ignored.
            @Override
            public void on(CallbackContext callbackContext, String clientContext, int bytesUploaded, int totalBytes) {

            }
        }).enableVideoCompression(videoCompressorSets);

        FileUploader.getInstance().addTask(builder.build());
    }

    @PersistableCallback.Callback(id = "tile")
    private static void feedCallBack(CallbackContext callbackContext, String clientContext, STATUS previousStatus, STATUS status, FileUploadResult fileUploadResult) {
        TileItem tileItem = null;
        try {
            // Reads the tile from the callback context, not from the clientContext parameter.
            tileItem = JSONAdapter.toObject(callbackContext.getClientContext().toString(), TileItem.class);
        } catch (DataAdapterException e) {
            throw new RuntimeException(e);
        }
        String tileId = tileItem.getHeader().getTileId();

        // Statuses other than completion and error are ignored. On completion, the upload result's
        // data, as a string, becomes the tile's media URL.
        if (status == STATUS.UPLOAD_COMPLETD) {
            feedAction.updateMediaUrlForTile(tileItem, fileUploadResult.getData().toString(), null);
        } else if (status == STATUS.ERROR) {
            feedAction.deleteTileOnMediaUploadFails(tileId);
        }
    }

}
