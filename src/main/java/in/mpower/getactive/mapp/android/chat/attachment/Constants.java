/*
 * Shared chat-attachment constants: the upload endpoint, request codes for activity results and
 * permission prompts, a progress message key and the chat data store file name.
 */
package in.mpower.getactive.mapp.android.chat.attachment;

public class Constants
{
    public static final String URL_IMAGE_UPLOAD = "https://www.service-two.example/api/doc/upload";
    public static final int CAMERA_REQUEST = 11;
    public static final int GALLERY_REQUEST = 22;
    public static final int GALLERY_REQUEST_VIDEO = 33;
    public static final int PICKFILE_RESULT_CODE = 55;
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 44;
    public static final int PERMISSION_REQUEST_FILE = 119;
    public static final int PERMISSION_REQUEST = 102;
    public static final int CAMERA_PERMISSION_CONSTANT = 1101;
    public static final String DISMISS_PROGRESS = "DOWNLOAD";

    /**
     * ChatCommunicator.clearData wipes the file store under this name.
     */
    public static final String DS_FILENAME = "in.mpower.getactive.mapp.android.chat.ds";
}
