/*
 * Runs one file upload as a persisted state machine. run() switches on the stored status to
 * validate the file and record its checksum and length, get an upload id from the server, stream
 * the file from an offset, and finally notify the client callback. Each change of state is saved
 * through FileUploadPersistence before the next step, so a task rebuilt from its record resumes
 * from there; with a server id it first asks the server, through HEAD, for its checksum and
 * offset. Network failures and callback exceptions repost the same task on the context's thread
 * pool after one second. schedule() may first run video compression on an RxJava single scheduler,
 * and that path posts the task itself.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import android.net.Uri;

import in.mpower.getactive.mapp.android.common.data.DataDownloadManager;
import in.mpower.getactive.mapp.android.common.data.HTTP_METHOD;
import in.mpower.getactive.mapp.android.common.data.LocalStreamReadException;
import in.mpower.getactive.mapp.android.common.data.PostData;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.GALogger;
import in.mpower.getactive.mapp.android.common.utils.IOUtils;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;
import in.mpower.getactive.mapp.android.common.utils.multimedia.VideoCompressor;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/*
 *
 * Implements file upload
 *
 * Restartable
 */
class FileUploadTask implements Runnable {

    /**
     * The upload id is appended straight after "uploadId=" in URL_DO_UPLOAD, so both the HEAD and
     * the upload POST target the same server-side upload.
     */
    private static final String BASE_URL = "https://www.fileservice.example/api/doc/";
    private static final String LOG_TAG = "FileUploadTask";
    protected static final String URL_INITIATE_UPLOAD = BASE_URL + "upload?uploadType=resumable&isStart=true";
    protected static final String URL_DO_UPLOAD = BASE_URL + "upload?uploadType=resumable&uploadId=";
    /**
     * Both timeouts are in milliseconds and are applied to each of the three requests this class
     * builds.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private String id = null;
    /**
     * Null means no upload id has been obtained yet; doUpload uses this to choose between
     * initiating and resuming, and resetAndRestart can set it back to null.
     */
    private String serverid = null;
    private FileUploadRequest request = null;
    /**
     * Changed as the task advances and saved alongside each change, so the in-memory and persisted
     * status agree before any callback or repost.
     */
    private STATUS status = null;
    /**
     * Set by doValidation or restored from persistence; its checksum and content length are
     * compared with the server's HEAD answer before resuming.
     */
    private FileInfo fileInfo;

    /**
     * Filled in only on completion or error and handed to the status callbacks.
     */
    private FileUploadResult result;


    // working variables/

    private FileUploadContext fileuploadContext;

    /**
     * For a new task, fileInfo, result and serverid stay null until validation and upload fill
     * them.
     */
    public FileUploadTask(String id, FileUploadRequest request, STATUS status) {
        this.id = id;
        this.request = request;
        this.status = status;
    }

    /**
     * Restores every persisted field, including the server id, so run() can pick up a partly
     * finished upload instead of starting over.
     */
    public FileUploadTask(FileUploadPersistence persistence) {
        this.id = persistence.getId();
        this.serverid = persistence.getServerid();
        this.request = FileUploadRequest.fromJSON(persistence.getSettings());
        this.status = persistence.getStatus();
        this.fileInfo = FileInfo.fromJSON(persistence.getData());
        this.result = FileUploadResult.fromJSON(persistence.getResult());
    }

    /**
     * Must be called before run or schedule, since the thread pool and app context used for
     * retries and file access come from it.
     */
    public FileUploadTask setContext(FileUploadContext fileuploadContext) {
        this.fileuploadContext = fileuploadContext;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }

    public FileUploadRequest getRequest() {
        return request;
    }

    public FileUploadResult getResult() {
        return result;
    }

    @Override
    public void run() {

        // status must be non-null here; both name() and the switch below throw a
        // NullPointerException on null.
        GALogger.info(LOG_TAG, "Starting processing for id %s, currStatus=%s", id, status.name());

        // CREATED and COMPRESSED go through validation; any status not listed, such as VERIFIED
        // set by doValidation, falls to default and uploads.
        switch (status) {
            case CREATED:
            case COMPRESSED:
                doValidation();
                break;

            case ERROR://never retry an errored job
            case UPLOAD_COMPLETD://recover the case if we could not inform the client.
                doCallback(status);
                break;

            case CALLBACK_COMPLETED:
                //nothing to do.
                break;

            default:
                doUpload();
                break;
        }
    }

