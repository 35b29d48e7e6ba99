/*
 * Measures the file behind an upload request's URI, giving a Base64 digest (DIGEST_ALGORITHM) and
 * a byte length. newInstance resolves the URI to a path and streams the file through the digest.
 * toJSON and fromJSON convert the pair through JSONAdapter, wrapping converter failures in
 * RuntimeException.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import in.mpower.getactive.mapp.android.common.utils.Assert;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;
import in.mpower.getactive.mapp.android.common.utils.json.DataAdapterException;
import in.mpower.getactive.mapp.android.common.utils.json.JSONAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class FileInfo {
    public static final String DIGEST_ALGORITHM = "SHA256";
    private static final String TAG = "FileUpload_FileInfo";
    private String checksum;
    private int contentLength;

    public static FileInfo newInstance(FileUploadRequest request, Context context) throws IOException {
        // A URI that CommonUtil cannot map to a file path fails here with IOException before any
        // file is opened.
        String path = CommonUtil.getPath(context, Uri.parse(request.getURI()));
        if (path == null) {
            throw new IOException("Path not created.");
        }
        FileInputStream inStream = new FileInputStream(new File(path));
        int contentLength = 0;
        String checksum = null;
        try {
            byte[] buf = new byte[1024];
            MessageDigest messageDigest = MessageDigest.getInstance(DIGEST_ALGORITHM);
            int bytesRead = 0;
            // Reads 1024-byte chunks until read returns -1, and each chunk feeds both the digest
            // and the length so the two describe the same bytes. A read that returns 0 adds
            // nothing.
            while (bytesRead != -1) {
                bytesRead = inStream.read(buf);
                if (bytesRead > 0) {
                    messageDigest.update(buf, 0, bytesRead);
                    contentLength += bytesRead;
                }
            }
            // NO_WRAP keeps the Base64 text on one line with no trailing newline, so it compares
            // and travels as a single string.
            checksum = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to get File MD5 for Resumable upload. SHA1 impl not found." + e.getMessage());
        } finally {
            // Runs after success and after a failed read alike; an error while closing is
            // swallowed so it cannot replace an exception already propagating.
            try {
                inStream.close();
            } catch (Exception e1) {
                //Do nothing
            }
        }
        FileInfo fi = new FileInfo();
        fi.checksum = checksum;
        fi.contentLength = contentLength;
        return fi;
    }

    public String toJSON() {
        try {
            return JSONAdapter.toJSON(this);
        } catch (DataAdapterException e) {
            throw new RuntimeException("File Info could not be serialized.", e);
        }
    }

    public static FileInfo fromJSON(String fileInfo) {
        if (!Assert.isValid(fileInfo)) {
            return null;
        }
        try {
            return JSONAdapter.toObject(fileInfo, FileInfo.class);
        } catch (DataAdapterException e) {
            throw new RuntimeException("File Info could not be deserialized.", e);
        }
    }

    public String getCheckSum() {
        return checksum;
    }

    public int getContentLength() {
        return contentLength;
    }
}
