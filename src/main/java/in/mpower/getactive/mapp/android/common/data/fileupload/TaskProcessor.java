/*
 * Wraps one FileUploadTask given at construction; no methods act on it.
 */
package in.mpower.getactive.mapp.android.common.data.fileupload;

class TaskProcessor {
    private FileUploadTask fileUploadTask;

    public TaskProcessor(FileUploadTask fileUploadTask) {
        this.fileUploadTask = fileUploadTask;
    }
}
