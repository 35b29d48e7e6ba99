/*
 * Downloads chat media into a Getactive folder in public external storage and tracks each
 * message's file in ChatFilePersistence records. The two downloadFile variants mark a record as in
 * progress and call downLoadFileFromServer, which checks the target file, streams the bytes with
 * copyToFile and saves the finished record; on error the variants mark the record as failed.
 * downloadImageFromRemote does the same transfer without any record. The getters read back a
 * message's status, URI or name, and saveUploadedFileInfoToRealm records a sent file as already
 * complete.
 */
package in.mpower.getactive.mapp.android.chat.newChat.task;

import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.chat.newChat.enums.ContentType;
import in.mpower.getactive.mapp.android.chat.newChat.models.Message;
import in.mpower.getactive.mapp.android.chat.newChat.realm.ChatFilePersistence;
import in.mpower.getactive.mapp.android.common.utils.GALogger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask {

    private static final String LOG = "FileDownloadTask";

    /**
     * Codes stored in ChatFilePersistence.downloadStatus; NOT_STARTED is 0, the field's default.
     */
    public static final int DOWNLOAD_INPROGRESS = 1;
    public static final int DOWNLOAD_COMPLETE = 2;
    public static final int DOWNLOAD_NOTSTARTED = 0;
    public static final int DOWNLOAD_FAILED = 3;


    /**
     * A download runs only when the message has no record or one still marked NOT_STARTED.
     * In-progress, complete and failed records are left alone, so a failed download is not retried
     * here, and only a fresh download sets the URI that is emitted.
     */
    public static Observable<String> downloadFile(Message message) {
        return Observable.create(subscriber -> {

            // Text and link messages have no file to fetch, so the stream ends with an error.
            if (message.getHeader().getContentType() == ContentType.TEXT || message.getHeader().getContentType() == ContentType.LINK) {
                subscriber.onError(new Exception("Not a media content."));
                return;
            }

            String messageId = message.getHeader().getMessageId();

            ChatFilePersistence chatFilePersistence = ChatFilePersistence.get(messageId);

            String localUriString = null;

            if (chatFilePersistence == null || chatFilePersistence.getDownloadStatus() == DOWNLOAD_NOTSTARTED) {

                if (chatFilePersistence == null) {
                    chatFilePersistence = new ChatFilePersistence(messageId);
                }

                // The in-progress state is saved before any network work, so a second call for the
                // same message sees it and skips the download.
                chatFilePersistence.setDownloadStatus(DOWNLOAD_INPROGRESS);
                chatFilePersistence.save();
                // downloading starts

                String url = message.getContent().getUrl();
                try {
                    downLoadFileFromServer(url, chatFilePersistence);
                } catch (RuntimeException e) {
                    chatFilePersistence.setDownloadStatus(DOWNLOAD_FAILED);
                    chatFilePersistence.save();
                    throw e;
                }
                localUriString = chatFilePersistence.getLocalUriString();
            }

            subscriber.onNext(localUriString);
            subscriber.onComplete();
        });
    }

    /**
     * Unlike the message variant, this one emits the stored local URI even when no download runs.
     * Any exception, checked or not, marks the record as failed before onError.
     */
    public static Observable<String> downloadFile(String messageId, String url) {
        return Observable.create(subscriber -> {

            ChatFilePersistence chatFilePersistence = ChatFilePersistence.get(messageId);

            try {
                if (chatFilePersistence == null || chatFilePersistence.getDownloadStatus() == DOWNLOAD_NOTSTARTED) {
                    if (chatFilePersistence == null) {
                        chatFilePersistence = new ChatFilePersistence(messageId);
                    }
                    chatFilePersistence.setDownloadStatus(DOWNLOAD_INPROGRESS);
                    chatFilePersistence.save();
                    GALogger.i(LOG, "Status: " + chatFilePersistence.getDownloadStatus());

                    downLoadFileFromServer(url, chatFilePersistence);
                }

                subscriber.onNext(chatFilePersistence.getLocalUriString());
                subscriber.onComplete();
            } catch (Exception e) {
                chatFilePersistence.setDownloadStatus(DOWNLOAD_FAILED);
                chatFilePersistence.save();
                subscriber.onError(e);
            }
        });
    }

    /**
     * The file name is the URL's last path segment. It is set on the record before the transfer
     * but only saved once the copy finishes, or by the caller's failure handling. Checked I/O
     * errors are rethrown as RuntimeException so that both downloadFile variants handle them.
     */
    private static void downLoadFileFromServer(String url, ChatFilePersistence chatFilePersistence) {
        GALogger.i(LOG, "Starting file downloading");
        File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory("Getactive");
        String fileName = FileDownloadTask.getFileName(url);
        chatFilePersistence.setFileName(fileName);
        externalStoragePublicDirectory.mkdirs();
        try {
            File outputFile = resolveOutputFile(externalStoragePublicDirectory, fileName);
            URL _url = new URL(url);
            URLConnection conn = _url.openConnection();
            long size = copyToFile(conn, outputFile);
            chatFilePersistence.setFileSize(size);

            String localUriString = Uri.fromFile(outputFile).toString();
            chatFilePersistence.setLocalUriString(localUriString);
            chatFilePersistence.setDownloadStatus(DOWNLOAD_COMPLETE);
            chatFilePersistence.save();

        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        GALogger.i(LOG, "Download status: " + chatFilePersistence.getDownloadStatus() + ", fileName: " + chatFilePersistence.getFileName());
    }

    /**
     * Returns the text after the last slash, so /media/a.jpg gives a.jpg; a string with no slash
     * is returned whole, because lastIndexOf gives -1 and substring then starts at 0.
     */
    public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    /**
     * Rejects an empty name, and any name such as .. whose canonical parent is not the target
     * directory, by throwing IOException before any connection opens.
     */
    private static File resolveOutputFile(File directory, String fileName) throws IOException {
        File outputFile = new File(directory, fileName);
        File parent = outputFile.getCanonicalFile().getParentFile();
        if (fileName.isEmpty() || parent == null || !parent.equals(directory.getCanonicalFile())) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return outputFile;
    }

    /**
     * Streams in 8 KB chunks and returns the total bytes written; the finally blocks close the
     * output before the input, even when a read or write throws.
     */
    private static long copyToFile(URLConnection conn, File outputFile) throws IOException {
        InputStream in = conn.getInputStream();
        try {
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                }
                out.flush();
                return total;
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A message without a record counts as NOT_STARTED; in that case the URI getter below returns
     * null and the name getter returns an empty string.
     */
    public static int getDownloadStatus(@NonNull String messageId) {
        ChatFilePersistence chatFilePersistence = ChatFilePersistence.get(messageId);
        return chatFilePersistence != null ? chatFilePersistence.getDownloadStatus() : DOWNLOAD_NOTSTARTED;
    }

    public static String getDownloadedFileUri(@NonNull String messageId) {
        ChatFilePersistence chatFilePersistence = ChatFilePersistence.get(messageId);
        return chatFilePersistence != null ? chatFilePersistence.getLocalUriString() : null;
    }

    public static String getDownloadedFileName(@NonNull String messageId) {
        ChatFilePersistence chatFilePersistence = ChatFilePersistence.get(messageId);
        return chatFilePersistence != null ? chatFilePersistence.getFileName() : "";
    }

    /**
     * Creates the message's record, or overwrites it, as COMPLETE with the uploaded file's URI, so
     * downloadFile later skips the network for it. The name is the URI's last segment, so
     * /sdcard/pic.jpg gives pic.jpg; fileSize is left unset.
     */
    public static void saveUploadedFileInfoToRealm(String messageId, String fileLocalUriString) {
        ChatFilePersistence chatFilePersistence = ChatFilePersistence.get(messageId);

        if (chatFilePersistence == null) {
            chatFilePersistence = new ChatFilePersistence(messageId);
        }

        chatFilePersistence.setLocalUriString(fileLocalUriString);
        chatFilePersistence.setFileName(FileDownloadTask.getFileName(fileLocalUriString));
        chatFilePersistence.setDownloadStatus(DOWNLOAD_COMPLETE);
        chatFilePersistence.save();
    }

    /**
     * Saves a remote image to the same folder with no record and emits its file URI. subscribeOn
     * moves the work to the io scheduler, and I/O errors reach onError as the wrapping
     * RuntimeException.
     */
    public static Single<String> downloadImageFromRemote(String url) {
        return Single.<String>create(subscriber -> {
            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory("Getactive");
            String fileName = FileDownloadTask.getFileName(url);
            externalStoragePublicDirectory.mkdirs();
            try {
                File outputFile = resolveOutputFile(externalStoragePublicDirectory, fileName);
                URL _url = new URL(url);
                URLConnection conn = _url.openConnection();
                copyToFile(conn, outputFile);
                String strURL = Uri.fromFile(outputFile).toString();
                subscriber.onSuccess(strURL);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).subscribeOn(Schedulers.io());
    }
}
