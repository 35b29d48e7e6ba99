/*
 * Kinds of change a node can report: added, updated or removed.
 */
package in.mpower.getactive.mapp.android.chat.newChat.enums;

public enum FbNodeStatus {
    ADDED,UPDATED,REMOVED
}
