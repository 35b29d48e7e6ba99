/*
 * Lists the four kinds of chat a conversation can be.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum ChatType {
    PTP,
    PTE,
    ATE,
    GROUP
}
