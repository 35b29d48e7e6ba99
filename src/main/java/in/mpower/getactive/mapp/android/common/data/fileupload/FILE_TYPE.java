/*
 * Lists the categories an uploaded file can be classified under.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

public enum FILE_TYPE {
    IMAGE, AUDIO, VIDEO, DOC, BIN, LOG, DB_BACKUP
}
