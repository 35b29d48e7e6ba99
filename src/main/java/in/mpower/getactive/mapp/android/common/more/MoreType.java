/*
 * Menu entry kinds, each paired with the string the adapter passes to
 * CommunicationHandler.navigate. The adapter opens PROGRAM in a web view instead.
 */
package in.mpower.getactive.mapp.android.common.more;

public enum  MoreType {
    BUDDIES("NAV_BUDDIES"),
    SETTINGS("NAV_DEVICE"),
    GET_IN_TOUCH("NAV_CHAT"),
    BOOKMARK("NAV_BOOKMARK"),
    BADGES("NAV_BADGES"),
    PROGRAM("PROGRAM"),
    TRIBE("NAV_TRIBE"),
    CHECK_IN("NAV_CHECK_IN");

     private String value;

    public String getValue() {
        return value;
    }

    MoreType(String value){
        this.value = value;
    }
}
