/*
 * Receives the numeric code of the attachment option the user tapped.
 */
package in.mpower.getactive.mapp.android.chat.attachment;

public interface BottomSheetSelectedListener {
    void selectedOptionListener(int mId);
}
