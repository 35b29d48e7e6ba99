/*
 * Static helpers for chat attachments: reading a picked file fully into memory, guessing an
 * application MIME type from an extension, naming new capture files under a Getactive folder on
 * external storage, and building the document picker intent. The methods hold no state and do not
 * call each other.
 */
package in.mpower.getactive.mapp.android.chat.newChat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import in.mpower.getactive.mapp.android.chat.newChat.enums.ChatDocType;
import in.mpower.getactive.mapp.android.common.utils.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ChatMediaUtil {

    public static byte[] getBytesFromUri(@NonNull Uri uri, @NonNull Context context) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = new FileInputStream(new File(CommonUtil.getPath(context, uri)));
            byte[] b = new byte[2048];

            int bytesRead;
            while (-1 != (bytesRead = is.read(b))) {
                bout.write(b, 0, bytesRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bout.toByteArray();
    }

    public static String getFileExtension(String filePath) {
        // Returns the text after the last dot: "a.b.pdf" gives "pdf", and a path with no dot comes
        // back whole.
        String[] arr = filePath.split("\\.");
        return arr[arr.length - 1];
    }

    public static String getMimeTypeFromFileExtension(@NonNull String fileExtension) {
        String mimeType = "*";

        if (ChatDocType.PDF.name().equalsIgnoreCase(fileExtension)) {
            mimeType = "pdf";
        } else if (fileExtension.toUpperCase().contains(ChatDocType.DOC.name().toUpperCase())) {
            mimeType = "msword";
        } else if (fileExtension.toUpperCase().contains(ChatDocType.XLS.name().toUpperCase())) {
            mimeType = "x-excel";
        }

        return String.format("application/%s", mimeType);
    }

    public static File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Getactive");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        // Stays null for any type other than 1 or 3. Names use the current millisecond, so two
        // calls in the same millisecond give the same path.
        File mediaFile = null;

        // 1 = image, 3 = video
        if (type == 1) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_" + System.currentTimeMillis() + ".jpg");
        } else if (type == 3) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_" + System.currentTimeMillis() + ".mp4");
        }
        return mediaFile;
    }

    public static Intent getFileSearchIntent() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.setType("*/*");
        String[] supportedMimeTypes = {"application/*", "text/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, supportedMimeTypes);
        return intent;
    }
}
