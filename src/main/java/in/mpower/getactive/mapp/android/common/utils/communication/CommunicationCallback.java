package in.mpower.getactive.mapp.android.common.utils.communication;

/**
 * The interface Communication callback.
 */
public interface CommunicationCallback {
    /**
     * Done.
     *
     * @param resultCode the result code
     * @param resultData the result data
     */
    public void done(int resultCode, Object resultData);
}