    private void doUpload() {
        if (serverid == null)
            initiateUpload();
        else
            resumeUpload();
    }

    private void resumeUpload() {
        //do head
        GALogger.info(LOG_TAG, "Doing HEAD query for %s", id);
        // HEAD on the upload URL asks the server how far this upload got, returned in the response
        // headers.
        String url = URL_DO_UPLOAD + serverid;
        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(url, null)
                .connectTimeoutms(CONNECT_TIMEOUT_MS)
                .readTimeoutms(READ_TIMEOUT_MS)
                .method(HTTP_METHOD.HEAD)
                .asUserMode();

        DataDownloadManager.DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(builder.build());
        if (downloadStatus.isSuccess()) {

            Map<String, List<String>> headers = downloadStatus.responseHeaders;
            FileUploadHeadResponse headResponse = new FileUploadHeadResponse(headers);
            GALogger.info(LOG_TAG, "HEAD response for %s, %s", id, headResponse.toString());
            if (headResponse.isError()) {
                //should not be retried
                onFileUploadError(10, "Invalid HEAD Response", null);
            } else if (headResponse.getStatus() == 2) { //stage complete
                onFileUploadComplete(headResponse.getUrl());
            } else {
                String checkSum = headResponse.getCheckSum();
                // The server's offset is the number of bytes it already holds and becomes the
                // starting byte of the resumed body.
                int offset = headResponse.getOffset();
                //need to start from offset
                if (!(checkSum.equals(fileInfo.getCheckSum()) && offset < fileInfo.getContentLength())) {
                    //file upload has changed,
                    GALogger.info(LOG_TAG,
                            "HEAD response checksum for %s, (%s) doesnt match local (%s) or offset (%d) is more than the fileSize (%d), Reverifying and Restarting",
                            id, checkSum, fileInfo.getCheckSum(), offset, fileInfo.getContentLength());

                    // Restarting at COMPRESSED skips the compression step, as run() sends both
                    // statuses to validation; the null server id makes the next upload request a
                    // new id.
                    STATUS status = getRequest().isCompressionEnabled() ? STATUS.COMPRESSED : STATUS.CREATED;
                    resetAndRestart(status, null);

                } else
                    startUpload(offset, false);
            }

        } else {

            // A 404 clears the server id but keeps the status, so run() reaches initiateUpload and
            // asks for a new upload id. A 503 keeps the id and, like any other failure, reposts
            // the task after 1s.
            if (downloadStatus.responseCode == 404)
                resetAndRestart(status, null);
            else if (downloadStatus.responseCode == 503)
                fileuploadContext.getThreadPool().postTaskDelayed(this, 1000);
            else
                fileuploadContext.getThreadPool().postTaskDelayed(this, 1000);
        }
    }

    /**
     * The previous status is kept so the callback sees the transition, and the result is saved
     * before the callback so a failed callback can be retried from UPLOAD_COMPLETD.
     */
    private void onFileUploadComplete(String url) {
        GALogger.info(LOG_TAG, "Upload complete for %s url=%s", id, url);
        STATUS oldStatus = status;
        status = STATUS.UPLOAD_COMPLETD;
        // Code 1 with message "Success" marks a completed upload; the url returned by the server
        // travels in the result's data.
        result = new FileUploadResult(status, 1, "Success", url);
        FileUploadPersistence.getbyId(id)
                .startUpdate()
                .setStatus(status)
                .setResult(result.toJSON())
                .save();

        doCallback(oldStatus);
    }

    /**
     * Call sites pass 10 when the server rejects the upload, 11 when a response cannot be parsed
     * and 20 when the local file cannot be read.
     */
    private void onFileUploadError(int errorCode, String errorMsg, Object data) {
        STATUS oldStatus = status;
        status = STATUS.ERROR;
        result = new FileUploadResult(status, errorCode, errorMsg, data);
        String json = result.toJSON();
        FileUploadPersistence.getbyId(id)
                .startUpdate()
                .setStatus(status)
                .setResult(json)
                .save();
        GALogger.info(LOG_TAG, "Upload error for %s result=%s", id, json);
        doCallback(oldStatus);
    }

