/*
 * States a file upload task can be in, stored in its records and reported to callbacks.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

public enum STATUS {
    CREATED,
    COMPRESSED,
    VERIFIED,
    WAITING_FOR_NW,
    QUEUED,
    INPROGRESS,
    INTERRUPTED,
    ERROR,
    UPLOAD_COMPLETD,
    CALLBACK_COMPLETED;
}
