/*
 * Mutable holder for one selectable label: a code, a display name, a sequence number and a
 * selection flag, each set through its own setter and read back unchanged.
 */
package in.mpower.getactive.mapp.android.common.profile;

public class LabelListData {
    private String code;
    private String dispName;
    private int seqNo;
    /**
     * Starts false, so a new entry reads as unselected until setSelected(true) is called.
     */
    private boolean isSelected = false;

    public void setCode(String code) {
        this.code = code;
    }

    public void setDispName(String dispName) {
        this.dispName = dispName;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public String getCode() {
        return code;
    }

    public String getDispName() {
        return dispName;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