    /**
     * Persists the new server id and status first, then calls run() again on the current thread,
     * so the next step runs at once rather than being queued.
     */
    private void resetAndRestart(STATUS newStatus, String newServerid) {
        GALogger.info(LOG_TAG,
                "resetAndRestart for %s prevStatus=%s, prevServerId=%s, newStatus=%s, newServerId=%s",
                id, status.name(), serverid == null ? "None" : serverid, newStatus.name(), newServerid == null ? "None" : newServerid);
        serverid = newServerid;
        status = newStatus;
        FileUploadPersistence.getbyId(id).startUpdate()
                .setServerid(newServerid)
                .setStatus(newStatus)
                .save();
        this.run();
    }

    /**
     * Sends the request settings and file info as a JSON body and expects a
     * FileUploadInitiateResponse carrying the upload id.
     */
    private void initiateUpload() {

        //serviceid is null so do the first step
        GALogger.info(LOG_TAG, "InitiateUpload:Getting server id for %s", id);

        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager
                .DownloadRequest.Builder(URL_INITIATE_UPLOAD, null)
                .connectTimeoutms(CONNECT_TIMEOUT_MS)
                .readTimeoutms(READ_TIMEOUT_MS)
                .postData(new FileUploadInitiateRequest(request, fileInfo).toJSONBytes())
                .contentType("application/octet-stream")
                .asJSON(FileUploadInitiateResponse.class)
                .method(HTTP_METHOD.POST)
                .asUserMode();

        DataDownloadManager.DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(builder.build());
        if (downloadStatus.isSuccess()) {
            String uploadId = ((FileUploadInitiateResponse) downloadStatus.data).getUploadId();
            // The upload id is saved before any bytes are sent, so a task restored after a crash
            // resumes through HEAD instead of requesting another id.
            FileUploadPersistence.getbyId(id).startUpdate()
                    .setServerid(uploadId)
                    .save();
            serverid = uploadId;
            GALogger.info(LOG_TAG, "InitiateUpload:Success server id for %s is %s", id, serverid);
            // A fresh upload id always starts at byte 0, which adds the isStart flag below.
            startUpload(0, false);
        } else {
            //server or validation error
            handleInetError(downloadStatus);
        }
    }

    private void startUpload(int offset, boolean chunking) {
        GALogger.info(LOG_TAG, "startUpload for %s offset=%d, restart=%b, fileLength=%d",
                id, offset, chunking, fileInfo.getContentLength());

        String url = URL_DO_UPLOAD + serverid;
        // A non-positive offset or the chunking flag adds "&isStart=true" and sends from byte 0;
        // offset 2048 from a resume sends without the flag, starting at byte 2048.
        if (chunking || offset <= 0) {
            url += "&isStart=true";
            offset = 0;
        }
        DataDownloadManager.DownloadRequest.Builder builder = new DataDownloadManager.DownloadRequest.Builder(url, null)
                .connectTimeoutms(CONNECT_TIMEOUT_MS)
                .readTimeoutms(READ_TIMEOUT_MS)
                .postData(new PostDataImpl(request, offset, fileInfo.getContentLength()))
                .contentType("application/octet-stream")
                .method(HTTP_METHOD.POST)
                .outputDataType(String.class)
                .asUserMode();


        DataDownloadManager.DownloadStatus downloadStatus = DataDownloadManager.getInstance().download(builder.build());
        // The body was requested as a String and is parsed here, so a malformed body ends the task
        // with code 11 instead of a retry.
        if (downloadStatus.isSuccess()) {
            String response = (String) downloadStatus.data;
            try {
                FileUploadSuccessResponse fileUploadResponse = JSONAdapter.toObject(response, FileUploadSuccessResponse.class);
                onFileUploadComplete(fileUploadResponse.getUrl());
            } catch (DataAdapterException ex) {
                //invalid json so not much we can do.
                onFileUploadError(11, ex.getMessage(), null);
            }
        } else {
            handleInetError(downloadStatus);
        }
    }

