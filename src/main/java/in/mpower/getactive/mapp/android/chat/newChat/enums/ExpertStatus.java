/*
 * States of an expert's assignment, from unassigned to leaving or removal.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum ExpertStatus {
    NOT_ASSIGNED,ASSIGNED,LEFT,REMOVED
}