    /**
     * Responses 400, 413 and 561 end the task with an error and no retry; any other failing code,
     * including timeouts reported by the manager, reposts the task after one second.
     */
    private void handleInetError(DataDownloadManager.DownloadStatus downloadStatus) {
        int responseCode = downloadStatus.responseCode;
        if (responseCode == 400) {
            String json = (String) downloadStatus.data;
            try {
                FileUploadFailResponse response = JSONAdapter.toObject(json, FileUploadFailResponse.class);
                // A body that parses to null still ends the task, with "<No Data>" as the message.
                onFileUploadError(10, response == null ? "<No Data>" : response.getErrorMsg(), response);
            } catch (DataAdapterException ex) {
                //should not retry, server behaviour is unexplainable
                onFileUploadError(11, ex.getMessage(), null);
            }
        } else if (responseCode == 413) {
            //oops file size exceeded.
            onFileUploadError(10, "File size exceeded", null);
        } else if (responseCode == 561) {
            //file doesnt exist.
            onFileUploadError(20, "Failed to read local URI", null);
        } else {
            //retry the task
            GALogger.info(LOG_TAG, "startUpload: %s Failed with response code %d. Retrying after 1sec", id, responseCode);
            fileuploadContext.getThreadPool().postTaskDelayed(this, 1_000);
        }
    }

    /**
     * One update is opened up front so the file info or the error result is saved together with
     * the new status in a single save.
     */
    private void doValidation() {

        FileUploadPersistence u = FileUploadPersistence.getbyId(id);
        u.startUpdate();
        STATUS oldStatus = status;
        try {
            // Reads the file named by the request to compute its checksum and length; an
            // IOException means the URI could not be read and ends the task with code 20.
            fileInfo = FileInfo.newInstance(request, fileuploadContext.getAppContext());
            u.setData(fileInfo.toJSON());
            status = STATUS.VERIFIED;
            GALogger.info(LOG_TAG, "Verification complete for id %s, checksum=%s, file length=%d",
                    id, fileInfo.getCheckSum(), fileInfo.getContentLength());

        } catch (IOException ex) {
            //the URI has not resolved
            GALogger.warning(LOG_TAG, "Verification failed for file upload request. Error in reading file", ex);
            status = STATUS.ERROR;
            result = new FileUploadResult(status, 20, ex.getMessage(), null);
            u.setResult(result.toJSON());
        }
        u.setStatus(status).save();

        // On success the upload starts on the same thread; serverid is null for a new or reset
        // task, so this first requests an upload id.
        if (status == STATUS.ERROR)
            doCallback(oldStatus);
        else
            doUpload();
    }

    /**
     * CALLBACK_COMPLETED is set only after the callback returns normally. Otherwise the task is
     * reposted, and run() calls the callback again with oldStatus equal to the current status.
     */
    private void doCallback(STATUS oldStatus) {

        if (doCallbackImpl(oldStatus)) { //returns false only if a callback threw an exception.

            FileUploadPersistence.getbyId(id).startUpdate()
                    .setStatus(STATUS.CALLBACK_COMPLETED)
                    .save();
            status = STATUS.CALLBACK_COMPLETED;
            GALogger.info(LOG_TAG, "Task done for id %s. Last status %s", id, status.name());
        } else {
            //try again
            fileuploadContext.getThreadPool().postTaskDelayed(this, 1_000);
        }
    }

    private boolean doCallbackImpl(STATUS oldStatus) {
        // At most one callback runs, and the status callback wins if both are set; with neither
        // set the task counts as notified.
        if (request.getStatusCallback() != null) {
            try {
                request.getStatusCallback().onStatusChange(new CallbackContext(request.getClientContext()), id, oldStatus, status, result);
            } catch (Exception ex) {
                GALogger.warning(LOG_TAG, "Status Callback failed", ex);
                return false;
            }
        } else if (request.getPersistableCallback() != null) {
            try {
                request.getPersistableCallback().apply(new CallbackContext(request.getClientContext()), id, oldStatus, status, result);
            } catch (Exception ex) {
                GALogger.warning(LOG_TAG, "Persistence Callback failed", ex);
                return false;
            }
        }
        return true;
    }

    public String getId() {
        return id;
    }


    // ****************************************** Compression section

    public void schedule() {
        // A task that qualifies for compression is posted later by the compression observer, so it
        // must not be posted here as well.
        if (!tryCompression())
            fileuploadContext.getThreadPool().postTask(this);
    }

    //returns a true if compression task was posted
    private boolean tryCompression() {
        // Compression runs only from CREATED with settings present; a task restored at COMPRESSED
        // or later goes straight to the pool.
        VideoCompressor.Settings videoCompressionSettings = getRequest().getVideoCompressionSettings();
        if ((getStatus() == STATUS.CREATED)
                && (videoCompressionSettings != null)) {

            Observable<VideoCompressor.Result> observable = VideoCompressor.instance()
                    .compress(getRequest().getVideoCompressionSettings(), Schedulers.single());
            // Compression and its observer both use the single scheduler, so the observer methods
            // run there, not on the upload thread pool.
            observable.observeOn(Schedulers.single())
                    .subscribeWith(new CompressionObserver());

            return true;
        }
        return false;
    }

    /**
     * Only COMPLETE, NOTSUPPORTED and ERROR results lead to a step; any other status passed to
     * onNext is ignored.
     */
    private class CompressionObserver implements Observer<VideoCompressor.Result> {

        private Disposable disposable;

        @Override
        public void onSubscribe(Disposable d) {
            disposable = d;
        }

        @Override
        public void onNext(VideoCompressor.Result result) {
            if (result.status == VideoCompressor.STATUS.COMPLETE) {
                GALogger.info(LOG_TAG, "Video Compress Complete compressedLen=%d", getRequest().getVideoCompressionSettings().output.length());
                onCompressionSuccess();
            } else if (result.status == VideoCompressor.STATUS.NOTSUPPORTED || result.status == VideoCompressor.STATUS.ERROR) {
                //DONT RETRY.
                GALogger.info(LOG_TAG, "Video Compress Error , status=%s, message=%s", result.status.name(), result.message);
                onCompressionFailed(result.status);
            }
        }

        private void onCompressionFailed(VideoCompressor.STATUS status) {
            /*
            On compression failure the input file is copied to the output and uploaded as is.
            3 possibilities here.
            a) Input file can read;  copy the file, change the uri, lastStep.
            b) input file doesn't exist.
            c) input file can't be read or output file can't be written.
            */
            File input = getRequest().getVideoCompressionSettings().input;
            File output = getRequest().getVideoCompressionSettings().output;

            // A missing input ends the task with code 20 through onFileUploadError, which also
            // runs the error callback.
            if (input.exists() == false) {
                onFileUploadError(20, "Failed to read local URI", null);
            } else {
                try {
                    // Copying the input means the output file always holds the bytes to upload,
                    // whether compression worked or not.
                    IOUtils.copy(input, output);
                } catch (IOException e) {
                    onFileUploadError(20, "Failed to read local URI", null);
                    return;
                }

                // Even a failed compression moves to COMPRESSED, so the upload then validates and
                // sends the copied output file.
                lastStep(STATUS.COMPRESSED, Uri.fromFile(output));
            }
        }

        private void onCompressionSuccess() {
            lastStep(STATUS.COMPRESSED, Uri.fromFile(getRequest().getVideoCompressionSettings().output));
        }

        /**
         * The task's request now points at the output file and is saved with the status, so a
         * restored task uploads the same file without compressing again.
         */
        private void lastStep(STATUS newStatus, Uri uri) {

            status = newStatus;
            //if uri has already been changed, say, because of an earlier restart,
            //the simple thing to do is replace the uri
            getRequest().setUri(uri);
            FileUploadPersistence.getbyId(id).startUpdate()
                    .setStatus(status)
                    .setRequest(getRequest())
                    .save();

            // Posting instead of calling run() moves the work off the compression scheduler; run()
            // then validates from COMPRESSED.
            fileuploadContext.getThreadPool().postTask(FileUploadTask.this);
        }

        @Override
        public void onError(Throwable e) {
            // Handled like a failed compression: the original file is uploaded or the task fails.
            GALogger.warning(LOG_TAG, "Unknown/Unexpcted error while doing compression.", e);
            // The subscription is disposed first, then the task falls back to uploading the
            // original file or failing.
            disposable.dispose();
            onCompressionFailed(VideoCompressor.STATUS.ERROR);
        }

        @Override
        public void onComplete() {
            disposable.dispose();
        }
    }


    /**
     * Writes the upload body from byte offset to the end of the file, opening the file again on
     * each writeTo call.
     */
    private class PostDataImpl extends PostData {

        private final FileUploadRequest request;
        private final int offset;
        /**
         * The full file length, passed to the progress callback as the total rather than the bytes
         * left to send.
         */
        private int contentLength = -1;

        PostDataImpl(FileUploadRequest request, int offset, int contentLength) {
            this.request = request;
            this.offset = offset;
            this.contentLength = contentLength;
        }

        private InputStream toInputStream(Uri uri) throws IOException {
            InputStream inputStream = null;
            // The URI is turned into a file path; a null path becomes an IOException, which
            // writeTo wraps.
            String path = CommonUtil.getPath(fileuploadContext.getAppContext(), uri);
            if (path == null) {
                GALogger.warning(LOG_TAG, "Failed to get path from URI. CommonUtil.getPath returned null");
                throw new IOException("Path not created.");
            }
            inputStream = new FileInputStream(new File(path));
            return inputStream;
        }


        @Override
        public void writeTo(OutputStream out) throws IOException {
            //move the input stream to the correct place,
            InputStream inputStream = null;
            try {
                // The URI is read from the request on every write, so a URI swapped in after
                // compression is the one sent.
                inputStream = toInputStream(Uri.parse(request.getURI()));
                skipBytes(inputStream, offset);
            } catch (IOException ex) {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
                throw new LocalStreamReadException(ex);//marks the failure as a local read error
            }

            GALogger.info(LOG_TAG, "writeToStream. Starting writing from stream from offset %d, available %d",
                    offset, inputStream.available());

            // An initial report at the offset lets a resumed upload show the bytes the server
            // already holds.
            doProgressCallback(offset);
            //pipe the data in to the output stream.
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            // Counts the absolute position in the file, offset included, so progress and the final
            // log both subtract or report against the whole file.
            int bytesWritten = offset;
            int nextCheckIn = bytesWritten + 1024;//call the progress call at maximum every 1024 bytes
            try {
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    bytesWritten += bytesRead;
                    // With 4096-byte reads from offset 0, the first read gives 4096 > 1024, so it
                    // flushes, reports 4096 and sets the next check to 5120; a report thus follows
                    // nearly every read.
                    if (bytesWritten > nextCheckIn) {
                        out.flush();
                        nextCheckIn = bytesWritten + 1024;
                        doProgressCallback(bytesWritten);
                    }
                }
                out.flush();

                GALogger.info(LOG_TAG, "writeToStream. EndOfStream. Wrote %d bytes, available %d bytes", bytesWritten - offset, inputStream.available());

                // The final report gives the last byte position, which equals contentLength when
                // the file is unchanged.
                doProgressCallback(bytesWritten);
            } finally {
                try {
                    // Closing here also covers a write that fails partway, as the IOException then
                    // propagates to the request.
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        /**
         * Any exception from the progress callback is swallowed, so a faulty listener cannot abort
         * the upload.
         */
        private void doProgressCallback(int bytesWritten) {

            if (request.getProgressCallback() != null) {
                try {
                    request.getProgressCallback()
                            .on(new CallbackContext(request.getClientContext()),
                                    request.getId(), bytesWritten, contentLength);
                } catch (Exception ignore) {
                }
            }
        }

        //skips bytes by reading them, stops early at end of stream
        private void skipBytes(InputStream inputStream, int bytesToSkip) throws IOException {
            if (bytesToSkip <= 0)
                return;

            // Each read asks for at most 1024 bytes; skipping 2500 bytes with full reads takes
            // 1024, 1024 and then 452.
            final int buffSize = Math.min(1024, bytesToSkip);
            byte[] buff = new byte[buffSize];
            int bytesRead = -1;

            GALogger.info(LOG_TAG, "SkipBytes. Skipping %d bytes", bytesToSkip);
            // The long min caps the last read at the bytes still to skip, and the loop stops at
            // end of stream, leaving the rest unskipped.
            while ((bytesToSkip > 0) && (bytesRead = inputStream.read(buff, 0, (int) Math.min((long) buffSize, (long) bytesToSkip))) >= 0) {
                bytesToSkip -= bytesRead;
            }
        }
    }
}
